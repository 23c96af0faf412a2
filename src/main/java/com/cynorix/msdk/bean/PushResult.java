package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A push module message for Unity: the callback name and its item.
 */
public class PushResult implements Serializable {
    public String callbackName;

    public PushItemResult pushItem;

    public PushResult(String callbackName, PushItemResult pushItem) {
        this.callbackName = callbackName;
        this.pushItem = pushItem;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
