/*
 * Result payload that Gson turns into the JSON sent to Unity callbacks.
 */
package com.cynorix.msdk.localpush;

import com.google.gson.Gson;

import java.util.List;

public class PushResult {
    public List<LocalPushModel> pushItems;
    public String error;
    public String identifier;

    public String toJson() {
        return new Gson().toJson(this);
    }

}
