/*
 * Runs the player from static state that other classes read and write. onCreate wires the list,
 * the dialogs and the first banner request. reloadList copies the device's music into SQLite and
 * rebuilds the list and the session queue. playMedia, skip, pausePlayback and stopPlayback drive
 * one MediaPlayer. Taps and long presses go through onRowClicked and openActionDialog to
 * runItemAction, addToPlaylist or updateItem, which act on the target, row and mode recorded when
 * the dialog opened. Database work holds dbLock, the list swap holds the activity's monitor, and
 * each playback change ends in updateSession so the session and notification follow.
 */
package net.branolia.UsefulMusicPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.player.AdEventListener;
import app.player.ConsentFormCallback;
import app.player.ConsumeTouchListener;
import app.player.DialogCancelClickListener;
import app.player.ItemMoveConfirmListener;
import app.player.ItemReinsertConfirmListener;
import app.player.ItemUpdateClickListener;
import app.player.MetadataCache;
import app.player.PlayerReleaseTask;
import app.player.PlaylistDeleteConfirmListener;
import app.player.PlaylistRecordDeleteConfirmListener;
import app.player.PlaylistRenameClickListener;
import app.player.ScrollCenterTask;
import app.player.ScrollToCenterTask;
import app.player.ScrollToEndTask;
import app.player.SecondaryDialogCancelClickListener;
import app.player.SettingsClickListener;
import app.player.TagClickListener;
import app.player.TrackActionClickListener;

import com.elvovia.ad.FiveAdCustomLayout;
import com.google.ads.consent.ConsentForm;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiBanner;
import com.smaato.sdk.banner.widget.BannerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Main screen: the list of songs, playlists or one playlist's songs, playback with MediaPlayer and
 * the banner ads. Its state is static, read and written by MusicService and the classes of
 * app.player.
 */
public class MainActivity extends Activity {

	/**
	 * listMode takes one of these values; it decides which adapter reloadList installs and what a
	 * row's tag holds.
	 */
	public static final int MODE_SONGS = 0;
	public static final int MODE_PLAYLISTS = 1;
	public static final int MODE_PLAYLIST_SONGS = 2;

	/**
	 * onCreate sets all three of these to the same activity, and it does so before anything calls
	 * makeDialog.
	 */
	public static MainActivity activity;
	public static MainActivity instance;
	public static MainActivity rowClickHandler;
	public static Context context;
	public static Context appContext;
	public static Handler handler;
	public static float density;
	public static int apiLevel;
	public static boolean isJapanese;
	/**
	 * Every database access in this class holds this lock, and each method opens and closes its
	 * own handle inside it.
	 */
	public static final Object dbLock = new Object();
	public static SQLiteOpenHelper dbHelper;
	/**
	 * Volatile so other threads see it; reloadList sets it true once a first list has been
	 * installed.
	 */
	public static volatile boolean initialized;

	public static RecyclerView recyclerView;
	public static RecyclerView.Adapter<RecyclerView.ViewHolder> listAdapter;
	public static List<Track> trackList = new ArrayList<>();
	public static List<PlaylistItem> playlistItems = new ArrayList<>();
	public static int listMode = MODE_SONGS;
	/**
	 * Starts at -1, which matches no mode, so the first reloadList counts its list as newly
	 * opened.
	 */
	public static int shownMode = -1;
	public static long openPlaylistId;
	public static long shownPlaylistId;
	/**
	 * reloadList sets this before posting a scroll task: 0 for a newly opened list, else the row
	 * last acted on.
	 */
	public static int scrollTargetPosition;
	/**
	 * While true, each bound row gets a touch listener that consumes its touches; setBusy rebinds
	 * the rows to apply it.
	 */
	public static boolean busy;

