/*
 * Tracks whether the OM SDK is present and activated, and reacts to media config changes.
 * onChanged posts its work to the main looper. There it stores the new OM SDK settings and, when
 * the JS library URL changed and nothing is stored for it, pushes a fetch task to the worker pool.
 * If OM SDK is enabled and the state is INACTIVE, it activates the SDK and creates the partner
 * object. state is read and written only while holding lock. reportVerificationFailure logs an
 * error and sends the not-executed tracking URLs.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.OmidResources;
import com.elvovia.ad.internal.ad.third_party.OMAdConfig;
import com.elvovia.ad.internal.ad.third_party.OMAdVerification;
import com.elvovia.ad.internal.ad.third_party.OMTracking;
import com.elvovia.ad.internal.ad.third_party.VerificationStatus;
import com.elvovia.ad.internal.bgtask.OmidJsLibTask;
import com.elvovia.ad.internal.bgtask.WorkerPool;
import com.elvovia.ad.internal.cache.MediaConfigListener;
import com.elvovia.ad.internal.media_config.MediaConfig;
import com.elvovia.ad.internal.media_config.OmsdkFeature;
import com.elvovia.ad.internal.storage.ResourceStorage;
import com.elvovia.ad.internal.util.Result;

public class OmidManager implements MediaConfigListener, ImpressionTracker.Listener {
    // guards state.
    public final Object lock = new Object();
    public final OmidResources omidResources;
    public final ErrorLogger errorReporter;
    public final Handler mainHandler;
    public final ResourceStorage storage;
    /**
     * The last OM SDK settings seen by onChanged. It is null until a config carrying the omsdk
     * feature arrives and is written only inside the posted runnable.
     */
    public OmsdkFeature mediaConfig;

    /**
     * Starts as NO_SDK when OmidReflector could not load the OM SDK, otherwise INACTIVE.
     * Activation here only starts from INACTIVE, so NO_SDK is never left in this class.
     */
    public OmidState state;
    public final Context context;

    /**
     * Each value's code is the number put into the [REASON] placeholder of a tracking URL.
     */
    public enum VerificationError {
        VERIFICATION_RESOURCE_REJECTED(1),
        VERIFICATION_NOT_SUPPORTED(2),
        ERROR_DURING_RESOURCE_LOAD(3);
        public final int code;
        private VerificationError(int code) {
            this.code = code;
        }
    }

    /**
     * The OM SDK partner object. It stays null until activation and partner creation both succeed.
     */
    public Object partner;

    public OmidManager(Context context, ResourceStorage storage,
                       OmidResources omidResources, ErrorLogger errorReporter) {
        this.context = context;
        this.storage = storage;
        this.omidResources = omidResources;
        this.errorReporter = errorReporter;
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.mediaConfig = null;
        this.partner = null;
        this.state = OmidReflector.isAvailable ? OmidState.INACTIVE : OmidState.NO_SDK;
    }

    public OmidState getState() {
        synchronized (lock) {
            return this.state;
        }
    }


    public String getVersion() {
        // getVersion is static, so the receiver is null. Any failure, including a missing OM SDK,
        // returns null instead of throwing.
        Result<String> result = OmidReflector.invokeMethod(OmidReflector.getVersionMethod, String.class, null);
        if (!result.success) {
            return null;
        } else {
            return result.value;
        }
    }

    @Override
    public void onChanged(final MediaConfig newMediaConfig) {
        // Work runs on the main looper, so successive onChanged calls are handled one at a time in
        // posting order.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each failure below sets ERROR. Activation is then never tried again, since it
                // requires INACTIVE.
                OmidState newState = OmidState.ERROR;
                // A config without the omsdk feature changes nothing, not even the stored
                // settings.
                if (newMediaConfig.thirdPartyMediaFeature == null
                        || newMediaConfig.thirdPartyMediaFeature.omsdkFeature == null) return;

                // above check ensures that omsdkFeature is not null.
                OmsdkFeature newOmsdkFeature = newMediaConfig.thirdPartyMediaFeature.omsdkFeature;

                // The previous settings are kept only to tell whether the JS library URL changed.
                OmsdkFeature prevMediaConfig = OmidManager.this.mediaConfig;
                OmidManager.this.mediaConfig = newOmsdkFeature;

                // fetch the OMID JS library when its URL changed and it is not stored yet.
                if ((prevMediaConfig == null || !prevMediaConfig.omidJsUrl.equals(OmidManager.this.mediaConfig.omidJsUrl))
                    && storage.getOmidjsValue(OmidManager.this.mediaConfig.omidJsUrl) == null) {
                    // Example: on the first config the task is queued only if storage has nothing
                    // for the URL. A later config with the same URL queues nothing, even if
                    // storage is still empty.
                    String omidJsUrl = OmidManager.this.mediaConfig.omidJsUrl;
                    WorkerPool workerPool = omidResources.workerPool;
                    OmidJsLibTask task = new OmidJsLibTask(omidJsUrl, omidResources.httpClient,
                            omidResources.storage, omidResources.errorLogger);
                    // The task is queued, and the pool is asked right away to run its pending
                    // tasks.
                    workerPool.taskQueue.push(task);
                    workerPool.runPendingTasks();
                }

                // enableOmsdk gates activation only; the library fetch above happens either way.
                if (OmidManager.this.mediaConfig.enableOmsdk) {
                    boolean activate = false;
                    // Only the state check holds the lock. The reflective calls below run outside
                    // it, so getState reports INACTIVE until they finish.
                    synchronized (lock) {
                        if (OmidManager.this.state == OmidState.INACTIVE) {
                            activate = true;
                        }
                    }
                    if (activate) {
                        Result<Void> activateResult =
                                OmidReflector.invokeMethod(OmidReflector.activateMethod, void.class, null, context);
                        // If activation fails, the state becomes ERROR and no partner is created.
                        if (!activateResult.success) {
                            synchronized (lock) {
                                OmidManager.this.state = newState;
                            }
                            errorReporter.log(activateResult.error);
                        } else {
                            // createPartner is static. partnerClass is passed as the return type,
                            // so the result is cast against it.
                            Result<?> partnerResult = OmidReflector.invokeMethod(
                                    OmidReflector.createPartnerMethod, OmidReflector.partnerClass, null,
                                    "ExamplePartner", "2.3.20201027");
                            if (!partnerResult.success) {
                                synchronized (lock) {
                                    OmidManager.this.state = newState;
                                }
                                errorReporter.log(partnerResult.error);
                            } else {
                                // success
                                OmidManager.this.partner = partnerResult.value;
                                // The partner is stored before the state switches to ACTIVE.
                                synchronized (lock) {
                                    OmidManager.this.state = OmidState.ACTIVE;
                                }
                            }
                        }
                    }
                }

            }
        });
    }


    // Logs the error and sends the "verification not executed" trackers with the reason code.
    public final void reportVerificationFailure(
            VerificationError verificationError, OMAdConfig omAdConfig, AdError adError) {
        // The error is logged before any tracking is sent.
        errorReporter.log(adError);
        for (OMAdVerification verification : omAdConfig.verifications) {
            for (OMTracking tracking : verification.events) {
                // Only events of type verificationNotExecuted are sent; other events of each
                // verification are skipped.
                if (tracking.eventType == VerificationStatus.verificationNotExecuted) {
                    // Example: VERIFICATION_NOT_SUPPORTED has code 2, so every [REASON] in the URL
                    // becomes 2 before sending.
                    final String url = tracking.trackingUrl.replace(
                            "[REASON]", Integer.toString(verificationError.code));
                    omidResources.sendTracking(url);
                }
            }
        }
    }
}
