/*
 * Runnable that passes its player to the listener's onPlayerErrorNotice, after casting that
 * listener to MoviePlayerEventHandler.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MoviePlayerEventHandler;

public class ErrorNotifyTask implements Runnable {
	public final MoviePlayer state;

	public ErrorNotifyTask(MoviePlayer state) {
		this.state = state;
	}

	@Override
	public void run() {
		((MoviePlayerEventHandler) state.listener).onPlayerErrorNotice(state);
	}
}
