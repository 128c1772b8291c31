/*
 * Runs a MessageHandler with the renderer's partial cache as its message. Any Throwable it throws
 * is turned into an uncaught-exception AdError, and a task for it is posted at the front of the
 * player's handler queue, ahead of callbacks already waiting there.
 */
package com.elvovia.ad.internal.movie.partialcache.video;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.FrontPlayerCallbackTask;
import com.elvovia.ad.internal.movie.MovieErrorListener;

// Runs the handler on the partial cache and reports anything it throws to the player.
public class ExceptionReportingRunnable implements Runnable {
    public final VideoRenderer renderer;
    public final MessageHandler handler;

    public ExceptionReportingRunnable(VideoRenderer renderer, MessageHandler handler) {
        this.renderer = renderer;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            handler.onPartialCacheReady(renderer.partialCache);
        } catch (Throwable e) {
            // Catching Throwable rather than Exception means Errors from the handler are reported
            // too. The cast requires the renderer's listener to be a PartialCacheMoviePlayer.
            PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) renderer.listener;
            MovieErrorListener errorListener = new MovieErrorListener(player, new AdError(
                    ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_VIDEO_PLAYER_UNCAUGHT_EXCEPTION, null, e));
            player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, errorListener));
        }
    }
}
