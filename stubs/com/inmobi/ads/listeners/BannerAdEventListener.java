// Stand-in for the InMobi SDK's BannerAdEventListener: only the callbacks the app overrides.
package com.inmobi.ads.listeners;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

/**
 * Every callback here has an empty body, so a subclass overrides only the events it needs.
 */
public abstract class BannerAdEventListener {
	public void onAdClicked(InMobiBanner banner, Map<Object, Object> map) {
	}

	public void onAdDismissed(InMobiBanner banner) {
	}

	public void onAdDisplayed(InMobiBanner banner) {
	}

	public void onAdFetchSuccessful(InMobiBanner banner, AdMetaInfo info) {
	}

	public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
	}

	public void onAdLoadSucceeded(InMobiBanner banner) {
	}

	public void onRequestPayloadCreated(byte[] payload) {
	}

	public void onRequestPayloadCreationFailed(InMobiAdRequestStatus status) {
	}

	public void onRewardsUnlocked(InMobiBanner banner, Map<Object, Object> rewards) {
	}

	public void onUserLeftApplication(InMobiBanner banner) {
	}
}
