/*
 * Abstract per-app identity read by tracking code: subclasses must supply product, AdMob publisher
 * and advertising IDs, app name and privacy URL, while publisher ID, sub ID and placement default
 * to empty.
 */
package com.veldaren.framework.instrumentation;

/**
 * App specific product info used by tracking
 */
public abstract class Product {

    public abstract String getProductId();

    public String getPublisherId() {
        return "";
    }

    public abstract String getAdMobPublisherId();

    public String getSubId() {
        return "";
    }

    public abstract String getAdvertisingId();

    public abstract String getAppName();

    public abstract String getPrivacyTermsUrl();

    public String getPlacement() {
        return "";
    }


}
