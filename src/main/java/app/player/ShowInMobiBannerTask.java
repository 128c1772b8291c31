/*
 * Builds and loads an InMobi banner inside MainActivity's shared banner views. It records
 * bannerKind 2 and sets inMobiBannerShown before any load result arrives, and makes sure
 * bannerLayout sits in adContainer. It then nests a new InMobiBanner in a new inMobiLayout under
 * bannerLayout, starts loading and calls onBannerStarted. The listener keeps inMobiBannerShown in
 * step with load results and hides adPlaceholder once an ad is fetched, loaded or displayed. On
 * load failure it hands over to ShowSmaatoBannerTask when neither the primary nor the Five banner
 * is showing.
 */
package app.player;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class ShowInMobiBannerTask implements Runnable {

        @Override
        public void run() {
        	MainActivity.inMobiBannerShown = true;
    		MainActivity.bannerKind = 2;
    		
    		MainActivity.adContainer.setVisibility(View.VISIBLE);
			MainActivity.bannerLayout.setVisibility(View.VISIBLE);
			
			MainActivity.inMobiLayout = new LinearLayout(MainActivity.activity);
    		
	    	LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
	    	bannerParams.gravity = Gravity.CENTER;
	    	
	    	MainActivity.bannerLayout.setLayoutParams(bannerParams);
	    	MainActivity.bannerLayout.setVisibility(View.VISIBLE);
	    	// bannerLayout is attached only when it has no parent, because adding a view that
	    	// already has one throws IllegalStateException.
	    	ViewGroup parent = (ViewGroup)MainActivity.bannerLayout.getParent();
	    	if (parent == null){
	    		MainActivity.adContainer.addView(MainActivity.bannerLayout);
	    	}
	    	
	    	MainActivity.inMobiBanner = new InMobiBanner(MainActivity.activity, 1568894927385L);
	    	MainActivity.inMobiBanner.setListener(new BannerAdEventListener() {
	    		@Override
			    public void onAdClicked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
			        super.onAdClicked(inMobiBanner, map);
			    }
			
				@Override
			    public void onAdDismissed(InMobiBanner inMobiBanner) {
			        super.onAdDismissed(inMobiBanner);
			        // The reload goes through the static MainActivity.inMobiBanner, not the
			        // callback's argument, so if the field has been replaced since, the newer
			        // banner is the one reloaded.
			        MainActivity.inMobiBannerShown = true;
			        MainActivity.inMobiBanner.load();
			    }
			
				@Override
			    public void onAdDisplayed(InMobiBanner inMobiBanner) {
			        super.onAdDisplayed(inMobiBanner);
			        MainActivity.adPlaceholder.setVisibility(View.INVISIBLE);
			        MainActivity.inMobiBannerShown = true;
			    }
			
				@Override
			    public void onAdFetchSuccessful(InMobiBanner inMobiBanner, AdMetaInfo adMetaInfo) {
			        super.onAdFetchSuccessful(inMobiBanner, adMetaInfo);
			        MainActivity.adPlaceholder.setVisibility(View.INVISIBLE);
			        MainActivity.inMobiBannerShown = true;
			    }
			
				@Override
			    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
			        super.onAdLoadFailed(inMobiBanner, inMobiAdRequestStatus);
			        // Clearing the flag first makes the check below depend only on
			        // primaryBannerShown and fiveAdShown.
			        MainActivity.inMobiBannerShown = false;
			    	if (!MainActivity.primaryBannerShown && !MainActivity.fiveAdShown && !MainActivity.inMobiBannerShown){
			    		// The existing primary, Five, InMobi and Smaato views are removed before
			    		// ShowSmaatoBannerTask is posted to MainActivity.handler, including the
			    		// InMobi banner whose load just failed.
			    		if (MainActivity.primaryBanner != null){
				    		MainActivity.removePrimaryBanner();
				    	}
				    	if (MainActivity.fiveAdLayout != null){
				    		MainActivity.removeFiveAd();
				    	}
				    	if (MainActivity.inMobiBanner != null){
				    		MainActivity.removeInMobiBanner();
				    	}
				    	if (MainActivity.smaatoBannerView != null){
				    		MainActivity.removeSmaatoBanner();
				    	}
				    	MainActivity.handler.post(new ShowSmaatoBannerTask());
			    	}
			    }
			
				@Override
			    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
			        super.onAdLoadSucceeded(inMobiBanner);
			        MainActivity.adPlaceholder.setVisibility(View.INVISIBLE);
			        MainActivity.inMobiBannerShown = true;
			    }
			
				@Override
			    public void onRequestPayloadCreated(byte[] bytes) {
			        super.onRequestPayloadCreated(bytes);
			    }
			
				@Override
			    public void onRequestPayloadCreationFailed(InMobiAdRequestStatus inMobiAdRequestStatus) {
			        super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
			    }
			
				@Override
			    public void onRewardsUnlocked(InMobiBanner inMobiBanner, Map<Object, Object> map) {
			        super.onRewardsUnlocked(inMobiBanner, map);
			    }
			
				@Override
			    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
			        super.onUserLeftApplication(inMobiBanner);
			    }
	    	});

			// The ad is sized at 320 by 50 times MainActivity.density, truncated: at density 3.0
			// that is 960 by 150 pixels.
			LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams((int) (320 * MainActivity.density),  (int) (50 * MainActivity.density));

			bannerParams.gravity = Gravity.CENTER;

			MainActivity.inMobiBanner.setLayoutParams(adParams);

			// A fresh inMobiLayout is created on each run, so adding it to bannerLayout needs no
			// parent check.
			MainActivity.inMobiLayout.addView(MainActivity.inMobiBanner);
			
			MainActivity.bannerLayout.addView(MainActivity.inMobiLayout);
			
			MainActivity.inMobiLayout.setVisibility(View.VISIBLE);
			MainActivity.inMobiLayout.bringToFront();

			MainActivity.inMobiBanner.setRefreshInterval(30);
			MainActivity.inMobiBanner.load();
		
			// onBannerStarted receives 2, the bannerKind set at the start of run.
			MainActivity.onBannerStarted(MainActivity.bannerKind);
        }
}
