/*
 * Advances playback by one clock tick while the player is PLAYING. Each tick first asks the player
 * to fill buffers past the tick position. It then picks one outcome: completion when a stream has
 * ended and the position has passed it, a stall when audio or video lacks data for the position,
 * or a normal step. A normal step records the position, trims passed audio samples, forwards
 * decoded audio up to one second ahead, renders due video frames, applies a pending video trim and
 * releases the video decoder once video has ended. Completion and stall both stop the frame timer,
 * update audio, pause video and post a view task and a notifier.
 */
package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.handler.MessageHandler;
import com.elvovia.ad.internal.movie.partialcache.PartialCache;
import com.elvovia.ad.internal.movie.partialcache.Sample;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioDecoder;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioQueue;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackStarter;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioTrackWrapper;
import com.elvovia.ad.internal.movie.partialcache.audio.AudioWriteTask;
import com.elvovia.ad.internal.movie.partialcache.audio.PartialAudioRenderer;
import com.elvovia.ad.internal.movie.partialcache.mediacodec.OutputBuffer;
import com.elvovia.ad.internal.movie.partialcache.video.MediaCodecVideoCallback;
import com.elvovia.ad.internal.movie.partialcache.video.SampleQueueState;
import com.elvovia.ad.internal.view.VideoCompletionTask;
import com.elvovia.ad.internal.view.VideoStallTask;
import com.elvovia.ad.internal.view.VideoView;

public class ClockUpdateListener implements MessageHandler {

    public final PartialCacheMoviePlayer player;
    /**
     * Clock position of this tick in microseconds; every sample and buffer time below is compared
     * against it.
     */
    public final long position;

