/*
 * Puts a Smaato BannerView into MainActivity's banner area and loads a 320x50 ad. It records
 * bannerKind 5 and sets smaatoBannerShown before loading. It reuses the R.id.bannerView that
 * findViewById finds, or creates a BannerView, and wraps it in a new smaatoLayout under
 * bannerLayout before calling onBannerStarted. Its listener keeps smaatoBannerShown current and
 * hides adPlaceholder on load or impression.
 */
package app.player;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.banner.widget.BannerView;

import net.branolia.UsefulMusicPlayer.MainActivity;
import net.branolia.UsefulMusicPlayer.R;

public final class ShowSmaatoBannerTask implements Runnable {

        @Override
        public void run() {
	    	MainActivity.smaatoBannerShown = true;
	    	MainActivity.bannerKind = 5;
			MainActivity.adContainer.setVisibility(View.VISIBLE);
			MainActivity.bannerLayout.setVisibility(View.VISIBLE);
	    	
			MainActivity.smaatoLayout = new LinearLayout(MainActivity.activity);
	    	LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
	    	bannerParams.gravity = Gravity.CENTER;
	    	
	    	MainActivity.bannerLayout.setLayoutParams(bannerParams);
	    	MainActivity.bannerLayout.setVisibility(View.VISIBLE);
	    	ViewGroup parent = (ViewGroup)MainActivity.bannerLayout.getParent();
	    	if (parent == null){
	    		MainActivity.adContainer.addView(MainActivity.bannerLayout);
	    	}
	    	
			// findViewById returns null when the activity's layout has no view with that ID, and
			// only then is a new BannerView created.
			MainActivity.smaatoBannerView = MainActivity.activity.findViewById(R.id.bannerView);
			if (MainActivity.smaatoBannerView == null) {
		        MainActivity.smaatoBannerView = new BannerView(MainActivity.activity); 
			}
	
			// This is 320 by 50 scaled by MainActivity.density, for example 640 by 100 pixels at
			// density 2.0. The same params size both the BannerView and smaatoLayout.
			LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams((int) (320 * MainActivity.density),  (int) (50 * MainActivity.density));
	
			bannerParams.gravity = Gravity.CENTER;
	
			MainActivity.smaatoBannerView.setLayoutParams(adParams);
	
			MainActivity.smaatoLayout.addView(MainActivity.smaatoBannerView);
			MainActivity.smaatoBannerView.setEventListener(new BannerView.EventListener()
			{
			    @Override
			    public void onAdClicked(final BannerView bannerView)
			    {
			    }
			    
				@Override
			    public void onAdLoaded(final BannerView bannerView) {
			        MainActivity.adPlaceholder.setVisibility(View.INVISIBLE);
			        MainActivity.smaatoBannerShown = true;
			    }
			
				@Override
			    public void onAdFailedToLoad(final BannerView bannerView, final BannerError error) {
					// A failed load and an expired ad are handled alike: the flag is cleared and
					// control passes to MainActivity.onSmaatoBannerFailed.
					MainActivity.smaatoBannerShown = false;
			        MainActivity.onSmaatoBannerFailed();
			    }
				
				@Override
			    public void onAdTTLExpired(final BannerView bannerView) {
					MainActivity.smaatoBannerShown = false;
			        MainActivity.onSmaatoBannerFailed();
			    }
				
				@Override
			    public void onAdImpression(final BannerView bannerView) {
			        MainActivity.adPlaceholder.setVisibility(View.INVISIBLE);
			        MainActivity.smaatoBannerShown = true;
			    }
			});
			
			MainActivity.smaatoLayout.setLayoutParams(adParams);
			MainActivity.bannerLayout.addView(MainActivity.smaatoLayout);
			
			MainActivity.smaatoLayout.setVisibility(View.VISIBLE);
			MainActivity.smaatoLayout.bringToFront();
	
			MainActivity.smaatoBannerView.loadAd("YOUR_SMAATO_AD_SPACE_ID", BannerAdSize.XX_LARGE_320x50);
		
			MainActivity.onBannerStarted(MainActivity.bannerKind);
        }
}