	public static Dialog menuDialog;
	public static Dialog actionDialog;
	public static Dialog renameDialog;
	public static ProgressDialog progressDialog;
	public static EditText playlistNameEdit;
	public static long editingPlaylistId;
	/**
	 * openActionDialog captures these three so the dialog's buttons act on the row and mode of the
	 * moment it opened, even if listMode changes meanwhile.
	 */
	public static long actionTarget;
	public static int actionPosition;
	public static int actionMode;

	public static MediaPlayer player;
	public static boolean isPlaying;
	public static boolean pauseOnRelease;
	public static boolean skipRequested;
	/**
	 * -1 means no song has been chosen yet; updateSession publishes no metadata while this is
	 * negative.
	 */
	public static long currentMediaId = -1;
	/**
	 * Index into trackList, or -1 before the first play; playMedia and skip treat -1 as "start at
	 * the first song".
	 */
	public static int currentTrackIndex = -1;
	/**
	 * The highlighted row: the trackList index, or in a playlist's songs the matching row of
	 * playlistItems.
	 */
	public static int currentPosition;
	/**
	 * Restart point in milliseconds, used only when playMedia replays the song at
	 * currentTrackIndex.
	 */
	public static long playbackPosition;
	/**
	 * A fraction of the song's duration; playMedia uses it once when it is above 0 and then resets
	 * it to 0.
	 */
	public static double seekRatio;
	public static float volume = 0.5f;
	/**
	 * Read from the streamMode preference on every resume; 0 selects the notification stream, any
	 * other value the music stream.
	 */
	public static int streamMode;

	/**
	 * onCreate sets 1 when it requests the primary banner; the value stays 0 when ads are
	 * disabled.
	 */
	public static int bannerKind;
	public static int adCounter;
	public static LinearLayout adContainer;
	public static View adPlaceholder;
	public static LinearLayout bannerLayout;
	public static AdView primaryBanner;
	public static AdView secondaryBanner;
	public static boolean primaryBannerShown;
	public static LinearLayout fiveAdContainer;
	public static FiveAdCustomLayout fiveAdLayout;
	public static String fiveAdSlotId = "YOUR_FIVE_SLOT_ID";
	public static boolean fiveAdShown;
	public static LinearLayout inMobiLayout;
	public static InMobiBanner inMobiBanner;
	public static boolean inMobiBannerShown;
	public static LinearLayout smaatoLayout;
	public static BannerView smaatoBannerView;
	public static boolean smaatoBannerShown;
	public static ConsentForm consentForm;

	/** A song of the library, as read from musictable. */
	public static final class Track {
		/**
		 * The MediaStore id, which is also musictable's _ID and the session's media id as a
		 * string.
		 */
		public final long id;
		public final String title;
		public final String artist;
		public final String album;
		/**
		 * Milliseconds, since reloadList hands it to MetadataCache with TimeUnit.MILLISECONDS.
		 */
		public final long duration;
		public final String path;

		public Track(long id, String title, String artist, String album, long duration, String path) {
			this.id = id;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.duration = duration;
			this.path = path;
		}
	}

	/** A playlist (recordId 0) or one song of a playlist. */
	public static final class PlaylistItem {
		public final long playlistId;
		/**
		 * The playlistrecord row id; readPlaylists sets 0 here and in songId for playlist rows.
		 */
		public final long recordId;
		public final long songId;
		public final String title;

		public PlaylistItem(long playlistId, long recordId, long songId, String title) {
			this.playlistId = playlistId;
			this.recordId = recordId;
			this.songId = songId;
			this.title = title;
		}
	}

