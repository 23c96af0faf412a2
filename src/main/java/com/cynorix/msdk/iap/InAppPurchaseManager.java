/*
 * Connects Google Play billing to the native layer, Unity and an optional InAppPurchaseListener.
 * initIAP builds GoogleBillingManager on the UI thread with this singleton as its listener, and
 * billing results come back through the MSDKGoogleBillingListener methods. Those methods turn each
 * result into a ProductInfo list, a JSON payload or an event tag pair. Native events are always
 * posted to the UI thread through nativeInAppPurchaseEvent_Java, while query, init and buy results
 * also go to the listener and to Unity as JSON messages. buy only forwards to native code,
 * googlePurchase starts the Play purchase flow, and Iab_purchaseCallback is the static entry that
 * reports a final buy result.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.iap.callback.PaymentBuyResult;
import com.cynorix.msdk.iap.callback.PaymentInitResult;
import com.cynorix.msdk.iap.callback.PaymentQueryResult;
import com.cynorix.msdk.tools.ActivityUtil;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description Google支付的逻辑包装
 */
public class InAppPurchaseManager implements MSDKGoogleBillingListener {
    private static final String TAG = "InAppPurchaseManager";
    /*收到的所有价格信息*/
    private List<ProductInfo> productInfos;

    /**
     * Records each product id already handed to GoogleBillingManager.addSku, so repeated queries
     * add only new ids; only the keys are consulted, and the values stay null in this class.
     */
    private static HashMap<String, ProductDetails> mStaticSkus = new HashMap<String, ProductDetails>();

    // 消息通道,用来通知native层payment相关的回调
    private static native void nativeInAppPurchaseEvent(int eventTag, int eventSubTag, String eventDesc);

    // 点击购买按钮，native层需要处理购买数据
    public static native void nativeBuy(String productId, String sub_productId);

    /**
     * Static and optional: every use null-checks it, so events that arrive before
     * setPurchaseListener reach only native code and Unity.
     */
    private static InAppPurchaseListener purchaseListener;

    // 异常事件
    private static final int AppStore_Event_Exception = -1;

    // 查询、支付、消费buff值
    private static final int AppStore_Event_BillingSupported = 100;
    /**
     * Event tags come in pairs, a positive value for a stage's success and its negation for that
     * stage's failure; they travel as the eventTag argument of nativeInAppPurchaseEvent.
     */
    private static final int AppStore_Event_BillingNotSupported = -100;
    private static final int AppStore_Event_QueryInventorySucceeded = 200;
    private static final int AppStore_Event_QueryInventoryFailed = -200;
    private static final int AppStore_Event_PurchaseSucceeded = 300;
    private static final int AppStore_Event_PurchaseFailed = -300;
    private static final int AppStore_Event_ConsumePurchaseSucceeded = 400;
    private static final int AppStore_Event_ConsumePurchaseFailed = -400;

    // 支付、消费错误码
    private static final int AppStore_Event_PurchaseFailed_No_Such_SKU = -351;   // 此商品不存在
    /**
     * Sub tags are sent as eventSubTag next to a main event tag to refine it.
     */
    private static final int AppStore_Event_PurchaseFailed_SKU_Is_Nil = -352;    // 此商品不存在
    private static final int AppStore_Event_PurchaseFailed_Already_Have = -353;    // 该商品已经购买,请消费后再次购买
    private static final int AppStore_Event_PurchaseFailed_Store_Too_Old = -354;    // 商店版本太低,请更新
    private static final int AppStore_Event_PurchaseFailed_Purchase_State_Error = -355;    // 用户未付款
    private static final int AppStore_Event_PurchaseFailed_Request_Buy_Failed = -301;    // 订单预生成失败，下单失败
    private static final int AppStore_Event_PurchaseFailed_Throwable = 0;    // throwable
    private static final int AppStore_Event_ConsumePurchaseFailed_No_Such_Purchase = -401;    // 商品不存在

    //接入方购买错误统一码
    public static final int Purchase_Code_ConnectGp_Error = 1000;
    /**
     * Codes reported to the InAppPurchaseListener and to Unity; Purchase_Code_UndefinedError is
     * also the response code that onError hands to onFail.
     */
    public static final int Purchase_Code_BillingNotSupport = 1001;
    public static final int Purchase_Code_QueryInventoryFailed = 2001;
    public static final int Purchase_Code_PurchaseSkuError = 3001;
    public static final int Purchase_Code_PurchaseRequestBuyFailed = 3002;
    public static final int Purchase_Code_PurchaseGPError = 3003;
    public static final int Purchase_Code_PurchaseUploadFailed = 3004;
    public static final int Purchase_Code_PurchaseUserCancel = 3005;
    public static final int Purchase_code_ConsumeFailed = 4001;
    public static final int Purchase_Code_UndefinedError = 5001;

