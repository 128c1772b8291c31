/*
 * Loads the OM SDK through reflection once, in a static initializer, and keeps its classes, the
 * enum constants it needs and the methods it calls in static fields. If any lookup fails, every
 * field is reset to null and isAvailable is false; OmidManager picks its starting state from that
 * flag. Calls go through invokeMethod. It turns a missing method, a missing return class or any
 * exception from the call into a failed Result instead of throwing. Two helpers wrap it for
 * session configuration and friendly obstructions.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.view.View;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.exception.OmidException;
import com.elvovia.ad.internal.util.Result;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class OmidReflector {
    // False when any of the OM SDK classes, enum values or methods below could not be resolved.
    public final static boolean isAvailable;

    // from here, fields of OMSDK Java classes that has the same name as the real class name.
    public static Class<?> omidClass = null;
    /**
     * Also used as the expected return type when OmidManager creates the partner, and as a
     * parameter type of createNativeAdSessionContext.
     */
    public static Class<?> partnerClass = null;
    public static Class<?> verificationScriptResourceClass = null;
    public static Class<?> adSessionContextClass = null;
    /**
     * The return type that createAdSessionConfiguration casts its result to.
     */
    public static Class<?> adSessionConfigurationClass = null;
    public static Class<?> adSessionClass = null;
    public static Class<?> adEventsClass = null;
    public static Class<?> mediaEventsClass = null;
    /**
     * This class and impressionTypeClass, ownerClass, friendlyObstructionPurposeClass,
     * playerStateClass and interactionTypeClass are the enum classes searched by findEnumConstant.
     * They are also used as parameter types in the method lookups.
     */
    public static Class<?> creativeTypeClass = null;
    public static Class<?> impressionTypeClass = null;
    public static Class<?> ownerClass = null;
    public static Class<?> friendlyObstructionPurposeClass = null;
    public static Class<?> playerStateClass = null;
    public static Class<?> interactionTypeClass = null;

    // from here, enum values of the OM SDK.
    public static Object nativeDisplayCreativeType;
    /**
     * Constants are matched by their toString text, so the names must match exactly, case
     * included, as in nativeDisplay versus VIDEO_CONTROLS.
     */
    public static Object videoCreativeType;
    public static Object onePixelImpressionType;
    public static Object viewableImpressionType;
    public static Object otherImpressionType;
    public static Object noneOwner;
    public static Object nativeOwner;
    public static Object videoControlsPurpose;
    public static Object closeAdPurpose;
    public static Object notVisiblePurpose;
    public static Object otherPurpose;
    public static Object collapsedPlayerState;
    public static Object expandedPlayerState;
    public static Object clickInteractionType;

    // From here, methods of the OM SDK. They are called through invokeMethod.
    public static Method getVersionMethod;
    /**
     * Static and takes a Context, so it is invoked with a null receiver.
     */
    public static Method activateMethod;
    /**
     * Static factory taking two strings.
     */
    public static Method createPartnerMethod;
    /**
     * The two verification-script factories differ in parameters: (String, URL, String) versus a
     * URL alone.
     */
    public static Method createVerificationScriptResourceWithParametersMethod;
    public static Method createVerificationScriptResourceWithoutParametersMethod;
    public static Method createNativeAdSessionContextMethod;
    public static Method createAdSessionConfigurationMethod;
    /**
     * Takes a configuration object and a context object, both made by the factories above.
     */
    public static Method createAdSessionMethod;
    public static Method createAdEventsMethod;
    public static Method createMediaEventsMethod;
    /**
     * registerAdView, addFriendlyObstruction, start and finish are instance methods, so an ad
     * session object must be passed as the receiver.
     */
    public static Method registerAdViewMethod;
    public static Method addFriendlyObstructionMethod;
    public static Method startMethod;
    public static Method finishMethod;
    public static Method loadedMethod;
    /**
     * Instance method on the ad events object, which ImpressionTracker passes as the receiver.
     */
    public static Method impressionOccurredMethod;
    /**
     * The media events start with two float arguments, separate from the session's no-argument
     * startMethod.
     */
    public static Method mediaStartMethod;
    public static Method firstQuartileMethod;
    public static Method midpointMethod;
    public static Method thirdQuartileMethod;
    public static Method completeMethod;
    public static Method pauseMethod;
    public static Method resumeMethod;
    public static Method bufferStartMethod;
    public static Method bufferFinishMethod;
    /**
     * Takes a single float.
     */
    public static Method volumeChangeMethod;
    /**
     * These two take a value of playerStateClass or of interactionTypeClass, such as
     * collapsedPlayerState or clickInteractionType.
     */
    public static Method playerStateChangeMethod;
    public static Method adUserInteractionMethod;

    // Here, we don't keep type information, it is meaningless for our use case.
    public static Object findEnumConstant(Class<?> cls, String name) throws OmidException {
        // Linear scan that returns the first constant whose toString equals name. For an enum that
        // does not override toString, that is its declared name.
        for (Object elem : cls.getEnumConstants()) {
            if (elem.toString().equals(name)) return elem;
        }
        // No match throws. In the static initializer this makes the whole OM SDK unavailable.
        throw new OmidException(ErrorCode.OMID_ENUM_UNKNOWN_VALUE, name);
    }

    // Invokes the reflected method and wraps its result or failure.
    public static <T> Result<T> invokeMethod(Method method, Class<T> clazz, Object receiver, Object... args) {
        // A null method means the OM SDK did not load, since every Method field is null then, or
        // that no method was given. Either way it is reported as a failure, never thrown.
        if (method == null) {
            return Result.failure(new AdError(ErrorCode.OMID_METHOD_NOT_FOUND));
        }

        // Checked after the method, so when both are null the error is method-not-found.
        if (clazz == null) {
            return Result.failure(new AdError(ErrorCode.OMID_RETURN_TYPE_CLASS_NOT_FOUND));
        }

        try {
            // receiver is null for static methods. Method.invoke returns null for void methods,
            // and void.class.cast(null) passes, giving a success with a null value. A non-null
            // result that is not an instance of clazz makes cast throw ClassCastException, which
            // is caught below.
            return Result.success(clazz.cast(method.invoke(receiver, args)));
        } catch (Exception e) {
            // Covers reflection failures, including InvocationTargetException wrapping whatever
            // the OM SDK method throws, and the ClassCastException from cast. Errors are not
            // caught.
            return Result.failure(
                    new AdError(ErrorCode.OMID_METHOD_INVOCATION_EXCEPTION, e));
        }
    }

    static {
        // isAvailable is final, so the outcome goes through this local and is assigned exactly
        // once at the end.
        boolean available = true;
        try {
            // any exception here clears everything and lets `isAvailable` be false
            omidClass =
                    Class.forName("com.iab.omid.library.linecorp1.Omid");
            // Each Class.forName throws ClassNotFoundException when the class is absent, which
            // jumps to the catch.
            partnerClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.Partner");
            verificationScriptResourceClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.VerificationScriptResource");
            adSessionContextClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionContext");
            adSessionConfigurationClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionConfiguration");
            adSessionClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdSession");
            adEventsClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdEvents");
            mediaEventsClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.MediaEvents");
            creativeTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.CreativeType");
            impressionTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.ImpressionType");
            ownerClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.Owner");
            friendlyObstructionPurposeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.FriendlyObstructionPurpose");
            playerStateClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.PlayerState");
            interactionTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.InteractionType");
            // The enum lookups need the classes resolved above. findEnumConstant throws
            // OmidException for an unknown name.
            nativeDisplayCreativeType =
                    findEnumConstant(creativeTypeClass, "nativeDisplay");
            videoCreativeType =
                    findEnumConstant(creativeTypeClass, "video");
            onePixelImpressionType =
                    findEnumConstant(impressionTypeClass, "onePixel");
            viewableImpressionType =
                    findEnumConstant(impressionTypeClass, "viewable");
            otherImpressionType =
                    findEnumConstant(impressionTypeClass, "other");
            noneOwner =
                    findEnumConstant(ownerClass, "none");
            nativeOwner =
                    findEnumConstant(ownerClass, "native");
            videoControlsPurpose =
                    findEnumConstant(friendlyObstructionPurposeClass, "VIDEO_CONTROLS");
            closeAdPurpose =
                    findEnumConstant(friendlyObstructionPurposeClass, "CLOSE_AD");
            notVisiblePurpose =
                    findEnumConstant(friendlyObstructionPurposeClass, "NOT_VISIBLE");
            otherPurpose =
                    findEnumConstant(friendlyObstructionPurposeClass, "OTHER");
            collapsedPlayerState =
                    findEnumConstant(playerStateClass, "collapsed");
            expandedPlayerState =
                    findEnumConstant(playerStateClass, "expanded");
            clickInteractionType =
                    findEnumConstant(interactionTypeClass, "click");

            // getMethod finds public methods only and throws NoSuchMethodException when the name
            // or parameter types do not match. Parameter types that are OM SDK classes come from
            // the fields set above, so those must be resolved first.
            getVersionMethod = omidClass.getMethod("getVersion");
            activateMethod = omidClass.getMethod("activate", Context.class);
            createPartnerMethod = partnerClass.getMethod(
                    "createPartner", String.class, String.class);
            createVerificationScriptResourceWithParametersMethod =
                    verificationScriptResourceClass.getMethod(
                            "createVerificationScriptResourceWithParameters", String.class, URL.class, String.class);
            createVerificationScriptResourceWithoutParametersMethod =
                    verificationScriptResourceClass.getMethod(
                            "createVerificationScriptResourceWithoutParameters", URL.class);
            createNativeAdSessionContextMethod =
                    adSessionContextClass.getMethod(
                            "createNativeAdSessionContext",
                            partnerClass, String.class, List.class, String.class, String.class);
            createAdSessionConfigurationMethod =
                    adSessionConfigurationClass.getMethod(
                            "createAdSessionConfiguration",
                            creativeTypeClass, impressionTypeClass, ownerClass, ownerClass, boolean.class);
            createAdSessionMethod =
                    adSessionClass.getMethod("createAdSession",
                            adSessionConfigurationClass, adSessionContextClass);

            createAdEventsMethod =
                    adEventsClass.getMethod("createAdEvents", adSessionClass);

            createMediaEventsMethod =
                    mediaEventsClass.getMethod("createMediaEvents", adSessionClass);
            registerAdViewMethod =
                    adSessionClass.getMethod("registerAdView", View.class);
            addFriendlyObstructionMethod =
                    adSessionClass.getMethod("addFriendlyObstruction",
                            View.class, friendlyObstructionPurposeClass, String.class);
            startMethod = adSessionClass.getMethod("start");
            finishMethod = adSessionClass.getMethod("finish");
            loadedMethod = adEventsClass.getMethod("loaded");
            impressionOccurredMethod = adEventsClass.getMethod("impressionOccurred");
            mediaStartMethod = mediaEventsClass.getMethod("start", float.class, float.class);
            firstQuartileMethod = mediaEventsClass.getMethod("firstQuartile");
            midpointMethod = mediaEventsClass.getMethod("midpoint");
            thirdQuartileMethod = mediaEventsClass.getMethod("thirdQuartile");
            completeMethod = mediaEventsClass.getMethod("complete");
            pauseMethod = mediaEventsClass.getMethod("pause");
            resumeMethod = mediaEventsClass.getMethod("resume");
            bufferStartMethod = mediaEventsClass.getMethod("bufferStart");
            bufferFinishMethod = mediaEventsClass.getMethod("bufferFinish");
            // The returned Method is not stored, but a missing skipped method still throws and
            // fails the whole load.
            mediaEventsClass.getMethod("skipped");
            volumeChangeMethod = mediaEventsClass.getMethod("volumeChange", float.class);
            playerStateChangeMethod =
                    mediaEventsClass.getMethod("playerStateChange", playerStateClass);
            adUserInteractionMethod =
                    mediaEventsClass.getMethod("adUserInteraction", interactionTypeClass);
        } catch (Exception e) {
            // Fields set before the failing step would otherwise keep their values, so all of them
            // are cleared and nothing stays half-loaded. Callers then see null methods and get
            // failed Results.
            omidClass = null;
            partnerClass = null;
            verificationScriptResourceClass = null;
            adSessionContextClass = null;
            adSessionConfigurationClass = null;
            adSessionClass = null;
            adEventsClass = null;
            mediaEventsClass = null;
            creativeTypeClass = null;
            impressionTypeClass = null;
            ownerClass = null;
            friendlyObstructionPurposeClass = null;
            playerStateClass = null;
            interactionTypeClass = null;

            nativeDisplayCreativeType = null;
            videoCreativeType = null;
            onePixelImpressionType = null;
            viewableImpressionType = null;
            otherImpressionType = null;
            noneOwner = null;
            nativeOwner = null;
            videoControlsPurpose = null;
            closeAdPurpose = null;
            notVisiblePurpose = null;
            otherPurpose = null;
            collapsedPlayerState = null;
            expandedPlayerState = null;
            clickInteractionType = null;

            getVersionMethod = null;
            activateMethod = null;
            createPartnerMethod = null;
            createVerificationScriptResourceWithParametersMethod = null;
            createVerificationScriptResourceWithoutParametersMethod = null;
            createNativeAdSessionContextMethod = null;
            createAdSessionConfigurationMethod = null;
            createAdSessionMethod = null;
            createAdEventsMethod = null;
            createMediaEventsMethod = null;
            registerAdViewMethod = null;
            addFriendlyObstructionMethod = null;
            startMethod = null;
            finishMethod = null;
            loadedMethod = null;
            impressionOccurredMethod = null;
            mediaStartMethod = null;
            firstQuartileMethod = null;
            midpointMethod = null;
            thirdQuartileMethod = null;
            completeMethod = null;
            pauseMethod = null;
            resumeMethod = null;
            bufferStartMethod = null;
            bufferFinishMethod = null;
            volumeChangeMethod = null;
            playerStateChangeMethod = null;
            adUserInteractionMethod = null;

            available = false;
        }
        // With false, OmidManager starts in NO_SDK.
        isAvailable = available;
    }

    /**
     * A static factory, so the receiver is null. The boolean is boxed into the varargs array and
     * unboxed by Method.invoke for the boolean parameter. The result is cast to
     * adSessionConfigurationClass.
     */
    public static Result<?> createAdSessionConfiguration(
            Object creativeType, Object impressionType,
            Object impressionOwner, Object mediaEventsOwner, boolean isolateVerificationScripts) {
        return invokeMethod(
                OmidReflector.createAdSessionConfigurationMethod,
                OmidReflector.adSessionConfigurationClass,
                null,
                creativeType, impressionType,
                impressionOwner, mediaEventsOwner, isolateVerificationScripts);
    }

    // The reason string is passed on to the OM SDK with the obstruction.
    public static Result<Void> addFriendlyObstruction(
            Object adSession, View view, Object friendlyObstructionPurpose, String s) {
        // adSession is the receiver and the purpose is one of the purpose constants, such as
        // closeAdPurpose. A wrongly typed session or purpose makes invoke throw
        // IllegalArgumentException, which comes back as a failed Result.
        return invokeMethod(
                OmidReflector.addFriendlyObstructionMethod,
                void.class,
                adSession, view, friendlyObstructionPurpose, s);
    }
}
