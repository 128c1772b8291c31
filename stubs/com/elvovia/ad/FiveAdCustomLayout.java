// Stand-in for the Five ad SDK's custom-layout ad view: c.d.v(true) starts a load, and as the ad
// server cannot be reached it reports a network error to the listener, posted on the main looper.
package com.elvovia.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class FiveAdCustomLayout extends FrameLayout implements FiveAdInterface {
	public final class Ad {
		public final Loader d = new Loader();
	}

	public final class Loader {
		public void v(boolean async) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.b(FiveAdCustomLayout.this, FiveAdListener.ErrorCode.NETWORK_ERROR);
				}
			});
		}
	}

	public final Ad c = new Ad();
	private FiveAdListener listener;

	public FiveAdCustomLayout(Context context, String slotId, int width) {
		super(context);
	}

	public void setListener(FiveAdListener fiveAdListener) {
		listener = fiveAdListener;
	}
}
