/*
 * Sets up decoding once the movie's track formats are known, acting only while the player is in
 * WAITING_METADATA. It records the track index, moves to REQUESTING_SURFACE_FOR_FIRST_FRAME,
 * creates the video decoder on the video renderer's handler thread and asks the renderer for a
 * surface. When an audio format exists it enables the audio buffer and, for a renderer still
 * without a sound track, creates an audio decoder on the audio renderer's thread. It ends by
 * requesting data up to bufferDurationUs past the cache position.
 */
package com.elvovia.ad.internal.movie;

import android.media.MediaFormat;
import android.os.Handler;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.PartialAudioRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.MediaCodecVideoCallback;
import com.elvovia.ad.internal.movie.partialcache.video.VideoRenderer;

public class MetaDataPreparedListener implements MessageHandler {
    public final PartialCacheMoviePlayer player;
    /**
     * audioFormat is null for a movie without an audio track; videoFormat goes straight to the
     * video decoder.
     */
    public final MediaFormat videoFormat;
    public final MediaFormat audioFormat;
    public final int trackIndex;
    public MetaDataPreparedListener(PartialCacheMoviePlayer player, int trackIndex, MediaFormat videoFormat, MediaFormat audioFormat) {
        this.player = player;
        this.trackIndex = trackIndex;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
    }
    @Override
    public void handle(Object obj) {
        PartialCache partialCache = (PartialCache) obj;

        if (this.player.state == PartialCacheMoviePlayer.PlayerState.WAITING_METADATA) {

            this.player.currentIndex = this.trackIndex;

            this.player.state = PartialCacheMoviePlayer.PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;
            VideoRenderer videoPlayer = this.player.videoPlayer;
            partialCache.videoDecoder = new MediaCodecVideoCallback(this.videoFormat, new Handler(videoPlayer.handlerThread.getLooper()), videoPlayer);

            this.player.renderer.requestSurface();

            // audio is enabled only when the movie has an audio track
            this.player.audioBuffer.enabled = this.audioFormat != null;
            if (this.audioFormat != null) {
                PartialAudioRenderer audioPlayer = this.player.audioPlayer;
                // Only a renderer still in INIT_SOUND_TRACK_LESS gets a decoder; the cache's
                // audioEnabled flag picks INIT_ENABLED or INIT_DISABLED, and the decoder is
                // created in both cases.
                if (audioPlayer.state == PartialAudioRenderer.RendererState.INIT_SOUND_TRACK_LESS) {
                    audioPlayer.state = partialCache.audioEnabled
                            ? PartialAudioRenderer.RendererState.INIT_ENABLED
                            : PartialAudioRenderer.RendererState.INIT_DISABLED;
                    partialCache.audioDecoder = new AudioDecoder(this.audioFormat, audioPlayer.handlerThread.getLooper(), audioPlayer);
                }
            }

            this.player.fillBuffersUntil(partialCache.positionUs + this.player.bufferDurationUs);

        } else {
            String.format("onMetaDataPrepared unexpected state: %s", this.player.state.toString());
        }
    }
}
