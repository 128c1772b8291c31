/*
 * Replaces whatever banner is showing with a freshly built Five ad. It removes the Smaato,
 * secondary, InMobi, primary and previous Five views, then creates a new fiveAdContainer and a
 * FiveAdCustomLayout with FiveAdEventListener attached. It starts the load and reports bannerKind
 * 3 to MainActivity.onBannerStarted. The new fiveAdContainer gets no parent here;
 * FiveAdEventListener's c callback attaches it.
 */
package app.player;

import android.view.View;
import android.widget.LinearLayout;

import com.elvovia.ad.FiveAdCustomLayout;
import com.elvovia.ad.l0;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class ShowFiveAdTask implements Runnable {

        @Override
        public void run() {
        	
        	MainActivity.primaryBannerShown = false;
        	
        	MainActivity.adContainer.setVisibility(View.VISIBLE);
			MainActivity.bannerLayout.setVisibility(View.VISIBLE);

			if (MainActivity.smaatoBannerView != null){
			    MainActivity.removeSmaatoBanner();
	    	}
			
		    if (MainActivity.secondaryBanner != null){
		    	MainActivity.removeSecondaryBanner();
	    	}
		    if (MainActivity.inMobiBanner != null){
	    		MainActivity.removeInMobiBanner();
	    	}
		    if (!MainActivity.primaryBannerShown){	
		    	if (MainActivity.primaryBanner != null){
		    		MainActivity.removePrimaryBanner();
		    	}
		    	if (MainActivity.fiveAdLayout != null){
		    		MainActivity.removeFiveAd();
		    	}
		    	
				MainActivity.fiveAdContainer = new LinearLayout(MainActivity.activity);
		        MainActivity.fiveAdShown = false;
		        
		        // The width is 320 times MainActivity.density, truncated to int: at density 2.0
		        // that is 640, and at 1.5 it is 480.
		        MainActivity.fiveAdLayout = new FiveAdCustomLayout(MainActivity.activity, MainActivity.fiveAdSlotId, (int)(320 * MainActivity.density));
		        MainActivity.fiveAdLayout.setListener(new FiveAdEventListener());
		        // Starts loading the ad; failures are reported to the SDK before being rethrown
		        try {
		        	MainActivity.fiveAdLayout.c.d.v(true);
		        } catch (Throwable e) {
		        	l0.a(e);
		        	throw e;
		        }
		    	
		    	MainActivity.bannerKind = 3;
		    	MainActivity.onBannerStarted(MainActivity.bannerKind);
		    }
        }
}
