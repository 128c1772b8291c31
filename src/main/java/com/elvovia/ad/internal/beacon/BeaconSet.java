/*
 * Builds one BeaconTracker per beacon condition of an ad and advances them all from playback
 * position, visibility and movie-end events. Each tracker fires at most once, through its callback
 * into the shared BeaconListener. Movie progress drives MOVIE-clock trackers and visibility
 * updates drive REAL-clock trackers. onMovieEnded force-fires any movie-position tracker still
 * pending. Tracker state (lastTimeMs, accumulatedMs, tracking, fired) lives on the trackers and is
 * changed in place by these calls.
 */
package com.elvovia.ad.internal.beacon;

import androidx.annotation.NonNull;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.beacon.BeaconCondition;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.beacon.BeaconMode;
import com.elvovia.ad.internal.ad.beacon.BeaconType;
import com.elvovia.ad.internal.ad.beacon.ExtraTrackingBeacon;
import support.common.util.AdUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BeaconSet {

    /**
     * Movie-position conditions at 1/4, 1/2 and 3/4 of the movie duration; they are null unless
     * the ad is a MOVIE with a positive duration.
     */
    public final BeaconCondition quarterBeacon;
    public final BeaconCondition halfBeacon;
    public final BeaconCondition threeQuarterBeacon;

    /**
     * Complete and start trackers come first, followed by one ReachedCallback tracker per distinct
     * condition in HashSet iteration order, which has no defined order.
     */
    public final List<BeaconTracker> trackers;

    public BeaconSet(@NonNull Ad ad,
                     @NonNull ErrorLogger sdk,
                     @NonNull BeaconListener listener) {
        final List<BeaconTracker> newTrackers = new ArrayList<>();
        // Start and complete trackers are added directly, not through the condition set, so they
        // stay separate even if their conditions equal a preset or extra condition.
        final BeaconTracker completeTracker = new BeaconTracker(sdk, ad.completeBeacon.condition, new CompleteCallback(listener), ad.creativeInfo);
        newTrackers.add(completeTracker);

        final BeaconTracker startTracker = new BeaconTracker(sdk, ad.startBeacon.condition, new StartCallback(listener), ad.creativeInfo);
        newTrackers.add(startTracker);

        // Conditions are gathered in HashSets so that equal conditions from presets, beacon
        // configs and extra tracking beacons yield a single reached tracker.
        final HashSet<BeaconCondition> allConditions = new HashSet<>();
        final HashSet<BeaconCondition> allExtraConditions = new HashSet<>();

        allConditions.add(BeaconPresets.IMMEDIATE);
        allConditions.add(BeaconPresets.HALF_VISIBLE);
        allConditions.add(BeaconPresets.fullyVisible);

        // Null lists, and null conditions within either list, are skipped.
        final List<BeaconConfig> beaconConfigs = ad.beaconConfigs;
        if (beaconConfigs != null) {
            for (BeaconConfig config : beaconConfigs) {
                final BeaconCondition condition = config.condition;
                if (condition != null) {
                    allExtraConditions.add(condition);
                }
            }
        }

        final List<ExtraTrackingBeacon> extraTrackings = ad.extraTrackingBeacons;
        if (extraTrackings != null) {
            for (ExtraTrackingBeacon tracker : extraTrackings) {
                final BeaconCondition condition = tracker.beaconCondition;
                if (condition != null) {
                    allExtraConditions.add(condition);
                }
            }
        }

        allConditions.addAll(allExtraConditions);

        // Only create beacons for *MOVIE* if the duration is positive.
        BeaconCondition quarterBeacon = null;
        BeaconCondition halfBeacon = null;
        BeaconCondition threeQuarterBeacon = null;

        // Example: movieDurationMs 10 gives thresholds 2, 5 and 7 by integer division; multiplying
        // by 3 before dividing gives 7 rather than 3 * 2 = 6.
        if (ad.creativeType == CreativeType.MOVIE && ad.movieDurationMs > 0) {
            quarterBeacon =
                    new BeaconCondition(
                            BeaconType.MOVIE,
                            BeaconMode.MOVIE_POSITION,
                            (ad.movieDurationMs / 4),
                            0.0d);
            halfBeacon =
                    new BeaconCondition(
                            BeaconType.MOVIE,
                            BeaconMode.MOVIE_POSITION,
                            ad.movieDurationMs / 2,
                            0.0d);
            threeQuarterBeacon =
                    new BeaconCondition(
                            BeaconType.MOVIE,
                            BeaconMode.MOVIE_POSITION,
                            ad.movieDurationMs * 3L / 4,
                            0.0d);

            allConditions.add(quarterBeacon);
            allConditions.add(halfBeacon);
            allConditions.add(threeQuarterBeacon);
        }

        for (BeaconCondition c : allConditions) {
            final BeaconTracker t = new BeaconTracker(sdk, c, new ReachedCallback(listener), ad.creativeInfo);
            newTrackers.add(t);
        }

        this.trackers = newTrackers;
        this.quarterBeacon = quarterBeacon;
        this.halfBeacon = halfBeacon;
        this.threeQuarterBeacon = threeQuarterBeacon;
    }

    /**
     * Stops accumulation for unfired MOVIE trackers that are tracking, and zeroes their progress
     * when their mode is SUCCESSION. The next onMovieProgress call then starts counting from its
     * own position instead of adding the gap since the last one. Fired trackers and REAL trackers
     * are left untouched.
     */
    public void resetSuccession() {
        for (BeaconTracker tracker : this.trackers) {
            if (!tracker.fired) {
                if (tracker.condition.eventClockType != BeaconType.MOVIE) {
                    // not we are interested in.
                    continue;
                }
                if (!tracker.tracking) {
                    // don't need to reset paused beacons.
                    continue;
                }
                if (tracker.condition.measurementStrategy == BeaconMode.SUCCESSION) {
                    tracker.accumulatedMs = 0L;
                }
                tracker.tracking = false;
            }
        }
    }

    /**
     * Advances unfired MOVIE trackers. MOVIE_POSITION trackers fire once the position reaches
     * their threshold, while other modes accumulate forward movement between calls. Example: with
     * threshold 3000, positions 0, 1000 and 4000 accumulate 0, 1000 and 4000, and the tracker
     * fires on the third call with 4000.
     */
    public void onMovieProgress(long positionMs) {
        for (final BeaconTracker tracker : this.trackers) {
            if (tracker.fired) {
                // already fired, not interested.
                continue;
            }
            final BeaconCondition c = tracker.condition;
            if (c.eventClockType != BeaconType.MOVIE) {
                // movie callback doesn't care about realtime beacon.
                continue;
            }

            if (c.measurementStrategy == BeaconMode.MOVIE_POSITION) {
                if (positionMs >= c.eventThresholdMs) {
                    tracker.fired = true;
                    tracker.callback.onReached(positionMs, c);
                }
            } else {
                if (tracker.tracking) {
                    // A position behind lastTimeMs adds nothing; lastTimeMs still moves to it
                    // below, so counting resumes from the earlier position.
                    if (positionMs >= tracker.lastTimeMs) {
                        tracker.accumulatedMs += (positionMs - tracker.lastTimeMs);
                    } else {
                        // restarted.
                        tracker.tracking = true;
                    }
                } else {
                    tracker.tracking = true;
                }

                // A zero threshold fires on the first call, since accumulatedMs starts at 0.
                if (tracker.accumulatedMs >= c.eventThresholdMs) {
                    tracker.fired = true;
                    tracker.callback.onReached(tracker.accumulatedMs, c);
                }

                tracker.lastTimeMs = positionMs;
            }
        }
    }

    /**
     * Advances unfired REAL trackers from a wall-clock timestamp and a visible ratio. While the
     * ratio meets the condition, the time since the previous update accumulates; the first
     * qualifying update only starts tracking. Example: threshold 1000 with qualifying updates at
     * 0, 600 and 1100 fires at 1100 with 1100 accumulated. A non-qualifying update at 600 would
     * instead stop tracking and, for SUCCESSION, reset the count to 0.
     */
    public void onVisibilityUpdate(long currentTimeMs, double visibleRatio) {
        for (final BeaconTracker tracker : this.trackers) {
            if (tracker.fired) {
                // already fired, not interested.
                continue;
            }
            final BeaconCondition c = tracker.condition;
            if (c.eventClockType != BeaconType.REAL) {
                // visibility callback doesn't care about movie beacon.
                continue;
            }

            if (AdUtils.isRatioReached(visibleRatio, c.eventThresholdAreaRatio)) {
                if (tracker.tracking) {
                    tracker.accumulatedMs += (currentTimeMs - tracker.lastTimeMs);
                } else {
                    // started tracking.
                    tracker.tracking = true;
                }
                if (tracker.accumulatedMs >= tracker.condition.eventThresholdMs) {
                    // reached!
                    tracker.fired = true;
                    tracker.callback.onReached(tracker.accumulatedMs, tracker.condition);
                }
            } else {
                if (tracker.tracking) {
                    // stopped tracking.
                    if (tracker.condition.measurementStrategy == BeaconMode.SUCCESSION) {
                        // reset tracking progress if strategy is SUCCESSION
                        tracker.accumulatedMs = 0L;
                    }
                    tracker.tracking = false;
                }
            }
            // Also update lastTimeMs regardless of tracking was started or not,
            // so that later events can relate to this timestamp.
            tracker.lastTimeMs = currentTimeMs;
        }
    }

    /**
     * Fires every unfired MOVIE tracker in MOVIE_POSITION mode and reports durationMs as the event
     * time. It fires even when the threshold lies beyond that duration; such cases are only
     * logged.
     */
    public void onMovieEnded(long durationMs) {
        for (BeaconTracker tracker : this.trackers) {
            if (tracker.fired) {
                // already fired, not interested.
                continue;
            }
            final BeaconCondition c = tracker.condition;
            if (c.eventClockType != BeaconType.MOVIE) {
                // not the type we are interested in.
                continue;
            }
            if (c.measurementStrategy != BeaconMode.MOVIE_POSITION) {
                // not the type we are interested in.
                continue;
            }
            if (durationMs < c.eventThresholdMs) {
                // The threshold exceeds the movie duration: log it, the beacon is still fired below.
                tracker.sdk.log(String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                        tracker.creative.getCcid(), tracker.condition.eventThresholdMs, durationMs));
            }
            tracker.fired = true;
            tracker.callback.onReached(durationMs, tracker.condition);
        }
    }
}
