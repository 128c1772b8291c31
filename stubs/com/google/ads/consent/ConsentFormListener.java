// Stand-in for the consent SDK's ConsentFormListener: c() is called when the form has loaded,
// d() when it has opened.
package com.google.ads.consent;

public abstract class ConsentFormListener {
	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
	}

	public void onConsentFormError(String errorDescription) {
	}

	public void c() {
	}

	public void d() {
	}
}
