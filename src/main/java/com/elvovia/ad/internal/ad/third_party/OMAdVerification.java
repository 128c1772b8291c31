/*
 * Describes one verification entry: a script resource URL, a vendor key, a verification parameter
 * and the tracking events tied to it, all final and non-null by annotation; OMAdConfig keeps a
 * list of these entries.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

import java.util.List;

public class OMAdVerification {
    @NonNull
    public final String javaScriptResourceUrl;
    @NonNull
    public final String vendorKey;
    @NonNull
    public final String verificationParam;
    @NonNull
    public final List<OMTracking> events;

    public OMAdVerification(String javaScriptResourceUrl, String vendorKey, String verificationParam, List<OMTracking> events) {
        this.javaScriptResourceUrl = javaScriptResourceUrl;
        this.vendorKey = vendorKey;
        this.verificationParam = verificationParam;
        this.events = events;
    }

    @NonNull
    @Override
    public String toString() {
        // The text form uses the labels javaScriptResourceURL and venderKey, which differ from the
        // field names, so text searches must use these labels.
        return "OMAdVerification{" +
                "javaScriptResourceURL='" + javaScriptResourceUrl + '\'' +
                ", venderKey=" + vendorKey +
                ", verificationParam=" + verificationParam +
                ", events=" + events +
                '}';
    }
}
