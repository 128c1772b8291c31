/*
 * Notifies any MoviePlayer's listener, cast to MoviePlayerEventHandler, of a state change by
 * calling onPlayerStateChanged.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MoviePlayerEventHandler;

public class StateNotifyTask implements Runnable {
	public final MoviePlayer state;

	public StateNotifyTask(MoviePlayer state) {
		this.state = state;
	}

	@Override
	public void run() {
		((MoviePlayerEventHandler) state.listener).onPlayerStateChanged(state);
	}
}
