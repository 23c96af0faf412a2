/*
 * Wraps the Google Play Billing client as a single shared instance that looks up in-app products,
 * launches one-time purchases, replays owned purchases and consumes them, reporting each outcome
 * to one MSDKGoogleBillingListener. Callers set the listener, register product ids with addSku,
 * then call build with an Activity. build creates the client once, connects, and loads product
 * details and owned purchases when the client is already ready. purchase saves player data under
 * the developer payload, looks the product up through ProductDetails or the older SkuDetails API,
 * and splits the payload across the billing flow's account and profile id fields. consumeProduct
 * later rebuilds that payload from each owned purchase before consuming it. Connection, queries
 * and consumes finish in callbacks and purchase outcomes reach onPurchasesUpdated, so results
 * reach callers only through the listener, except for isSubscriptionSupport.
 */
package com.cynorix.msdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;
import com.cynorix.msdk.tools.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance holds the client, the listener, the product id list and the detail cache. Only
 * client creation and the connect-and-query step in build are synchronized; the list, map and
 * listener fields are read and written without locking, including from billing callbacks.
 */
public class GoogleBillingManager {

    public static String MSDK_UNITY_GB_PAYMENT = "MSDKPaymentManager";
    public static String MSDK_UNITY_METHOD_PAYMENT_INIT = "OnCallbackPaymentInit";
    public static String MSDK_UNITY_METHOD_PAYMENT_BUY = "OnCallbackPaymentBuy";
    public static String MSDK_UNITY_METHOD_PAYMENT_QUERY = "OnCallbackPaymentQuery";
    private static final String TAG = "GoogleBillingManager";
    /**
     * Created once in build and never replaced. The query and consume methods dereference it
     * directly, so build must have run before any of them.
     */
    private BillingClient mBillingClient;
    /**
     * Receives every success, failure and connection event. Most call sites skip the call when it
     * is null, so those events are dropped until setMsdkGoogleBillingListener runs.
     */
    private MSDKGoogleBillingListener msdkGoogleBillingListener;
    /**
     * Keyed by requested product id and filled only by the single-product queryProducts(sku,
     * listener) used in purchase. A purchase whose product was not looked up that way in this
     * process is reported with null details.
     */
    private HashMap<String, ProductDetails> productDetailsHashMap = new HashMap<>();
    /**
     * Product ids for the bulk lookups in queryProducts and querySku; addSku keeps the entries
     * distinct.
     */
    private List<String> mSkuList = new ArrayList<>();

    /**
     * Maps each developer payload to the player-data JSON written in purchase. It stays null when
     * the constructor fails, and purchase then skips the write.
     */
    private SharedPreferences mPreference;

    // 结果码
    private static final String USER_CANCELED = "USER_CANCELED", // 用户取消支付
            SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED", // 同Google服务连接断开
            SERVICE_UNAVAILABLE = "SERVICE_UNAVAILABLE", // 当前网络不可用
            BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE", // 当前设备不支持应用内结算
            ITEM_UNAVAILABLE = "ITEM_UNAVAILABLE", // 该商品不可售卖
            ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED", // 商品已购买，该订单不处理
            ITEM_NOT_OWNED = "ITEM_NOT_OWNED", // 当前设备未拥有该商品, 非订阅需要幂等处理
            SERVICE_TIMEOUT = "SERVICE_TIMEOUT", // google服务访问超时
            FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";


    /**
     * Marks which operation a failure or error belongs to when passed to onFail or onError: QUERY
     * for bulk detail lookups, PURCHASE for the purchase flow and the single-product lookups
     * behind it, and COMSUME for consumption.
     */
    public enum GoogleBillingTag {
        QUERY("query"),
        PURCHASE("purchase"),
        SETUP("setup"),
        COMSUME("comsume");

        /**
         * Lowercase label stored for each constant; this class passes the constants themselves to
         * the listener, not this string.
         */
        public String TAG;

