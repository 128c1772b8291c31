package com.elvovia.ad.internal.movie;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.elvovia.ad.ErrorHandler;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.cache.DiskCache;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.VideoCompletionTask;
import com.elvovia.ad.internal.view.VideoView;

import java.io.IOException;

/**
 * This class is responsible for managing the state of MediaPlayer.
 */
@SuppressWarnings("deprecation")
@TargetApi(14)
public class MoviePlayer implements MoviePlayer2, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MovieSurface.SurfaceCallback {

    /**
     * All MediaPlayer and VideoView callbacks from the surface are posted to this main-looper
     * handler, so surface events reach this class on the main thread.
     */
    private final Handler handler;
    private final PlayerListener listener;
    private final DiskCache movieCache;
    private final VideoView videoView;
    private final MovieSurface surface;
    private MediaPlayer mediaPlayer;
    /**
     * Guards mediaPlayer, state, position, duration and volumeEnabled; MediaPlayer calls are made
     * outside the lock on a local copy.
     */
    private final Object lock = new Object(); // locks the variables below
    private int position; // position of the media player, in milliseconds
    private int duration; // duration of the movie in milliseconds

    // Whether to play the movie with the audio on
    private boolean volumeEnabled;

    /**
     * Every transition goes through a switch on this enum under the lock, so a late callback for
     * an old MediaPlayer is ignored by state rather than by identity.
     */
    public enum PlayerState {
        INITIALIZED, // prepare() not called yet
        WAITING_SURFACE_FOR_FIRST_FRAME, // waiting for a surface to render the first frame
        RENDERING_FIRST_FRAME, // preparing the MediaPlayer to render the first frame
        PAUSED_WITHOUT_SURFACE, // paused, without a MediaPlayer
        WAITING_SURFACE_FOR_PLAYING, // waiting for a surface so playback can be started
        PREPARING_FOR_PLAYING, // preparing the MediaPlayer for playback
        PLAYING, // playing the movie and waiting for the end of movie
        PAUSED_WITH_MEDIA_PLAYER, // paused with a prepared MediaPlayer, waiting for a play() call
        COMPLETE, // end of movie
        ERROR // error
    }

    // Number of times the player was restarted after a MediaPlayer error.
    private int retryCount;
    private PlayerState state;

    /**
     * Constructor.
     */
    public MoviePlayer(
            final PlayerListener listener,
            final DiskCache movieCache,
            final VideoView videoView,
            final MovieSurface movieSurface) {
        // Created before setListener so the surface never receives a null handler for this player.
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.movieCache = movieCache;
        this.videoView = videoView;
        this.surface = movieSurface;
        this.surface.setListener(this, this.handler);
        this.position = 0;
        this.duration = 0;
        // we play with the audio by default
        this.volumeEnabled = true;
        this.state = PlayerState.INITIALIZED;
        this.retryCount = 0;
    }

    /**
     * Called when a surface is available.
     * Creates a MediaPlayer rendering to the surface and prepares it asynchronously.
     *
     * @param surface Surface created by TextureView.
     */
    @Override
    public void onSurfaceAvailable(final Surface surface) {
        // A stored MediaPlayer is released first; the state goes to the one it waits in without a
        // player, which the switch below maps as before.
        releaseMediaPlayer();
        synchronized (this.lock) {
            // There is no MediaPlayer instance at this point.
            this.mediaPlayer = null;
            // Default only; every case below either returns or assigns its own state.
            PlayerState newState = PlayerState.PREPARING_FOR_PLAYING;
            switch (this.state) {
                case INITIALIZED:
                case PAUSED_WITHOUT_SURFACE:
                case COMPLETE:
                case ERROR:
                    // No surface was requested in these states, so a late surface is ignored.
                    return;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    newState = PlayerState.RENDERING_FIRST_FRAME;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                    newState = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    this.state.name();
                    newState.name();
                    newState = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                case PAUSED_WITH_MEDIA_PLAYER:
                    // A surface arriving while paused with a player drops to the no-surface pause;
                    // the existing MediaPlayer was released above.
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    return;
            }
            this.state = newState;
        }
        // The MediaPlayer is built outside the lock; mediaPlayer stays null until prepareAsync has
        // been issued, and onPrepared sets it again from the callback argument.
        final MediaPlayer newMediaPlayer = new MediaPlayer();
        try {
            newMediaPlayer.setSurface(surface);

            // OnInfoListener
            newMediaPlayer.setOnInfoListener(this);
            // OnPreparedListener
            newMediaPlayer.setOnPreparedListener(this);
            // OnCompletionListener
            newMediaPlayer.setOnCompletionListener(this);
            // OnErrorListener
            newMediaPlayer.setOnErrorListener(this);

            // Make the cached movie file readable.
            Result setReadableResult = this.movieCache.setReadable(true);
            // On failure newMediaPlayer is released without being stored, and the state stays at
            // the value set above.
            if (!setReadableResult.success) {
                newMediaPlayer.release();
                ((ErrorHandler) this.listener).handleError(new AdError(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED,
                                null, null, setReadableResult.error));
                return;
            }
            newMediaPlayer.setDataSource(this.movieCache.getAbsolutePath());

            // Now that we have the MediaPlayer, prepare it for the playback.
            newMediaPlayer.prepareAsync();
            // Published only after prepareAsync succeeded, so pause/play never see a player that
            // has no data source.
            synchronized (this.lock) {
                this.mediaPlayer = newMediaPlayer;
            }
        } catch (final IOException e) {
            newMediaPlayer.release();
            ((ErrorHandler) this.listener).handleError(new AdError(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION, null, e));
        } catch (final IllegalStateException e) {
            newMediaPlayer.release();
            ((ErrorHandler) this.listener).handleError(new AdError(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION, null, e));
        }
    }

