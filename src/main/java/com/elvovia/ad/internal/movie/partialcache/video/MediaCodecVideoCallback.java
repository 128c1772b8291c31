package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Handler;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.FrontPlayerCallbackTask;
import com.elvovia.ad.internal.movie.MovieErrorListener;
import com.elvovia.ad.internal.movie.partialcache.Sample;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.Decoder;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.InputBuffer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

// Handles the video specific part of the decoder callbacks.
@TargetApi(16)
public class MediaCodecVideoCallback implements Decoder.Listener {

    public interface Listener {
    }

    public enum State {
        // The state before the decoder is configured.
        INIT,
        // The decoder is configured but the first frame is not rendered yet.
        FIRST_FRAME_RENDERING,
        // The first frame has been rendered.
        READY,
        /**
         * Nothing in this class sets PLAYING, but it is handled the same as READY.
         */
        PLAYING,
        // A codec error was reported.
        ERROR,
        // The codec is released after a failure. Callbacks do nothing in this state.
        ERROR_RELEASED
    }

    public final MediaFormat format;
    public final Listener listener;
    public final Handler handler;


    // codec and state.
    public Decoder codec;
    public MediaCodecVideoCallback.State state;

    public long lastRenderedTimeUs;
    public long startTimeUs;
    public final Deque<OutputBuffer> pendingBuffers;

    public MediaCodecVideoCallback(MediaFormat format, Handler handler, Listener listener) {
        this.format = format;
        this.handler = handler;
        this.listener = listener;
        this.state = MediaCodecVideoCallback.State.INIT;
        this.lastRenderedTimeUs = 0;
        this.pendingBuffers = new ArrayDeque<>();
    }

    public void release() {
        // INIT has no codec, and ERROR_RELEASED has already released one, so both are left alone
        // and calling release twice does nothing.
        switch (state) {
            case INIT:
            case ERROR_RELEASED:
                // do nothing.
                break;
            case ERROR:
            case FIRST_FRAME_RENDERING:
            case READY:
            case PLAYING:
                // after an error, the released codec is marked as ERROR_RELEASED.
                this.state = state == MediaCodecVideoCallback.State.ERROR
                        ? MediaCodecVideoCallback.State.ERROR_RELEASED
                        : MediaCodecVideoCallback.State.INIT;
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                // Held output buffers belong to the released codec and can't be rendered after it
                // is gone.
                this.pendingBuffers.clear();
                break;
        }
    }




    @Override
    public void onOutputFormatChanged(Decoder codec, MediaFormat format) {
        // do nothing.
    }

