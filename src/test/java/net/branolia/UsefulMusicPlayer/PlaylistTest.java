/*
 * Covers playlists through the same UI a user would touch: a long press and its action dialog, the
 * menu dialog, and swipes with their confirm dialogs. Results are read both from the playlist and
 * playlistrecord tables and from the rows shown. Each test starts with three songs, ids 101 to
 * 103.
 */
package net.branolia.UsefulMusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The activity AppHost.start returned, used to open the options menu.
	 */
	MainActivity activity;

	@Before
	public void start() throws Exception {
		AppHost.library(3);
		activity = AppHost.start();
	}

	static View row(int i) {
		return MainActivity.recyclerView.getChildAt(i);
	}

	static String rowTitle(int i) {
		return ((TextView) row(i).findViewById(R.id.title)).getText().toString();
	}

	/** Long press on a song, its action, then the playlist at this place of the list shown. */
	static void addToPlaylist(int songRow, int choice) {
		// The playlist chooser lists existing playlists first and a new-playlist entry last. With
		// no playlists, choice 0 creates one; with one playlist, choice 0 adds to it and choice 1
		// creates another.
		row(songRow).performLongClick();
		MainActivity.actionDialog.findViewById(R.id.action).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		AppHost.idle();
	}

	void showPlaylists() {
		// A null menu item is enough to open the app's menu dialog.
		activity.onOptionsItemSelected(null);
		MainActivity.menuDialog.findViewById(R.id.menuPlaylists).performClick();
		AppHost.idle();
	}

	/**
	 * Joins rows with "; " and columns with ",". For example, two rows of (1, A) give "1,A; 1,B".
	 */
	static String query(String sql) {
		Cursor c = MainActivity.dbHelper.getReadableDatabase().rawQuery(sql, null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(out.length() > 0 ? "; " : "").append(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) {
				out.append(",").append(c.getString(i));
			}
		}
		c.close();
		return out.toString();
	}

	/** The swipe that ItemTouchHelper reports, then the confirm dialog's button. */
	static void swipe(int i, int button) throws Exception {
		// The swipe gesture itself isn't simulated. Instead, the helper's private callback is
		// fetched by reflection and told that a swipe happened.
		Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
		field.setAccessible(true);
		// The ItemTouchHelper is the RecyclerView's first item decoration.
		ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(MainActivity.recyclerView.getItemDecorationAt(0));
		callback.onSwiped(MainActivity.recyclerView.getChildViewHolder(row(i)), ItemTouchHelper.LEFT);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		AppHost.idle();
	}

	@Test
	public void songsGoToANewPlaylistAndToAnExistingOne() {
		addToPlaylist(0, 0);
		addToPlaylist(1, 0);
		addToPlaylist(2, 0);
		assertEquals("1,New playlist 1", query("SELECT _ID, TITLE FROM playlist"));
		// Each record copies the song's title, album and artist next to the playlist and song ids.
		assertEquals("1,101,Song 1,Album,Artist 1; 1,102,Song 2,Album,Artist 2; 1,103,Song 3,Album,Artist 3",
				query("SELECT pID, sID, TITLE, ALBUM, ARTIST FROM playlistrecord ORDER BY _ID"));
	}

	@Test
	public void openAPlaylistAndPlayItsSecondSong() {
		addToPlaylist(2, 0);
		addToPlaylist(0, 0);
		showPlaylists();
		assertEquals("New playlist 1", rowTitle(0));
		row(0).performClick();
		AppHost.idle();
		// A playlist lists its songs in the order they were added, not by title.
		assertEquals("Song 3", rowTitle(0));
		assertEquals("Song 1", rowTitle(1));
		row(1).performClick();
		AppHost.idle();
		assertEquals(101, MainActivity.currentMediaId);
		assertTrue(MainActivity.isPlaying);
		// currentPosition is the index within the open playlist, here the second song.
		assertEquals(1, MainActivity.currentPosition);
	}

	@Test
	public void renameAPlaylist() {
		addToPlaylist(0, 0);
		showPlaylists();
		row(0).performLongClick();
		assertEquals(View.VISIBLE, MainActivity.actionDialog.findViewById(R.id.update).getVisibility());
		MainActivity.actionDialog.findViewById(R.id.update).performClick();
		assertEquals("New playlist 1", MainActivity.playlistNameEdit.getText().toString());
		MainActivity.playlistNameEdit.setText("Tom's mix");
		MainActivity.renameDialog.findViewById(R.id.renameOk).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The typed apostrophe is stored and shown as U+2019.
		assertEquals("Tom\u2019s mix", query("SELECT TITLE FROM playlist"));
		assertEquals("Tom\u2019s mix", rowTitle(0));
	}

	@Test
	public void deleteAPlaylistWithOkAndKeepItWithCancel() throws Exception {
		addToPlaylist(0, 0);
		addToPlaylist(1, 1);
		showPlaylists();
		// Cancel leaves both playlists in the table and on screen.
		swipe(0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("New playlist 1; New playlist 2", query("SELECT TITLE FROM playlist"));
		assertEquals(2, MainActivity.recyclerView.getChildCount());
		swipe(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals("New playlist 1", query("SELECT TITLE FROM playlist"));
		assertEquals(1, MainActivity.recyclerView.getChildCount());
		assertEquals("New playlist 1", rowTitle(0));
		activity.onOptionsItemSelected(null);
		MainActivity.menuDialog.findViewById(R.id.menuSongs).performClick();
		AppHost.idle();
		// With one playlist left, choice 1 makes a new one. Opening it shows only Song 3, so
		// nothing from the deleted playlist carries over.
		addToPlaylist(2, 1);
		showPlaylists();
		row(1).performClick();
		AppHost.idle();
		assertEquals(1, MainActivity.recyclerView.getChildCount());
		assertEquals("Song 3", rowTitle(0));
	}

	@Test
	public void removeASongFromAPlaylistWithOkAndKeepItWithCancel() throws Exception {
		addToPlaylist(0, 0);
		addToPlaylist(1, 0);
		showPlaylists();
		row(0).performClick();
		AppHost.idle();
		swipe(0, DialogInterface.BUTTON_NEGATIVE);
		// Cancel keeps both records; OK then removes the swiped song, 101.
		assertEquals("101; 102", query("SELECT sID FROM playlistrecord"));
		swipe(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("102", query("SELECT sID FROM playlistrecord"));
		assertEquals("Song 2", rowTitle(0));
		assertEquals(1, MainActivity.recyclerView.getChildCount());
	}
}
