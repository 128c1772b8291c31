/*
 * Delivers a pending error: the ErrorListener's player listener, cast to MoviePlayerEventHandler,
 * receives its errorSink through handlePlayerError.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MoviePlayerEventHandler;

public class PendingErrorTask implements Runnable {
	public final ErrorListener pendingError;

	public PendingErrorTask(ErrorListener pendingError) {
		this.pendingError = pendingError;
	}

	@Override
	public void run() {
		((MoviePlayerEventHandler) pendingError.player.listener).handlePlayerError(pendingError.errorSink);
	}
}
