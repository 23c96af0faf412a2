/*
 * Product query result with status, the list of ProductInfo entries and an error message, turned
 * by Gson into one JSON object; null fields are left out by default.
 */
package com.cynorix.msdk.iap.callback;

import com.cynorix.msdk.iap.ProductInfo;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

public class PaymentQueryResult implements Serializable, IToJson {
    public int status;
    public List<ProductInfo> productsList;
    public String errorMsg;

    @Override
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
