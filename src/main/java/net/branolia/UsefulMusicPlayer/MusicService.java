/*
 * Runs a media browser service that owns a media session and relays transport commands, media
 * buttons, audio focus losses and remote volume requests into static playback state and methods on
 * MainActivity. onCreate builds the shared static session, state builder and volume provider, so
 * updatePlaybackState does nothing until it has run. Commands go through mediaSessionCallback,
 * which sets fields such as currentMediaId, isPlaying and seekRatio before asking MainActivity to
 * play, pause, stop, seek or skip. Volume requests are posted to the main thread and stored as a 0
 * to 1 fraction in MainActivity.volume. Only this app's own package may browse, and the listed
 * items come from MetadataCache.
 */
package net.branolia.UsefulMusicPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import androidx.media.session.MediaButtonReceiver;

import app.player.MetadataCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Its static fields are shared by the callbacks, the volume provider and outside callers; onCreate
 * assigns most of them, so they are null before the service is created.
 */
public class MusicService extends MediaBrowserServiceCompat {

    public static AudioManager audioManager;
    public static MediaSessionCompat mediaSession;
    /**
     * onSkipToQueueItem reads this list by index; the static initializer creates it empty, so it
     * is never null even before any service exists.
     */
    public static List<MediaSessionCompat.QueueItem> queue;
    /**
     * One builder is reused for every state update, so the actions set once in onCreate carry into
     * each later build.
     */
    public static PlaybackStateCompat.Builder playbackStateBuilder;
    public static VolumeProviderCompat volumeProvider;
    public static MediaNotificationManager notificationManager = null;

    static {
        queue = new ArrayList<>();

    }


    /**
     * Publishes the state with the current position, timestamped with elapsedRealtime so clients can
     * extrapolate the position at speed 1.0. This is a no-op until onCreate has built the session;
     * failures while building or sending are swallowed.
     */
    public static void updatePlaybackState(int state) {
        if (mediaSession == null) {
            return;
        }
        try {
            playbackStateBuilder.setState(state, MainActivity.playbackPosition, 1.0f, SystemClock.elapsedRealtime());
        } catch (Exception ignored) {
        }
        try {
            mediaSession.setPlaybackState(playbackStateBuilder.build());
        } catch (Exception ignored) {
        }
    }

    public MusicService() {
    }

