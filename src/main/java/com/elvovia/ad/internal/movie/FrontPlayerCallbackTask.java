/*
 * Runs one MessageHandler with the player's shared PartialCache as its message. Any Throwable
 * becomes an uncaught-exception AdError wrapped in an ErrorListener. That wrapper is posted at the
 * front of the player's handler queue, so it runs before commands already waiting there.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.MessageHandler;

// Runs on the handler thread, at the front of the queue.
public class FrontPlayerCallbackTask implements Runnable {
	public final PartialCacheMoviePlayer player;
	public final MessageHandler callback;

	public FrontPlayerCallbackTask(PartialCacheMoviePlayer player, MessageHandler callback) {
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
			// If the error callback throws as well, this same path runs again with a new
			// front-of-queue task.
			player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, pendingError));
		}
	}
}
