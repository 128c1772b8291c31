/*
 * Runs one player command, a MessageHandler given the player's shared PartialCache. A Throwable is
 * not rethrown: it is wrapped as an uncaught-exception AdError and posted at the front of the
 * player's handler queue, ahead of later commands.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.MessageHandler;

public class PlayerCallbackTask implements Runnable {
	public final PartialCacheMoviePlayer player;
	public final MessageHandler callback;

	public PlayerCallbackTask(PartialCacheMoviePlayer player, MessageHandler callback) {
		this.player = player;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			callback.handleMessage(player.bufferState);
		} catch (Throwable t) {
			AdError sinkError = new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, t);
			ErrorListener pendingError = new ErrorListener(player, sinkError);
			player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, pendingError));
		}
	}
}
