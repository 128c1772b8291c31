/*
 * Holds the state shared by the audio-track tasks: the HandlerThread and Handler, the current
 * AudioTrack, and a WrapperState that AudioTrackStarter, AudioWriteTask and AudioTrackReleaser
 * check before touching the track. startDecoder creates the thread and sets PLAYING. The static
 * helpers are called from those tasks and report failures to the AudioDecoder given as listener.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

// wraps an AudioTrack that is driven from its own handler thread.

@TargetApi(16)
public class AudioTrackWrapper implements AudioOutput {

    public enum WrapperState {
        INIT,
        PLAYING,
        ERROR,
        ERROR_RELEASED
    }

    /**
     * Used as the HandlerThread's name.
     */
    @NonNull
    public final String tag = AudioTrackWrapper.class.getName() + System.identityHashCode(this);
    @NonNull
    public final AudioOutputListener listener;

    /**
     * Shared by the tasks on the wrapper's thread and by startDecoder, which moves it from INIT to
     * PLAYING before posting the first starter.
     */
    @NonNull
    public WrapperState state;
    @Nullable
    public HandlerThread thread;
    @Nullable
    public Handler handler;
    @Nullable
    public AudioTrack track;

    // position updates are ignored
    public static final AudioTrack.OnPlaybackPositionUpdateListener positionListener =
            new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack audioTrack) {
                }

                @Override
                public void onPeriodicNotification(AudioTrack audioTrack) {
                }
            };

    // sync API
    public static void stopTrack(@NonNull AudioTrackWrapper wrapper) {
        // No track means nothing to stop, as when no starter has created one yet or creation
        // failed.
        if (wrapper.track == null) {
            return;
        }
        // A stop failure is reported to the decoder, but the wrapper's own state stays unchanged.
        try {
            wrapper.track.stop();
        } catch (Exception e) {
            ((AudioDecoder) wrapper.listener).onAudioTrackError(
                    wrapper,
                    new AdError(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_STOP_FAILED, null, e));
        }
        // Release and clearing run even after a failed stop, so the track is not kept.
        wrapper.track.release();
        wrapper.track = null;
    }

    public static void reportError(@NonNull AudioTrackWrapper wrapper, @NonNull AdError error) {
        // Only the first error is forwarded; ERROR is set before notifying so that starters and
        // writes already queued return early.
        if (wrapper.state == WrapperState.ERROR || wrapper.state == WrapperState.ERROR_RELEASED) {
            return;
        }
        wrapper.state = WrapperState.ERROR;
        ((AudioDecoder) wrapper.listener).onAudioTrackError(wrapper, error);
    }

    /**
     * The listener must be an AudioDecoder, because both static helpers cast it.
     */
    public AudioTrackWrapper(@NonNull AudioOutputListener listener) {
        this.listener = listener;
        state = WrapperState.INIT;
    }
}
