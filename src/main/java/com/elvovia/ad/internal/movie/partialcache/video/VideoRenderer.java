/*
 * Creates, configures and releases the MediaCodec video decoder of a partial cache, driving the
 * state held in its MediaCodecVideoCallback. prepareDecoder first moves samples already handed to
 * an earlier decoder back to the front of the pending queue so they are fed again. It then builds
 * a decoder only when the callback is in INIT. releaseDecoder leaves the teardown to the
 * callback's own release. A failure to create the codec is posted to the player as an error at the
 * front of its queue.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.FrontPlayerCallbackTask;
import com.elvovia.ad.internal.movie.MovieErrorListener;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.AsyncDecoder;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.Decoder;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.SyncDecoder;

// Creates and releases the video decoder of a partial cache.
// The asynchronous decoder is used on API 21 and above, the synchronous one below that.
@TargetApi(16)
public class VideoRenderer implements MediaCodecVideoCallback.Listener {
    public interface RendererListener {
    }

    public final RendererListener listener;
    public final Handler handler;
    public final PartialCache partialCache;

    public VideoRenderer(Looper looper, PartialCache partialCache, RendererListener listener) {
        System.identityHashCode(this);
        this.handler = new Handler(looper);
        this.partialCache = partialCache;
        this.listener = listener;
    }

    // This will create a MediaCodec decoder for decoding the video stream.
    public void prepareDecoder(PartialCache partialCache, Surface surface) {
        // there might be some inflight samples, so we should put them back to the pending queue.
        final SampleQueueState sampleQueueState = partialCache.sampleQueueState;
        // Taking from the tail of submittedSamples and adding at the head of pendingSamples keeps
        // the original order. Example: with submitted [a, b] and pending [c], b is added first and
        // then a, giving [a, b, c].
        while (!sampleQueueState.submittedSamples.isEmpty()) {
            sampleQueueState.pendingSamples.addFirst(sampleQueueState.submittedSamples.pollLast());
        }
        final MediaCodecVideoCallback videoCallback = partialCache.videoCallback;
        final long startTimeUs = partialCache.startTimeUs;
        // Only INIT creates a decoder; any other state, including ERROR_RELEASED, leaves things as
        // they are. The state moves to FIRST_FRAME_RENDERING before creation, so the first output
        // frame at or after startTimeUs triggers the ready callback.
        if (videoCallback.state == MediaCodecVideoCallback.State.INIT) {
            videoCallback.state = MediaCodecVideoCallback.State.FIRST_FRAME_RENDERING;
            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createDecoderByType(videoCallback.format.getString("mime"));
            } catch (Exception e) {
                AdError error = new AdError(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, null, e);
                // The cast chain requires the callback's listener to be a VideoRenderer whose own
                // listener is the player.
                PartialCacheMoviePlayer player =
                        (PartialCacheMoviePlayer) ((VideoRenderer) videoCallback.listener).listener;
                MovieErrorListener errorListener = new MovieErrorListener(player, error);
                player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, errorListener));
                return;
            }
            Decoder decoder;
            if (Build.VERSION.SDK_INT >= 21) {
                decoder = new AsyncDecoder(mediaCodec, videoCallback, videoCallback.handler.getLooper());
            } else {
                decoder = new SyncDecoder(mediaCodec, videoCallback, videoCallback.handler.getLooper());
            }
            // The codec and startTimeUs are set before configure so they are in place for any
            // callback from the decoder. Callbacks drop buffers from any decoder other than this
            // field, and the first-frame check compares against startTimeUs.
            videoCallback.codec = decoder;
            videoCallback.startTimeUs = startTimeUs;
            decoder.configure(videoCallback.format, surface);
        }
    }

    public void releaseDecoder(PartialCache partialCache) {
        final MediaCodecVideoCallback videoCallback = partialCache.videoCallback;
        // A partial cache without a video callback is skipped. The callback's release decides per
        // state what is freed.
        if (videoCallback != null) {
            videoCallback.release();
        }
    }

}
