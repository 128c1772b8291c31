/*
 * Runs on the main handler and reports a playback error, with the player's current position, to
 * the listener's playbackListener.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.ErrorHandler;

public class ErrorNotifier implements Runnable {
    public final PartialCacheMoviePlayer player;
    public ErrorNotifier(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ErrorHandler handler = (ErrorHandler) this.player.listener;
        handler.playbackListener.onError(this.player.getCurrentPosition());
    }

}
