package com.cynorix.msdk.iap;

import java.util.List;

/**
 * @Description 游戏内支付回调
 */
public interface InAppPurchaseListener {


    /**
     * 支付初始化成功
     */
    void onInitSuccess();

    /**
     * 查询商品列表成功
     *
     * @param productInfos 商品列表
     */
    void onQuerySuccess(List<ProductInfo> productInfos);

    /**
     * 购买成功
     *
     * @param orderId 订单id
     */
    void onPurchaseSuccess(String orderId);

    /**
     * 支付过程中错误
     *
     * @param errorCode 错误代码
     * @param errorMsg  错误消息
     */
    void onError(int errorCode, String errorMsg);

}
