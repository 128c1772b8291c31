/*
 * Runs on the player's main handler and passes the player to onComplete on its listener, cast to
 * ErrorHandler.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.ErrorHandler;

public class CompleteNotifier implements Runnable {
    public final PartialCacheMoviePlayer player;
    public CompleteNotifier(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ((ErrorHandler) this.player.listener).onComplete(this.player);
    }

}
