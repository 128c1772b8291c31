// Stand-in for the Smaato SDK's BannerAdSize (the ad service is not rebuilt here).
package com.smaato.sdk.banner.ad;

public enum BannerAdSize {
	XX_LARGE_320x50
}
