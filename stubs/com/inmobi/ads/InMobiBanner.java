// Stand-in for the InMobi SDK's banner view: the ad server cannot be reached, so every load
// reports a failure to the listener, posted on the main looper.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {
	private BannerAdEventListener listener;

	public InMobiBanner(Context context, long placementId) {
		super(context);
	}

	public void setListener(BannerAdEventListener bannerListener) {
		listener = bannerListener;
	}

	/**
	 * Does nothing here; InMobi refreshes at this interval.
	 */
	public void setRefreshInterval(int seconds) {
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus("network unreachable"));
			}
		});
	}
}