        GoogleBillingTag(String tag) {
            this.TAG = tag;
        }
    }

    /**
     * Lazy holder: the JVM initialises INSTANCE on the first getInstance call, and class
     * initialisation guarantees the constructor runs once even when several threads call
     * getInstance.
     */
    private static class InstanceHolder {
        private static GoogleBillingManager INSTANCE = new GoogleBillingManager();
    }

    /**
     * The first call runs the constructor, which reads the current Activity, so an Activity must
     * already be registered with ActivityUtil by then.
     */
    public static GoogleBillingManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * If loading the native library or opening the preferences throws, the error is only logged
     * and mPreference stays null. Because the library is loaded first, a load failure also skips
     * opening the preferences.
     */
    private GoogleBillingManager() {
        try {
            System.loadLibrary("MSDK");
            mPreference = ActivityUtil.getInstance().getCurrentActivity().getSharedPreferences("MSDK_PURCHASE_ORDER", Context.MODE_PRIVATE);
        } catch (Throwable throwable) {
            BaseUtil.MSDKLogE(TAG, "loadLibrary, MSDK, Throwable: " + throwable.toString());
        }
    }


    /**
     * Returns this so the call can be chained with build. Every callback reads this field when it
     * fires, so replacing the listener also redirects callbacks already in flight.
     */
    public GoogleBillingManager setMsdkGoogleBillingListener(MSDKGoogleBillingListener msdkGoogleBillingListener) {
        this.msdkGoogleBillingListener = msdkGoogleBillingListener;
        return this;
    }

