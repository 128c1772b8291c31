/*
 * Drives audio for a PartialCache, and RendererState records whether there is a sound track and
 * whether audio is enabled, preparing or playing. startDecoder rewinds the cache's AudioQueue to
 * the current time, resets the player's FrameTimer to the audio start and, for a decoder in INIT,
 * creates the codec and an AudioTrackWrapper with its own thread. updateState returns preparing
 * and playing states to their INIT counterparts, releasing the decoder in the enabled ones. reset
 * also drops the decoder and falls back to INIT_SOUND_TRACK_LESS. Readiness comes back through
 * AudioReadyListener, run on handler.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.ErrorListener;
import com.elvovia.ad.internal.movie.FrontPlayerCallbackTask;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.FrameTimer;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.AsyncDecoder;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.SyncDecoder;

import java.io.IOException;

@TargetApi(16)
public class PartialAudioRenderer implements AudioDecoder.DecoderHost {

    public enum RendererState {
        INIT_SOUND_TRACK_LESS,
        PLAYING_SOUND_TRACK_LESS,
        INIT_ENABLED,
        PREPARING_ENABLED,
        PREPARING_UNMUTE,
        PLAYING_ENABLED,
        INIT_DISABLED,
        PLAYING_DISABLED
    }

    /**
     * Built on the given looper; AudioDecoder posts readiness tasks here.
     */
    @NonNull
    public final Handler handler;

    @NonNull
    public final PartialCache partialCache;

    /**
     * Cast to PartialCacheMoviePlayer wherever it is used.
     */
    @NonNull
    public final RendererHost host;

    @NonNull
    public RendererState state = RendererState.INIT_SOUND_TRACK_LESS;

    public interface RendererHost {
    }

    public PartialAudioRenderer(
            @NonNull Looper looper,
            @NonNull PartialCache partialCache,
            @NonNull RendererHost host) {
        this.handler = new Handler(looper);
        this.partialCache = partialCache;
        this.host = host;
    }

    /**
     * Keeps the decoder object for enabled states, so a later startDecoder finds it in INIT and
     * builds a fresh codec.
     */
    public void updateState(@NonNull PartialCache partialCache) {
        switch (state) {
            // Both sound-track-less states break to the final assignment, so
            // PLAYING_SOUND_TRACK_LESS becomes INIT_SOUND_TRACK_LESS.
            case INIT_SOUND_TRACK_LESS:
            case PLAYING_SOUND_TRACK_LESS:
                break;
            case INIT_ENABLED:
                return;
            case PREPARING_ENABLED:
            case PREPARING_UNMUTE:
            case PLAYING_ENABLED:
                partialCache.audioDecoder.release();
                state = RendererState.INIT_ENABLED;
                return;
            case INIT_DISABLED:
                return;
            // Disabled audio has no decoder to release, so only the state changes.
            case PLAYING_DISABLED:
                state = RendererState.INIT_DISABLED;
                return;
            default:
                return;
        }
        state = RendererState.INIT_SOUND_TRACK_LESS;
    }

    /**
     * Every non-sound-track-less state expects partialCache.audioDecoder to be non-null.
     */
    public void reset(@NonNull PartialCache partialCache) {
        switch (state) {
            case INIT_SOUND_TRACK_LESS:
            case PLAYING_SOUND_TRACK_LESS:
                return;
            case INIT_ENABLED:
            case PREPARING_ENABLED:
            case PREPARING_UNMUTE:
            case PLAYING_ENABLED:
            case INIT_DISABLED:
            case PLAYING_DISABLED:
                partialCache.audioDecoder.release();
                partialCache.audioDecoder = null;
                state = RendererState.INIT_SOUND_TRACK_LESS;
                return;
            default:
                return;
        }
    }

    /**
     * Example of the rewind: with playedUnits at 100000, 200000 and 300000, readyUnits at 400000
     * and timeUs 200000, the loop moves 300000 and then 200000 back to the front of readyUnits and
     * stops at 100000, so startTimeUs becomes 200000.
     */
    public final void startDecoder(@NonNull PartialCache partialCache) {
        AudioQueue audioQueue = partialCache.audioQueue;
        long nextDecodeUs = partialCache.timeUs;
        // now we determine the audio decoder start position.
        // first, we drop earlier units in readyUnits/playedUnits.
        while (!audioQueue.playedUnits.isEmpty()) {
            // Walks from the most recently played sample backwards, so the samples keep their
            // order when they are pushed onto the front of readyUnits.
            Sample unit = audioQueue.playedUnits.peekLast();
            if (nextDecodeUs <= unit.timeUs) {
                audioQueue.readyUnits.addFirst(audioQueue.playedUnits.pollLast());
            } else {
                break;
            }
        }
        // Samples before the restart point are discarded, since decoding will not go back to them.
        audioQueue.playedUnits.clear();

        long startTimeUs;
        // With nothing ready, playback starts at the cache's own time.
        if (!audioQueue.readyUnits.isEmpty()) {
            startTimeUs = audioQueue.readyUnits.peekFirst().timeUs;
        } else {
            startTimeUs = nextDecodeUs;
        }

        // The timer is active but suspended at the audio start, and AudioReadyListener later
        // suspends frame updates or starts playback once decoded audio exists.
        FrameTimer frameTimer = ((PartialCacheMoviePlayer)host).frameTimer;
        frameTimer.suspended = true;
        frameTimer.positionUs = startTimeUs;
        frameTimer.elapsedUs = 0;
        frameTimer.active = true;

        AudioDecoder audioDecoder = partialCache.audioDecoder;
        // Only an INIT decoder gets a new codec; in any other state this call just rewinds the
        // queue and resets the timer.
        if (audioDecoder.state == AudioDecoder.DecoderState.INIT) {
            audioDecoder.state =
                    AudioDecoder.DecoderState.PREPARING;
            // With 0 here, no output with a non-negative timestamp is below startTimeUs, so
            // onOutputBuffer queues those buffers instead of writing them directly.
            audioDecoder.startTimeUs = 0;
            audioDecoder.queue.clear();
            String mime = audioDecoder.format.getString(MediaFormat.KEY_MIME);
            MediaCodec codec;
            try {
                // On failure the decoder stays in PREPARING with no codec, and the error goes to
                // the front of the player's queue.
                codec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                AdError error = new AdError(
                        ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ERROR_MEDIA_CODEC_CREATE_FAILED,
                        null,
                        e);
                PartialCacheMoviePlayer player =
                        (PartialCacheMoviePlayer) ((PartialAudioRenderer) audioDecoder.host).host;
                ErrorListener listener = new ErrorListener(player, error);
                player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, listener));
                return;
            }
            // Asynchronous MediaCodec callbacks exist from API 21, so older devices use
            // SyncDecoder.
            if (Build.VERSION.SDK_INT >= 21) {
                audioDecoder.codec = new AsyncDecoder(
                        codec,
                        audioDecoder,
                        audioDecoder.looper);
            } else {
                audioDecoder.codec = new SyncDecoder(
                        codec,
                        audioDecoder,
                        audioDecoder.looper);
            }
            audioDecoder.codec.configure(audioDecoder.format, null);
            // The decoder is the listener, so track failures reach AudioDecoder.onAudioTrackError.
            AudioTrackWrapper wrapper = new AudioTrackWrapper(audioDecoder);
            audioDecoder.output = wrapper;
            MediaFormat format = audioDecoder.format;
            if (wrapper.state == AudioTrackWrapper.WrapperState.INIT) {
                wrapper.thread = new HandlerThread(wrapper.tag);
                wrapper.thread.start();
                wrapper.handler = new Handler(wrapper.thread.getLooper());
                // PLAYING must be set before posting, because AudioTrackStarter returns at once in
                // any other state.
                wrapper.state = AudioTrackWrapper.WrapperState.PLAYING;
                // The first track uses the decoder's input format; a later output format change
                // replaces it through onOutputFormatChanged.
                wrapper.handler.post(new AudioTrackStarter(wrapper, format));
            }
        }
    }
}