	/** The app's database: the library copy, the playlists and their songs. */
	public static final class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			// Schema version 1; onCreate builds all three tables the first time the file is
			// opened.
			super(context, "music.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _ID has no AUTOINCREMENT because reloadList stores the MediaStore id in it, so song
			// ids stay the same across rescans.
			db.execSQL("CREATE TABLE musictable (_ID INTEGER PRIMARY KEY, TITLE TEXT, ARTIST TEXT, ALBUM TEXT, TRACK INTEGER, DURATION INTEGER, DATA TEXT)");
			db.execSQL("CREATE TABLE playlist (_ID INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT)");
			// pID is the playlist and sID the song; addToPlaylist copies the song's title, album,
			// artist and track number in at insert time.
			db.execSQL("CREATE TABLE playlistrecord (_ID INTEGER PRIMARY KEY, pID INTEGER, sID INTEGER, TITLE TEXT, ALBUM TEXT, ARTIST TEXT, TRACK INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Rows of the song list; the row's tag is the song id. */
	public static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Reads the static trackList when a row binds, so the list that reloadList last
			// swapped in is the one shown.
			Track track = trackList.get(position);
			bind(holder, track.id, track.title, track.artist);
		}

		@Override
		public int getItemCount() {
			return trackList.size();
		}

		/**
		 * Shared by both adapters: sets the texts, stores the id as the row's tag and installs the
		 * click, long-press and touch handlers.
		 */
		public void bind(final RecyclerView.ViewHolder holder, long id, String title, String subtitle) {
			View row = holder.itemView;
			((TextView) row.findViewById(R.id.title)).setText(title);
			((TextView) row.findViewById(R.id.artist)).setText(subtitle);
			row.setTag(id);
			row.setOnClickListener(new TagClickListener(this));
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The position is taken at press time rather than bind time; it can be
					// RecyclerView.NO_POSITION (-1) for a row that is being removed.
					openActionDialog((Long) v.getTag(), holder.getAdapterPosition());
					return true;
				}
			});
			// Passing null clears any consuming listener left from an earlier busy period.
			row.setOnTouchListener(busy ? new ConsumeTouchListener(this) : null);
		}
	}

	/** Rows of the playlists (tag: playlist id) or of one playlist's songs (tag: song id). */
	public static class PlaylistAdapter extends RowAdapter {
		/**
		 * The row swiped last, kept for the confirm and cancel listeners of the delete dialog.
		 */
		public int pendingPosition;

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PlaylistItem item = playlistItems.get(position);
			// In the playlists list the tag is the playlist id, which onRowClicked opens; in a
			// playlist's songs it is the song id, which it plays. The subtitle stays empty.
			bind(holder, listMode == MODE_PLAYLISTS ? item.playlistId : item.songId, item.title, "");
		}

		@Override
		public int getItemCount() {
			return playlistItems.size();
		}
	}

	/** A swipe on a playlist or a playlist's song asks to delete it. */
	public static final class SwipeCallback extends ItemTouchHelper.SimpleCallback {
		public SwipeCallback() {
			// No drag directions are given, so only left and right swipes are handled.
			super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
		}

		@Override
		public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Returning 0 turns swiping off while the plain song list is shown.
			return listAdapter instanceof PlaylistAdapter ? super.getSwipeDirs(recyclerView, viewHolder) : 0;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			return false;
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			PlaylistAdapter adapter = (PlaylistAdapter) listAdapter;
			// Stored before the dialog appears, because its listeners run later and have no view
			// holder of their own.
			adapter.pendingPosition = viewHolder.getAdapterPosition();
			boolean playlist = listMode == MODE_PLAYLISTS;
			// The dialog can't be cancelled, so one of its two buttons, and so one of the two
			// listeners, always runs after a swipe.
			new AlertDialog.Builder(activity)
					.setMessage(playlist ? R.string.delete_playlist : R.string.remove_song)
					.setPositiveButton(R.string.ok, playlist ? new PlaylistDeleteConfirmListener(adapter)
							: new PlaylistRecordDeleteConfirmListener(adapter))
					.setNegativeButton(R.string.cancel, playlist ? new ItemReinsertConfirmListener(adapter)
							: new ItemMoveConfirmListener(adapter))
					.setCancelable(false)
					.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These statics must be set before makeDialog runs below, since makeDialog builds each
		// dialog on the static activity.
		activity = instance = rowClickHandler = this;
		context = this;
		appContext = getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		density = getResources().getDisplayMetrics().density;
		apiLevel = Build.VERSION.SDK_INT;
		// True when the st_language string resource resolves to "ja" for the current locale.
		isJapanese = getString(R.string.st_language).equals("ja");
		dbHelper = new DbHelper(this);

		setContentView(R.layout.activity_main);
		recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		new ItemTouchHelper(new SwipeCallback()).attachToRecyclerView(recyclerView);
		adContainer = findViewById(R.id.adContainer);
		adPlaceholder = findViewById(R.id.adPlaceholder);

		// One listener serves both menu entries: Playlists picks MODE_PLAYLISTS, any other view
		// picks MODE_SONGS. It reloads without rescanning.
		View.OnClickListener listClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuDialog.cancel();
				listMode = v.getId() == R.id.menuPlaylists ? MODE_PLAYLISTS : MODE_SONGS;
				reloadList(false);
			}
		};
		menuDialog = makeDialog(R.layout.dialog_menu);
		menuDialog.findViewById(R.id.menuSongs).setOnClickListener(listClick);
		menuDialog.findViewById(R.id.menuPlaylists).setOnClickListener(listClick);
		menuDialog.findViewById(R.id.menuSettings).setOnClickListener(new SettingsClickListener());
		actionDialog = makeDialog(R.layout.dialog_action);
		actionDialog.findViewById(R.id.action).setOnClickListener(new TrackActionClickListener());
		actionDialog.findViewById(R.id.update).setOnClickListener(new ItemUpdateClickListener());
		actionDialog.findViewById(R.id.cancel).setOnClickListener(new SecondaryDialogCancelClickListener());
		renameDialog = makeDialog(R.layout.dialog_rename);
		playlistNameEdit = renameDialog.findViewById(R.id.playlistName);
		renameDialog.findViewById(R.id.renameOk).setOnClickListener(new PlaylistRenameClickListener());
		renameDialog.findViewById(R.id.renameCancel).setOnClickListener(new DialogCancelClickListener());

		// The service is started before the first reload, which replaces MusicService.queue.
		startService(new Intent(this, MusicService.class));

		// From API 33 on, audio files need READ_MEDIA_AUDIO; earlier versions need
		// READ_EXTERNAL_STORAGE.
		String permission = apiLevel >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
		// Below API 23 permissions are granted at install time. Otherwise the list loads only when
		// the permission is held; if not, onRequestPermissionsResult loads it after a grant, and
		// until then trackList stays empty, so playMedia does nothing.
		if (apiLevel < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			reloadList(true);
		} else {
			requestPermissions(new String[]{permission}, 1);
		}

		// With ads stopped, the container is hidden and no banner is requested at all.
		if (isAdDisabled()) {
			adContainer.setVisibility(View.GONE);
		} else {
			bannerLayout = new LinearLayout(this);
			primaryBanner = new AdView(this);
			primaryBanner.setAdListener(new AdEventListener());
			bannerKind = 1;
			primaryBanner.loadAd(new AdRequest.Builder().build());
			onBannerStarted(bannerKind);
		}
		// The consent form is loaded only while no "adManager" choice has been stored;
		// ConsentFormCallback stores that choice once the form closes.
		if (!PreferenceManager.getDefaultSharedPreferences(this).contains("adManager")) {
			consentForm = new ConsentForm(this, new ConsentFormCallback());
			consentForm.load();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is not checked, and only the first result is read; a denial leaves the
		// list empty.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			reloadList(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume so a change made in settings applies to the next playMedia; a value
		// that isn't a number makes parseInt throw.
		streamMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("streamMode", "0"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options menu has one entry, so any selection opens the custom menu dialog.
		menuDialog.show();
		return true;
	}

	public static Dialog makeDialog(int layout) {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(layout);
		return dialog;
	}

	/** Songs: play it; playlists: open it; a playlist's songs: play that song. */
	public void onRowClicked(Long id) {
		// Here the id is a playlist id: the list switches to that playlist's songs instead of
		// playing anything.
		if (listMode == MODE_PLAYLISTS) {
			openPlaylistId = id;
			listMode = MODE_PLAYLIST_SONGS;
			reloadList(false);
		} else {
			// For songs and for a playlist's songs, the tag is a song id, which is played at once.
			playMedia(id, true);
		}
	}

	/**
	 * With rescan, copies the MediaStore's songs into musictable; then reads the songs, and the
	 * playlists or one playlist's songs, from the database and shows the list of listMode.
	 */
	public static void reloadList(boolean rescan) {
		// Both lists are built locally and swapped in whole below, so readers never see a list
		// that is only half filled.
		List<Track> tracks = new ArrayList<>();
		List<PlaylistItem> items = new ArrayList<>();
		synchronized (dbLock) {
			// Writable, because a rescan rewrites musictable.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				if (rescan) {
					// Only entries that MediaStore flags as music are copied; a null cursor leaves
					// musictable empty.
					Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
									MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION,
									MediaStore.Audio.Media.DATA},
							MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
					// The delete and every insert run in one transaction, so a throw before
					// setTransactionSuccessful rolls the whole table back.
					db.beginTransaction();
					try {
						db.delete("musictable", null, null);
						while (c != null && c.moveToNext()) {
							ContentValues values = new ContentValues();
							// The MediaStore id is kept as _ID so playlist records and the
							// session's media ids still match after a rescan.
							values.put("_ID", c.getLong(0));
							// Stored text keeps no apostrophe, as the playlist titles and SongIdConsistencyTask expect.
							values.put("TITLE", noApostrophe(c.getString(1)));
							values.put("ARTIST", noApostrophe(c.getString(2)));
							values.put("ALBUM", noApostrophe(c.getString(3)));
							values.put("TRACK", c.getInt(4));
							values.put("DURATION", c.getLong(5));
							values.put("DATA", c.getString(6));
							db.insert("musictable", null, values);
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
						if (c != null) {
							c.close();
						}
					}
				}
				// Sorting by title with _ID as a tiebreaker keeps the order stable for songs that
				// share a title.
				Cursor c = db.rawQuery("SELECT _ID, TITLE, ARTIST, ALBUM, DURATION, DATA FROM musictable ORDER BY TITLE, _ID", null);
				while (c.moveToNext()) {
					tracks.add(new Track(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4), c.getString(5)));
				}
				c.close();
				if (listMode == MODE_PLAYLISTS) {
					items = readPlaylists(db);
				} else if (listMode == MODE_PLAYLIST_SONGS) {
					// Records come back in insertion order, since _ID is the rowid and grows with
					// each insert.
					c = db.rawQuery("SELECT _ID, sID, TITLE FROM playlistrecord WHERE pID = ? ORDER BY _ID",
							new String[]{String.valueOf(openPlaylistId)});
					while (c.moveToNext()) {
						items.add(new PlaylistItem(openPlaylistId, c.getLong(0), c.getLong(1), c.getString(2)));
					}
					c.close();
				}
			} finally {
				// Closed after each reload; every method opens its own handle again.
				db.close();
			}
		}
		// The swap and the rebuild of the metadata cache and queue happen under the activity's
		// monitor, apart from dbLock.
		synchronized (activity) {
			trackList = tracks;
			playlistItems = items;
			MetadataCache.reset();
			List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
			for (Track track : tracks) {
				String mediaId = String.valueOf(track.id);
				MetadataCache.addSong(mediaId, track.title, track.artist, track.album, "", track.duration, TimeUnit.MILLISECONDS);
				// Each queue item's id is its index, so queue ids equal trackList positions.
				queue.add(new MediaSessionCompat.QueueItem(MetadataCache.metadata.get(mediaId).getDescription(), queue.size()));
			}
			MusicService.queue = queue;
		}

		// opened is true when the mode or the playlist changed. For example, going from the
		// playlists list to playlist 3 scrolls to row 0 with ScrollToEndTask, while reloading the
		// same playlist after an action centres actionPosition with ScrollCenterTask.
		boolean opened = listMode != shownMode || openPlaylistId != shownPlaylistId;
		shownMode = listMode;
		shownPlaylistId = openPlaylistId;
		if (listMode == MODE_SONGS) {
			// A new adapter is installed on every reload instead of notifying the old one.
			listAdapter = new RowAdapter();
			recyclerView.setAdapter(listAdapter);
		} else {
			PlaylistAdapter adapter = new PlaylistAdapter();
			listAdapter = adapter;
			recyclerView.setAdapter(listAdapter);
			scrollTargetPosition = opened ? 0 : actionPosition;
			handler.post(opened ? new ScrollToEndTask(adapter) : new ScrollCenterTask(adapter));
		}
		initialized = true;
	}

	public static String noApostrophe(String text) {
		// null becomes "", and each ' becomes U+2019, so "Don't" is stored as "Don’t".
		return text == null ? "" : text.replaceAll("'", "\u2019");
	}

	public static List<PlaylistItem> readPlaylists(SQLiteDatabase db) {
		List<PlaylistItem> items = new ArrayList<>();
		Cursor c = db.rawQuery("SELECT _ID, TITLE FROM playlist ORDER BY _ID", null);
		while (c.moveToNext()) {
			// recordId and songId are 0 for playlist rows; only playlistId and title matter there.
			items.add(new PlaylistItem(c.getLong(0), 0, 0, c.getString(1)));
		}
		c.close();
		return items;
	}

	/** Marks the list busy: while busy, rows consume every touch. */
	public static void setBusy(boolean value) {
		busy = value;
		if (listAdapter != null) {
			// Rebinding every row makes bind attach or clear the touch-consuming listener for the
			// new busy value.
			listAdapter.notifyDataSetChanged();
		}
	}

	public static void openActionDialog(long target, int position) {
		actionTarget = target;
		actionPosition = position;
		actionMode = listMode;
		((Button) actionDialog.findViewById(R.id.action)).setText(listMode == MODE_SONGS ? R.string.add_to_playlist
				: listMode == MODE_PLAYLISTS ? R.string.open : R.string.play);
		// Rename is offered only on playlists, matching updateItem.
		actionDialog.findViewById(R.id.update).setVisibility(listMode == MODE_PLAYLISTS ? View.VISIBLE : View.GONE);
		actionDialog.show();
	}

	/** On a song: add it to a playlist picked from the playlists or a new one; else as a tap on the row. */
	public static void runItemAction(final long target, int position, int mode) {
		actionDialog.dismiss();
		// Outside the song list the action is the same as tapping the row: open the playlist or
		// play the song.
		if (mode != MODE_SONGS) {
			rowClickHandler.onRowClicked(target);
			return;
		}
		final List<PlaylistItem> playlists;
		synchronized (dbLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try {
				playlists = readPlaylists(db);
			} finally {
				db.close();
			}
		}
		// The last entry is "new playlist". With 2 playlists, names has 3 entries, and picking
		// index 2 passes -1 to addToPlaylist.
		String[] names = new String[playlists.size() + 1];
		for (int i = 0; i < playlists.size(); i++) {
			names[i] = playlists.get(i).title;
		}
		names[playlists.size()] = activity.getString(R.string.new_playlist);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.add_to_playlist)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToPlaylist(which < playlists.size() ? playlists.get(which).playlistId : -1, target);
					}
				})
				.show();
	}

	/** Adds a song to a playlist; playlistId -1 makes a new playlist for it. */
	public static void addToPlaylist(long playlistId, long songId) {
		synchronized (dbLock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				if (playlistId < 0) {
					ContentValues values = new ContentValues();
					// The new name is the new_playlist string plus the count of playlists plus
					// one; with 2 playlists it ends in " 3".
					values.put("TITLE", activity.getString(R.string.new_playlist) + " " + (DatabaseUtils.queryNumEntries(db, "playlist") + 1));
					// insert returns the new row's id, which the song record then uses as pID.
					playlistId = db.insert("playlist", null, values);
				}
				// The song's stored fields are copied by INSERT … SELECT; a songId missing from
				// musictable inserts nothing.
				db.execSQL("INSERT INTO playlistrecord (pID, sID, TITLE, ALBUM, ARTIST, TRACK) SELECT ?, _ID, TITLE, ALBUM, ARTIST, TRACK FROM musictable WHERE _ID = ?",
						new Object[]{playlistId, songId});
			} finally {
				db.close();
			}
		}
	}

	/** On a playlist: opens the rename dialog. */
	public static void updateItem(long target) {
		actionDialog.dismiss();
		// Acts only when the dialog was opened on a playlist; actionPosition indexes playlistItems
		// to prefill the current title.
		if (actionMode == MODE_PLAYLISTS) {
			editingPlaylistId = target;
			playlistNameEdit.setText(playlistItems.get(actionPosition).title);
			renameDialog.show();
		}
	}

	/**
	 * Plays the song with this id (-1: the current song, or else the first), from where it was
	 * paused, or from seekRatio of its length after a seek.
	 */
	public static void playMedia(long id, boolean play) {
		// With no songs loaded, nothing changes, including the current player.
		if (trackList.isEmpty()) {
			return;
		}
		int index = -1;
		// The whole list is scanned without stopping, so with duplicate ids the last match is
		// used.
		for (int i = 0; i < trackList.size(); i++) {
			if (trackList.get(i).id == id) {
				index = i;
			}
		}
		// An unknown id, such as -1, falls back to the current song, or to index 0 before the
		// first play.
		if (index < 0) {
			index = Math.max(currentTrackIndex, 0);
		}
		Track track = trackList.get(index);
		long start = 0;
		// A pending seek wins: with seekRatio 0.25 and a 200000 ms song, playback starts at 50000
		// ms. Otherwise the same song resumes from playbackPosition, and any other song starts at
		// 0.
		if (seekRatio > 0) {
			start = (long) (seekRatio * track.duration);
		} else if (index == currentTrackIndex) {
			start = playbackPosition;
		}
		seekRatio = 0;
		pauseOnRelease = false;
		// Run directly rather than posted, so the old player is handled before the new one is
		// built.
		new PlayerReleaseTask().run();
		int streamType = streamMode == 0 ? AudioManager.STREAM_NOTIFICATION : AudioManager.STREAM_MUSIC;
		try {
			player = new MediaPlayer();
			// The stream type has to be set before prepare for MediaPlayer to use it.
			player.setAudioStreamType(streamType);
			player.setDataSource(track.path);
			// A blocking prepare on the calling thread; setVolume and seekTo come after it.
			player.prepare();
			player.setVolume(volume, volume);
			player.seekTo((int) start);
			// When a song ends, the next one plays; skip ignores this call while a user skip is
			// pending.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					skipToNext(true);
				}
			});
			if (play) {
				player.start();
			}
		} catch (IOException e) {
			play = false;
		}
		isPlaying = play;
		currentMediaId = track.id;
		currentTrackIndex = index;
		currentPosition = index;
		// In a playlist's songs, currentPosition moves to the playlist row holding this song, the
		// last one if it appears twice.
		for (int i = 0; listMode == MODE_PLAYLIST_SONGS && i < playlistItems.size(); i++) {
			if (playlistItems.get(i).songId == track.id) {
				currentPosition = i;
			}
		}
		playbackPosition = start;
		// Audio focus is requested and the session activated only when playback starts and the
		// service has a session.
		if (play && MusicService.mediaSession != null) {
			MusicService.audioManager.requestAudioFocus(MusicService.audioFocusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);
			MusicService.mediaSession.setActive(true);
		}
		updateSession(play ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
		handler.post(new ScrollToCenterTask());
	}

	/** Pauses and keeps the position for the next play of the same song. */
	public static void pausePlayback() {
		if (player != null) {
			// Saved so that the next playMedia of the same index resumes here.
			playbackPosition = player.getCurrentPosition();
			player.pause();
		}
		isPlaying = false;
		updateSession(PlaybackStateCompat.STATE_PAUSED);
	}

	public static void stopPlayback(boolean release, boolean pause) {
		pauseOnRelease = pause;
		isPlaying = false;
		// The position is reset, so the next play starts from the beginning.
		playbackPosition = 0;
		if (release) {
			// Release is posted to the handler rather than run inline; without release the player
			// is only paused and kept.
			handler.post(new PlayerReleaseTask());
		} else if (player != null) {
			player.pause();
		}
		updateSession(PlaybackStateCompat.STATE_STOPPED);
	}

	/** auto: the player completed a song; a completion while a user skip is pending does not advance. */
	public static void skipToNext(boolean auto) {
		skip(1, auto);
	}

	public static void skipToPrevious(boolean auto) {
		skip(-1, auto);
	}

	public static void skip(int step, boolean auto) {
		// A completion that arrives while a user skip is pending is dropped, and the flag is
		// cleared by the next non-dropped call.
		if (auto && skipRequested) {
			return;
		}
		skipRequested = false;
		if (trackList.isEmpty()) {
			return;
		}
		int size = trackList.size();
		// Reset so that a skip landing on the same index, as with a single song, restarts at 0
		// rather than resuming.
		playbackPosition = 0;
		// Forward starts from max(current, -1), backward from max(current, 0), and wrapping uses +
		// size and % size. With 5 songs: index 4 forward gives 0, -1 forward gives 0, and 0
		// backward gives 4.
		playMedia(trackList.get((Math.max(currentTrackIndex, step > 0 ? -1 : 0) + step + size) % size).id, true);
	}

	/** Publishes the state, the current song's metadata and the notification. */
	public static void updateSession(int state) {
		MusicService.updatePlaybackState(state);
		// The state is always published; metadata and the notification follow only when a session
		// exists and a song has been chosen.
		if (MusicService.mediaSession != null && currentMediaId >= 0) {
			MediaMetadataCompat metadata = MetadataCache.getMetadata(String.valueOf(currentMediaId));
			MusicService.mediaSession.setMetadata(metadata);
			MusicService.notificationManager.updateNotification(metadata, MusicService.playbackStateBuilder.build(),
					MusicService.mediaSession.getSessionToken());
		}
	}

	public static boolean isAdDisabled() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// AdEventListener sets admob_adstop to 1 after three ad clicks within half an hour, as
		// AdsTest checks.
		return p.getInt("admob_adstop", 0) == 1;
	}

	/** Shows the placeholder while the banner of this kind loads. */
	public static void onBannerStarted(int kind) {
		// Shows the container and its placeholder; a banner that loads later hides the
		// placeholder, as AdsTest checks.
		adContainer.setVisibility(View.VISIBLE);
		adPlaceholder.setVisibility(View.VISIBLE);
	}

	/** The last network of the waterfall failed: its banner goes, the placeholder stays. */
	public static void onSmaatoBannerFailed() {
		removeSmaatoBanner();
	}

	public static void detach(View view) {
		// Views that are null or not attached are ignored.
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public static void removePrimaryBanner() {
		// The field is nulled after detaching, so a null field means no banner of that kind is
		// held.
		detach(primaryBanner);
		primaryBanner = null;
	}

	public static void removeSecondaryBanner() {
		detach(secondaryBanner);
		secondaryBanner = null;
	}

	public static void removeFiveAd() {
		detach(fiveAdLayout);
		fiveAdLayout = null;
	}

	public static void removeInMobiBanner() {
		detach(inMobiBanner);
		inMobiBanner = null;
	}

	public static void removeSmaatoBanner() {
		detach(smaatoBannerView);
		smaatoBannerView = null;
	}
}
