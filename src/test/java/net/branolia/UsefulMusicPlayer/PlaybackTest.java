/*
 * Drives playback through the app's entry points: row taps, the media session callback,
 * notification broadcasts, media-button intents, the volume provider and the browser-service
 * methods. Each test starts from AppHost with three one-minute songs, ids 101 to 103, so row i
 * plays id 101+i. The tests then check the static state MainActivity and MusicService share, the
 * shadow MediaPlayer and the session's playback state. idleFor advances the main looper's clock,
 * and the shadow player's position follows it; the tests assert that in positions and completions.
 */
package net.branolia.UsefulMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.ResultCatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Before
	public void start() throws Exception {
		AppHost.library(3);
		AppHost.start();
	}

	/**
	 * A click followed by idle, so posted work and layout finish before the test asserts.
	 */
	static void tap(int row) {
		MainActivity.recyclerView.getChildAt(row).performClick();
		AppHost.idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ShadowMediaPlayer player() {
		return shadowOf(MainActivity.player);
	}

	static MediaControllerCompat controller() {
		return MusicService.mediaSession.getController();
	}

	/** Robolectric's MediaController does not dispatch to the session: its callback is called as the platform would. */
	static MediaSessionCompat.Callback session() {
		return MusicService.mediaSessionCallback;
	}

	/**
	 * The app posts its playback notification under id 1.
	 */
	static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	@Test
	public void tapPlaysTheTappedSong() {
		tap(1);
		// Row 1 is the second song, id 102, at /music/song2.mp3.
		assertEquals(102, MainActivity.currentMediaId);
		assertEquals(DataSource.toDataSource("/music/song2.mp3"), player().getDataSource());
		assertTrue(player().isReallyPlaying());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, controller().getPlaybackState().getState());
	}

	@Test
	public void pauseThenPlayResumesWherePaused() {
		tap(0);
		idleFor(5000);
		session().onPause();
		AppHost.idle();
		assertFalse(MainActivity.isPlaying);
		long paused = MainActivity.playbackPosition;
		// After 5000 ms of clock the position is within 100 ms of 5000.
		assertEquals(5000, paused, 100);
		idleFor(3000);
		session().onPlay();
		AppHost.idle();
		assertEquals(101, MainActivity.currentMediaId);
		// Resuming continues from the paused position, not from 0. The 3000 ms spent paused do not
		// count.
		assertEquals(paused, MainActivity.player.getCurrentPosition(), 100);
		assertTrue(player().isReallyPlaying());
		session().onPause();
		session().onPlayFromMediaId("102", null);
		AppHost.idle();
		assertEquals(102, MainActivity.currentMediaId);
		// Playing another id starts it from 0.
		assertEquals(0, MainActivity.player.getCurrentPosition(), 100);
	}

	@Test
	public void nextAndPreviousWrapAtBothEnds() {
		tap(2);
		// From the last song, 103, next wraps to 101. Previous then wraps back to 103, and
		// previous again gives 102.
		session().onSkipToNext();
		AppHost.idle();
		assertEquals(101, MainActivity.currentMediaId);
		session().onSkipToPrevious();
		AppHost.idle();
		assertEquals(103, MainActivity.currentMediaId);
		session().onSkipToPrevious();
		AppHost.idle();
		assertEquals(102, MainActivity.currentMediaId);
		// Skips made through the session leave no skip pending.
		assertFalse(MainActivity.skipRequested);
	}

	@Test
	public void seekPlaysFromThePosition() {
		tap(0);
		idleFor(1000);
		session().onSeekTo(30000);
		AppHost.idle();
		assertEquals(101, MainActivity.currentMediaId);
		assertEquals(30000, MainActivity.player.getCurrentPosition(), 100);
		assertTrue(player().isReallyPlaying());
	}

	@Test
	public void completionAdvancesUnlessAUserSkipIsPending() {
		tap(0);
		// 60000 ms is song 1's full length. Its completion moves playback on to 102.
		idleFor(60000);
		assertEquals(102, MainActivity.currentMediaId);
		assertTrue(player().isReallyPlaying());
		// With a skip pending, a completion does not advance.
		MainActivity.skipRequested = true;
		player().invokeCompletionListener();
		assertEquals(102, MainActivity.currentMediaId);
	}

	@Test
	public void stopReleasesThePlayer() {
		tap(0);
		session().onStop();
		AppHost.idle();
		assertNull(MainActivity.player);
		assertFalse(MainActivity.isPlaying);
		assertFalse(MusicService.mediaSession.isActive());
		assertEquals(PlaybackStateCompat.STATE_STOPPED, controller().getPlaybackState().getState());
	}

	@Test
	public void notificationFollowsTheState() {
		tap(0);
		Notification n = notification();
		assertEquals("Song 1", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Artist 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Action 1 is the play/pause toggle; its title names the action it will do.
		assertEquals("pause", n.actions[1].title);
		session().onPause();
		AppHost.idle();
		assertEquals("play", notification().actions[1].title);
		tap(1);
		assertEquals("Song 2", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	static void broadcast(String action) {
		Context app = RuntimeEnvironment.getApplication();
		// The action is prefixed with the package name. setPackage keeps the broadcast inside the
		// app.
		app.sendBroadcast(new Intent("net.branolia.UsefulMusicPlayer." + action).setPackage(app.getPackageName()));
		AppHost.idle();
	}

	@Test
	public void eachNotificationBroadcastReachesItsCallback() {
		tap(0);
		broadcast("pause");
		assertFalse(MainActivity.isPlaying);
		broadcast("play");
		assertTrue(player().isReallyPlaying());
		broadcast("next");
		assertEquals(102, MainActivity.currentMediaId);
		broadcast("prev");
		assertEquals(101, MainActivity.currentMediaId);
		broadcast("stop");
		assertNull(MainActivity.player);
	}

	@Test
	public void mediaButtonPauseIntentPauses() {
		tap(0);
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
		// startId 2, since AppHost.start used 1.
		MediaNotificationManager.musicService.onStartCommand(intent, 0, 2);
		// The platform hands the event that onStartCommand dispatched to the session's callback.
		session().onMediaButtonEvent(intent);
		AppHost.idle();
		assertFalse(MainActivity.isPlaying);
		assertFalse(player().isReallyPlaying());
		// A press sends a key-down and a key-up: the song moves on once.
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			session().onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
					.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD)));
		}
		AppHost.idle();
		assertEquals(102, MainActivity.currentMediaId);
	}

	@Test
	public void volumeStepsByATenthWithinZeroAndOneAndSetMapsToVolume() {
		tap(0);
		// One raise step takes the volume to 0.6, so a step is 0.1 and the starting volume is 0.5.
		// The player's volume follows.
		MusicService.volumeProvider.onAdjustVolume(AudioManager.ADJUST_RAISE);
		AppHost.idle();
		assertEquals(0.6f, MainActivity.volume, 0.001f);
		assertEquals(0.6f, player().getLeftVolume(), 0.001f);
		MainActivity.volume = 0.95f;
		// Clamped at the top: 0.95 + 0.1 gives 1, not 1.05.
		MusicService.volumeProvider.onAdjustVolume(AudioManager.ADJUST_RAISE);
		AppHost.idle();
		assertEquals(1f, MainActivity.volume, 0.001f);
		MainActivity.volume = 0.05f;
		// Clamped at the bottom: 0.05 - 0.1 gives 0.
		MusicService.volumeProvider.onAdjustVolume(AudioManager.ADJUST_LOWER);
		AppHost.idle();
		assertEquals(0f, MainActivity.volume, 0.001f);
		// Uses the notification stream, the player's stream under default settings.
		int max = MusicService.audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		MusicService.volumeProvider.onSetVolumeTo(max / 2);
		AppHost.idle();
		// Volume is the set step over the maximum. max / 2 is integer division first, so an odd
		// maximum gives a little under 0.5.
		assertEquals((float) (max / 2) / max, MainActivity.volume, 0.001f);
		assertEquals(max / 2, MusicService.volumeProvider.getCurrentVolume());
	}

	@Test
	public void browserRootIsForTheOwnPackageOnly() {
		MusicService service = MediaNotificationManager.musicService;
		// Only the app's own package gets a browser root. Any other package gets null.
		assertNotNull(service.onGetRoot(service.getPackageName(), 0, null));
		assertNull(service.onGetRoot("com.example.other", 0, null));
	}

	@Test
	public void loadChildrenListsTheSongs() {
		ResultCatcher<List<MediaBrowserCompat.MediaItem>> result = new ResultCatcher<>();
		// The children of the root are all the songs in list order.
		MediaNotificationManager.musicService.onLoadChildren("root", result);
		assertEquals(3, result.sent.size());
		assertEquals("101", result.sent.get(0).getMediaId());
		assertEquals("Song 3", result.sent.get(2).getDescription().getTitle().toString());
	}
}
