// Stand-in for the Smaato SDK's banner view: the ad server cannot be reached, so every load
// reports a network error to the listener, posted on the main looper.
package com.smaato.sdk.banner.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smaato.sdk.banner.ad.BannerAdSize;

public class BannerView extends FrameLayout {
	public interface EventListener {
		void onAdClicked(BannerView bannerView);

		void onAdLoaded(BannerView bannerView);

		void onAdFailedToLoad(BannerView bannerView, BannerError error);

		void onAdTTLExpired(BannerView bannerView);

		void onAdImpression(BannerView bannerView);
	}

	private EventListener listener;

	public BannerView(Context context) {
		super(context);
	}

	public void setEventListener(EventListener eventListener) {
		listener = eventListener;
	}

	public void loadAd(String adSpaceId, BannerAdSize size) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdFailedToLoad(BannerView.this, BannerError.NETWORK_ERROR);
			}
		});
	}
}
