/*
 * Posted by AudioDecoder with a PCM chunk it has copied, and run on the wrapper's handler thread
 * in order with the AudioTrackStarter tasks posted there.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioTrack;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

// write the content of `data` to the audio track and report write errors.

public class AudioWriteTask implements Runnable {

    @NonNull
    public final AudioTrackWrapper wrapper;
    @NonNull
    public final byte[] data;

    public AudioWriteTask(@NonNull AudioTrackWrapper wrapper, @NonNull byte[] data) {
        this.wrapper = wrapper;
        this.data = data;
    }

    @Override
    public void run() {
        // Data posted to an errored or released wrapper is dropped.
        if (wrapper.state != AudioTrackWrapper.WrapperState.PLAYING) {
            return;
        }
        // The track can be null while PLAYING when a stop cleared it but no new track was created.
        if (wrapper.track == null) {
            return;
        }

        // In streaming mode this blocks until the bytes are accepted; a non-negative result is the
        // byte count and reaches the default case.
        int result = wrapper.track.write(data, 0, data.length);
        // Each negative code maps to its own ErrorCode, and reportError puts the wrapper into
        // ERROR.
        switch (result) {
            case AudioTrack.ERROR_DEAD_OBJECT:
                AudioTrackWrapper.reportError(
                        wrapper,
                        new AdError(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_DEAD_OBJECT));
                break;
            case AudioTrack.ERROR_INVALID_OPERATION:
                AudioTrackWrapper.reportError(
                        wrapper,
                        new AdError(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_INVALID_OPERATION));
                break;
            case AudioTrack.ERROR_BAD_VALUE:
                AudioTrackWrapper.reportError(
                        wrapper,
                        new AdError(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR_BAD_VALUE));
                break;
            case AudioTrack.ERROR:
                AudioTrackWrapper.reportError(
                        wrapper,
                        new AdError(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_WRITE_ERROR));
                break;
            default:
                break;
        }
    }
}