    @Override
    public void onCodecError(Decoder codec, AdError error) {
        // Only the first error is reported; later errors from the same codec are ignored.
        if (this.state != MediaCodecVideoCallback.State.ERROR &&
                this.state != MediaCodecVideoCallback.State.ERROR_RELEASED) {
            this.state = State.ERROR;
            AdError rendererError = new AdError(
                    ErrorCode.VIDEO_SAMPLE_BUFFER_RENDERER_ON_ERROR, null, null, error);
            PartialCacheMoviePlayer player =
                    (PartialCacheMoviePlayer) ((VideoRenderer) listener).listener;
            MovieErrorListener errorListener = new MovieErrorListener(player, rendererError);
            player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, errorListener));
        }
    }

    @Override
    public boolean onInputBuffer(Decoder codec, InputBuffer codecBuffer) {
        // it is possible that the error is notified before, so we should check the error.
        if (this.state == MediaCodecVideoCallback.State.INIT ||
                this.state == MediaCodecVideoCallback.State.ERROR ||
                this.state == MediaCodecVideoCallback.State.ERROR_RELEASED) return false;

        // Callbacks from a decoder that has been replaced or released are ignored.
        if (this.codec != codec) return false;

        final SampleQueueState state = ((VideoRenderer) this.listener).partialCache.sampleQueueState;
        final Sample sample = state.pendingSamples.pollFirst();
        if (sample != null) {
            // Flag value 1 marks a key frame here.
            if (sample.flags == 1) {
                state.lastKeyFrameTimeUs = sample.timeUs;
            }
            // The sample is recorded as submitted before queueing, so prepareDecoder can put it
            // back in order if the decoder is recreated.
            state.submittedSamples.addLast(sample);
            // the sample holds length-prefixed NAL units; each one is copied to the codec input
            // with a start code in front of it.
            final ByteBuffer destBuffer = codecBuffer.byteBuffer;
            final ByteBuffer srcBuffer = ByteBuffer.wrap(sample.data, sample.offset, sample.length);
            ((Buffer) destBuffer).rewind();
            // iterate over NAL units and add them with start code.
            // copying stops at a unit whose length does not fit the sample or the codec input.
            while (srcBuffer.remaining() >= 4) {
                final int nalBuffSize = srcBuffer.getInt();
                // A negative or too-large length ends the copy. Units already written are still
                // queued, so a truncated sample is sent rather than dropped.
                if (nalBuffSize < 0 || nalBuffSize > srcBuffer.remaining()
                        || nalBuffSize > destBuffer.remaining() - 4) {
                    break;
                }
                destBuffer.put(new byte[] {0, 0, 0, 1});
                // The array offset works because srcBuffer wraps sample.data directly; its
                // position already includes sample.offset.
                destBuffer.put(srcBuffer.array(), srcBuffer.position(), nalBuffSize);
                ((Buffer) srcBuffer).position(srcBuffer.position() + nalBuffSize);
            }
            // The limit is the number of bytes written, for example 14 for a single 10-byte unit.
            int limit = destBuffer.position();
            ((Buffer) destBuffer).position(0);
            ((Buffer) destBuffer).limit(limit);
            // Returning true tells the decoder a buffer was queued; false means no sample was
            // available and the buffer was not used.
            codec.queueInputBuffer(codecBuffer, sample, limit);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onOutputBuffer(Decoder codec, OutputBuffer codecBuffer) {
        // it is possible that the error is notified before, so we should check the error.
        if (this.state == MediaCodecVideoCallback.State.INIT ||
                this.state == MediaCodecVideoCallback.State.ERROR ||
                this.state == MediaCodecVideoCallback.State.ERROR_RELEASED) return;

        if (this.codec != codec) return;

        // Zero-size outputs are handed back to the codec without rendering.
        if (codecBuffer.bufferInfo.size == 0) {
            // empty output, just discard it.
            this.codec.renderOutputBuffer(codecBuffer, false);
            return;
        }

        // Frames before the start time (for example after a seek to a non-key frame) are decoded
        // but released without rendering; the first frame at or after it is shown and moves the
        // state to READY.
        if (this.state == MediaCodecVideoCallback.State.FIRST_FRAME_RENDERING) {
            if (codecBuffer.bufferInfo.presentationTimeUs < this.startTimeUs) {
                // drop frames before the start time.
                this.codec.renderOutputBuffer(codecBuffer, false);
            } else {
                this.codec.renderOutputBuffer(codecBuffer, true);
                this.state = MediaCodecVideoCallback.State.READY;
                VideoRenderer renderer = (VideoRenderer) this.listener;
                ReadyCallback readyCallback = new ReadyCallback(renderer);
                // The ready notice runs on the renderer thread, and anything the handler throws is
                // reported as a player error.
                renderer.handler.post(new ExceptionReportingRunnable(renderer, readyCallback));
            }
        } else {
            if (this.pendingBuffers.isEmpty() &&
                    codecBuffer.bufferInfo.presentationTimeUs < this.lastRenderedTimeUs) {
                // nothing is pending and this frame is older than the last rendered one, so it is
                // dropped without rendering.
                this.codec.renderOutputBuffer(codecBuffer, false);
            } else {
                // Frames are held in decode order until hasFrameBefore lets the render clock take
                // them.
                this.pendingBuffers.addLast(codecBuffer);
            }
        }
    }


    /**
     * True only when the oldest held frame's time is strictly earlier than timeToRenderUs; false
     * when nothing is held.
     */
    public final boolean hasFrameBefore(long timeToRenderUs) {
        return (!this.pendingBuffers.isEmpty() &&
                this.pendingBuffers.peekFirst().bufferInfo.presentationTimeUs < timeToRenderUs);
    }

}
