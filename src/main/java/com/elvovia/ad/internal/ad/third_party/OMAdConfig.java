/*
 * Bundles the verification entries, the impression type and the content URL; each field is final
 * and assigned once by the constructor.
 */
package com.elvovia.ad.internal.ad.third_party;

import androidx.annotation.NonNull;

import java.util.List;

public class OMAdConfig {
    @NonNull
    public final List<OMAdVerification> verifications;
    @NonNull
    public final ImpressionType impressionType;
    @NonNull
    public final String contentUrl;

    public OMAdConfig(List<OMAdVerification> verifications, ImpressionType impressionType, String contentUrl) {
        this.verifications = verifications;
        this.impressionType = impressionType;
        this.contentUrl = contentUrl;
    }

    @NonNull
    @Override
    public String toString() {
        // The verification list is printed inside single quotes, and the content URL appears under
        // the label contentURL, not under the field name.
        return "OMAdConfig{" +
                "verifications='" + verifications + '\'' +
                ", impressionType=" + impressionType +
                ", contentURL=" + contentUrl +
                '}';
    }
}