    public ClockUpdateListener(PartialCacheMoviePlayer player, long position) {
        this.player = player;
        this.position = position;
    }
    @Override
    public void handle(Object obj) {
        PartialCache cache = (PartialCache) obj;

        if (this.player.state == PartialCacheMoviePlayer.PlayerState.PLAYING) {
            // Requests data up to bufferDurationUs past the tick, e.g. position 2,000,000 with a
            // duration of 5,000,000 fills until 7,000,000.
            this.player.fillBuffersUntil(this.position + this.player.bufferDurationUs);

            // Either stream can end playback: audio only when enabled, flagged ended and passed,
            // video when at end of stream and passed. E.g. video ending at 30,000,000 completes on
            // a tick at 30,000,001 whatever the audio state.
            boolean ended =
                    ((this.player.audioBuffer.enabled && this.player.audioBuffer.ended && (this.position > this.player.audioBuffer.positionUs)) ||
                             (this.player.videoBuffer.endOfStream && (this.position > this.player.videoBuffer.playbackPositionUs)));
            // End is tested before stall, so a tick that is both past an ended stream and short of
            // data reports completion.
            if (ended) {
                this.player.state = PartialCacheMoviePlayer.PlayerState.COMPLETE;
                this.player.stopFrameTimer();
                this.player.audioPlayer.updateState(cache);
                this.player.videoPlayer.pause(cache);
                VideoView view = this.player.view;
                view.handler.post(new VideoCompletionTask(view));
                this.player.mainHandler.post(new CompleteNotifier(this.player));
            } else {

                // Stalls when audio is not ready for the position, or when video has not ended and
                // is buffered only below it; e.g. video buffered to 4,000,000 stalls a tick at
                // 4,500,000.
                boolean stalled = (!this.player.audioBuffer.isReady(this.position) ||
                                         !(this.player.videoBuffer.endOfStream || (this.player.videoBuffer.playbackPositionUs >= this.position)));
                if (stalled) {
                    this.player.state = PartialCacheMoviePlayer.PlayerState.STALL;
                    this.player.stopFrameTimer();
                    this.player.audioPlayer.updateState(cache);
                    this.player.videoPlayer.pause(cache);
                    VideoView view = this.player.view;
                    view.handler.post(new VideoStallTask(view));
                    this.player.mainHandler.post(new StallNotifier(this.player));
                } else {

                    // In this handler only a normal step moves the cache position; completed and
                    // stalled ticks leave it unchanged.
                    cache.positionUs = this.position;

                    PartialAudioRenderer audioPlayer = this.player.audioPlayer;

                    // clean up older audio samples
                    if (audioPlayer.state != PartialAudioRenderer.RendererState.INIT_SOUND_TRACK_LESS) {

                        // The queue keeps the last sample earlier than the position: played
                        // samples are counted up to the first one at or after the tick, and ready
                        // samples are examined only when every played sample is behind it.
                        AudioQueue q = cache.audioQueue;
                        int playedToBeDeleted = 0;
                        for (Sample u : q.playedUnits) {
                            if (u.timeUs >= this.position) {
                                break;
                            }
                            ++playedToBeDeleted;
                        }
                        if (playedToBeDeleted != q.playedUnits.size()) {
                            // drop played samples before the position, keeping the last of them
                            playedToBeDeleted--;
                            // Example: played times 0, 20, 40, 60 at position 50 count three; the
                            // count drops to two, 0 and 20 are removed and 40 stays. With no
                            // earlier played sample the count becomes -1 and nothing is removed.
                            while(playedToBeDeleted > 0) {
                                q.playedUnits.pollFirst();
                                playedToBeDeleted--;
                            }
                        } else {
                            // all played samples are before the position
                            int readyToBeDeleted = 0;
                            for (Sample u : q.readyUnits) {
                                if (u.timeUs >= this.position) {
                                    break;
                                }
                                ++readyToBeDeleted;
                            }

                            if (readyToBeDeleted == q.readyUnits.size()) {
                                // all samples in the queue are before the position
                                q.playedUnits.clear();
                                q.readyUnits.clear();
                            } else if (readyToBeDeleted == 0) {
                                // keep only the last played sample
                                while (q.playedUnits.size() > 1) {
                                    q.playedUnits.pollFirst();
                                }
                            } else {
                                // drop played samples and ready samples before the position, keeping the last of them
                                q.playedUnits.clear();
                                // Example: ready times 60, 80, 100 at position 90 count two;
                                // played samples are cleared, 60 is removed and 80 stays as the
                                // last sample before the position.
                                readyToBeDeleted--;
                                while(readyToBeDeleted > 0) {
                                    q.readyUnits.pollFirst();
                                    readyToBeDeleted--;
                                }
                            }
                        }
                    }

                    // pass decoded audio up to one second ahead of the position to the audio track
                    if (audioPlayer.state == PartialAudioRenderer.RendererState.PLAYING_ENABLED) {
                        AudioDecoder decoder = cache.audioDecoder;
                        // Output flows only once the decoder is READY or PLAYING; the first such
                        // tick switches it to PLAYING.
                        if (decoder.state == AudioDecoder.DecoderState.READY ||
                                    decoder.state == AudioDecoder.DecoderState.PLAYING) {
                            decoder.state = AudioDecoder.DecoderState.PLAYING;
                            // The limit is one second past the tick, e.g. 3,000,000 at a 2,000,000
                            // tick; outputs stamped earlier are sent now, later ones wait for a
                            // later tick.
                            decoder.startTimeUs = this.position + 1000000L;
                            while (!decoder.queue.isEmpty()) {
                                AudioDecoder.QueuedOutput head = decoder.queue.peekFirst();
                                // Format changes carry -1 as their time, so at any position of
                                // zero or more they pass the limit and reach the track ahead of
                                // the data that follows them.
                                long queuedTimestamp =
                                        head.type == AudioDecoder.OutputType.OUTPUT_FORMAT_CHANGE ?
                                                -1L :
                                                head.output.info.presentationTimeUs;
                                if (queuedTimestamp >= decoder.startTimeUs) {
                                    break;
                                }
                                AudioDecoder.QueuedOutput qo = decoder.queue.pollFirst();
                                // Each output becomes a task on the audio track wrapper's handler,
                                // so the track sees them in queue order: a format change starts
                                // the track with that format, and data goes out as the bytes
                                // returned by copyOutput.
                                if (qo.type == AudioDecoder.OutputType.OUTPUT_FORMAT_CHANGE) {
                                    AudioTrackWrapper wrapper = (AudioTrackWrapper) decoder.audioOutput;
                                    wrapper.handler.post(new AudioTrackStarter(wrapper, qo.format));
                                } else {
                                    byte[] data = decoder.copyOutput(qo.output);
                                    AudioTrackWrapper wrapper = (AudioTrackWrapper) decoder.audioOutput;
                                    wrapper.handler.post(new AudioWriteTask(wrapper, data));
                                }
                            }
                        }
                    }

                    // render video frames up to the position
                    MediaCodecVideoCallback videoDecoder = cache.videoDecoder;
                    // With no video decoder, because it was never created or was released after
                    // video ended, no frame is rendered and no pending trim is applied.
                    if (videoDecoder != null) {
                        SampleQueueState videoQueue = cache.videoQueue;
                        // Computed before rendering so the release at the end follows the same end
                        // state this tick saw.
                        boolean videoEnded = videoQueue.endOfStream && this.position > videoQueue.playbackPositionUs;
                        MediaCodecVideoCallback.State decoderState = videoDecoder.state;
                        if (decoderState == MediaCodecVideoCallback.State.READY ||
                                    decoderState == MediaCodecVideoCallback.State.PLAYING) {
                            videoDecoder.state = MediaCodecVideoCallback.State.PLAYING;
                            videoDecoder.renderUntilUs = this.position;
                            if (videoDecoder.hasFrameBefore(this.position)) {
                                // skip older frames and render only the latest one
                                OutputBuffer buffer;
                                // Each polled buffer is released unrendered while hasFrameBefore
                                // still holds after the poll; the buffer polled when it stops
                                // holding is the one rendered.
                                while (true) {
                                    buffer = videoDecoder.outputQueue.pollFirst();
                                    if (!videoDecoder.hasFrameBefore(this.position)) {
                                        break;
                                    }
                                    videoDecoder.output.releaseOutputBuffer(buffer, false);
                                }
                                videoDecoder.output.releaseOutputBuffer(buffer, true);
                            }
                        }
                        SampleQueueState queue = cache.videoQueue;
                        long pendingTrimUs = queue.pendingTrimPositionUs;
                        // A pending trim applies once the clock reaches it and it differs from the
                        // last applied one; e.g. pending 5,000,000 with trimmed 0 waits for a tick
                        // at 5,000,000 or later, and recording it stops later ticks from repeating
                        // it.
                        if (pendingTrimUs != queue.trimmedPositionUs && pendingTrimUs <= this.position) {
                            while (!queue.samples.isEmpty() && queue.samples.peekFirst().timeUs < queue.pendingTrimPositionUs) {
                                queue.samples.pollFirst();
                            }
                            queue.trimmedPositionUs = queue.pendingTrimPositionUs;
                        }
                        // Once video has ended, the decoder is released and cleared from the
                        // cache, so later ticks skip video rendering.
                        if (videoEnded) {
                            MediaCodecVideoCallback endedDecoder = cache.videoDecoder;
                            if (endedDecoder != null) {
                                endedDecoder.release();
                                cache.videoDecoder = null;
                            }
                        }
                    }
                }
            }
        } else {
            String.format("onClockUpdate unexpected state: %s", this.player.state);
        }
    }
}
