/*
 * Prepare command run on the player's handler thread. It acts only in INIT: it moves the player to
 * WAITING_METADATA, gives the loader a fresh SampleSource and a new Handler on the loader's
 * looper, and posts a PrepareTask there. Any Throwable becomes a prepare-failed AdError posted at
 * the front of the player's queue.
 */
package com.elvovia.ad.internal.movie;

import android.os.Handler;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.LoaderCallbackTask;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheErrorListener;
import com.elvovia.ad.internal.movie.partialcache.PrepareTask;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;

public class PrepareCallback implements MessageHandler {

	public final PartialCacheMoviePlayer player;

	public PrepareCallback(PartialCacheMoviePlayer player) {
		this.player = player;
	}

	@Override
	public void handleMessage(Object o) {
		PartialCache es = (PartialCache) o;
		// Any other state, such as a second prepare with no reset in between, leaves the player
		// unchanged.
		if (player.state != PartialCacheMoviePlayer.PlayerState.INIT) {
			String.format("prepare unexpected state: %s", player.state.toString());
			player.errorListener.getClass();
			return;
		}
		// set up the prepare state
		player.state = PartialCacheMoviePlayer.PlayerState.WAITING_METADATA;
		// The state is set before this block, so a failure here leaves the player in
		// WAITING_METADATA.
		try {
			PartialCacheErrorListener loader = (PartialCacheErrorListener) player.partialCacheLoader;
			// The old loader state is released before the SampleSource and Handler are replaced.
			loader.release();
			loader.sampleSource = new SampleSource();
			loader.handler = new Handler(loader.looper);
			PrepareTask prepareTask = new PrepareTask(loader);
			Handler loaderHandler = loader.handler;
			if (loaderHandler == null) {
				return;
			}
			// An IllegalStateException from post is ignored, leaving the player in
			// WAITING_METADATA with no prepare task queued.
			try {
				loaderHandler.post(new LoaderCallbackTask(loader, prepareTask));
			} catch (IllegalStateException e) {
				// ignored
			}
		} catch (Throwable t) {
			AdError sinkError = new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, null, t);
			ErrorListener pendingError = new ErrorListener(player, sinkError);
			player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, pendingError));
		}
	}
}
