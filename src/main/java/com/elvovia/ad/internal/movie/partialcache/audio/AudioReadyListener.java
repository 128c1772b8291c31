/*
 * Reacts to the decoder's first decoded output. PREPARING_ENABLED becomes PLAYING_ENABLED,
 * suspends frame updates and starts playback. PREPARING_UNMUTE becomes PLAYING_ENABLED and
 * suspends frame updates without calling startPlayback. Every other state is left as it is, so
 * readiness arriving after updateState or reset has moved the renderer on changes nothing.
 */
package com.elvovia.ad.internal.movie.partialcache.audio;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.PartialCacheMoviePlayer;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;

// A message handler that decides state transition when the audio decoder is ready to play first sample.
public class AudioReadyListener implements MessageHandler {
    @NonNull
    public final PartialAudioRenderer renderer;

    public AudioReadyListener(@NonNull PartialAudioRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void handle(Object msg) {
        PartialCache partialCache = (PartialCache)msg;
        switch (renderer.state) {
            case INIT_SOUND_TRACK_LESS:
            case PLAYING_SOUND_TRACK_LESS:
                return;
            case INIT_ENABLED:
                return;
            case PREPARING_ENABLED:
                renderer.state = PartialAudioRenderer.RendererState.PLAYING_ENABLED;
                ((PartialCacheMoviePlayer) renderer.host).suspendFrameUpdates();
                ((PartialCacheMoviePlayer) renderer.host).startPlayback();
                return;
            case PREPARING_UNMUTE:
                renderer.state = PartialAudioRenderer.RendererState.PLAYING_ENABLED;
                ((PartialCacheMoviePlayer) renderer.host).suspendFrameUpdates();
                return;
            case PLAYING_ENABLED:
                return;
            case PLAYING_DISABLED:
            case INIT_DISABLED:
                return;
            default:
                return;
        }
    }
}
