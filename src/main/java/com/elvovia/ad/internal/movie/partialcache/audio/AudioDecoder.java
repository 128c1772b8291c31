/*
 * Bridges a MediaCodec-backed Decoder to an AudioTrackWrapper. fillInputBuffer feeds compressed
 * samples from the cache's AudioQueue, moving each one from readyUnits to playedUnits.
 * onOutputBuffer copies decoded PCM into byte arrays and posts them as AudioWriteTask to the
 * wrapper's handler thread, or appends them to queue in arrival order together with format
 * changes. DecoderState gates every callback: INIT and the two error states make them no-ops, and
 * callbacks from a codec other than the current one are ignored. Codec and track errors are
 * forwarded to the player once, and release returns the decoder to INIT, or ERROR_RELEASED, so
 * PartialAudioRenderer.startDecoder can build a new codec.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.ErrorListener;
import com.elvovia.ad.internal.movie.FrontPlayerCallbackTask;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.Sample;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.Decoder;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

@TargetApi(16)
public class AudioDecoder implements Decoder.Listener, AudioOutput.AudioOutputListener {

    /**
     * PartialAudioRenderer.startDecoder moves INIT to PREPARING, the first non-empty output buffer
     * moves PREPARING to READY, an error moves to ERROR, and release moves ERROR to ERROR_RELEASED
     * and the other states back to INIT.
     */
    public enum DecoderState {
        INIT, // initial state
        PREPARING, // starting soon
        READY, // ready to play first sample
        PLAYING, // generic state
        ERROR, // there was an error. release is required
        ERROR_RELEASED // there was an error, and we already got released.

    }

    public enum OutputType {
        OUTPUT_BUFFER,
        OUTPUT_FORMAT_CHANGE
    }

    /**
     * As built in this class, an OUTPUT_BUFFER entry carries output with a null format, and an
     * OUTPUT_FORMAT_CHANGE entry carries format with a null output.
     */
    public class QueuedOutput {
        @NonNull public OutputType type;
        @Nullable public OutputBuffer output;
        @Nullable public MediaFormat format;

        public QueuedOutput(@NonNull OutputType type, @Nullable OutputBuffer output, @Nullable MediaFormat format) {
            this.type = type;
            this.output = output;
            this.format = format;
        }
    }

    public interface DecoderHost {
    }

    // the audio format parameters
    @NonNull
    public MediaFormat format;

    /**
     * Also written directly by PartialAudioRenderer.startDecoder, which moves it from INIT to
     * PREPARING.
     */
    @NonNull
    public DecoderState state;

    /**
     * Handed to the AsyncDecoder or SyncDecoder that startDecoder creates for this decoder.
     */
    @NonNull
    public final Looper looper;

    /**
     * Every use casts this to PartialAudioRenderer, and then its host to PartialCacheMoviePlayer,
     * so any other DecoderHost fails with ClassCastException.
     */
    @NonNull
    public final DecoderHost host;

    /**
     * When the queue is empty, output buffers stamped earlier than this go straight to the track;
     * startDecoder resets it to 0.
     */
    public long startTimeUs;

    // can be null
    @Nullable
    public Decoder codec;

    // can be null
    @Nullable
    public AudioOutput output;

    // our output queue

    public final Deque<QueuedOutput> queue;

    /**
     * Starts in INIT with no codec or output, so every callback is ignored until startDecoder
     * runs.
     */
    public AudioDecoder(@NonNull MediaFormat format, @NonNull Looper looper, @NonNull DecoderHost host) {
        this.format = format;
        this.state = DecoderState.INIT;
        this.looper = looper;
        this.host = host;
        this.queue = new ArrayDeque<>();
    }

    /**
     * Copies info.size bytes starting at info.offset; for example, offset 16 and size 4096 copy
     * buffer positions 16 to 4111 into a new 4096-byte array.
     */
    public final byte[] copyOutput(@NonNull OutputBuffer output) {
        int idx = output.index;
        MediaCodec.BufferInfo info = output.info;
        ByteBuffer info_buf = codec.getOutputBuffer(idx);
        // Only the position is set; the get below reads exactly info.size bytes and does not rely
        // on the buffer's limit.
        info_buf.position(info.offset);
        byte[] pool_data = new byte[info.size];
        info_buf.get(pool_data, 0, info.size);
        // The codec buffer is handed back as soon as its bytes are copied, so the returned array
        // stays valid independently of the codec.
        codec.releaseOutputBuffer(output, false);
        return pool_data;
    }


    // Decoder.Listener interface

    @Override
    public void onError(@NonNull Decoder decoder, @NonNull AdError error) {
        // Only the first error is reported; later ones, and errors after release, are dropped.
        if (state == DecoderState.ERROR || state == DecoderState.ERROR_RELEASED) {
            return;
        }
        // ERROR is set before posting, so the decoder's other callbacks stop at once.
        state = DecoderState.ERROR;
        // The codec's error is wrapped as the cause of a renderer-level AdError.
        AdError rendererError = new AdError(
                ErrorCode.AUDIO_SAMPLE_BUFFER_RENDERER_ON_ERROR,
                null,
                null,
                error);
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) ((PartialAudioRenderer) host).host;
        ErrorListener listener = new ErrorListener(player, rendererError);
        // Posted at the front of the queue so that the error is handled ahead of work already
        // pending on the player's handler.
        player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, listener));
    }

    /**
     * Runs on the codec's looper; output from a released or replaced codec is discarded without
     * being touched.
     */
    @Override
    public void onOutputBuffer(@NonNull Decoder decoder, @NonNull OutputBuffer output) {
        if (state == DecoderState.INIT ||
                state == DecoderState.ERROR ||
                state == DecoderState.ERROR_RELEASED) {
            // maybe we already finished
            return;
        }
        if (codec != decoder) {
            // old codec.
            return;
        }
        // A zero-size buffer is treated as end of stream and is neither copied nor queued.
        if (output.info.size == 0) {
            // EOS. Ignore it.
            return;
        }
        boolean notifyReady = false;
        // Only the first non-empty buffer after startDecoder triggers readiness.
        if (state == DecoderState.PREPARING) {
            state = DecoderState.READY;
            notifyReady = true;
        }

        // The direct write is taken only when nothing is queued, so PCM never overtakes earlier
        // queued entries; for example, with startTimeUs 500000 and an empty queue, a buffer at
        // 400000 is written and one at 600000 is queued.
        if (queue.isEmpty() && output.info.presentationTimeUs < startTimeUs) {
            // write directly to the audio track
            AudioOutput currentOutput = this.output;
            // Copies before posting because the codec buffer is released inside copyOutput, while
            // the write runs later on another thread.
            byte[] data = copyOutput(output);
            AudioTrackWrapper wrapper = (AudioTrackWrapper) currentOutput;
            wrapper.handler.post(new AudioWriteTask(wrapper, data));
        } else {
            // keep in queue
            queue.addLast(new QueuedOutput(OutputType.OUTPUT_BUFFER, output, null));
        }
        // Readiness is posted after the buffer has been handled, and it runs as AudioReadyListener
        // on the renderer's handler.
        if (notifyReady) {
            PartialAudioRenderer renderer = (PartialAudioRenderer) host;
            AudioReadyListener readyListener = new AudioReadyListener(renderer);
            renderer.handler.post(new AudioPrepareTask(renderer, readyListener));
        }
    }

    /**
     * A false return means no input was queued this time, either because the decoder is inactive
     * or stale, or because no sample is ready.
     */
    @Override
    public boolean fillInputBuffer(@NonNull Decoder decoder, @NonNull InputBuffer buf) {
        if (state == DecoderState.INIT ||
                state == DecoderState.ERROR ||
                state == DecoderState.ERROR_RELEASED) {
            // virtually eof
            return false;
        }
        if (codec != decoder) {
            // the codec has already been replaced. ignore it.
            return false;
        }

        AudioQueue audioQueue = ((PartialAudioRenderer) host).partialCache.audioQueue;
        // Moving the sample into playedUnits records what the codec has consumed, so that
        // startDecoder can push it back if decoding restarts at an earlier time.
        Sample unit = audioQueue.readyUnits.pollFirst();
        if (unit != null) {
            audioQueue.playedUnits.addLast(unit);
        }

        if (unit != null) {
            ByteBuffer buffer = buf.buffer;
            // The first rewind makes the copy land at index 0; the second lets the codec read from
            // the start. A sample larger than the buffer's capacity makes put throw
            // BufferOverflowException.
            buffer.rewind();
            buffer.put(unit.data, unit.offset, unit.size);
            buffer.rewind();
            codec.queueInputBuffer(buf, unit, unit.size);
            return true;
        }
        return false;
    }

    /**
     * Format changes take the same state and stale-codec checks as output buffers.
     */
    @Override
    public void onOutputFormatChanged(@NonNull Decoder decoder, @NonNull MediaFormat format) {
        if (state == DecoderState.INIT ||
                state == DecoderState.ERROR ||
                state == DecoderState.ERROR_RELEASED) {
            // maybe we already finished
            return;
        }
        if (codec != decoder) {
            // old codec.
            return;
        }
        // the output format has changed.
        // we'll manually replace the output audio track
        if (queue.isEmpty()) {
            // With nothing queued the change applies immediately: AudioTrackStarter replaces the
            // track on the wrapper's thread, after any writes already posted there.
            AudioTrackWrapper wrapper = (AudioTrackWrapper) output;
            wrapper.handler.post(new AudioTrackStarter(wrapper, format));
        } else {
            // Queued behind pending buffers so that they still play with the format they were
            // decoded in.
            queue.addLast(new QueuedOutput(OutputType.OUTPUT_FORMAT_CHANGE, null, format));
        }
    }

    // called by AudioTrackWrapper

    public void onAudioTrackError(@NonNull AudioOutput output, @NonNull AdError error) {
        // Same once-only reporting as onError, but the track's AdError is passed on unwrapped.
        if (state == DecoderState.ERROR || state == DecoderState.ERROR_RELEASED) {
            return;
        }
        state = DecoderState.ERROR;
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) ((PartialAudioRenderer) host).host;
        ErrorListener listener = new ErrorListener(player, error);
        player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, listener));
    }

    // external interface

    public void release() {
        // Releasing twice, or releasing a decoder that never started, does nothing.
        if (state == DecoderState.INIT || state == DecoderState.ERROR_RELEASED) {
            return;
        }
        // ERROR_RELEASED keeps the failure visible, while any other state returns to INIT so
        // startDecoder can build a new codec.
        if (state == DecoderState.ERROR) {
            state = DecoderState.ERROR_RELEASED;
        } else {
            state = DecoderState.INIT;
        }

        if (codec != null) {
            codec.release();
            codec = null;
        }
        if (output != null) {
            AudioTrackWrapper wrapper = (AudioTrackWrapper) output;
            Handler wrapperHandler = wrapper.handler;
            if (wrapperHandler != null) {
                // Front of queue, so the releaser runs before any pending writes or track starts
                // on that thread; the handler is null once a releaser has already run.
                wrapperHandler.postAtFrontOfQueue(new AudioTrackReleaser(wrapper));
            }
            output = null;
        }
        // Queued entries belong to the released codec and would be meaningless for the next one.
        queue.clear();
    }

}
