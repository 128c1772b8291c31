/*
 * Covers settings and the work they start. The stream-type setting is read when a song plays, and
 * the song-id check relinks playlist records to the library on another thread and then reopens
 * settings. The file also checks that busy mode blocks taps and that the about page is shown in
 * English and Japanese. openSettings goes through the menu dialog and builds
 * SettingPreferenceActivity from the intent MainActivity started, since Robolectric does not
 * launch it.
 */
package net.branolia.UsefulMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static ActivityController<SettingPreferenceActivity> openSettings() {
		MainActivity.activity.onOptionsItemSelected(null);
		MainActivity.menuDialog.findViewById(R.id.menuSettings).performClick();
		Intent intent = shadowOf(MainActivity.activity).getNextStartedActivity();
		assertEquals(SettingPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		// Choosing settings closes the menu dialog.
		assertFalse(MainActivity.menuDialog.isShowing());
		return Robolectric.buildActivity(SettingPreferenceActivity.class, intent).setup();
	}

	@Test
	public void theMusicStreamChosenInSettingsPlaysTheNextSong() throws Exception {
		AppHost.library(2);
		AppHost.start();
		MainActivity.recyclerView.getChildAt(0).performClick();
		// The default setting plays on the notification stream.
		assertEquals(AudioManager.STREAM_NOTIFICATION, shadowOf(MainActivity.player).getTheAudioStreamType());
		// Pausing and resuming MainActivity around the settings change is how the next tap picks
		// up the new value.
		AppHost.main.pause();
		ListPreference stream = (ListPreference) openSettings().get().findPreference("streamMode");
		// The value "1" selects the music stream.
		stream.setValue("1");
		AppHost.main.resume();
		MainActivity.recyclerView.getChildAt(1).performClick();
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(MainActivity.player).getTheAudioStreamType());
		// A fresh start rebuilds the service; its volume provider then uses the music stream's
		// maximum.
		AppHost.start();
		assertEquals(MusicService.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), MusicService.volumeProvider.getMaxVolume());
	}

	@Test
	public void songIdCheckRelinksPlaylistSongsAndReopensSettings() throws Exception {
		AppHost.library(3);
		// Has the same title and artist as song 101 but a different id and path.
		AppHost.addSong(104, "Song 1", "Artist 1", "Album", 1000, "/music/copy.mp3");
		AppHost.start();
		// Record 999 has no such song but matches Song 1 by title and artist. Record 5 matches
		// Song 2. Record 102 exists as an id but its title and artist match nothing.
		MainActivity.dbHelper.getWritableDatabase().execSQL("INSERT INTO playlistrecord (pID, sID, TITLE, ALBUM, ARTIST, TRACK) VALUES "
				+ "(1, 999, 'Song 1', 'Album', 'Artist 1', 1), (1, 5, 'Song 2', 'Album', 'Artist 2', 2), (1, 102, 'Gone', 'Album', 'Nobody', 3)");
		// A playlist too long for one cursor window.
		MainActivity.dbHelper.getWritableDatabase().execSQL("INSERT INTO playlistrecord (pID, sID, TITLE, ALBUM, ARTIST, TRACK) WITH RECURSIVE n(i) AS "
				+ "(SELECT 4 UNION ALL SELECT i + 1 FROM n WHERE i < 7) SELECT 1, 7, hex(zeroblob(125000)), hex(zeroblob(125000)), hex(zeroblob(125000)), i FROM n");

		SettingPreferenceActivity settings = openSettings().get();
		Preference check = settings.findPreference("songIdCheck");
		// The listener is called directly rather than by a click. The settings screen finishes and
		// the app turns busy.
		check.getOnPreferenceClickListener().onPreferenceClick(check);
		assertTrue(settings.isFinishing());
		assertTrue(MainActivity.busy);
		Intent reopened = null;
		// The check finishes off the test thread, so this polls every 50 ms for up to 30 s for the
		// reopened settings.
		for (int i = 0; i < 600 && reopened == null; i++) {
			Thread.sleep(50);
			reopened = shadowOf(MainActivity.activity).getNextStartedActivity();
		}
		// Runs work the check posted to the main thread, such as dismissing the progress dialog.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(SettingPreferenceActivity.class.getName(), reopened.getComponent().getClassName());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(MainActivity.progressDialog);
		assertFalse(MainActivity.busy);
		Cursor c = MainActivity.dbHelper.getReadableDatabase().rawQuery("SELECT sID FROM playlistrecord ORDER BY _ID", null);
		// Three inserted records plus four long ones.
		long[] ids = new long[7];
		for (int i = 0; c.moveToNext(); i++) {
			ids[i] = c.getLong(0);
		}
		c.close();
		// 999 was relinked to 104, not 101, for the shared title and artist. Record 5 became 102,
		// and Gone, with no title match, became 0. The long rows (index 6) match nothing and also
		// get 0.
		assertEquals(104, ids[0]);
		assertEquals(102, ids[1]);
		assertEquals(0, ids[2]);
		assertEquals(0, ids[6]);
	}

	/**
	 * Uses real touch events, not performClick, so touch handling during busy mode is exercised.
	 */
	static void touch(View row) {
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.idle();
	}

	@Test
	public void whileBusyATapOnASongPlaysNothing() throws Exception {
		AppHost.library(2);
		AppHost.start();
		MainActivity.setBusy(true);
		AppHost.idle();
		touch(MainActivity.recyclerView.getChildAt(0));
		assertNull(MainActivity.player);
		MainActivity.setBusy(false);
		AppHost.idle();
		touch(MainActivity.recyclerView.getChildAt(0));
		assertTrue(MainActivity.isPlaying);
	}

	static String aboutPage() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The page is read from what was handed to the WebView.
		return shadowOf((WebView) about.webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aboutShowsTheEnglishPageWithTheVersion() {
		String page = aboutPage();
		assertTrue(page.contains("Version 1.0"));
		// The version placeholder is replaced in the page.
		assertFalse(page.contains("[[[VERSION]]]"));
	}

	@Test
	@Config(qualifiers = "ja")
	public void aboutShowsTheJapanesePageUnderJa() {
		assertTrue(aboutPage().contains("バージョン 1.0"));
	}
}
