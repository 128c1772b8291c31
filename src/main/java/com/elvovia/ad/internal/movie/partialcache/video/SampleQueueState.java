package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.movie.partialcache.Sample;

import java.util.ArrayDeque;

public class SampleQueueState {
    // Samples wait here until the decoder asks for input.
    public ArrayDeque<Sample> pendingSamples;
    // Samples handed to the decoder. They are put back to pendingSamples when the decoder is
    // prepared again.
    public ArrayDeque<Sample> submittedSamples;
    /**
     * Positions are in microseconds, like the sample and codec times they are compared against.
     */
    public long seekTimeUs;
    public long lastKeyFrameTimeUs;
    // is the end of the stream reached?
    public boolean endOfStream;
    public long playbackPositionUs;

    public SampleQueueState() {
        this.pendingSamples = new ArrayDeque<>();
        this.submittedSamples = new ArrayDeque<>();
        this.seekTimeUs = 0;
        this.lastKeyFrameTimeUs = 0;
        this.endOfStream = false;
        this.playbackPositionUs = 0;
    }

    /**
     * Empties both queues and returns every field to its constructor value, so this works in place
     * of a fresh instance.
     */
    public void reset() {
        pendingSamples.clear();
        submittedSamples.clear();
        this.seekTimeUs = 0;
        this.lastKeyFrameTimeUs = 0;
        this.endOfStream = false;
        this.playbackPositionUs = 0;
    }

}
