/*
 * Builds the AudioTrack for a PCM format on the wrapper's handler thread. startDecoder posts it
 * once with the stream's format, and AudioDecoder posts it again whenever the codec reports a new
 * output format. Encoding, channel mask and sample rate come from the MediaFormat, and the buffer
 * size comes from AudioTrack.getMinBufferSize. Each failure goes through
 * AudioTrackWrapper.reportError, which moves the wrapper to ERROR, so later starters and writes
 * skip it.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;

// stop the old audio track and start a new audio track with the new parameters
public class AudioTrackStarter implements Runnable {

    @NonNull
    public final AudioTrackWrapper wrapper;
    @NonNull
    public final MediaFormat format;

    public AudioTrackStarter(@NonNull AudioTrackWrapper wrapper, @NonNull MediaFormat format) {
        this.wrapper = wrapper;
        this.format = format;
    }


    @Override
    public void run() {
        // A wrapper that is INIT, errored or released is left untouched.
        if (wrapper.state != AudioTrackWrapper.WrapperState.PLAYING) {
            return;
        }
        // The old track is stopped and released first, so a wrapper holds at most one track at a
        // time.
        AudioTrackWrapper.stopTrack(wrapper);

        // KEY_PCM_ENCODING is only read from API 24; below that, or when the key is absent, 16-bit
        // PCM is assumed.
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        if (Build.VERSION.SDK_INT >= 24) {
            if (this.format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                encoding = this.format.getInteger(MediaFormat.KEY_PCM_ENCODING);
            }
        }

        int mask = AudioFormat.CHANNEL_OUT_STEREO;
        // MediaFormat.getInteger throws when the key is missing, and nothing here catches it.
        // Example: a count of 3 gives stereo plus front center, and 7 gives 5.1 plus back center.
        switch (this.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
            case 1:
                mask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                mask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            case 3:
                mask = AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 4:
                mask = AudioFormat.CHANNEL_OUT_QUAD;
                break;
            case 5:
                mask = AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                break;
            case 6:
                mask = AudioFormat.CHANNEL_OUT_5POINT1;
                break;
            case 7:
                mask = AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                break;
            case 8:
                mask = AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                break;
            // More than eight channels falls back to the mono mask.
            default:
                // unsupported number of channels
                String tag = wrapper.tag;
                // Counts of zero or below also reach this default.
                mask = AudioFormat.CHANNEL_OUT_MONO;
                break;
        }

        int sampleRate = this.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Negative results are error codes; any other value is used unchanged as the track's
        // buffer size.
        int buffer_size = AudioTrack.getMinBufferSize(sampleRate, mask, encoding);
        switch (buffer_size) {
            case AudioTrack.ERROR_BAD_VALUE:
                AudioTrackWrapper.reportError(
                        wrapper,
                        new AdError(
                                ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_GET_MIN_BUFFER_SIZE_ERROR_BAD_VALUE));
                return;
            case AudioTrack.ERROR:
                AudioTrackWrapper.reportError(
                        wrapper,
                        new AdError(ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_GET_MIN_BUFFER_SIZE_ERROR));
                return;
            default:
                try {
                    // Streaming mode, so PCM arrives later through AudioWriteTask.write calls on
                    // this same thread.
                    wrapper.track = new AudioTrack(
                            AudioManager.STREAM_MUSIC,
                            sampleRate,
                            mask,
                            encoding,
                            buffer_size,
                            AudioTrack.MODE_STREAM);
                } catch (Exception e) {
                    AudioTrackWrapper.reportError(
                            wrapper,
                            new AdError(
                                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_CREATE_FAILED,
                                    null,
                                    e));
                    return;
                }
                // The period is counted in frames, so passing the sample rate asks for one
                // notification per second of audio; for example, 48000 frames at 48000 Hz is 1 s.
                int ret = wrapper.track.setPositionNotificationPeriod(sampleRate);
                switch (ret) {
                    case AudioTrack.ERROR_INVALID_OPERATION:
                        AudioTrackWrapper.reportError(
                                wrapper,
                                new AdError(
                                        ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_SET_POSITION_NOTIFICATION_PERIOD_ERROR_INVALID_OPERATION));
                        return;
                    // A generic ERROR is tolerated and the track is still started.
                    case AudioTrack.ERROR:
                        // we just ignore this error for now
                        break;
                    default:
                        // SUCCESS
                        break;
                }

                // The shared listener ignores both callbacks, so the notifications have no effect.
                wrapper.track.setPlaybackPositionUpdateListener(AudioTrackWrapper.positionListener);
                try {
                    // Playback starts before any data is written; writes posted to this thread
                    // afterwards run in order behind this task.
                    wrapper.track.play();
                } catch (Exception e) {
                    AudioTrackWrapper.reportError(wrapper,
                            new AdError(
                                    ErrorCode.AUDIO_TRACK_WRAPPER_SYNC_AUDIO_TRACK_PLAY_FAILED,
                                    null,
                                    e));
                    return;
                }
                return;
        }
    }

}