    /**
     * Pauses the movie. Saves the current playback position when the MediaPlayer is kept.
     */
    @Override
    public void pause() {
        MediaPlayer localMediaPlayer;
        PlayerState nextState;
        synchronized (this.lock) {
            localMediaPlayer = this.mediaPlayer;
            switch (this.state) {
                case INITIALIZED:
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER:
                case COMPLETE:
                case ERROR:
                    return;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                    // No prepared player exists in these states, so there is no position to save.
                    this.state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                case PLAYING:
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                default:
                    break;
            }
            nextState = this.state;
        }
        // localMediaPlayer is only dereferenced here, where the state was PLAYING and a prepared
        // player was stored.
        if (nextState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            this.position = localMediaPlayer.getCurrentPosition();
            localMediaPlayer.pause();
        }
        this.videoView.onPlaybackPaused();
        this.handler.post(new PauseNotifyTask(this));
    }

    /**
     * Returns the movie duration in milliseconds.
     */
    @Override
    public int getDuration() {
        // this is 0 until the MediaPlayer is prepared
        return this.duration;
    }

    /**
     * Plays the movie.
     */
    @Override
    public void play() {
        // Resuming from PAUSED_WITHOUT_SURFACE needs a new surface and MediaPlayer; resuming from
        // PAUSED_WITH_MEDIA_PLAYER just restarts the existing one.
        MediaPlayer localMediaPlayer;
        PlayerState nextState;
        synchronized (this.lock) {
            localMediaPlayer = this.mediaPlayer;
            switch (this.state) {
                case INITIALIZED:
                case COMPLETE:
                case ERROR:
                    this.state.name();
                    return;
                case PAUSED_WITHOUT_SURFACE:
                    this.state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    return;
                case PAUSED_WITH_MEDIA_PLAYER:
                    this.state = PlayerState.PLAYING;
                    break;
                default:
                    break;
            }
            nextState = this.state;
        }
        // dispatchSurface ends in onSurfaceAvailable, which builds and prepares a fresh
        // MediaPlayer; onPrepared then seeks to the saved position.
        if (nextState == PlayerState.WAITING_SURFACE_FOR_PLAYING) {
            this.surface.dispatchSurface();
        } else if (nextState == PlayerState.PLAYING) {
            localMediaPlayer.start();
            this.videoView.onPlaybackStarted();
        }
    }

    @Override
    public void release() {
        releaseMediaPlayer();
    }

    @Override
    public void prepare() {
        synchronized (this.lock) {
            // Only the first call starts loading; reset() returns the state to INITIALIZED so
            // prepare can run again.
            if (this.state != PlayerState.INITIALIZED) {
                this.state.name();
                return;
            }
            this.state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
        }
        this.surface.dispatchSurface();
    }

    /**
     * Returns movie position.
     *
     * @return movie position in milliseconds.
     */
    @Override
    public int getPosition() {
        MediaPlayer localMediaPlayer;
        synchronized (this.lock) {
            // Outside PLAYING the saved position is the only value kept, e.g. the position
            // captured at pause, or 0 after reset.
            if (this.state != PlayerState.PLAYING) {
                return this.position;
            }
            localMediaPlayer = this.mediaPlayer;
        }
        return localMediaPlayer.getCurrentPosition();
    }

    /**
     * Same as stop(), but prepares player for the next reproduction.
     */
    @Override
    public void reset() {
        synchronized (this.lock) {
            // ERROR is terminal: reset does nothing once an error was reported.
            if (this.state == PlayerState.ERROR)
                return;
            this.position = 0;
            this.state = PlayerState.INITIALIZED;
        }
        // Release must follow the INITIALIZED assignment, since releaseMediaPlayer keeps
        // INITIALIZED unchanged and prepare then requests a new first frame.
        releaseMediaPlayer();
        prepare();
    }

    /**
     * Stops the player. Saves the current playback position.
     */
    @Override
    public void stop() {
        releaseMediaPlayer();
    }

