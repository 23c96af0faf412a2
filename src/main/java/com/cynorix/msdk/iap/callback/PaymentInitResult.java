/*
 * Init result with a status code and res text, serialized as a whole by Gson into one JSON object.
 */
package com.cynorix.msdk.iap.callback;

import com.google.gson.Gson;

import java.io.Serializable;

public class PaymentInitResult  implements Serializable, IToJson {
    public int status;

    public String res;

    @Override
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
