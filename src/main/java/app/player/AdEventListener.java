/*
 * Reacts to banner ad events from the Google Mobile Ads listener. A failed load posts a
 * ShowFiveAdTask to MainActivity.handler. A load shows the banner in MainActivity's ad container.
 * Each click that leaves the app is timed in default SharedPreferences, in three rotating slots,
 * and an ad-stop flag is set when three clicks fall within thirty minutes.
 */
package app.player;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class AdEventListener extends AdListener {
	@Override
	public void onAdFailedToLoad(int errorCode) {
		MainActivity.handler.post(new ShowFiveAdTask());
	}

	@Override
	public void onAdLeftApplication() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MainActivity.context);
		int adnum = p.getInt("admob_clicknum", 0);
		SharedPreferences.Editor ed = p.edit();
		// This click's time goes into slot admob_clicknum (0 to 2), so the three slots hold the
		// latest clicks.
		ed.putLong(
				"admob_clicktime" + adnum, System.currentTimeMillis());

		adnum++;

		long time;
		// The slot checked is the one written next, which is the oldest. Example: clicks at 0, 10
		// and 20 minutes fill slots 0 to 2; on the third, adnum becomes 3, slot 0 holds minute 0,
		// and 20 < 30 minutes sets admob_adstop.
		if (adnum > 2) {
			time = p.getLong("admob_clicktime0", 0);
		} else {
			time = p.getLong("admob_clicktime" + adnum, 0);
		}
		// Slots never written read 0, so early clicks never set the flag.
		if (System.currentTimeMillis() - time < 30 * 60 * 1000) {
			ed.putInt("admob_adstop", 1);
		}

		if (adnum > 2) {
			adnum = 0;
		}
		ed.putInt("admob_clicknum", adnum);

		ed.commit();

		super.onAdLeftApplication();
	}

	@Override
	public void onAdLoaded() {
		if (MainActivity.isAdDisabled()) {
			return;
		}
		MainActivity.handler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.adPlaceholder.setVisibility(View.INVISIBLE); // 広告取得後は広告枠は不要

				if (MainActivity.bannerLayout != null) { // 広告をオリジナルアドレイアウトに登録
					// addView throws if the view already has a parent, hence the getParent checks
					// here and below.
					if (MainActivity.primaryBanner != null && MainActivity.primaryBanner.getParent() == null) {
						MainActivity.bannerLayout.addView(MainActivity.primaryBanner);
					}
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					MainActivity.bannerLayout.setLayoutParams(lp);

					if (MainActivity.bannerLayout.getParent() == null) {
						MainActivity.adContainer.addView(MainActivity.bannerLayout);
					}
					MainActivity.bannerLayout.setVisibility(View.VISIBLE);
				}
				MainActivity.adContainer.setVisibility(View.VISIBLE);
				MainActivity.adCounter = 0;
				MainActivity.primaryBannerShown = true; // 広告表示済みの印
			}
		});
	}
}
