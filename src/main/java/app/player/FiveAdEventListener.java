/*
 * Reacts to callbacks from the Five ad layout that ShowFiveAdTask creates, working entirely
 * through MainActivity's static banner views and flags. Method c reveals the ad by nesting
 * fiveAdLayout in fiveAdContainer, that in bannerLayout and bannerLayout in adContainer, and then
 * sets fiveAdShown. Method b clears fiveAdShown and removes the Five views. Unless
 * primaryBannerShown is set, b then posts ShowInMobiBannerTask to MainActivity.handler, and that
 * task's own load failure falls back to ShowSmaatoBannerTask. The remaining callbacks are empty.
 */
package app.player;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvovia.ad.FiveAdInterface;
import com.elvovia.ad.FiveAdListener;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class FiveAdEventListener implements FiveAdListener {

    @Override
    public void a(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void b(FiveAdInterface fiveAdInterface, FiveAdListener.ErrorCode errorCode) {
        MainActivity.fiveAdShown = false;
        if (MainActivity.fiveAdLayout != null){
    		MainActivity.removeFiveAd();
    	}
        // fiveAdShown was just cleared, so this effectively tests primaryBannerShown alone. If the
        // earlier removeFiveAd left fiveAdLayout non-null, it is called again here.
        if (!MainActivity.primaryBannerShown && !MainActivity.fiveAdShown){
        	if (MainActivity.primaryBanner != null){
        		MainActivity.removePrimaryBanner();
        	}
        	if (MainActivity.fiveAdLayout != null){
        		MainActivity.removeFiveAd();
        	}
        	if (MainActivity.inMobiBanner != null){
        		MainActivity.removeInMobiBanner();
        	}
        	MainActivity.handler.post(new ShowInMobiBannerTask());
        }
    }

    @Override
    public void c(FiveAdInterface fiveAdInterface) {
    	MainActivity.adPlaceholder.setVisibility(View.INVISIBLE);
    	LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
    	bannerParams.gravity = Gravity.CENTER;
    	
    	MainActivity.bannerLayout.setLayoutParams(bannerParams);
    	MainActivity.bannerLayout.setVisibility(View.VISIBLE);
    	ViewGroup parent = (ViewGroup)MainActivity.bannerLayout.getParent();
    	// Each getParent check avoids adding a view that already has a parent, which Android
    	// rejects with IllegalStateException. The same guard protects the two addView calls below.
    	if (parent == null){
    		MainActivity.adContainer.addView(MainActivity.bannerLayout);
    	}
    	
    	if (MainActivity.fiveAdContainer != null){
    		FrameLayout fiveAdLayout = MainActivity.fiveAdLayout;
    		ViewGroup parent0;
    		if (fiveAdLayout != null){
        	parent0 = (ViewGroup)fiveAdLayout.getParent();
    		if (parent0 == null){
        		MainActivity.fiveAdContainer.addView(MainActivity.fiveAdLayout);
    		}
    		}
    		parent0 = (ViewGroup)MainActivity.fiveAdContainer.getParent();
    		if (parent0 == null){
        		MainActivity.bannerLayout.addView(MainActivity.fiveAdContainer);
    		}
    		MainActivity.fiveAdContainer.setVisibility(View.VISIBLE);
    		MainActivity.fiveAdContainer.bringToFront();
		}
        MainActivity.fiveAdShown = true;
    }

    @Override
    public void d(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void e(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void f(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void g(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void h(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void i(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void j(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void k(FiveAdInterface fiveAdInterface) {
    }

    @Override
    public void l(FiveAdInterface fiveAdInterface) {
    }
}
