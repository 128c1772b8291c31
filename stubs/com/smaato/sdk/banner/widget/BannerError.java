// Stand-in for the Smaato SDK's BannerError (the ad service is not rebuilt here).
package com.smaato.sdk.banner.widget;

public enum BannerError {
	NETWORK_ERROR
}
