// Stand-in for the consent SDK's ConsentForm: the consent server cannot be reached, so load()
// reports an error to the listener, posted on the main looper; h() shows the form as a plain dialog.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
	private final Context context;
	private final ConsentFormListener listener;

	public ConsentForm(Context context, ConsentFormListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentFormError("consent server unreachable");
			}
		});
	}

	public void h() {
		Dialog dialog = new Dialog(context);
		dialog.setTitle("Consent");
		dialog.show();
		listener.d();
	}
}
