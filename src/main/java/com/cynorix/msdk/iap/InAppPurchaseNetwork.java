/*
 * Sends the two server calls of a store purchase and hands each outcome back to native code.
 * requestBuy posts the product and the current user details and passes the server's pay_id on.
 * After the store purchase, uploadReceipt posts the receipt, signature and prices. It takes zone,
 * role, account and client version from the receipt and a stored order record when it can. Both
 * read the domain set by init, so init must run first, and both give NetworkManager.requestPost
 * the same list of device keys.
 */
package com.cynorix.msdk.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.tools.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InAppPurchaseNetwork {
    /**
     * Empty until init runs; both requests pass it to requestPost alongside their path.
     */
    private static String IAP_API_DOMAIN = "";

    private static String IAP_API_REQUEST_BUY = "/payment/v1/request-buy";

    private static String IAP_API_UPDATE_RECEIPT = "/payment/v1/upload-receipt";

    private static final String TAG = "InAppPurchaseNetwork";

    /**
     * Event name sent to trackAttributionEvent, with the error message, whenever either request
     * reaches onFailed.
     */
    public static final String MSDK_CURL_ERROR = "msdk_curl_error";

    public static void init() {
        // String.valueOf turns a missing config value into the four-letter text "null" rather than
        // an empty string, so a missing domain still gives a non-empty value.
        IAP_API_DOMAIN =  String.valueOf(AppConfigManager.getAppConfig("domain"));
    }

    public static void requestBuy(String productId) {
        // Request body with the product plus the user's zone, role and account as known right now;
        // sub_product_id is always sent empty here.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pay_channel", "GP");
        params.put("product_id", productId);
        params.put("sub_product_id", "");
        params.put("zone_id", MSDKUserInfoManager.getInstance().getZoneId());
        params.put("role_id", MSDKUserInfoManager.getInstance().getRoleId());
        params.put("account_id", MSDKUserInfoManager.getInstance().getAccountId());
        // Current time in milliseconds, sent as a decimal string.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("store_name", AppConfigManager.getAppConfig("store"));
        params.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
        params.put("client_version", MSDKUserInfoManager.getInstance().getClientVersion());

        // Device field names passed to requestPost with the body; uploadReceipt builds the same 21
        // names, so a change here usually belongs there too.
        List<String> limitedKeys = new ArrayList<String>();
        limitedKeys.add("android_id");
        limitedKeys.add("app_id");
        limitedKeys.add("brand");
        limitedKeys.add("build_serial");
        limitedKeys.add("carrier");
        limitedKeys.add("drm_id");
        limitedKeys.add("gps_adid");
        limitedKeys.add("gps_asid");
        limitedKeys.add("idfa");
        limitedKeys.add("idfv");
        limitedKeys.add("imei");
        limitedKeys.add("is_emulator");
        limitedKeys.add("mac");
        limitedKeys.add("manufacturer");
        limitedKeys.add("model");
        limitedKeys.add("network_type");
        limitedKeys.add("oaid");
        limitedKeys.add("os");
        limitedKeys.add("os_version");
        limitedKeys.add("region_id");
        limitedKeys.add("store_id");

        XLogger.d("iap_request_buy", "start request");
        NetworkManager.getInstance()
                .requestPost(params, IAP_API_DOMAIN, IAP_API_REQUEST_BUY, limitedKeys, true, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onSuccess: " + data);
                        try {
                            // A successful response still counts as a failure unless data parses
                            // as JSON with a pay_id that getString can return as text; the code
                            // argument is not checked.
                            JSONObject jsonObject = new JSONObject(data);
                            String payId = jsonObject.getString("pay_id");
                            InAppPurchaseNetwork.nativeOnRequestBuyCallback(payId);
                            XLogger.d("iap_request_buy", "request success");
                        } catch (Throwable e) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("Code", -1);
                                object.put("errorMsg", e.getMessage());
                            } catch (Exception except) {
                                except.printStackTrace();
                            }
                            InAppPurchaseNetwork.nativeOnRequestBuyFailedCallback(object.toString());
                            XLogger.d("iap_buy", "request failed, msg: "+e.getMessage(), traceParent);
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg, String reqId, String traceParent) {
                        BaseUtil.MSDKLogD(TAG, "onFailed: " + code+msg);
                        // Failure payload for native code, for example code 500 with message
                        // "timeout" becomes {"Code":500,"errorMsg":"timeout"}.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("Code", code);
                            object.put("errorMsg", msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        InAppPurchaseNetwork.nativeOnRequestBuyFailedCallback(object.toString());
                        // Also records the message as an attribution event, which the
                        // parse-failure path in onSuccess does not do.
                        MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR,msg);

                        XLogger.d("iap_request_buy", "request failed, error code:" + code + " error msg: " + msg, traceParent);
                    }
                });
    }

    public static void uploadReceipt(String productId, String subProductId, String payId, String ThirdPayId, String localPrice, String localCurrency, String receiptData, String receiptSignature) {
        // Private preferences file holding order records keyed by the receipt's profile text; the
        // record is looked up and deleted below.
        SharedPreferences sharedPref = ActivityUtil.getInstance().getCurrentActivity().getSharedPreferences("MSDK_PURCHASE_ORDER", Context.MODE_PRIVATE);
        // Each stays empty unless the receipt parsing below reaches it, and an empty value falls
        // back to MSDKUserInfoManager when the body is built.
        String accountId = "";
        String roleId = "";
        String zoneId = "";
        String clientVersion = "";
        // Whatever fails in this block, from bad receipt JSON to a missing record, is swallowed by
        // the empty catch, keeping only the fields read before the failure.
        try {
            if(!TextUtils.isEmpty(receiptData)){
                JSONObject receiptObj = new JSONObject(receiptData);
                String profileId = "";
                // The receipt's account identifier field and profile identifier field are joined
                // in that order, and the result must itself be JSON with z and r; for example an
                // account field holding {"z":"3","r":"77"} and no profile field gives zone 3 and
                // role 77.
                if(receiptData.contains("obfuscatedAccountId")){
                    String obfuscatedAccountId = receiptObj.getString("obfuscatedAccountId");
                    profileId += obfuscatedAccountId;
                }
                if(receiptData.contains("obfuscatedProfileId")){
                    String obfuscatedProfileId = receiptObj.getString("obfuscatedProfileId");
                    profileId += obfuscatedProfileId;
                }

                // Throws on the empty text left when neither field is present, so zone and role
                // then stay empty.
                JSONObject profileObj = new JSONObject(profileId);
                zoneId =  profileObj.getString("z");
                roleId =  profileObj.getString("r");


                // The joined profile text is also the preferences key; zone and role are already
                // set, so a missing record only loses accountId and clientVersion.
                if(sharedPref != null) {
                    String orderInfo = sharedPref.getString(profileId, "");
                    JSONObject orderInfoObj = new JSONObject(orderInfo);
                    accountId =  orderInfoObj.getString("accountId");
                    // The record is deleted only if both fields were read, with commit writing
                    // synchronously, so a record missing either field is kept.
                    clientVersion = orderInfoObj.getString("clientVersion");

                    //remove order
                    sharedPref.edit().remove(profileId).commit();
                }
            }
        } catch (Throwable e) {
        }

        // post params
        Map<String, Object> params = new HashMap<String, Object>();
        // Same fields as requestBuy, but each user field prefers the value recovered from the
        // receipt or stored order over whatever user is current now.
        params.put("pay_channel", "GP");
        params.put("product_id", productId);
        params.put("sub_product_id", subProductId);
        params.put("zone_id", TextUtils.isEmpty(zoneId)?MSDKUserInfoManager.getInstance().getZoneId():zoneId);
        params.put("role_id", TextUtils.isEmpty(roleId)? MSDKUserInfoManager.getInstance().getRoleId():roleId);
        params.put("account_id", TextUtils.isEmpty(accountId)?MSDKUserInfoManager.getInstance().getAccountId():accountId);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("store_name", AppConfigManager.getAppConfig("store"));
        params.put("app_version", ShareDeviceUtils.getInstance().GetAppVersion());
        params.put("client_version", TextUtils.isEmpty(clientVersion)?MSDKUserInfoManager.getInstance().getClientVersion():clientVersion);

        // Empty or null arguments are sent as empty strings, never as null.
        params.put("pay_id", TextUtils.isEmpty(payId)?"":payId);
        params.put("local_price", TextUtils.isEmpty(localPrice)?"":localPrice);
        params.put("local_currency", TextUtils.isEmpty(localCurrency)?"":localCurrency);
        params.put("receipt_data", TextUtils.isEmpty(receiptData)?"":receiptData);
        params.put("receipt_signature", TextUtils.isEmpty(receiptSignature)?"":receiptSignature);
        params.put("extends","{}");
        params.put("third_pay_id", TextUtils.isEmpty(ThirdPayId)?"":ThirdPayId);

        BaseUtil.MSDKLogD(TAG, "uploadReceipt: " + receiptData);
        // Same 21 device field names as in requestBuy.
        List<String> limitedKeys = new ArrayList<String>();
        limitedKeys.add("android_id");
        limitedKeys.add("app_id");
        limitedKeys.add("brand");
        limitedKeys.add("build_serial");
        limitedKeys.add("carrier");
        limitedKeys.add("drm_id");
        limitedKeys.add("gps_adid");
        limitedKeys.add("gps_asid");
        limitedKeys.add("idfa");
        limitedKeys.add("idfv");
        limitedKeys.add("imei");
        limitedKeys.add("is_emulator");
        limitedKeys.add("mac");
        limitedKeys.add("manufacturer");
        limitedKeys.add("model");
        limitedKeys.add("network_type");
        limitedKeys.add("oaid");
        limitedKeys.add("os");
        limitedKeys.add("os_version");
        limitedKeys.add("region_id");
        limitedKeys.add("store_id");

        XLogger.d("iap_update_receipt", "start receipt");
        NetworkManager.getInstance().requestPost(params, IAP_API_DOMAIN, IAP_API_UPDATE_RECEIPT, limitedKeys, true, new Callback() {

            @Override
            public void onSuccess(int code, String msg, String data, String reqId, int costMs, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onSuccess: " + data);
                try {
                    // Success is again judged only by parsing pay_id from data, which goes to
                    // nativeOnUploadReceiptCallback.
                    JSONObject jsonObject = new JSONObject(data);
                    String payId = jsonObject.getString("pay_id");
                    InAppPurchaseNetwork.nativeOnUploadReceiptCallback(payId);

                    XLogger.d("iap_update_receipt", "request success");
                } catch (Throwable e) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("Code", -1);
                        obj.put("errorMsg", e.getMessage());
                    } catch (Exception except) {
                        except.printStackTrace();
                    }
                    InAppPurchaseNetwork.nativeOnUploadReceiptFailedCallback(obj.toString());
                    XLogger.d("iap_update_receipt", "request failed, error msg: "+e.getMessage(), traceParent);
                }
            }

            @Override
            public void onFailed(int code, String msg, String reqId, String traceParent) {
                BaseUtil.MSDKLogD(TAG, "onFailed: " + msg);
                // Network failures pass the server code and message on and also record
                // MSDK_CURL_ERROR.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("Code", code);
                    obj.put("errorMsg", msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                InAppPurchaseNetwork.nativeOnUploadReceiptFailedCallback(obj.toString());
                MSDKManager.getInstance().trackAttributionEvent(MSDK_CURL_ERROR,msg);

                XLogger.d("iap_update_receipt", "request failed, error code: " + code + "error msg: " + msg, traceParent);
            }
        });
    }

    /**
     * Native receivers for the outcomes: the two success ones get the server's pay_id, the two
     * failure ones a JSON text with Code and errorMsg.
     */
    private static native void nativeOnRequestBuyCallback(String iapOrderId);

    private static native void nativeOnRequestBuyFailedCallback(String errorMessage);

    private static native void nativeOnUploadReceiptCallback(String iapOrderId);

    private static native void nativeOnUploadReceiptFailedCallback(String errorMessage);

}
