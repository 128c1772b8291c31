/*
 * Plays a partially cached movie as a state machine whose commands are posted to one handler. Each
 * public command wraps its work in a MessageHandler inside a PlayerCallbackTask, which hands it
 * the shared PartialCache and turns any exception into a front-of-queue error task. Client notices
 * such as buffering ended and playing are posted to the main looper. Samples move from the
 * loader's SampleSource into the audio and video queues through fillBuffersUntil, and both
 * renderers read them through the PartialCache that wraps those queues. A surface must be ready
 * before the video decoder is prepared, and audio readiness is what starts the frame timer.
 */
package com.elvovia.ad.internal.movie;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.MovieBufferConfig;
import com.elvovia.ad.internal.cache.DiskCache;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.http.movcache.MovieCacheDownloadManager;
import com.elvovia.ad.internal.movie.partialcache.FrameTimer;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheErrorListener;
import com.elvovia.ad.internal.movie.partialcache.PartialCacheLoader;
import com.elvovia.ad.internal.movie.partialcache.Sample;
import com.elvovia.ad.internal.movie.partialcache.SampleReader;
import com.elvovia.ad.internal.movie.partialcache.SampleSource;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioQueue;
import com.elvovia.ad.internal.movie.partialcache.audio.PartialAudioRenderer;
import com.elvovia.ad.internal.movie.partialcache.video.SampleQueueState;
import com.elvovia.ad.internal.movie.partialcache.video.VideoRenderer;
import com.elvovia.ad.internal.view.BufferingEndedTask;
import com.elvovia.ad.internal.view.VideoView;

import java.util.ArrayDeque;

/**
 * TargetApi(16) only silences lint for API-16 calls such as TimeAnimator; it adds no runtime
 * version check.
 */
