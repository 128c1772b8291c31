/*
 * Tells a PartialCacheMoviePlayer's listener, cast to MoviePlayerEventHandler, that the player's
 * state changed, through onPlayerStateChanged.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MoviePlayerEventHandler;

public class ReadyNotifyTask implements Runnable {
	public final PartialCacheMoviePlayer player;

	public ReadyNotifyTask(PartialCacheMoviePlayer player) {
		this.player = player;
	}

	@Override
	public void run() {
		((MoviePlayerEventHandler) player.listener).onPlayerStateChanged(player);
	}
}