    /**
     * Creates the billing client at most once, then tries to connect. When startConnection reports
     * the client already ready, it loads product details and owned one-time purchases at once.
     * Otherwise the connection starts in the background, and onBillingSetupFinished replays only
     * owned purchases, so product details wait for retryPurchase or a later build call.
     */
    public GoogleBillingManager build(Activity activity) {
        // The check outside the lock skips locking once the client exists. The second check inside
        // the lock stops two threads from each building a client.
        if (mBillingClient == null) {
            synchronized (this) {
                if (mBillingClient == null) {
                    mBillingClient = BillingClient.newBuilder(activity)
                            .setListener(new PurchasesUpdatedListener() {
                                @Override
                                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                                    int errorCode;
                                    String errorMsg;
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (msdkGoogleBillingListener != null) {
                                            for (Purchase purchase : list) {
                                                // Only the first product id of each purchase is used
                                                // as the cache key, which matches the single-product
                                                // flows built in purchase.
                                                ProductDetails productDetails = productDetailsHashMap.get(purchase.getProducts().get(0));
                                                msdkGoogleBillingListener.onPurchaseSuccess(purchase,productDetails);

                                                BaseUtil.MSDKLogD(TAG, "onPurchasesUpdated: purchase product token:" + purchase.getPurchaseToken()
                                                        + "\n orderId: " + purchase.getOrderId() + "\n productId" + purchase.getProducts().get(0));
                                            }
                                        }
                                    } else {
                                        if (msdkGoogleBillingListener != null) {
                                            // A non-empty debug message takes precedence over the
                                            // response code. The code is then 5001 and the message
                                            // is the library's text, so the mapping below applies
                                            // only when the debug message is empty.
                                            if (!TextUtils.isEmpty(billingResult.getDebugMessage())) {
                                                errorMsg = billingResult.getDebugMessage();
                                                errorCode = 5001;

                                            } else {
                                                // Codes group by cause: 3001 for item problems
                                                // (already owned, unavailable, not owned), 3003 for
                                                // service, network or device problems, 3005 for a
                                                // user cancel, and 5001 for anything else. For
                                                // example, ITEM_ALREADY_OWNED with an empty debug
                                                // message gives errorCode 3001 and message text
                                                // ITEM_ALREADY_OWNED.
                                                switch (billingResult.getResponseCode()) {
                                                    case BillingClient.BillingResponseCode.USER_CANCELED:  // 用户取消支付
                                                        errorMsg = USER_CANCELED;
                                                        errorCode = 3005;
                                                        break;
                                                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:  // 同Google服务连接断开
                                                        errorMsg = SERVICE_DISCONNECTED;
                                                        errorCode = 3003;
                                                        break;
                                                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: // 商品已购买，该订单不处理
                                                        errorMsg = ITEM_ALREADY_OWNED;
                                                        errorCode = 3001;
                                                        break;
                                                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: // 该商品不可售卖
                                                        errorMsg = ITEM_UNAVAILABLE;
                                                        errorCode = 3001;
                                                        break;
                                                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: // 当前设备不支持应用内结算
                                                        errorMsg = BILLING_UNAVAILABLE;
                                                        errorCode = 3003;
                                                        break;
                                                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: // 当前网络不可用
                                                        errorMsg = SERVICE_UNAVAILABLE;
                                                        errorCode = 3003;
                                                        break;
                                                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: // google服务访问超时
                                                        errorMsg = SERVICE_TIMEOUT;
                                                        errorCode = 3003;
                                                        break;
                                                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:  // 当前设备未拥有该商品, 非订阅需要幂等处理
                                                        errorMsg = ITEM_NOT_OWNED;
                                                        errorCode = 3001;
                                                        break;
                                                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:// 当前设备不支持查询Sku详情
                                                        errorMsg = FEATURE_NOT_SUPPORTED;
                                                        errorCode = 3003;
                                                        break;
                                                    // Unlisted codes reach this branch only with an
                                                    // empty debug message, so errorMsg is empty and the
                                                    // caller gets just the numeric response code.
                                                    default:
                                                        errorMsg = billingResult.getDebugMessage();
                                                        errorCode = 5001;
                                                        break;
                                                }
                                            }

                                            // The reported message is the numeric response code
                                            // followed directly by errorMsg, with no separator, so
                                            // the response code appears as leading digits in the
                                            // text.
                                            msdkGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE,errorCode, billingResult.getResponseCode() + errorMsg);
                                        }
                                    }
                                }
                            })

                            .enablePendingPurchases()
                            .build();
                }
            }
        }
        // Synchronizing on this keeps concurrent build calls from running overlapping
        // connect-and-query rounds. The lock covers only starting the requests, not their
        // asynchronous callbacks.
        synchronized (this) {
            if (startConnection()) {

                // 获取商品信息，在表、商店的售卖信息
                queryProducts();
                // 获取用户已经购买过且已经支付成功的商品
                queryPurchase(BillingClient.ProductType.INAPP);

            }
            return this;
        }

    }


    /**
     * Repeats build's connect-then-query step without creating a client. With a null client it
     * only logs. With a client that is not ready, it only starts a connection, whose setup
     * callback queries owned purchases but not product details.
     */
    public void retryPurchase() {
        BaseUtil.MSDKLogD(TAG, "GoogleBillingManager retry purchase");
        if (startConnection()) {

            // 获取商品信息，在表、商店的售卖信息
            queryProducts();

            // 获取用户已经购买过且已经支付成功的商品
            queryPurchase(BillingClient.ProductType.INAPP);

        }
    }

    /**
     * A linear scan keeps each id stored once, and a null sku throws NullPointerException at
     * equals. Ids added after build take effect on the next queryProducts or querySku.
     */
    public void addSku(String sku) {
        for (String localSku : mSkuList) {
            if (sku.equals(localSku)) {
                return;
            }
        }
        BaseUtil.MSDKLogD(TAG, "addSku: " + sku);
        mSkuList.add(sku);
    }


    /**
     * Returns true only when the client is already ready. Otherwise it starts an asynchronous
     * connection and returns false at once, so callers treat "connecting now" the same as failure
     * and must try again later. A null client also returns false, after logging.
     */
    private boolean startConnection() {
        if (mBillingClient == null) {
            BaseUtil.MSDKLogE(TAG, "startConnection, " + "BillingClient is null");
            return false;
        }
        BaseUtil.MSDKLogD(TAG, "startConnection...");
        // Each call made while the client is not ready starts another connection attempt, each
        // with its own state listener.
        if (!mBillingClient.isReady()) {
            // 建立连接
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.w(TAG, "startConnection, onBillingServiceDisconnected");
                    if (msdkGoogleBillingListener != null) {
                        msdkGoogleBillingListener.onBillingServiceDisconnected();
                    }
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        BaseUtil.MSDKLogD(TAG, "onBillingSetupFinished: ");
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener.onSetupSuccess();
                        }

                        // 查询单次购买的已完成订单。
                        queryPurchase(BillingClient.ProductType.INAPP);
                    } else {
                        Log.w(TAG, "startConnection, BillingClient setup failed");
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener
                                    .onSetupFailed(billingResult.getResponseCode() + billingResult.getDebugMessage());
                        }

                    }
                }
            });
            return false;
        }
        return true;
    }


    /**
     * 查询商品，获取商品详情信息，用于展示在商品售卖界面上
     * 仅用于游戏初始化时候加载所有售卖商品数据
     */
    public void queryProducts() {

        // The feature check runs synchronously on the client. Any answer other than OK routes to
        // the SkuDetails fallback, querySku. When the feature is supported, an empty mSkuList
        // makes this method do nothing and fire no callback.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        //检测设备是否支持ProductDetails，不支持则改用SkuDetails查询
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // Initialize a list to hold the query product detail entries.
            if (mSkuList != null && mSkuList.size() > 0) {
                XLogger.d("iap_query_products", "start query");
                // Every id is queried as an in-app one-time product, all in a single request.
                List<QueryProductDetailsParams.Product> queryProductDetailsParamsList = new ArrayList<>();
                for (String sku : mSkuList) {
                    queryProductDetailsParamsList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(queryProductDetailsParamsList)
                                .build();

                // Results go to onQuerySuccess but are not added to productDetailsHashMap, so this
                // bulk lookup does not make details available to onPurchasesUpdated.
                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> list) {
                                // Process the result.
                                BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
                                // A null list counts as failure even on OK, while an empty list
                                // still reaches onQuerySuccess. Failures reach onFail with QUERY
                                // and code 2001, with the numeric code followed directly by the
                                // debug text.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                    if (msdkGoogleBillingListener != null) {
                                        msdkGoogleBillingListener.onQuerySuccess(list);
                                        XLogger.d("iap_query_products", "query success");
                                    }
                                } else {
                                    if (msdkGoogleBillingListener != null) {
                                        msdkGoogleBillingListener.onFail(GoogleBillingTag.QUERY,2001,
                                                billingResult.getResponseCode() + billingResult.getDebugMessage());
                                        XLogger.d("iap_query_products", "query failed, result code: " + billingResult.getResponseCode() + "result msg: " + billingResult.getDebugMessage());
                                    }
                                }
                            }
                        });
            }
        } else {
            querySku();
        }

    }

    /**
     * Looks up one product for the purchase flow. On OK with a non-null list, the caller's
     * listener gets the list, which may be empty, and the first entry is cached under the
     * requested id. On failure the caller's onQueryFailed is not called; the shared listener gets
     * onFail with PURCHASE and 3002 instead.
     */
    public void queryProducts(String sku,MQueryProductDetailListener listener) {
        XLogger.d("iap_query_products", "start query");
            List<QueryProductDetailsParams.Product> queryProductDetailsParamsList = new ArrayList<>();
                queryProductDetailsParamsList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(queryProductDetailsParamsList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> list) {
                        // Process the result.
                        BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            if (listener != null){
                                listener.onQuerySuccess(list);
                                XLogger.d("iap_query_products", "query success");
                            }

                            if (!list.isEmpty()) {
                                // The entry is keyed by the requested id, matching how purchase
                                // callbacks look details up by a purchase's first product id.
                                productDetailsHashMap.put(sku,list.get(0));
                            }

                        } else {
                            if (msdkGoogleBillingListener != null) {
                                BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode() + billingResult.getDebugMessage());
                                msdkGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE,3002,
                                        billingResult.getResponseCode() + billingResult.getDebugMessage());
                                XLogger.d("iap_query_products", "query failed, result code: " + billingResult.getResponseCode() + "result msg: " + billingResult.getDebugMessage());
                            }
                        }
                    }
                });
    }


    /**
     * SkuDetails fallback for devices where the ProductDetails check fails. It copies mSkuList
     * into a plain id list, delivers onQuerySkuSuccess on OK and onFail with QUERY and 2001
     * otherwise. SkuDetails results are never cached, so purchases made through this path reach
     * onPurchaseSuccess with null details.
     */
    public void querySku() {
        BaseUtil.MSDKLogD(TAG, "querySku-----");
        // This guard skips the request when the list is empty, so no callback fires in that case.
        if (mSkuList != null && mSkuList.size() > 0) {
            XLogger.d("iap_query_products", "start query");
            List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
            List<String> skuids = new ArrayList<>();
            for (String sku : mSkuList) {
                skuids.add(sku);
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuids).setType(BillingClient.SkuType.INAPP);
            // leaving the list empty will result in an immediate onSkuDetailsResponse() callback
            // with an error response code.
            mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    BaseUtil.MSDKLogD(TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener.onQuerySkuSuccess(list);
                            XLogger.d("iap_query_products", "query success");
                        }
                    } else {
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener.onFail(GoogleBillingTag.QUERY,2001,
                                    billingResult.getResponseCode() + billingResult.getDebugMessage());
                            XLogger.d("iap_query_products", "query failed, result code: " + billingResult.getResponseCode() + "result msg: " + billingResult.getDebugMessage());
                        }
                    }
                }
            });
        }

    }


    /**
     * Single-id SkuDetails lookup behind purchase. OK with a non-null list hands the list, which
     * may be empty, to the caller's listener. Failures go to the shared listener as onFail with
     * PURCHASE and 3002, not to the caller's onQueryFailed.
     */
    public void querySku(String sku,MQuerySkuDetailListener listener) {

        BaseUtil.MSDKLogD(TAG, "querySku: " + sku);
        List<String> skuids = new ArrayList<>();
        skuids.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuids).setType(BillingClient.SkuType.INAPP);
        // leaving the list empty will result in an immediate onSkuDetailsResponse() callback
        // with an error response code.
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    if (listener != null){
                        listener.onQuerySuccess(list);
                    }
                } else {
                    if (msdkGoogleBillingListener != null) {
                        msdkGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE,3002,
                                billingResult.getResponseCode() + billingResult.getDebugMessage());
                        XLogger.d("iap_query_products", "query failed, result code: " + billingResult.getResponseCode() + "result msg: " + billingResult.getDebugMessage());
                    }
                }
            }
        });
    }


    public void queryPurchaseAsync() {

    }

    /**
     * Fetches the purchases of the given type that the user currently owns and reports each
     * through onPurchaseSuccess, with its cached ProductDetails or null. Non-OK results are
     * dropped without a callback. Nothing is consumed here, so the same purchase is reported again
     * on every call until consumeProduct consumes it.
     */
    public void queryPurchase(String productType) {


        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                        .build();
        mBillingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                BaseUtil.MSDKLogD(TAG, "onQueryPurchasesResponse: " + purchase.getOrderId());
                                ProductDetails  productDetails = productDetailsHashMap.get(purchase.getProducts().get(0));
                                msdkGoogleBillingListener.onPurchaseSuccess(purchase,productDetails);
                            }
                        }
                    }
                });
    }

    /**
     * Starts a one-time purchase of sku. devLoad is the developer payload: it keys the saved
     * player data and is later split into the billing flow's account and profile id fields. Owned
     * purchases are replayed first, player data is saved, and then the product is looked up.
     * launchBillingFlow is called from the lookup callback, and the final outcome arrives in
     * onPurchasesUpdated.
     */
    public void purchase(Activity activity, String sku,
                         String devLoad) {

        // This is the only null check on the client in purchase; the steps after it dereference
        // the client directly.
        if (mBillingClient == null) {
            BaseUtil.MSDKLogE(TAG, "purchase, BillingClient is null");
            if (msdkGoogleBillingListener != null) {
                msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,"BillingClient is null");
            }
            return;
        }
        //自发货一次性商品需要先消耗，才能再次购买
        queryPurchase(BillingClient.ProductType.INAPP);

        // Player data is written under devLoad with commit, which stores it synchronously, so it
        // is saved before the product lookup starts. Any exception here is ignored and the
        // purchase continues.
        try {
            JSONObject json = new JSONObject();
            json.put("zoneId", MSDKUserInfoManager.getInstance().getZoneId());
            json.put("roleId", MSDKUserInfoManager.getInstance().getRoleId());
            json.put("accountId", MSDKUserInfoManager.getInstance().getAccountId());
            json.put("clientVersion", MSDKUserInfoManager.getInstance().getClientVersion());
            json.put("level", MSDKUserInfoManager.getInstance().getLevel());
            json.put("userCreateTime", MSDKUserInfoManager.getInstance().getUserCreateTime());
            json.put("currentDiamond", MSDKUserInfoManager.getInstance().getCurrentDiamond());
            json.put("gameLanguage", MSDKUserInfoManager.getInstance().getGameLanguage());
            json.put("userCreateCountry", MSDKUserInfoManager.getInstance().getUserCreateCountry());
            String dataJson = json.toString();
            if (mPreference != null) {
                // Reusing a devLoad overwrites the data saved under it earlier.
                mPreference.edit().putString(devLoad, dataJson).commit();
            }

        } catch (Throwable e) {
        }


        // The same feature check as in queryProducts picks either the ProductDetails path or the
        // SkuDetails path.
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        //检测设备是否支持ProductDetails，不支持则改用SkuDetails查询
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            queryProducts(sku, new MQueryProductDetailListener() {
                @Override
                public void onQuerySuccess(List<ProductDetails> productDetailsList) {
                    // A null or empty result is reported through onError, with no numeric code,
                    // rather than through onFail.
                    if (!(productDetailsList != null && productDetailsList.size()>0)){
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,"BillingClient query product failed");
                        }
                        return;
                    }
                    ProductDetails productDetails = productDetailsList.get(0);
                    BaseUtil.MSDKLogD(TAG, "onQuerySuccess: " + productDetails.getProductId());
                    // Connection is checked only after the lookup. If the client is not ready,
                    // this starts a reconnection and reports an error, and the caller has to call
                    // purchase again.
                    if (!startConnection()) {
                        BaseUtil.MSDKLogE(TAG, "purchase, startConnection failed");
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,"BillingClient is not connected");
                        }
                        return;
                    }
                    String obfuscatedAccountId, obfuscatedProfileId;

                    // The payload is split across the two id fields at 60 characters. Payloads of
                    // 120 characters or more send both fields empty. Payloads of 64 to 119
                    // characters put the first 60 characters in the account field and the rest in
                    // the profile field. Shorter payloads, including 60 to 63 characters, go whole
                    // into the account field. For example, 100 characters gives the account field
                    // characters 0 to 59 and the profile field characters 60 to 99.
                    if (devLoad.length() >= 120) { //60 * 2长度限制
                        obfuscatedAccountId = "";
                        obfuscatedProfileId = "";
                    } else {
                        if (devLoad.length() >= 64) {
                            obfuscatedAccountId = devLoad.substring(0, 60);
                            int subLength = devLoad.length() - 60;
                            if (subLength >= 60) {
                                subLength = 60;
                            }
                            obfuscatedProfileId = devLoad.substring(60, subLength + 60);
                        } else {
                            obfuscatedAccountId = devLoad;
                            obfuscatedProfileId = "";
                        }
                    }

                    // The list has a single entry, one product per flow, which is why purchase
                    // results are matched by their first product id.
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .setObfuscatedAccountId(obfuscatedAccountId)
                            .setObfuscatedProfileId(obfuscatedProfileId)
                            .build();


                    // The purchase outcome, including a user cancel, is delivered to
                    // onPurchasesUpdated rather than through this call.
                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                }

                @Override
                public void onQueryFailed() {
                    if (msdkGoogleBillingListener != null) {
                        msdkGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE,3002,"BillingClient query product failed");
                    }
                }
            });
        }else {
            // This branch repeats the empty-result check, the connection check and the payload
            // split, and differs only in passing SkuDetails to setSkuDetails.
            querySku(sku, new MQuerySkuDetailListener() {
                @Override
                public void onQuerySuccess(List<SkuDetails> skuDetailList) {
                    if (!(skuDetailList != null && skuDetailList.size()>0)){
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,"BillingClient query product failed");
                        }
                        return;
                    }
                    SkuDetails productDetails = skuDetailList.get(0);
                    BaseUtil.MSDKLogD(TAG, "onQuerySuccess: " + productDetails.getSku());
                    if (!startConnection()) {
                        BaseUtil.MSDKLogE(TAG, "purchase, startConnection failed");
                        if (msdkGoogleBillingListener != null) {
                            msdkGoogleBillingListener.onError(GoogleBillingTag.PURCHASE,"BillingClient is not connected");
                        }
                        return;
                    }
                    String obfuscatedAccountId, obfuscatedProfileId;

                    // This is the same 60-character split as in the ProductDetails branch. Both
                    // copies must split identically, because consumeProduct rebuilds the payload
                    // by joining the two fields whichever path launched the flow.
                    if (devLoad.length() >= 120) { //60 * 2长度限制
                        obfuscatedAccountId = "";
                        obfuscatedProfileId = "";
                    } else {
                        if (devLoad.length() >= 64) {
                            obfuscatedAccountId = devLoad.substring(0, 60);
                            int subLength = devLoad.length() - 60;
                            if (subLength >= 60) {
                                subLength = 60;
                            }
                            obfuscatedProfileId = devLoad.substring(60, subLength + 60);
                        } else {
                            obfuscatedAccountId = devLoad;
                            obfuscatedProfileId = "";
                        }
                    }

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(productDetails)
                            .setObfuscatedAccountId(obfuscatedAccountId)
                            .setObfuscatedProfileId(obfuscatedProfileId)
                            .build();

                    mBillingClient.launchBillingFlow(activity, billingFlowParams);
                }

                @Override
                public void onQueryFailed() {
                    if (msdkGoogleBillingListener != null) {
                        msdkGoogleBillingListener.onFail(GoogleBillingTag.PURCHASE,3002,"BillingClient query product failed");
                    }
                }
            });

        }
    }

    /**
     * Shared by every consumeProduct call and its consume callbacks. Each purchase in the loop
     * overwrites them, so when a consume callback logs them they hold the values from the most
     * recently parsed purchase.
     */
    String flowId = "", orderId = "";

    /**
     * Consumes every one-time purchase the user currently owns so each can be bought again; there
     * is no per-product filter. For each owned purchase it records the order id and a flow id
     * recovered from the payload, checks the client, and calls consumeAsync with the purchase
     * token. Each consume result reaches onConsumeSuccess or onFail with COMSUME and 4001.
     */
    public void consumeProduct() {

        QueryPurchasesParams queryPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        mBillingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                BaseUtil.MSDKLogD(TAG, "onQueryPurchasesResponse: " + purchase.getOrderId());
                                try {
                                    orderId = purchase.getOrderId();
                                    String debugMessage = purchase.getOriginalJson();
                                    // The purchase's original JSON carries back the two id fields
                                    // set in purchase. Joining them restores the payload, which is
                                    // then parsed as a JSON object and read for key p. A parse
                                    // failure is only logged: orderId is already current, but
                                    // flowId keeps its earlier value, and consumption still
                                    // proceeds. For example, a payload of 120 or more characters
                                    // was sent as two empty fields, so parsing always fails.
                                    JSONObject messageJson = new JSONObject(debugMessage);

                                    String dataA = messageJson.getString("obfuscatedAccountId");
                                    String dataB = messageJson.getString("obfuscatedProfileId");

                                    JSONObject dataJsonObject = new JSONObject(dataA + dataB);
                                    flowId = dataJsonObject.getString("p");

                                } catch (Throwable e) {
                                    BaseUtil.MSDKLogD(TAG, "onQueryPurchasesResponse: " + e.getMessage());
                                }
                                // Returning here abandons the remaining purchases, unlike the
                                // connection check below, which skips only the current one.
                                if (mBillingClient == null) {
                                    BaseUtil.MSDKLogE(TAG, "consumeProduct, BillingClient is null");
                                    if (msdkGoogleBillingListener != null) {
                                        msdkGoogleBillingListener.onError(GoogleBillingTag.COMSUME,"BillingClient is null");
                                        XLogger.d("iap_consume_products", "consume failed, error msg: BillingClient is null, flowId: "+flowId+"orderId: "+orderId);
                                    }
                                    return;
                                }
                                // A client that is not ready skips only this purchase.
                                // startConnection has already begun reconnecting, and the skipped
                                // purchase stays owned until a later consumeProduct call.
                                if (!startConnection()) {
                                    BaseUtil.MSDKLogE(TAG, "consumeProduct, startConnection failed");
                                    if (msdkGoogleBillingListener != null) {
                                        msdkGoogleBillingListener.onError(GoogleBillingTag.COMSUME,"BillingClient is not connected");
                                        XLogger.d("iap_consume_products", "consume failed, BillingClient is not connected flowId: "+flowId+"orderId: "+orderId);
                                    }
                                    continue;
                                }

                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();

                                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String s) {
                                        // ITEM_NOT_OWNED counts as success because an already
                                        // consumed token leaves nothing owned, so consuming it
                                        // again is treated as done. onConsumeSuccess receives the
                                        // token string the library passes back.
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                                            if (msdkGoogleBillingListener != null) {
                                                msdkGoogleBillingListener.onConsumeSuccess(s);
                                                XLogger.d("iap_consume_products", "consume success");
                                            }

                                        } else {
                                            if (msdkGoogleBillingListener != null) {
                                                msdkGoogleBillingListener.onFail(GoogleBillingTag.COMSUME,4001,
                                                        billingResult.getResponseCode() + billingResult.getDebugMessage());
                                                XLogger.d("iap_consume_products", "consume failed, error code: " + billingResult.getResponseCode()
                                                        + "error msg: " + billingResult.getDebugMessage()+" flowId: "+flowId+"orderId: "+orderId);
                                            }
                                        }
                                    }
                                });


                            }
                        }
                    }
                });
    }


    /**
     * 查询用户当前是否支持订阅
     * 通常需要在Connection连接之后，有Google网络的情况下调用
     */
    public boolean isSubscriptionSupport() {
        // Returns false when there is no client. Otherwise it is true only when the synchronous
        // feature check answers OK, and the check is run a second time just to log its code.
        boolean isSuccess = false;
        if (mBillingClient != null) {
            isSuccess = (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK);
            Log.d("PaymentManager", "isSubscriptionSupport() =" + isSuccess
                    + " code =" + mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode());
        }
        return isSuccess;
    }


}
