/*
 * Handles a playback failure: the player enters ERROR, the frame timer stops, the audio renderer
 * and video decoder are released, the loader is cancelled and both buffers are emptied.
 * PendingErrorTask is then posted to the main handler with this listener. AudioReadyListener and
 * VideoReadyListener check for ERROR, so readiness reports after this are dropped.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheErrorListener;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioQueue;
import com.elvovia.ad.internal.movie.partialcache.video.MediaCodecVideoCallback;

public class ErrorListener implements MessageHandler {
    public ErrorListener(PartialCacheMoviePlayer player, AdError errorSink) {
        this.player = player;
        this.errorSink = errorSink;
    }

    public final PartialCacheMoviePlayer player;
    public final AdError errorSink;

    @Override
    public void handle(Object obj) {
        PartialCache partialCache = (PartialCache) obj;
        this.player.state = PartialCacheMoviePlayer.PlayerState.ERROR;
        this.player.stopFrameTimer();
        this.player.audioPlayer.release(partialCache);
        MediaCodecVideoCallback videoDecoder = partialCache.videoDecoder;
        // The reference is cleared after release so later handlers find no video decoder in the
        // cache.
        if (videoDecoder != null) {
            videoDecoder.release();
            partialCache.videoDecoder = null;
        }
        ((PartialCacheErrorListener) this.player.partialCacheLoader).cancel();
        AudioQueue audioBuffer = this.player.audioBuffer;
        audioBuffer.readyUnits.clear();
        audioBuffer.playedUnits.clear();
        audioBuffer.ended = false;
        audioBuffer.positionUs = 0L;
        this.player.videoBuffer.reset();

        this.player.mainHandler.post(new PendingErrorTask(this));
    }
}
