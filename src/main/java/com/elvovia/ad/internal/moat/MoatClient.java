/*
 * Bridges to the Moat analytics SDK entirely through reflection, so the app runs whether or not
 * that SDK is on the classpath. initialize checks for an Application context and the SDK class.
 * When the media config enables Moat, it starts the SDK through a shared MoatAnalyticsHolder, and
 * it records the outcome in the static status. The nested wrappers build options, plugins,
 * factories, trackers and events by looking up SDK classes and members by name, turning failures
 * into a MoatException or a null field. runOnMainThread runs such calls on the main looper and
 * reports failures through MoatTask.onError.
 */
package com.elvovia.ad.internal.moat;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elvovia.ad.internal.media_config.MediaConfig;

import java.lang.reflect.Method;
import java.util.Map;

public class MoatClient {
    /**
     * Starts as UNSPECIFIED and is rewritten by each initialize call; startMoat also sets it when
     * the start succeeds.
     */
    public static MoatStatus status = MoatStatus.UNSPECIFIED;

    public static void initialize(Context applicationContext, MediaConfig mediaConfig) {
        MoatStatus statusExists;
        try {
            if (!(applicationContext instanceof Application)) {
                // MoatAnalyticsの開始にはApplicationが必要
                throw new MoatException();
            }
            try {
                // Probing the class first lets a missing SDK end as NO_MOAT_SDK before any other
                // reflection is tried.
                Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (Throwable t) {
                throw new MoatException();
            }
            // Any null along mediaConfig, its third-party feature or its Moat config counts as
            // disabled, as does enabled being false.
            boolean enable = mediaConfig != null && mediaConfig.thirdPartyMediaFeature != null && mediaConfig.thirdPartyMediaFeature.moatMediaConfig != null && mediaConfig.thirdPartyMediaFeature.moatMediaConfig.enabled;
            if (enable) {
                MoatOptionsWrapper options = new MoatOptionsWrapper();
                // Location services are always disabled for the SDK through this option.
                options.locationServicesDisabled = true;
                MoatAnalyticsHolder holder;
                // The lock covers only creating the shared holder, so it is created at most once;
                // startMoat runs outside the lock and runs again on each enabled initialize call.
                synchronized (MoatAnalyticsHolder.lock) {
                    if (MoatAnalyticsHolder.instance == null) {
                        MoatAnalyticsHolder.instance = new MoatAnalyticsHolder();
                    }
                    holder = MoatAnalyticsHolder.instance;
                }
                holder.startMoat(options, (Application) applicationContext);
                statusExists = MoatStatus.EXISTS_AND_ENABLED;
            } else {
                statusExists = MoatStatus.EXISTS_BUT_DISABLED;
            }
        } catch (MoatException e) {
            statusExists = MoatStatus.NO_MOAT_SDK;
        }
        // Written after startMoat returns, so it replaces the value startMoat set.
        MoatClient.status = statusExists;
    }

    public static class MoatAnalyticsHolder {
        public static final Object lock = new Object();
        public static MoatAnalyticsHolder instance;

        /**
         * Gets the SDK singleton through its static getInstance, builds the options, then calls
         * start(MoatOptions, Application) on it; the outer catch makes every Throwable, including
         * one from createOptions, surface as MoatException.
         */
        public void startMoat(MoatOptionsWrapper optionsWrapper, Application application) throws MoatException {
            try {
                Object analytics;
                try {
                    Class<?> moatAnalyticsClass = Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
                    analytics = moatAnalyticsClass.getMethod("getInstance").invoke(null);
                } catch (Throwable t) {
                    throw new MoatException();
                }
                Object options = optionsWrapper.createOptions();
                try {
                    Class<?> moatOptionsClass = Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
                    analytics.getClass().getMethod("start", moatOptionsClass, Application.class).invoke(analytics, options, application);
                    status = MoatStatus.EXISTS_AND_ENABLED;
                } catch (Throwable t) {
                    throw new MoatException();
                }
            } catch (Throwable t) {
                throw new MoatException();
            }
        }
    }

    public static class MoatOptionsWrapper {
        public boolean locationServicesDisabled = false;

        /**
         * Creates the options through the public no-argument constructor and sets four public
         * boolean fields by name; only disableLocationServices follows this wrapper, and the other
         * three are fixed to false.
         */
        public Object createOptions() throws MoatException {
            Object options;
            try {
                Class<?> moatOptionsClass;
                try {
                    moatOptionsClass = Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
                } catch (Throwable t) {
                    throw new MoatException();
                }
                options = moatOptionsClass.getConstructor().newInstance();
                options.getClass().getField("autoTrackGMAInterstitials").setBoolean(options, false);
                options.getClass().getField("disableAdIdCollection").setBoolean(options, false);
                options.getClass().getField("disableLocationServices").setBoolean(options, locationServicesDisabled);
                options.getClass().getField("loggingEnabled").setBoolean(options, false);
            } catch (Throwable t) {
                throw new MoatException();
            }
            return options;
        }
    }

    public static class ReactiveVideoTrackerWrapper {
        public final Object plugin;

        /**
         * Never throws: if the plugin class or its String constructor cannot be used, plugin stays
         * null, which createTracker later rejects.
         */
        public ReactiveVideoTrackerWrapper(String domXpath) {
            Object obj;
            try {
                Object plugin;
                try {
                    Class<?> moatPluginInterface;
                    try {
                        moatPluginInterface = Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
                    } catch (Throwable t) {
                        throw new MoatException();
                    }
                    plugin = moatPluginInterface.getConstructor(String.class).newInstance(domXpath);
                } catch (Throwable t) {
                    throw new MoatException();
                }
                obj = plugin;
            } catch (Throwable t) {
                obj = null;
            }
            this.plugin = obj;
        }
    }

    public static class MoatFactoryWrapper {
        public final Object factory;

        /**
         * Calls the SDK's static create method; on any failure factory is null, and createTracker
         * then ends in MoatException when it dereferences it.
         */
        public MoatFactoryWrapper() {
            Object factory;
            try {
                Class<?> moatFactoryClass;
                try {
                    moatFactoryClass = Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
                } catch (Throwable t) {
                    throw new MoatException();
                }
                factory = moatFactoryClass.getMethod("create").invoke(null);
            } catch (Throwable t) {
                factory = null;
            }
            this.factory = factory;
        }

        public MoatVideoTracker createTracker(ReactiveVideoTrackerWrapper reactive) throws MoatException {
            Object tracker;
            try {
                Class<?> moatPluginClass;
                try {
                    moatPluginClass = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
                } catch (Throwable t) {
                    throw new MoatException();
                }
                // The method is resolved with the MoatPlugin type as its parameter, so a plugin of
                // any implementing class, such as the reactive plugin, can be passed.
                Method method = this.factory.getClass().getMethod("createCustomTracker", moatPluginClass);
                if (reactive.plugin == null) {
                    throw new MoatException();
                }
                tracker = method.invoke(this.factory, reactive.plugin);
            } catch (Throwable t) {
                throw new MoatException();
            }
            return new MoatVideoTracker(tracker);

        }
    }

    public static class MoatVideoTracker {
        public final Object tracker;

        public MoatVideoTracker(Object tracker) {
            this.tracker = tracker;
        }

        public void stopTracking() throws MoatException {
            try {
                this.tracker.getClass().getMethod("stopTracking").invoke(this.tracker);
            } catch (Throwable t) {
                throw new MoatException();
            }
        }

        public void dispatchEvent(MoatAdEvent event) throws MoatException {
            try {
                // The wrapped event is converted to an SDK event on every call, so a conversion
                // failure also surfaces here as MoatException.
                this.tracker.getClass().getMethod("dispatchEvent", MoatAdEvent.getAdEventClass()).invoke(this.tracker, event.toMoatAdEvent());
            } catch (Throwable t) {
                throw new MoatException();
            }
        }

        public void setPlayerVolume(Double volume) throws MoatException {
            try {
                this.tracker.getClass().getMethod("setPlayerVolume", Double.class).invoke(this.tracker, volume);
            } catch (Throwable t) {
                throw new MoatException();
            }
        }

        public boolean trackVideoAd(Map<String, String> metadata, Integer duration, View view) throws MoatException {
            try {
                // A null return from the SDK fails the Boolean unboxing, and that exception is
                // also reported as MoatException.
                return (Boolean) this.tracker.getClass().getMethod("trackVideoAd", Map.class, Integer.class, View.class).invoke(this.tracker, metadata, duration, view);
            } catch (Throwable t) {
                throw new MoatException();
            }
        }
    }

    public enum AdEventType {
        // Moat SDKのMoatAdEventTypeと同名のイベント種別
        AD_EVT_COMPLETE, AD_EVT_ENTER_FULLSCREEN, AD_EVT_EXIT_FULLSCREEN, AD_EVT_FIRST_QUARTILE, AD_EVT_MID_POINT, AD_EVT_PAUSED, AD_EVT_PLAYING, AD_EVT_SKIPPED, AD_EVT_START, AD_EVT_STOPPED, AD_EVT_THIRD_QUARTILE, AD_EVT_VOLUME_CHANGE;

        @SuppressWarnings("unchecked")
        public static Class<Enum> getEventTypeClass() throws MoatException {
            try {
                return (Class<Enum>) Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (Throwable t) {
                throw new MoatException();
            }
        }

        @SuppressWarnings("unchecked")
        public Object toMoatEventType() throws MoatException {
            try {
                switch (this) {
                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_COMPLETE");
                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_ENTER_FULLSCREEN");
                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_EXIT_FULLSCREEN");
                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_FIRST_QUARTILE");
                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_MID_POINT");
                    case AD_EVT_PAUSED:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_PAUSED");
                    case AD_EVT_PLAYING:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_PLAYING");
                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_SKIPPED");
                    case AD_EVT_START:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_START");
                    case AD_EVT_STOPPED:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_STOPPED");
                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_THIRD_QUARTILE");
                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(getEventTypeClass(), "AD_EVT_VOLUME_CHANGE");
                    default:
                        throw new RuntimeException();
                }
            } catch (Throwable t) {
                throw new MoatException();
            }
        }
    }

    public static class MoatAdEvent {
        public final AdEventType eventType;
        public final Integer index;
        public final Double volume;
        /**
         * Volume constants, where muted is 0 and full is 1.
         */
        public static final Double VOLUME_MUTED = 0d;
        public static final Double VOLUME_FULL = 1d;

        public MoatAdEvent(AdEventType eventType, Integer index, Double volume) {
            this.eventType = eventType;
            this.index = index;
            this.volume = null;
        }

        public static Class<?> getAdEventClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (Throwable t) {
                throw new MoatException();
            }
        }

        /**
         * Chooses the SDK constructor by which fields are set: type, index and volume; type and
         * index; or type alone. An event without a type throws, and every failure is reported as
         * MoatException.
         */
        public Object toMoatAdEvent() throws MoatException {
            Object obj;
            try {
                if (this.eventType != null && this.index != null && this.volume != null) {
                    obj = getAdEventClass().getConstructor(AdEventType.getEventTypeClass(), Integer.class, Double.class).newInstance(this.eventType.toMoatEventType(), this.index, this.volume);
                } else if (this.eventType != null && this.index != null) {
                    obj = getAdEventClass().getConstructor(AdEventType.getEventTypeClass(), Integer.class).newInstance(this.eventType.toMoatEventType(), this.index);
                } else if (this.eventType != null) {
                    obj = getAdEventClass().getConstructor(AdEventType.getEventTypeClass()).newInstance(this.eventType.toMoatEventType());
                } else {
                    throw new RuntimeException();
                }
            } catch (Throwable t) {
                throw new MoatException();
            }
            return obj;
        }

    }

    /**
     * run may throw MoatException; onError receives that exception or any other Throwable from
     * run.
     */
    public interface MoatTask {
        void run() throws MoatException;

        void onError(Throwable error);
    }

    /**
     * Returns before the task runs, because the work is posted to the main looper's queue even
     * when called from the main thread.
     */
    public static void runOnMainThread(String msg, MoatTask task) {
        // メインスレッドで実行し、失敗した場合はonErrorへ通知する
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (MoatException e) {
                    task.onError(e);
                } catch (Throwable t) {
                    task.onError(t);
                }
            }
        });
    }
}
