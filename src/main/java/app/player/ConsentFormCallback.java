/*
 * Saves the ad consent choice when the consent form closes: personalized stores adManager true,
 * non-personalized stores false, and unknown leaves the stored value as it was.
 */
package app.player;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class ConsentFormCallback extends ConsentFormListener {
	@Override
	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
		SharedPreferences.Editor ed = p.edit();

		switch (consentStatus) {
		case NON_PERSONALIZED:
			ed.putBoolean("adManager", false);
			// commit writes synchronously, so the choice is stored before the callback returns.
			ed.commit();
			break;
		case PERSONALIZED:
			ed.putBoolean("adManager", true);
			ed.commit();
			break;
		case UNKNOWN:
			break;
		}
	}

	@Override
	public void onConsentFormError(String errorDescription) {

	}

	@Override
	public void c() {
		// Defers the consentForm call through MainActivity.handler instead of making it inside
		// this callback.
		MainActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.consentForm.h();
			}
		});
	}

	@Override
	public void d() {

	}
}
