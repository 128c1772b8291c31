/*
 * Robolectric tests of the banner waterfall, the ad-click stop and the consent form, read through
 * MainActivity's static fields. Each test first runs AppHost.library(1) and AppHost.start(). After
 * that setup the waterfall has already reached its end, so the first test checks that resting
 * state. The other tests call the listeners directly and idle the main looper where tasks are
 * posted.
 */
package net.branolia.UsefulMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.ad.FiveAdCustomLayout;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.smaato.sdk.banner.widget.BannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.player.AdEventListener;
import app.player.ConsentFormCallback;
import app.player.FiveAdEventListener;
import app.player.ShowFiveAdTask;
import app.player.ShowInMobiBannerTask;
import app.player.ShowSmaatoBannerTask;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Before
	public void start() throws Exception {
		AppHost.library(1);
		AppHost.start();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
	}

	/** The listener that the app handed to a stand-in's view. */
	static Object listenerOf(View view) throws Exception {
		// getDeclaredField looks only at the view's own class, so a field declared on a superclass
		// throws NoSuchFieldException.
		Field field = view.getClass().getDeclaredField("listener");
		field.setAccessible(true);
		return field.get(view);
	}

	/**
	 * Walks the view tree recursively, so a banner nested inside a wrapper layout is still found.
	 */
	static boolean holdsBanner(View view) {
		if (view instanceof AdView || view instanceof FiveAdCustomLayout || view instanceof InMobiBanner || view instanceof BannerView) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (holdsBanner(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	static void assertShownInContainer(View banner) {
		View parent = banner;
		// Climbs through parents until it reaches adContainer; if it never does, parent ends as
		// null and assertSame fails.
		while (parent != null && parent != MainActivity.adContainer) {
			parent = (View) parent.getParent();
		}
		assertSame(MainActivity.adContainer, parent);
		assertEquals(View.INVISIBLE, MainActivity.adPlaceholder.getVisibility());
	}

	@Test
	public void theWaterfallEndsWithThePlaceholderAndNoBanner() {
		// After the setup, the waterfall's last kind is 5, no network is shown, and every banner
		// field is null.
		assertEquals(5, MainActivity.bannerKind);
		assertFalse(MainActivity.primaryBannerShown || MainActivity.fiveAdShown || MainActivity.inMobiBannerShown || MainActivity.smaatoBannerShown);
		assertNull(MainActivity.primaryBanner);
		assertNull(MainActivity.fiveAdLayout);
		assertNull(MainActivity.inMobiBanner);
		assertNull(MainActivity.smaatoBannerView);
		assertEquals(View.VISIBLE, MainActivity.adPlaceholder.getVisibility());
		assertFalse(holdsBanner(MainActivity.adContainer));
	}

	@Test
	public void eachNetworksSuccessShowsItsBanner() throws Exception {
		MainActivity.primaryBanner = new AdView(MainActivity.activity);
		new AdEventListener().onAdLoaded();
		// The success path posts its work to the main looper, so it has to be idled before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertShownInContainer(MainActivity.primaryBanner);

		// The placeholder is made visible again before each network, so each check proves that
		// this network hid it.
		MainActivity.adPlaceholder.setVisibility(View.VISIBLE);
		new ShowFiveAdTask().run();
		((FiveAdEventListener) listenerOf(MainActivity.fiveAdLayout)).c(MainActivity.fiveAdLayout);
		assertShownInContainer(MainActivity.fiveAdLayout);

		MainActivity.adPlaceholder.setVisibility(View.VISIBLE);
		new ShowInMobiBannerTask().run();
		((BannerAdEventListener) listenerOf(MainActivity.inMobiBanner)).onAdLoadSucceeded(MainActivity.inMobiBanner);
		assertShownInContainer(MainActivity.inMobiBanner);

		MainActivity.adPlaceholder.setVisibility(View.VISIBLE);
		new ShowSmaatoBannerTask().run();
		((BannerView.EventListener) listenerOf(MainActivity.smaatoBannerView)).onAdLoaded(MainActivity.smaatoBannerView);
		assertShownInContainer(MainActivity.smaatoBannerView);
	}

	/** Three ad clicks; the app's clock can't be moved here, so the first two are dated back as they would be. */
	static void clicksEvery(int minutes) {
		AdEventListener listener = new AdEventListener();
		listener.onAdLeftApplication();
		listener.onAdLeftApplication();
		long now = System.currentTimeMillis();
		prefs().edit().putLong("admob_clicktime0", now - 2 * minutes * 60000L)
				.putLong("admob_clicktime1", now - minutes * 60000L).commit();
		listener.onAdLeftApplication();
	}

	@Test
	public void threeClicksWithinHalfAnHourStopAds() throws Exception {
		clicksEvery(14);
		assertEquals(1, prefs().getInt("admob_adstop", 0));
		// A fresh start reads the stored stop flag: no banner, bannerKind 0 and a gone container.
		AppHost.start();
		assertNull(MainActivity.primaryBanner);
		assertEquals(0, MainActivity.bannerKind);
		assertEquals(View.GONE, MainActivity.adContainer.getVisibility());
	}

	@Test
	public void threeClicksOverMoreThanHalfAnHourDoNot() {
		clicksEvery(16);
		assertEquals(0, prefs().getInt("admob_adstop", 0));
		assertFalse(MainActivity.isAdDisabled());
	}

	@Test
	public void theConsentChoiceIsStoredAndTheLoadedFormShown() throws Exception {
		assertNotNull(MainActivity.consentForm);
		ConsentFormCallback callback = new ConsentFormCallback();
		// PERSONALIZED stores true, UNKNOWN leaves the stored value alone, and NON_PERSONALIZED
		// stores false.
		callback.onConsentFormClosed(ConsentStatus.PERSONALIZED, false);
		assertTrue(prefs().getBoolean("adManager", false));
		callback.onConsentFormClosed(ConsentStatus.UNKNOWN, false);
		assertTrue(prefs().getBoolean("adManager", false));
		callback.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false);
		assertFalse(prefs().getBoolean("adManager", true));

		callback.c();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Once a choice is stored, a fresh start leaves consentForm null.
		AppHost.start();
		assertNull(MainActivity.consentForm);
	}
}
