/*
 * Checks that songs placed in the MediaStore reach the app's SQLite table, its song list, the
 * metadata cache and the service queue, and that a library with no songs gives an empty list.
 */
package net.branolia.UsefulMusicPlayer;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player.MetadataCache;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Test
	public void mediaStoreSongsReachTheTableTheListAndTheCache() throws Exception {
		AppHost.library(0);
		AppHost.addSong(7, "Don't Stop", "Band", "Live", 1000, "/music/a.mp3");
		AppHost.addSong(8, "Blue", "Singer", "Colours", 2000, "/music/b.mp3");
		AppHost.addSong(9, "Calm", "Trio", "Quiet", 3000, "/music/c.mp3");
		AppHost.start();

		Cursor c = MainActivity.dbHelper.getReadableDatabase().rawQuery("SELECT _ID, TITLE, DATA FROM musictable ORDER BY _ID", null);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		// The stored title has the ASCII apostrophe replaced by U+2019.
		assertEquals("Don\u2019t Stop", c.getString(1));
		assertEquals("/music/a.mp3", c.getString(2));
		c.close();

		assertEquals(3, MainActivity.recyclerView.getChildCount());
		// Row 0 shows the second song added, so the list is not in insertion order.
		assertEquals("Blue", ((TextView) MainActivity.recyclerView.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Singer", ((TextView) MainActivity.recyclerView.getChildAt(0).findViewById(R.id.artist)).getText().toString());
		// A row's tag holds the song's _ID as a Long.
		assertEquals(8L, MainActivity.recyclerView.getChildAt(0).getTag());
		assertEquals(3, MetadataCache.getMediaItems().size());
		// The cache is keyed by the media id as a string.
		assertEquals("Calm", MetadataCache.getMetadata("9").getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals(3, MusicService.queue.size());
	}

	@Test
	public void anEmptyLibraryShowsAnEmptyList() throws Exception {
		AppHost.library(0);
		AppHost.start();
		assertEquals(0, MainActivity.listAdapter.getItemCount());
		assertEquals(0, MainActivity.recyclerView.getChildCount());
	}
}
