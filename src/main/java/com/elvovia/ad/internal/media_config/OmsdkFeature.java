/*
 * Pairs the enableOmsdk flag with the omidJsUrl string as an immutable value; toString prints
 * both, and nothing here checks either value.
 */
package com.elvovia.ad.internal.media_config;

public class OmsdkFeature {
    public final boolean enableOmsdk;//omsdkの計測を有効にするか
    public final String omidJsUrl;

    public OmsdkFeature(boolean enableOmsdk, String omidJsUrl) {
        this.enableOmsdk = enableOmsdk;
        this.omidJsUrl = omidJsUrl;
    }

    @Override
    public String toString() {
        return "OMSDKFeature{" +
                "enableOMSDK=" + enableOmsdk +
                "omidJSLibURL=" + omidJsUrl +
                '}';
    }

}
