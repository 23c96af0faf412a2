/*
 * Log tag strings that the purchase code passes as the first argument to XLogger.d, one per stage
 * of in-app purchasing: init, billing setup, query, buy request, buy, consume and receipt update.
 */
package com.cynorix.msdk.iap;

/**
 * @Description 内购模块日志标签
 */
public class InAppPurchaseConst {

    public static final String XLOG_INIT_IAP = "init_IAP";
    public static final String XLOG_IAP_QUERY_PRODUCTS = "iap_query_products";
    public static final String XLOG_IAP_REQUEST_BUY = "iap_request_buy";
    public static final String XLOG_IAP_BUY = "iap_buy";
    public static final String XLOG_IAP_CONSUME_PRODUCTS = "iap_consume_products";
    public static final String XLOG_IAP_UPDATE_RECEIPT = "iap_update_receipt";
    public static final String XLOG_IAP_BILLING_SETUP = "iap_billing_setup";
}
