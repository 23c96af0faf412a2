package com.cynorix.msdk.iap;

import java.io.Serializable;

/**
 * A store product as the game sees it; the field names are the JSON keys sent to Unity. The price
 * is in hundredths of the currency unit.
 */
public class ProductInfo implements Serializable {
    private String productName;
    private String productId;
    private int productPrice;
    private String formatPrice;
    private String currency;
    private String desc;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(int productPrice) {
        this.productPrice = productPrice;
    }

    public String getFormatPrice() {
        return formatPrice;
    }

    public void setFormatPrice(String formatPrice) {
        this.formatPrice = formatPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
