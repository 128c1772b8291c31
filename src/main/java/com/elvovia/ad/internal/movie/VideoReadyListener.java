/*
 * Forwards the video side's buffered-enough report to PartialCacheMoviePlayer.onBufferedEnough,
 * the same entry AudioReadyListener uses, and drops it once the player is in ERROR.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

public class VideoReadyListener implements MessageHandler {

    public final PartialCacheMoviePlayer player;
    public VideoReadyListener(PartialCacheMoviePlayer player) {
        this.player = player;
    }
    @Override
    public void handle(Object obj) {
        PartialCache cache = (PartialCache) obj;

        if (this.player.state != PartialCacheMoviePlayer.PlayerState.ERROR) {
            PartialCacheMoviePlayer.onBufferedEnough(this.player, cache);
        }

    }
}