@TargetApi(16)
public class PartialCacheMoviePlayer implements
        MoviePlayer2,
        PartialCacheLoader.Listener,
        FrameTimer.Listener,
        MovieSurface.SurfaceCallback,
        VideoRenderer.RendererListener,
        PartialAudioRenderer.RendererHost {
    /**
     * Class name followed by the identity hash code, so two players in one process get different
     * tags.
     */
    public final String tag = PartialCacheMoviePlayer.class.getName() + System.identityHashCode(this);

    // Handler for executing all commands sent to this movie player.
    public final Handler handler;

    // Handler for executing all callbacks to this movie player's clients.
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // A listener for movie player events.
    public final MoviePlayer2.PlayerListener listener;

    // The disk cache.
    public final DiskCache cache;

    // Index of the current item, -1 if none.
    public int currentIndex = -1;

    // Buffer duration.
    public final long bufferDurationUs;

    // Data read from partial cache places in this buffer.
    public final AudioQueue audioBuffer;
    /**
     * Video sample queue: fillBuffersUntil treats it as ready once end of stream is seen or its
     * newest timestamp reaches the target.
     */
    public final SampleQueueState videoBuffer;
    /**
     * Wraps both queues and is the object every command callback and both renderers receive, so
     * the position, video decoder, audio output and audio flag are read and written through it.
     */
    public final PartialCache bufferState;

    // Loads partial cache.
    public final PartialCacheLoader partialCacheLoader;

    // The video view on which this player will draw.
    public final VideoView view;

    // The audio player.
    public final PartialAudioRenderer audioPlayer;

    // The video player.
    public final VideoRenderer videoPlayer;

    // The renderer that hands surfaces to this player.
    public final MovieSurface renderer;

    // Timer for frame render timing.
    public final FrameTimer frameTimer;

    // The error sink.
    public final ErrorLogger errorListener;

    /**
     * Transitions made in this class: prepare moves INIT to WAITING_METADATA; a surface moves
     * REQUESTING_SURFACE_FOR_FIRST_FRAME to FIRST_FRAME_RENDERING and
     * REQUESTING_SURFACE_FOR_PLAYING to VIDEO_PREPARING; audio readiness moves AUDIO_PREPARING to
     * PLAYING; pause and start move between PAUSE and REQUESTING_SURFACE_FOR_PLAYING and between
     * STALL and STALL_PAUSE; reset returns to INIT.
     */
    public enum PlayerState {
        // Not prepared yet, or reset.
        INIT,
        // Waiting for the movie metadata.
        WAITING_METADATA,
        // Requesting a surface to render the first frame on.
        REQUESTING_SURFACE_FOR_FIRST_FRAME,
        // The video player is drawing the first frame on the surface it got.
        FIRST_FRAME_RENDERING,
        // The player is paused.
        PAUSE,
        // Requesting a surface to render video frames and start playing.
        REQUESTING_SURFACE_FOR_PLAYING,
        // The video player is getting ready to start playback.
        VIDEO_PREPARING,
        // The audio player is getting ready to start playback.
        AUDIO_PREPARING,
        // The player is playing a movie.
        PLAYING,
        // Playback is complete.
        COMPLETE,
        // Playback buffer is starved.
        STALL,
        // Playback buffer is starved while in pause state.
        STALL_PAUSE,
        // Error occurred.
        ERROR,
    }

    // The high-level player state.
    public PlayerState state = PlayerState.INIT;

    /**
     * The looper given here runs every posted command; the loader and both renderers are built on
     * this same looper.
     */
    public PartialCacheMoviePlayer(MoviePlayer2.PlayerListener listener,
                            DiskCache cache, AdContext adContext,
                            MovieCacheDownloadManager downloadManager,
                            final VideoView view, MovieSurface renderer, Looper looper, ErrorLogger errorListener) {
        this.handler = new Handler(looper);
        this.listener = listener;
        this.cache = cache;
        MovieBufferConfig movieConfig = adContext.ad.bufferConfig;
        // With no buffer config the default is 2000000 µs, which is 2 s; a config of 1500 ms gives
        // 1500 * 1000 = 1500000 µs.
        this.bufferDurationUs = movieConfig == null ? 2000000L : movieConfig.bufferDurationMs * 1000L;
        this.view = view;
        this.renderer = renderer;
        renderer.setListener(this, handler);
        // The loader gets the same looper; PrepareCallback later builds the loader's own Handler
        // from it.
        this.partialCacheLoader = new PartialCacheErrorListener(errorListener, cache, adContext, downloadManager, this, looper);
        this.frameTimer = new FrameTimer(this);
        this.audioBuffer = new AudioQueue();
        this.videoBuffer = new SampleQueueState();
        // Built after both queues so that it wraps the exact instances fillBuffersUntil fills and
        // reset clears.
        this.bufferState = new PartialCache(audioBuffer, videoBuffer);
        // The audio and video renderers share one PartialCache and call back into this player as
        // their host or listener.
        this.audioPlayer = new PartialAudioRenderer(handler.getLooper(), bufferState, this);
        this.videoPlayer = new VideoRenderer(handler.getLooper(), bufferState, this);
        this.errorListener = errorListener;
    }

    // This method does not handle errors.
    public final boolean fillBuffersUntil(long playbackPositionUs) {
        // Samples are taken only while the source is in this state; before metadata arrives both
        // loops end with not ready.
        SampleSource.State receivedMetadata = SampleSource.State.RECEIVED_METADATA;
        boolean audioBufferReady;
        // Audio phase: each pass moves one sample from the source into audioBuffer. It stops once
        // the queue reports ready for the target, or once the source has nothing to give.
        while (true) {
            if (audioBuffer.isReady(playbackPositionUs)) {
                audioBufferReady = true;
                break;
            }
            SampleSource source = ((PartialCacheErrorListener) partialCacheLoader).sampleSource;
            Sample sample = null;
            if (source.state == receivedMetadata) {
                boolean needsMoreSamples;
                synchronized (source.audioLock) {
                    ArrayDeque<Sample> samples = source.audioSamples;
                    if (!samples.isEmpty()) {
                        sample = samples.pollFirst();
                    }
                    // Measured after the poll. With 3 samples queued, taking one leaves 2 and
                    // triggers a request; with 4 queued it leaves 3 and no request is made.
                    needsMoreSamples = samples.size() < 3;
                }
                // Ask for more samples when the queue runs low.
                if (needsMoreSamples) {
                    ((SampleReader) source.sampleReader).requestSamples();
                }
            }
            if (sample == null) {
                audioBufferReady = false;
                break;
            }
            audioBuffer.samples.addLast(sample);
            // lastTimeUs always holds the newest buffered timestamp, and the end-of-stream flag,
            // once set, stays set until reset clears it.
            audioBuffer.lastTimeUs = sample.timeUs;
            if (sample.endOfStream) {
                audioBuffer.endOfStream = true;
            }
        }
        boolean videoBufferReady;
        // The video phase runs even when audio came back not ready, so a single call tops up both
        // queues.
        while (true) {
            // For example, with a target of 5000000 µs and a last timestamp of 4960000, one more
            // sample is pulled; once a sample at 5000000 or later is queued, video is ready.
            if (videoBuffer.endOfStream || videoBuffer.lastTimeUs >= playbackPositionUs) {
                videoBufferReady = true;
                break;
            }
            SampleSource source = ((PartialCacheErrorListener) partialCacheLoader).sampleSource;
            Sample sample = null;
            if (source.state == receivedMetadata) {
                boolean needsMoreSamples;
                synchronized (source.videoLock) {
                    ArrayDeque<Sample> samples = source.videoSamples;
                    if (!samples.isEmpty()) {
                        sample = samples.pollFirst();
                    }
                    needsMoreSamples = samples.size() < 3;
                }
                // Ask for more samples when the queue runs low.
                if (needsMoreSamples) {
                    ((SampleReader) source.sampleReader).requestSamples();
                }
            }
            if (sample == null) {
                videoBufferReady = false;
                break;
            }
            videoBuffer.samples.addLast(sample);
            videoBuffer.lastTimeUs = sample.timeUs;
            if (sample.endOfStream) {
                videoBuffer.endOfStream = true;
            }
        }
        // Both queues must reach the target; a missing sample on either side reports not ready.
        return audioBufferReady && videoBufferReady;
    }

    // Leaves a stall once enough samples are buffered ahead of the current position.
    public static void onBufferedEnough(PartialCacheMoviePlayer ep, PartialCache es) {
        // The target is the current position plus the buffer duration. With positionUs 3000000 and
        // the default 2000000, both queues must reach 5000000 µs. If they fall short, the state
        // stays as it is.
        if (ep.fillBuffersUntil(es.positionUs + ep.bufferDurationUs)) {
            if (ep.state == PlayerState.STALL) {
                ep.state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                // Resuming goes through a fresh surface request, so onSurfaceReady is what moves
                // the player on to VIDEO_PREPARING.
                ep.renderer.dispatchSurface();
                ep.view.handler.post(new BufferingEndedTask(ep.view));
                ep.mainHandler.post(new PlayingNotifier(ep));
            } else if (ep.state == PlayerState.STALL_PAUSE) {
                // A paused stall returns only to PAUSE and asks for no surface; start later
                // requests one. A full buffer in any state other than STALL or STALL_PAUSE changes
                // nothing.
                ep.state = PlayerState.PAUSE;
                ep.view.handler.post(new BufferingEndedTask(ep.view));
                ep.mainHandler.post(new PlayingNotifier(ep));
            }
        }
    }

    // Clears the frame timer's active flag.
    public void deactivateFrameTimer() {
        // Only clears the flag; the animator keeps running until stopFrameTimer ends it.
        frameTimer.active = false;
    }

    // Internal method for stopping the frame timer.
    public final void stopFrameTimer() {
        // Safe to call twice: the null check skips a second end, and nulling the field lets
        // onAudioPlayerReady create a new animator.
        if (frameTimer.animator != null) {
            frameTimer.animator.end();
            frameTimer.animator = null;
        }
    }

    @Override
    public void onLoaderProgress() {
        errorListener.getClass();
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void prepare() {
        // The prepare work runs later on the handler thread, and PrepareCallback ignores it unless
        // the state is still INIT.
        PrepareCallback prepareCallback = new PrepareCallback(this);
        handler.post(new PlayerCallbackTask(this, prepareCallback));
    }

    @Override
    public int getCurrentPositionMs() {
        // Integer division truncates, so 1999999 µs reports 1999 ms.
        return (int) (bufferState.positionUs / 1000L);
    }

    @Override
    public void onSurfaceDestroyed() {
        // Only the first-frame and playing-side states react; in any other state the decoder is
        // left untouched.
        switch (state) {
            case FIRST_FRAME_RENDERING:
                // The first frame must be drawn again once a new surface arrives.
                state = PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;
                break;
            case VIDEO_PREPARING:
            case AUDIO_PREPARING:
            case PLAYING:
                state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                // Playback stops together with the surface: the frame timer ends, the view is told
                // it is paused, and the audio renderer updates from the shared state.
                stopFrameTimer();
                view.onPlaybackPaused();
                audioPlayer.updateState(bufferState);
                break;
            default:
                return;
        }
        // The decoder is tied to the surface that is gone, so it is released, and onSurfaceReady
        // prepares a new one.
        videoPlayer.releaseDecoder(bufferState);
    }

    @Override
    public void reset() {
        // Runs on the handler thread: it tears down the timer, audio, video decoder, loader and
        // both queues, then queues a fresh prepare.
        MessageHandler releaseHandler = new MessageHandler() {
            @Override
            public void handleMessage(Object o) {
                PartialCache es = (PartialCache) o;
                // release everything and go back to INIT
                PartialCacheMoviePlayer pcmp = PartialCacheMoviePlayer.this;
                pcmp.errorListener.getClass();
                try {
                    es.positionUs = 0;
                    // Drops every task still queued on this handler, such as pending start or
                    // pause commands. The prepare posted below is added after this, so it
                    // survives.
                    pcmp.handler.removeCallbacksAndMessages(null);
                    // INIT is set early because the re-prepare below acts only in INIT. If an
                    // exception is thrown before this line, that prepare is ignored.
                    pcmp.state = PlayerState.INIT;
                    pcmp.stopFrameTimer();
                    pcmp.audioPlayer.reset(es);
                    pcmp.videoPlayer.getClass();
                    if (es.videoDecoder != null) {
                        es.videoDecoder.release();
                        es.videoDecoder = null;
                    }
                    ((PartialCacheErrorListener) pcmp.partialCacheLoader).release();
                    AudioQueue audioQueue = pcmp.audioBuffer;
                    // Queues are emptied and lastTimeUs goes back to 0, so the next fill starts
                    // from an empty buffer.
                    audioQueue.samples.clear();
                    audioQueue.outputSamples.clear();
                    audioQueue.endOfStream = false;
                    audioQueue.lastTimeUs = 0L;
                    // The video queue resets itself through its own method, while the audio queue
                    // is cleared field by field above.
                    pcmp.videoBuffer.reset();
                } catch (Throwable t) {
                    AdError sinkError = new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED, null, t);
                    ErrorListener pendingError = new ErrorListener(pcmp, sinkError);
                    // Posted at the front, so the release error runs before the prepare queued at
                    // the back just below.
                    pcmp.handler.postAtFrontOfQueue(new FrontPlayerCallbackTask(pcmp, pendingError));
                }
                // prepare again.
                PrepareCallback prepareCallback = new PrepareCallback(pcmp);
                // Re-prepare is queued even after a failed release.
                pcmp.handler.post(new PlayerCallbackTask(pcmp, prepareCallback));
            }
        };
        handler.post(new PlayerCallbackTask(this, releaseHandler));
    }

    @Override
    public void pause() {
        MessageHandler pauseHandler = new MessageHandler() {
            @Override
            public void handleMessage(Object o) {
                PartialCache es = (PartialCache) o;
                // Only states that are playing or heading toward playback, plus STALL, react;
                // pause before the first frame has no effect.
                switch (state) {
                    case REQUESTING_SURFACE_FOR_PLAYING:
                    case VIDEO_PREPARING:
                    case AUDIO_PREPARING:
                    case PLAYING:
                        mainHandler.post(new ErrorNotifier(PartialCacheMoviePlayer.this));
                        state = PlayerState.PAUSE;
                        // Pausing stops the frame timer, tells the view, updates audio and
                        // releases the video decoder, so start has to request a surface again.
                        stopFrameTimer();
                        view.onPlaybackPaused();
                        audioPlayer.updateState(es);
                        videoPlayer.releaseDecoder(es);
                        break;
                    case STALL:
                        mainHandler.post(new ErrorNotifier(PartialCacheMoviePlayer.this));
                        // A paused stall keeps waiting for data; onBufferedEnough later moves it
                        // to PAUSE instead of resuming playback.
                        state = PlayerState.STALL_PAUSE;
                        break;
                    default:
                        // no-op.
                        break;
                }
            }
        };
        handler.post(new PlayerCallbackTask(this, pauseHandler));
    }

    @Override
    public void start() {
        MessageHandler startPlaybackHandler = new MessageHandler() {
            @Override
            public void handleMessage(Object o) {
                PartialCache es = (PartialCache) o;
                // Start during a paused stall returns to STALL, and playback resumes only once
                // onBufferedEnough finds enough data.
                if (state == PlayerState.STALL_PAUSE) {
                    state = PlayerState.STALL;
                } else if (state == PlayerState.PAUSE) {
                    // Leaving PAUSE needs a surface first; onSurfaceReady then moves on to
                    // VIDEO_PREPARING.
                    state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                    renderer.dispatchSurface();
                } else {
                    String.format("start unexpected state: %s", state);
                    errorListener.getClass();
                }
            }
        };
        handler.post(new PlayerCallbackTask(this, startPlaybackHandler));
    }

    @Override
    public void setAudioEnabled(final boolean enabled) {
        MessageHandler volumeHandler = new MessageHandler() {
            @Override
            public void handleMessage(Object o) {
                PartialCache es = (PartialCache) o;
                // Once in ERROR, audio toggles are ignored and es.audioEnabled is left unchanged.
                if (state == PlayerState.ERROR) {
                    return;
                }
                // Repeating the current value does nothing, so duplicate calls are harmless.
                if (es.audioEnabled != enabled) {
                    es.audioEnabled = enabled;
                    if (enabled) {
                        switch (audioPlayer.state) {
                            // Before playback only the renderer's state changes; no decoder is
                            // started.
                            case INIT_DISABLED:
                                audioPlayer.state = PartialAudioRenderer.RendererState.INIT_ENABLED;
                                break;
                            case PLAYING_DISABLED:
                                // Unmuting during playback starts the audio decoder and passes
                                // through PREPARING_UNMUTE.
                                audioPlayer.state = PartialAudioRenderer.RendererState.PREPARING_UNMUTE;
                                audioPlayer.startDecoder(es);
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (audioPlayer.state) {
                            case INIT_ENABLED:
                                audioPlayer.state = PartialAudioRenderer.RendererState.INIT_DISABLED;
                                break;
                            case PREPARING_ENABLED:
                                // If audio is muted while the player is still waiting on it,
                                // output stops and the player is told audio is ready, so
                                // AUDIO_PREPARING can move on to PLAYING without sound.
                                audioPlayer.state = PartialAudioRenderer.RendererState.PLAYING_DISABLED;
                                ((PartialCacheMoviePlayer) audioPlayer.host).deactivateFrameTimer();
                                es.audioOutput.stop();
                                ((PartialCacheMoviePlayer) audioPlayer.host).onAudioPlayerReady();
                                break;
                            case PREPARING_UNMUTE:
                                // PREPARING_UNMUTE is entered only from PLAYING_DISABLED, so it
                                // goes back there without reporting readiness.
                                audioPlayer.state = PartialAudioRenderer.RendererState.PLAYING_DISABLED;
                                ((PartialCacheMoviePlayer) audioPlayer.host).deactivateFrameTimer();
                                es.audioOutput.stop();
                                break;
                            case PLAYING_ENABLED:
                                // Muting while playing only stops output; the renderer stays in a
                                // playing state.
                                audioPlayer.state = PartialAudioRenderer.RendererState.PLAYING_DISABLED;
                                es.audioOutput.stop();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };
        handler.post(new PlayerCallbackTask(this, volumeHandler));
    }

    @Override
    public void onSurfaceReady(final Surface surface) {
        // A surface that arrives in any other state is ignored and no decoder is prepared.
        switch (state) {
            case REQUESTING_SURFACE_FOR_FIRST_FRAME:
                // The same decoder setup serves both the first-frame path and the playback path;
                // only the next state differs.
                videoPlayer.prepareDecoder(bufferState, surface);
                state = PlayerState.FIRST_FRAME_RENDERING;
                break;
            case REQUESTING_SURFACE_FOR_PLAYING:
                videoPlayer.prepareDecoder(bufferState, surface);
                state = PlayerState.VIDEO_PREPARING;
                break;
            default:
                String.format("onSurfaceCreate unexpected state: %s", state);
                errorListener.getClass();
                return;
        }
    }

    /**
     * Posted rather than run inline, so it runs after the current task, even when a renderer or
     * setAudioEnabled calls it directly.
     */
    public void onAudioPlayerReady() {
        MessageHandler audioPlayerReadyHandler = new MessageHandler() {
            @Override
            public void handleMessage(Object o) {
                PartialCache es = (PartialCache) o;
                // This is the only place in this class that enters PLAYING; in any other state the
                // call has no effect.
                if (state == PlayerState.AUDIO_PREPARING) {
                    state = PlayerState.PLAYING;
                    // The timer starts from the current position with zero elapsed time. After a
                    // pause or stall, it resumes from positionUs instead of from 0.
                    frameTimer.startPositionUs = es.positionUs;
                    frameTimer.elapsedUs = 0;
                    frameTimer.started = true;
                    // Each start builds a new TimeAnimator with frameTimer as its tick listener;
                    // stopFrameTimer ends it and clears it.
                    frameTimer.animator = new TimeAnimator();
                    frameTimer.animator.setTimeListener(frameTimer);
                    frameTimer.animator.start();
                    view.onPlaybackStarted();
                } else {
                    String.format("onAudioPlayerReady unexpected state: %s", state);
                    errorListener.getClass();
                }
            }
        };
        handler.post(new PlayerCallbackTask(this, audioPlayerReadyHandler));
    }
}
