/*
 * Handles the message posted through ExceptionReportingRunnable once the first video frame is
 * rendered. It posts a ready notification to the player's handler at the normal end of its queue,
 * unlike the error paths, which post at the front.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.PlayerCallbackTask;
import com.elvovia.ad.internal.movie.MovieVideoPlayerReadyListener;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

public class ReadyCallback implements MessageHandler {
    public final VideoRenderer renderer;

    // ready to show the first video frame.
    public ReadyCallback(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onPartialCacheReady(Object message) {
        PartialCache partialCache = (PartialCache) message;
        // The cast succeeds only when the renderer's listener is a PartialCacheMoviePlayer.
        PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) renderer.listener;
        MovieVideoPlayerReadyListener readyListener = new MovieVideoPlayerReadyListener(player);
        player.handler.post(new PlayerCallbackTask(player, readyListener));
    }
}
