/*
 * Runs a MessageHandler against the renderer's PartialCache and turns anything it throws into a
 * player error. AudioDecoder posts it to the renderer's handler with an AudioReadyListener, so the
 * readiness state change runs on that handler's thread.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.ErrorListener;
import com.elvovia.ad.internal.movie.FrontPlayerCallbackTask;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;

public class AudioPrepareTask implements Runnable {

    @NonNull
    public final PartialAudioRenderer renderer;
    @NonNull
    public final MessageHandler handler;

    public AudioPrepareTask(@NonNull PartialAudioRenderer renderer,
                            @NonNull MessageHandler handler) {
        this.renderer = renderer;
        this.handler = handler;
    }

    /**
     * Catches Throwable, errors included, so a failing handler is reported to the player instead
     * of escaping the renderer's looper.
     */
    @Override
    public void run() {
        try {
            handler.handle(renderer.partialCache);
        } catch (Throwable e) {
            AdError error = new AdError(
                    ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_AUDIO_PLAYER_UNCAUGHT_EXCEPTION,
                    null,
                    e);
            // Posted at the front of the player's queue, ahead of any player work already pending.
            PartialCacheMoviePlayer player = (PartialCacheMoviePlayer) renderer.host;
            ErrorListener listener = new ErrorListener(player, error);
            player.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(player, listener));
        }
    }
}