    /**
     * Maps each state to the one it waits in without a player, so a later surface rebuilds the
     * same intent, e.g. PLAYING becomes WAITING_SURFACE_FOR_PLAYING.
     */
    private void releaseMediaPlayer() {
        final MediaPlayer localMediaPlayer;
        final PlayerState oldState;
        synchronized (this.lock) {
            localMediaPlayer = this.mediaPlayer;
            oldState = this.state;
            PlayerState nextState = null;
            switch (this.state) {
                case INITIALIZED:
                case COMPLETE:
                    nextState = this.state;
                    break;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    nextState = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
                    break;
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER:
                    nextState = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    nextState = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                case ERROR:
                    nextState = PlayerState.ERROR;
                    break;
            }
            // Cleared under the lock before release so no other method picks up a player being
            // torn down.
            this.mediaPlayer = null;
            this.state = nextState;
        }

        if (localMediaPlayer == null)
            return;

        int localPosition = 0;
        // Only PLAYING has a live position; in other states the stored position is already
        // current.
        if (oldState == PlayerState.PLAYING) {
            localPosition = localMediaPlayer.getCurrentPosition();
        }
        // The surface is detached before reset/release so it can be released separately by
        // MovieSurface.
        localMediaPlayer.setSurface(null);
        localMediaPlayer.reset();
        localMediaPlayer.release();
        if (oldState == PlayerState.PLAYING) {
            synchronized (this.lock) {
                this.position = localPosition;
            }
        }
    }

    /**
     * MediaPlayer.OnInfoListener.
     */
    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        return false;
    }

    /**
     * MediaPlayer.OnPreparedListener.
     * Starts or pauses the prepared movie depending on the current state.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Read before taking the lock so no MediaPlayer call runs while holding it.
        final int localDuration = mediaPlayer.getDuration();
        PlayerState nextState;
        boolean localVolumeEnabled;
        synchronized (this.lock) {
            this.duration = localDuration;
            this.mediaPlayer = mediaPlayer;
            localVolumeEnabled = this.volumeEnabled;
            switch (this.state) {
                case RENDERING_FIRST_FRAME:
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                case PREPARING_FOR_PLAYING:
                    this.state = PlayerState.PLAYING;
                    break;
                // Kept as is: the player is stored and then seeked and given volume, with no start
                // and no notification.
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    break;
                case PAUSED_WITHOUT_SURFACE:
                    return;
                case INITIALIZED:
                case WAITING_SURFACE_FOR_PLAYING:
                case PLAYING:
                case PAUSED_WITH_MEDIA_PLAYER:
                case COMPLETE:
                case ERROR:
                    this.state.name();
                    return;
            }
            nextState = this.state;
        }
        // Restores the saved position, e.g. 12000 ms after a pause that dropped the surface, or 0
        // on a first run.
        mediaPlayer.seekTo(this.position);
        // Volume is all or nothing: 1.0 with audio on, 0.0 muted.
        float localRealVolume = localVolumeEnabled ? 1.0f : 0.0f;
        mediaPlayer.setVolume(localRealVolume, localRealVolume);
        if (nextState == PlayerState.PLAYING) {
            mediaPlayer.start();
            this.videoView.onPlaybackStarted();
        } else if (nextState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            this.handler.post(new StateNotifyTask(this));
        }
    }

    /**
     * MediaPlayer.onCompletionListener.
     * End of the playback.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        final int localPosition = mediaPlayer.getCurrentPosition();
        synchronized (this.lock) {
            this.position = localPosition;
            // COMPLETE is terminal for play(); only reset() leaves it.
            this.state = PlayerState.COMPLETE;
        }
        this.videoView.handler.post(new VideoCompletionTask(this.videoView));
        // Releasing the surface posts stop() back to this player, which releases the MediaPlayer
        // while the state stays COMPLETE.
        this.surface.release();
        this.handler.post(new ErrorNotifyTask(this));
    }

    /**
     * MediaPlayer.onErrorListener
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // Only this what/extra pair is retried, at most 3 times per player; retryCount is never
        // reset, so a fourth occurrence is reported as an error.
        if (what == -38 && extra == 0) {
            if (this.retryCount < 3) {
                ++this.retryCount;
                releaseMediaPlayer();
                // The release left the state waiting for a surface, so a new surface builds a new
                // MediaPlayer for the same intent.
                this.surface.dispatchSurface();
                return true;
            }
        }
        ((ErrorHandler) this.listener).handleError(new AdError(ErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION,
                String.format("what: %d, extra: %d, retry: %d", what, extra, this.retryCount),
                null));
        // Returning true stops MediaPlayer from also calling onCompletion for this error.
        return true;
    }

    /**
     * Set the volume of the movie.
     *
     * @param volumeEnabled whether to play the movie with the audio on.
     */
    @Override
    public void setVolumeEnabled(final boolean volumeEnabled) {
        final MediaPlayer localMediaPlayer;
        boolean setVolumeImmediately;
        synchronized (this.lock) {
            localMediaPlayer = this.mediaPlayer;
            this.volumeEnabled = volumeEnabled;

            // In other states no prepared player exists; onPrepared applies the stored flag later.
            setVolumeImmediately = this.state == PlayerState.PAUSED_WITH_MEDIA_PLAYER
                    || this.state == PlayerState.PLAYING;
        }

        if (setVolumeImmediately) {
            float realVolume = volumeEnabled ? 1.0f : 0.0f;
            localMediaPlayer.setVolume(realVolume, realVolume);
        }
    }
}
