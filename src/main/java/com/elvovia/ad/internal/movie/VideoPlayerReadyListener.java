/*
 * Advances the player when the video renderer reports ready, in one of two phases. In
 * FIRST_FRAME_RENDERING it pauses video, moves to PAUSE, tells the view the first frame is shown
 * and posts ReadyNotifyTask to the main handler. In VIDEO_PREPARING it moves to AUDIO_PREPARING
 * and lets the audio renderer's state pick the next step. Messages in other states change nothing.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.audio.PartialAudioRenderer;

public class VideoPlayerReadyListener implements MessageHandler {
    public final PartialCacheMoviePlayer player;
    public VideoPlayerReadyListener(PartialCacheMoviePlayer player) {
        this.player = player;
    }
    @Override
    public void handle(Object obj) {
        PartialCache cache = (PartialCache) obj;
        if (this.player.state == PartialCacheMoviePlayer.PlayerState.FIRST_FRAME_RENDERING) {
            this.player.videoPlayer.pause(cache);
            this.player.state = PartialCacheMoviePlayer.PlayerState.PAUSE;
            this.player.view.onFirstFrameRendered();
            this.player.mainHandler.post(new ReadyNotifyTask(this.player));
        } else if (this.player.state == PartialCacheMoviePlayer.PlayerState.VIDEO_PREPARING) {
            this.player.state = PartialCacheMoviePlayer.PlayerState.AUDIO_PREPARING;

            // With no sound track or with audio disabled, playback starts at once through the
            // renderer's host; with audio enabled the renderer is prepared instead, and
            // startPlayback is not called here.
            switch (this.player.audioPlayer.state) {
                case INIT_SOUND_TRACK_LESS:
                    this.player.audioPlayer.state = PartialAudioRenderer.RendererState.PLAYING_SOUND_TRACK_LESS;
                    ((PartialCacheMoviePlayer) this.player.audioPlayer.host).startPlayback();
                    break;
                case INIT_ENABLED:
                    this.player.audioPlayer.state = PartialAudioRenderer.RendererState.PREPARING_ENABLED;
                    this.player.audioPlayer.prepare(cache);
                    break;
                case INIT_DISABLED:
                    this.player.audioPlayer.state = PartialAudioRenderer.RendererState.PLAYING_DISABLED;
                    ((PartialCacheMoviePlayer) this.player.audioPlayer.host).startPlayback();
                    break;
                default:
                    // wrong state, ignore
                    break;
            }
        } else {
            String.format("onVideoPlayerReady unexpected state: %s", this.player.state);
        }
    }
}