    /**
     * Permanent and transient focus losses both pause. Transient loss with ducking allowed and any
     * focus gain match no case, so focus changes never resume playback here.
     */
    public static AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    mediaSessionCallback.onPause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mediaSessionCallback.onPause();
                    break;
            }
        }
    };


    /**
     * One static callback instance serves the session, the audio focus listener and the media key
     * handling below.
     */
    public static MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
            // Handles pause, play, stop and skip keys here on their key-down and reports them
            // handled, so the default handling does not act on them again. Key-ups and other keys
            // go to the superclass. A missing key event extra makes ke null and throws.
            KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke.getAction() != KeyEvent.ACTION_DOWN) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                this.onPause();
            } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                this.onPlay();
            } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                this.onStop();
            } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                this.onSkipToPrevious();
            } else if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                this.onSkipToNext();
            } else {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
            return true;
        }

        @Override
        public void onPause() {
            // Pausing while already paused does nothing, so repeated pause commands have no
            // effect.
            if (MainActivity.isPlaying) {
                MainActivity.pausePlayback();
            }
        }

        @Override
        public void onPlay() {
            // Replays the current track by turning its id into a string: currentMediaId 42 becomes
            // "42" and is parsed back to 42. With no current track (any negative id) "-1" is sent.
            // Any exception from that chain is caught here.
            try {
                if (MainActivity.currentMediaId >= 0) {
                    this.onPlayFromMediaId(String.valueOf(MainActivity.currentMediaId), null);
                } else {
                    this.onPlayFromMediaId("-1", null);
                }
            } catch (Exception ignored) {

            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // mediaId must parse as a decimal long, or NumberFormatException is thrown before any
            // state changes. isPlaying is raised before playMedia runs, and any negative id is
            // passed on as -1, so "-5" stores -5 but plays -1.
            MainActivity.currentMediaId = Long.parseLong(mediaId);
            MainActivity.isPlaying = true;
            if (MainActivity.currentMediaId < 0) {
                MainActivity.playMedia(-1, true);
            } else {
                MainActivity.playMedia(MainActivity.currentMediaId, true);
            }
        }

        @Override
        public void onSeekTo(final long position) {
            // Playback is paused, the target is saved in seekRatio as a fraction of the current
            // track's duration, and playMedia then restarts the track. Position 30000 against a
            // duration of 120000 gives 0.25; with no track selected the ratio is 0.
            if (MainActivity.isPlaying) {
                MainActivity.pausePlayback();
            }
            if (MainActivity.currentTrackIndex >= 0) {
                MainActivity.seekRatio = (double)(position)/(double)(MainActivity.trackList.get(MainActivity.currentTrackIndex).duration);
            }
            else
            {
                MainActivity.seekRatio=0;
            }
            // Only exactly -1 is mapped to playMedia(-1); other negative ids are passed through
            // unchanged.
            if (MainActivity.currentMediaId == -1) {
                MainActivity.playMedia(-1, true);
            } else {
                MainActivity.playMedia(MainActivity.currentMediaId,true);
            }

            // The absolute seek is posted to the main looper, so it runs only after the current
            // main-thread work, including the playMedia call above, has returned.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.player.seekTo((int) position);
                }
            });

        }


        @Override
        public void onSkipToNext() {
            // skipRequested is raised before each skip call, and both skip commands pass false.
            MainActivity.skipRequested = true;
            MainActivity.skipToNext(false);
        }

        @Override
        public void onSkipToPrevious() {
            MainActivity.skipRequested = true;
            MainActivity.skipToPrevious(false);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            try {
                // The id is an index into queue, not a match on queue item ids. An index out of
                // range or a non-numeric media id is caught, and nothing changes.
                this.onPlayFromMediaId(queue.get((int) id).getDescription().getMediaId(), null);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onStop() {
            if (MainActivity.isPlaying) {
                MainActivity.stopPlayback(true, true);
            }
            // The session is deactivated even when nothing was playing.
            mediaSession.setActive(false);
        }
    };


    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The root id is the app name string. Returning null refuses the connection, so a client
        // from any other package cannot browse.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // parentId is ignored, so the root and every other node list the same cached items.
        result.sendResult(MetadataCache.getMediaItems());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The session must exist before setSessionToken, which gives browser clients the token
        // they connect with.
        mediaSession = new MediaSessionCompat(this, MusicService.class.getSimpleName());
        mediaSession.setCallback(mediaSessionCallback, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        setSessionToken(mediaSession.getSessionToken());
        notificationManager = new MediaNotificationManager(this);
        playbackStateBuilder = new PlaybackStateCompat.Builder();
        // These five actions stay advertised, because updatePlaybackState changes only the state
        // and position on this builder.
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        try {
            mediaSession.setPlaybackState(playbackStateBuilder.build());
        } catch (Exception ignored) {
        }
        // Both hooks of this controller callback are empty, so registering it has no effect on
        // playback.
        mediaSession.getController().registerCallback(new MediaControllerCompat.Callback() {

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
            }
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
            }
        });



        // The value stays 0.5 if reading MainActivity.volume throws. Otherwise the saved fraction
        // sets the first level: a maximum of 15 and a volume of 0.5 give (int) 7.5, which is 7.
        float mediaVolume = 0.5f;
        try {
            mediaVolume = MainActivity.volume;
        } catch (Exception ignored) {
        }
        // Each branch sizes the provider to the maximum of the stream that streamMode selects.
        // The step and set handlers choose the notification or music stream maximum using
        // streamMode at the moment they run.
        if (MainActivity.streamMode == 0) {
            volumeProvider = (new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * mediaVolume)) {
                @Override
                public void onAdjustVolume(final int direction) {
                    // Each step moves the fraction by 0.1 in the sign of direction, clamped to
                    // 0..1, while direction 0 keeps it. The result goes to the player and back
                    // into provider units: 0.95 stepped up gives 1.0, reported as 15 on a maximum
                    // of 15.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            float currentVolume = 0.0F;
                            try {
                                currentVolume = MainActivity.volume;
                            } catch (Exception ignored) {
                            }
                            float newVolume = 0.0F;
                            if (direction > 0) {
                                newVolume = currentVolume + .1f;
                                if (newVolume > 1.0f) {
                                    newVolume = 1.0f;
                                }
                            } else if (direction < 0) {
                                newVolume = currentVolume - .1f;
                                if (newVolume < 0) {
                                    newVolume = 0;
                                }
                            } else {
                                newVolume = currentVolume;
                            }
                            try {
                                // An exception stops the rest of this block. If the player call
                                // throws, MainActivity.volume keeps the new value but the provider
                                // level is not updated.
                                AudioManager am = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
                                MainActivity.volume = newVolume;
                                MainActivity.player.setVolume(MainActivity.volume, MainActivity.volume);
                                if (MainActivity.streamMode == 0) {
                                    volumeProvider.setCurrentVolume((int) (am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * newVolume));
                                } else {
                                    volumeProvider.setCurrentVolume((int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * newVolume));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }

                @Override
                public void onSetVolumeTo(final int volume) {
                    // An absolute level becomes a fraction of the chosen stream's maximum: level 6
                    // on a maximum of 15 gives 0.4. The provider is then set to the requested
                    // level even if the conversion or the player call threw, because that call is
                    // outside the try.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AudioManager am = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
                                if (MainActivity.streamMode == 0) {
                                    MainActivity.volume = (float) volume / (float) am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                                } else {
                                    MainActivity.volume = (float) volume / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                }
                                MainActivity.player.setVolume(MainActivity.volume, MainActivity.volume);
                            } catch (Exception ignored) {

                            }
                            volumeProvider.setCurrentVolume(volume);
                        }
                    });
                }
            });
        } else {
            volumeProvider = (new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * mediaVolume)) {
                @Override
                public void onAdjustVolume(final int direction) {
                    // The handlers in this branch work the same way as those in the branch above;
                    // only the provider's range and starting level come from the music stream.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            float currentVolume = 0.0F;
                            try {
                                currentVolume = MainActivity.volume;
                            } catch (Exception ignored) {
                            }
                            float newVolume = 0.0F;
                            if (direction > 0) {
                                newVolume = currentVolume + .1f;
                                if (newVolume > 1.0f) {
                                    newVolume = 1.0f;
                                }
                            } else if (direction < 0) {
                                newVolume = currentVolume - .1f;
                                if (newVolume < 0) {
                                    newVolume = 0;
                                }
                            } else {
                                newVolume = currentVolume;
                            }
                            try {
                                AudioManager am = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
                                MainActivity.volume = newVolume;
                                MainActivity.player.setVolume(MainActivity.volume, MainActivity.volume);
                                if (MainActivity.streamMode == 0) {
                                    volumeProvider.setCurrentVolume((int) (am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) * newVolume));
                                } else {
                                    volumeProvider.setCurrentVolume((int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * newVolume));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });
                }

                @Override
                public void onSetVolumeTo(final int volume) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AudioManager am = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
                                if (MainActivity.streamMode == 0) {
                                    MainActivity.volume = (float) volume / (float) am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                                } else {
                                    MainActivity.volume = (float) volume / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                }
                                MainActivity.player.setVolume(MainActivity.volume, MainActivity.volume);
                            } catch (Exception ignored) {

                            }
                            volumeProvider.setCurrentVolume(volume);
                        }
                    });
                }
            });
        }
        // With remote playback, volume keys and system volume requests for this session reach
        // volumeProvider and do not change a local stream.
        mediaSession.setPlaybackToRemote(volumeProvider);
        // On API 26 and later a notification needs a channel, so the channel is created before
        // startForeground posts a notification with empty title and text. The local
        // NotificationManager here hides the static MediaNotificationManager field that has the
        // same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_01";
            CharSequence name = "Channel human readable title";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setContentTitle("");
            notificationBuilder.setContentText("");
            Notification notification = notificationBuilder.build();
            // Posting another notification with id 1 would replace this one.
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static mediaSession field still refers to the released session after this, so its
        // null check in updatePlaybackState no longer stops calls.
        mediaSession.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Media button intents sent to the service are handed to the session, so their key events
        // go to mediaSessionCallback.onMediaButtonEvent. The returned key event is not used.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        return super.onStartCommand(intent, flags, startId);
    }

}
