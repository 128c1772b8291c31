/*
 * Holds the OM SDK objects for one ad and sends its impression event through OmidReflector. A
 * failure is only logged through the error reporter, never thrown.
 */
package com.elvovia.ad.internal.omid;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.util.Result;

public class ImpressionTracker {
    public interface Listener {
    }

    /**
     * Typed as Object because the OM SDK classes are only reached through reflection.
     */
    public final Object adSession;
    public final Object adEvents;
    public final Object mediaEvents;
    public final OMAdConfig verificationScripts;
    public final ErrorLogger errorReporter;
    public final Listener listener;


    public ImpressionTracker(
            Object adSession, Object adEvents, Object mediaEvents,
            OMAdConfig verificationScripts, ErrorLogger errorReporter, Listener listener) {
        this.adSession = adSession;
        this.adEvents = adEvents;
        this.mediaEvents = mediaEvents;
        this.verificationScripts = verificationScripts;
        this.errorReporter = errorReporter;
        this.listener = listener;
    }


    public final void sendImpression() {
        // adEvents is the receiver. When the OM SDK did not load, the method is null and the
        // result is a failure, which is just logged.
        final Result<Void> impressionResult =
                OmidReflector.invokeMethod(OmidReflector.impressionOccurredMethod, void.class, adEvents);
        if (!impressionResult.success) {
            errorReporter.log(impressionResult.error);
        }
    }
}
