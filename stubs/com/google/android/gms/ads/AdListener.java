// Stand-in for the AdMob SDK's AdListener (the ad service is not rebuilt here): only the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}
}