    /**
     * Holder idiom: INSTANCE is created the first time instance() touches this class, and the JVM
     * initializes it only once even when first calls are concurrent.
     */
    private static class SingletonHolder {
        private static InAppPurchaseManager INSTANCE = new InAppPurchaseManager();
    }

    /**
     * Every native event is delivered on the UI thread, whatever thread the billing callback came
     * in on; the parameters are final because the Runnable captures them.
     */
    public static void nativeInAppPurchaseEvent_Java(final int eventTag, final int eventSubTag, final String eventDesc) {
        ActivityUtil.runTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                nativeInAppPurchaseEvent(eventTag, eventSubTag, eventDesc);
            }
        });
    }


    public static InAppPurchaseManager instance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so the holder's object is the only instance, and that is the object initIAP
     * registers with GoogleBillingManager.
     */
    private InAppPurchaseManager() {
    }

    /**
     * 初始化内购
     *
     * @param activity
     */
    public static void initIAP(final Activity activity) {
        try {
            // A null activity keeps whatever activity ActivityUtil already holds, and build below
            // then uses that one.
            if (activity != null) {
                ActivityUtil.getInstance().setCurrentActivity(activity);
            }
            InAppPurchaseNetwork.init();
            // This trace is ended as failed by the catch below, and ended again by onSetupSuccess
            // or onSetupFailed.
            MSDKTrace.getInstance().startTrace("MSDKInitPayment");

            ActivityUtil.runTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    GoogleBillingManager.getInstance()
                            .setMsdkGoogleBillingListener(instance())
                            .build(ActivityUtil.getInstance().getCurrentActivity());
                    // This success log only records that build returned without throwing inside
                    // the Runnable.
                    XLogger.d(InAppPurchaseConst.XLOG_INIT_IAP, "success");
                }
            });
        } catch (Throwable th) {
            // A failure during init reaches native as the exception event (-1) with subtag 0 and
            // the exception message.
            nativeInAppPurchaseEvent_Java(AppStore_Event_Exception, AppStore_Event_PurchaseFailed_Throwable, th.getMessage());
            XLogger.d(InAppPurchaseConst.XLOG_INIT_IAP, "failed, error msg: " + th.getMessage());
            MSDKTrace.getInstance().endTrace("MSDKInitPayment", false);
        }
    }

    /**
     * Replaces any previous listener; passing null stops listener callbacks, while native and
     * Unity messages continue.
     */
    public static void setPurchaseListener(InAppPurchaseListener listener) {
        purchaseListener = listener;
    }

    /**
     * 查询商品列表
     *
     * @param productIds
     */
    public static void queryProductsDetail(List<String> productIds) {
        // A null or empty list does nothing, not even a query.
        if (productIds != null && productIds.size() > 0) {
            for (String sku : productIds) {
                // Ids seen in any earlier call are skipped, so addSku gets each id at most once;
                // queryProducts still runs when every id was already known. Example: calls with
                // [a, b] and then [b, c] add a and b, then only c.
                if (mStaticSkus.containsKey(sku)) continue;
                mStaticSkus.put(sku, null);
                GoogleBillingManager.getInstance().addSku(sku);
            }
            GoogleBillingManager.getInstance().queryProducts();
        }
    }

    /**
     * 点击购买按钮
     *
     * @param productId
     * @param sub_productId
     */
    public static void buy(String productId, String sub_productId) {
        // Only logs and hands the request to the native method; no Play billing call happens here.
        XLogger.d(InAppPurchaseConst.XLOG_IAP_BUY, "productId:" + productId + " subProcuctId: " + sub_productId);
        nativeBuy(productId, sub_productId);
    }

    /**
     * 购买商品
     *
     * @param sku          skuId
     * @param subSkuOffer 订阅ID
     */
    public static void googlePurchase(final String sku, final String subSkuOffer) {
        // A null or empty sku is logged and dropped with no callback to the listener, native code
        // or Unity.
        if (TextUtils.isEmpty(sku)) {
            BaseUtil.MSDKLogD(TAG, "MSDK purchase failed, invalid sku");
            return;
        }
        try {
            // Uses whatever activity ActivityUtil currently holds, which initIAP sets when it is
            // given a non-null one.
            GoogleBillingManager.getInstance().purchase(ActivityUtil.getInstance().getCurrentActivity(), sku, subSkuOffer);
        } catch (Throwable th) {
            // Reported as a purchase error, so the purchase flow ends with a result.
            BaseUtil.MSDKLogD(TAG, "buy: " + th.toString());
            // onError passes code 5001 to onFail, so native receives event -300 with subtag 5001.
            instance().onError(GoogleBillingManager.GoogleBillingTag.PURCHASE, th.toString());
        }
    }

    public static void IAB_purchaseProduct(final String sku, final String subSkuOffer) {
        BaseUtil.MSDKLogD(TAG, "IAB_purchaseProduct: " + sku);
        // Adds no checks of its own; the empty-sku guard lives in googlePurchase.
        googlePurchase(sku, subSkuOffer);
    }

    public static void IAB_consumeProduct(String purchaseToken) {
        BaseUtil.MSDKLogD(TAG, "IAB_consumeProduct: " + purchaseToken);
        // The token is only logged: consumeProduct takes no argument, so the token does not reach
        // GoogleBillingManager from here.
        XLogger.d(InAppPurchaseConst.XLOG_IAP_CONSUME_PRODUCTS, "consume product: " + purchaseToken);
        try {
            GoogleBillingManager.getInstance().consumeProduct();
        } catch (Throwable th) {
            // A synchronous failure is reported as consume failed (-400) with subtag 0.
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, 0, "IAB_consumeProduct exception");
            XLogger.d(InAppPurchaseConst.XLOG_IAP_CONSUME_PRODUCTS, "consume failed, error msg: " + th.getMessage());
        }
    }

    public void retryPurchase() {
        GoogleBillingManager.getInstance().retryPurchase();
    }


    @Override
    public void onQuerySuccess(List<ProductDetails> skuList) {
        // One list object is reused across queries, so a listener that kept the previous list sees
        // it cleared and refilled in place.
        if (productInfos == null) {
            productInfos = new ArrayList<>();
        } else {
            productInfos.clear();
        }
        for (ProductDetails sku : skuList) {
            ProductInfo productInfo = new ProductInfo();
            productInfo.setProductName(sku.getName());
            productInfo.setProductId(sku.getProductId());
            // Price in hundredths of the currency unit: micros divided by 10000 and rounded, e.g.
            // 1,990,000 micros gives 199.0 and then 199 for a 1.99 price.
            productInfo.setProductPrice(Math.round(sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 10000f));
            productInfo.setFormatPrice(sku.getOneTimePurchaseOfferDetails().getFormattedPrice());
            productInfo.setCurrency(sku.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            productInfo.setDesc(sku.getDescription());
            productInfos.add(productInfo);
        }
        if (purchaseListener != null) {
            purchaseListener.onQuerySuccess(productInfos);
        }
        // Status 0 marks success in the Unity payload; productsList is the same list object the
        // listener received.
        PaymentQueryResult result = new PaymentQueryResult();
        result.status = 0;
        result.errorMsg = "";
        result.productsList = productInfos;
        UnityBridge.UnitySendMessage(GoogleBillingManager.MSDK_UNITY_GB_PAYMENT, GoogleBillingManager.MSDK_UNITY_METHOD_PAYMENT_QUERY, result.toJson());
    }

    @Override
    public void onQuerySkuSuccess(List<SkuDetails> skuList) {
        if (productInfos == null) {
            productInfos = new ArrayList<>();
        } else {
            productInfos.clear();
        }
        for (SkuDetails sku : skuList) {
            ProductInfo productInfo = new ProductInfo();
            productInfo.setProductName(sku.getTitle());
            productInfo.setProductId(sku.getSku());
            // Same hundredths conversion as for ProductDetails, e.g. 4,990,000 micros gives 499.
            productInfo.setProductPrice(Math.round(sku.getPriceAmountMicros() / 10000f));
            productInfo.setFormatPrice(sku.getPrice());
            productInfo.setCurrency(sku.getPriceCurrencyCode());
            productInfo.setDesc(sku.getDescription());
            productInfos.add(productInfo);
        }
        if (purchaseListener != null) {
            purchaseListener.onQuerySuccess(productInfos);
        }
        PaymentQueryResult result = new PaymentQueryResult();
        result.status = 0;
        result.errorMsg = "";
        result.productsList = productInfos;
        UnityBridge.UnitySendMessage(GoogleBillingManager.MSDK_UNITY_GB_PAYMENT, GoogleBillingManager.MSDK_UNITY_METHOD_PAYMENT_QUERY, result.toJson());
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase, ProductDetails productDetails) {
        try {
            // A null purchase, or one without products, sends nothing at all; otherwise only the
            // first product id is reported.
            if (purchase != null && purchase.getProducts().size() > 0) {
                String skuId = purchase.getProducts().get(0);
                String price = "";
                String currency = "";
                // A subscription has no one-time offer, so its price stays empty.
                if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null) {
                    // localPrice keeps only digits and a dot, e.g. "US$1,299.00" gives "1299.00"
                    // under an English locale.
                    price = processLocalPrice(productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    currency = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                }
                JSONObject listObj = new JSONObject();
                listObj.put("signature", purchase.getSignature());
                listObj.put("sku", skuId);
                listObj.put("timeStamp", purchase.getPurchaseTime());
                listObj.put("originalJson", purchase.getOriginalJson());
                // developerPayload joins the account identifier and the profile identifier with no
                // separator between them.
                listObj.put("developerPayload", purchase.getAccountIdentifiers().getObfuscatedAccountId() + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                listObj.put("orderId", purchase.getOrderId());
                listObj.put("localPrice", price);
                listObj.put("localCurrency", currency);
                BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: " + purchase.getAccountIdentifiers().getObfuscatedAccountId() + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                String result = listObj.toString();
                BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: " + result);
                // Both branches send event 300; a state other than PURCHASED, such as pending,
                // adds subtag -355 to mark it.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: purchased");
                    nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded, 0, result);
                } else {
                    BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: failed");
                    nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseSucceeded, AppStore_Event_PurchaseFailed_Purchase_State_Error, result);
                }
            }
        } catch (Throwable th) {
            BaseUtil.MSDKLogD(TAG, "onPurchaseSuccess: exception");
            // Any exception while building the payload, such as a JSONException from put, is sent
            // as purchase failed (-300) with the exception text.
            nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, 0, th.toString());
        }
    }

    @Override
    public void onSetupSuccess() {
        // Notifies in a fixed order: the listener, then Unity with status 0, then native with
        // BillingSupported (100), and finally ends the trace as succeeded.
        if (purchaseListener != null) {
            purchaseListener.onInitSuccess();
        }
        PaymentInitResult initResult = new PaymentInitResult();
        initResult.res = "success";
        initResult.status = 0;
        UnityBridge.UnitySendMessage(GoogleBillingManager.MSDK_UNITY_GB_PAYMENT, GoogleBillingManager.MSDK_UNITY_METHOD_PAYMENT_INIT, initResult.toJson());
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingSupported, 0, "");
        // Errors from tracing or logging are swallowed, so they cannot disturb the notifications
        // already sent.
        try {
            MSDKTrace.getInstance().endTrace("MSDKInitPayment", true);
            XLogger.d(InAppPurchaseConst.XLOG_IAP_BILLING_SETUP, "success");
        } catch (Exception e) {

        }
    }

    @Override
    public void onSetupFailed(String errorMsg) {
        // Mirrors onSetupSuccess: the listener and Unity get 1001 with the message, and native
        // gets -100 with subtag 0.
        if (purchaseListener != null) {
            purchaseListener.onError(Purchase_Code_BillingNotSupport, errorMsg);
        }
        PaymentInitResult initResult = new PaymentInitResult();
        initResult.res = errorMsg;
        initResult.status = Purchase_Code_BillingNotSupport;
        UnityBridge.UnitySendMessage(GoogleBillingManager.MSDK_UNITY_GB_PAYMENT, GoogleBillingManager.MSDK_UNITY_METHOD_PAYMENT_INIT, initResult.toJson());
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, errorMsg);
        try {

            MSDKTrace.getInstance().endTrace("MSDKInitPayment", false);
            XLogger.d(InAppPurchaseConst.XLOG_IAP_BILLING_SETUP, "failed");
        } catch (Exception e) {

        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Reported to native only, with the same tag as unsupported billing (-100); the listener
        // and Unity are not told.
        nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, 0, "Service Disconnected");
    }

    @Override
    public void onConsumeSuccess(String token) {
        try{
            // A consume success is tagged 400 with subtag 300 and carries the purchase token as
            // its description.
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseSucceeded, AppStore_Event_PurchaseSucceeded, token);
        }catch (Throwable th){
        }
    }

    @Override
    public void onFail(GoogleBillingManager.GoogleBillingTag tag, int responseCode, String errorMsg) {
        // Builds a {Code, errorMsg} JSON description and picks the native failure tag by stage:
        // QUERY -200, PURCHASE -300, SETUP -100, COMSUME -400, with the raw response code as
        // subtag. Any other tag sends nothing, and the listener and Unity are not told.
        JSONObject task = new JSONObject();
        try {
            task.put("Code", responseCode);
            task.put("errorMsg", errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BaseUtil.MSDKLogD(TAG, "onFail: " + tag.TAG + " responseCode: " + responseCode + " desc: " + errorMsg);
        if (tag == GoogleBillingManager.GoogleBillingTag.QUERY) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_QueryInventoryFailed, responseCode, task.toString());
        } else if (tag == GoogleBillingManager.GoogleBillingTag.PURCHASE) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_PurchaseFailed, responseCode, task.toString());
        } else if (tag == GoogleBillingManager.GoogleBillingTag.SETUP) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_BillingNotSupported, responseCode, task.toString());
        } else if (tag == GoogleBillingManager.GoogleBillingTag.COMSUME) {
            nativeInAppPurchaseEvent_Java(AppStore_Event_ConsumePurchaseFailed, responseCode, task.toString());
        }
    }

    @Override
    public void onError(GoogleBillingManager.GoogleBillingTag tag, String errorMsg) {
        // The exception path reuses onFail with 5001 in place of a billing response code, e.g. a
        // purchase exception reaches native as -300 with subtag 5001.
        onFail(tag, Purchase_Code_UndefinedError, errorMsg);
    }

    /**
     * 购买结果回调，通知接入方监听并发送给Unity
     *
     * @param status 购买状态
     * @param res    成功时为订单id，失败时为错误消息
     */
    public static void Iab_purchaseCallback(final int status, final String res) {
        // Only status 300 counts as success; res is then the order id, and Unity gets status 0.
        // Any other status, positive ones included, is passed unchanged to the listener and to
        // Unity as the error code, e.g. -300 gives status -300 with res as the message and an
        // empty orderId.
        if (status == AppStore_Event_PurchaseSucceeded) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseSuccess(res);
            }
            PaymentBuyResult buyResult = new PaymentBuyResult();
            buyResult.status = 0;
            buyResult.orderId = res;
            buyResult.res = "success";
            UnityBridge.UnitySendMessage(GoogleBillingManager.MSDK_UNITY_GB_PAYMENT, GoogleBillingManager.MSDK_UNITY_METHOD_PAYMENT_BUY, buyResult.toJson());
        } else {
            BaseUtil.MSDKLogD(TAG, "Iab_purchaseCallback: " + res);
            if (purchaseListener != null) {
                purchaseListener.onError(status, res);
            }
            PaymentBuyResult buyResult = new PaymentBuyResult();
            buyResult.status = status;
            buyResult.orderId = "";
            buyResult.res = res;
            UnityBridge.UnitySendMessage(GoogleBillingManager.MSDK_UNITY_GB_PAYMENT, GoogleBillingManager.MSDK_UNITY_METHOD_PAYMENT_BUY, buyResult.toJson());
        }

    }

    /**
     * Keeps only digits and the locale's decimal separator, as a dot, and drops symbols and
     * grouping. For example, "US$1,299.00" in English and "1.299,00 US$" in German both become
     * "1299.00". A null or empty price gives "".
     */
    private String processLocalPrice(String price) {
        if (!TextUtils.isEmpty(price)) {
            StringBuilder myPrice = new StringBuilder();
            // DecimalFormatSymbols.getInstance() reads the default locale at call time, so the
            // kept separator depends on the device setting rather than on the currency in the
            // string.
            char point = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            for (int i = 0; i < price.length(); i++) {
                if (('0' <= price.charAt(i) && price.charAt(i) <= '9') || price.charAt(i) == point) {
                    myPrice.append(price.charAt(i) == point ? '.' : price.charAt(i));
                }
            }
            price = myPrice.toString();
        } else {
            price = "";
        }
        return price;
    }
}
