/*
 * Reports playback progress: it reads the player's position in milliseconds at run time, not when
 * the task is created, and passes it to the event handler's progressListener.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.MoviePlayerEventHandler;

public class ProgressNotifyTask implements Runnable {
	public final MoviePlayer state;

	public ProgressNotifyTask(MoviePlayer state) {
		this.state = state;
	}

	@Override
	public void run() {
		MoviePlayerEventHandler eventHandler = (MoviePlayerEventHandler) state.listener;
		int positionMs = state.getCurrentPositionMs();
		eventHandler.progressListener.onProgress(positionMs);
	}
}
