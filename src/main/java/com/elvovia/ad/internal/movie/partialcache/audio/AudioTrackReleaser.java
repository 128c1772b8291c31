/*
 * Stops and releases a wrapper's AudioTrack and ends its HandlerThread; AudioDecoder.release posts
 * it at the front of that thread's queue. PLAYING becomes INIT and ERROR becomes ERROR_RELEASED,
 * while INIT and ERROR_RELEASED return early, so a second release does nothing.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

public class AudioTrackReleaser implements Runnable {

    @NonNull
    public final AudioTrackWrapper wrapper;

    public AudioTrackReleaser(@NonNull AudioTrackWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        switch (wrapper.state) {
            case INIT:
                return;
            case PLAYING:
                wrapper.state = AudioTrackWrapper.WrapperState.INIT;
                break;
            case ERROR:
                wrapper.state = AudioTrackWrapper.WrapperState.ERROR_RELEASED;
                break;
            case ERROR_RELEASED:
                return;
            default:
                return;
        }
        AudioTrackWrapper.stopTrack(wrapper);
        if (wrapper.thread == null) {
            return;
        }
        // Quitting the looper discards messages still queued, such as pending writes, and the null
        // handler tells AudioDecoder.release that there is nothing left to post to.
        wrapper.thread.quit();
        wrapper.thread = null;
        wrapper.handler = null;
    }
}
