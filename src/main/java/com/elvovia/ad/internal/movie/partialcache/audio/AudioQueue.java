package com.elvovia.ad.internal.movie.partialcache.audio;

import com.elvovia.ad.internal.movie.partialcache.Sample;

import java.util.ArrayDeque;

/**
 * Lists of audio samples that stand in for the audio buffer and also set the next decode position.
 */
public class AudioQueue {
    // We simulate audio buffer queue by two queues.
    // Also note that we use this queue when determining the next decode position.

    // units that are buffered and ready to be played
    public final ArrayDeque<Sample> readyUnits = new ArrayDeque<>();
    // units that were played
    public final ArrayDeque<Sample> playedUnits = new ArrayDeque<>();
    public boolean ended = false;
    public long positionUs = 0;
    // disabled audio queues always return "ready" regardless of sent samples.
    public boolean enabled = true;

    /**
     * True when audio has buffered up to the given position, or when audio is disabled or ended
     * and so never blocks.
     */
    public boolean isReady(long minimumPositionUs) {
        if (!enabled || ended) {
            return true;
        } else if (positionUs >= minimumPositionUs) {
            return true;
        } else {
            return false;
        }
    }
}
