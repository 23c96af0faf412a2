/*
 * Purchase result holding status, order id and res text; Gson writes all public fields, leaving
 * null ones out by default.
 */
package com.cynorix.msdk.iap.callback;

import com.google.gson.Gson;

import java.io.Serializable;

public class PaymentBuyResult implements Serializable, IToJson {
    public int status;

    public String orderId;

    public String res;

    @Override
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
