/*
 * Sets up under Robolectric what the app would find on a device, then starts it. Songs are kept as
 * maps from column name to value in the static songs list. MediaStoreProvider answers audio
 * queries from that list, and each song's path is registered with ShadowMediaPlayer along with its
 * duration. start() resets the app's static fields, grants the audio permission, registers the
 * provider, launches MainActivity, builds MusicService from the intent the activity started and
 * runs its start command. idle() then settles the main looper and lays out the window, and tests
 * call it after each action.
 */
package net.branolia.UsefulMusicPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.player.MetadataCache;

/**
 * The host's part, as Android would do it: a MediaStore with the given songs, media info for the
 * player, the audio permission, then MainActivity launched and the MusicService that it starts.
 */
public final class AppHost {
	/**
	 * Static, so it outlives a test. library() clears it but addSong only appends. The provider
	 * rereads it on every query, so songs added before start() are the ones the app's first query
	 * sees.
	 */
	public static final List<Map<String, Object>> songs = new ArrayList<>();
	/**
	 * Holds each reset field's value from the first resetStatics call that met it. Later starts
	 * put that value back, not whatever a previous test left behind.
	 */
	private static final Map<Field, Object> initial = new HashMap<>();
	public static ActivityController<MainActivity> main;

	/** The MediaStore's audio table, answering with the columns asked for. */
	public static final class MediaStoreProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Selection, args and sort order are ignored. Every song matches, and rows come back
			// in the order the songs were added.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Map<String, Object> song : songs) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A column the song map lacks yields a null cell. Only the seven columns
					// addSong fills have values.
					row[i] = song.get(projection[i]);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	public static void addSong(long id, String title, String artist, String album, long duration, String path) {
		Map<String, Object> song = new HashMap<>();
		song.put(MediaStore.Audio.Media._ID, id);
		song.put(MediaStore.Audio.Media.TITLE, title);
		song.put(MediaStore.Audio.Media.ARTIST, artist);
		song.put(MediaStore.Audio.Media.ALBUM, album);
		// Numbers tracks by insertion. After library(0), the first song added gets track 1 and the
		// third gets track 3.
		song.put(MediaStore.Audio.Media.TRACK, songs.size() + 1);
		song.put(MediaStore.Audio.Media.DURATION, duration);
		song.put(MediaStore.Audio.Media.DATA, path);
		songs.add(song);
		// Lets the shadow player accept this path as a data source. The duration is given in ms,
		// cast to int, and the preparation delay is 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
	}

	/** A library of n songs: ids 101.., "Song 1".. by "Artist 1".., one minute each. */
	public static void library(int n) {
		songs.clear();
		for (int i = 1; i <= n; i++) {
			addSong(100 + i, "Song " + i, "Artist " + i, "Album", 60000, "/music/song" + i + ".mp3");
		}
	}

	/** Starts the app on the songs added so far. */
	public static MainActivity start() throws Exception {
		// Static state left by an earlier test in the same JVM, such as MainActivity.player or
		// MusicService.queue, would otherwise leak into this start.
		resetStatics(MainActivity.class, MusicService.class, MediaNotificationManager.class, MetadataCache.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		// Registered before the activity is built, so a MediaStore query made while it starts
		// reaches this provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Robolectric only records the service intent the activity started. The service is built
		// from that intent here by hand.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, started).create();
		// flags 0, startId 1.
		service.startCommand(0, 1);
		idle();
		return main.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Measures and lays out at a fixed 480x800 so the RecyclerView creates its row views.
		// Tests read rows by child index only after this.
		View root = MainActivity.activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Runs work that was posted during layout.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app keeps its state in static fields: each start begins from their first values. */
	private static void resetStatics(Class<?>... classes) throws Exception {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				// Final fields can't be set back, so only non-final statics are reset.
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					// Stores only the first value seen. Every later start restores that same
					// value.
					if (!initial.containsKey(f)) {
						initial.put(f, f.get(null));
					}
					f.set(null, initial.get(f));
				}
			}
		}
	}
}
