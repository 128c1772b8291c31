/*
 * Posted when ClockUpdateListener detects a stall; on the main handler it passes the player's
 * current position to onStall on the listener's playbackListener.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.ErrorHandler;

public class StallNotifier implements Runnable {
    public final PartialCacheMoviePlayer player;
    public StallNotifier(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ErrorHandler handler = (ErrorHandler) this.player.listener;
        handler.playbackListener.onStall(this.player.getCurrentPosition());
    }

}
