/*
 * Forwards the audio side's buffered-enough report, with its cache, to
 * PartialCacheMoviePlayer.onBufferedEnough.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

public class AudioReadyListener implements MessageHandler {
    public final PartialCacheMoviePlayer player;
    public AudioReadyListener(PartialCacheMoviePlayer player) {
        this.player = player;
    }
    @Override
    public void handle(Object obj) {
        PartialCache cache = (PartialCache) obj;

        // Reports that arrive after ErrorListener has moved the player to ERROR are dropped.
        if (this.player.state != PartialCacheMoviePlayer.PlayerState.ERROR) {
            PartialCacheMoviePlayer.onBufferedEnough(this.player, cache);
        }
    }
}
