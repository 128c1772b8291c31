/*
 * Runs on the main handler and reports that playback is running, with the player's current
 * position, to the listener's playbackListener.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.ErrorHandler;

public class PlayingNotifier implements Runnable {
    public final PartialCacheMoviePlayer player;
    public PlayingNotifier(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        ErrorHandler handler = (ErrorHandler) this.player.listener;
        handler.playbackListener.onPlaying(this.player.getCurrentPosition());
    }

}
