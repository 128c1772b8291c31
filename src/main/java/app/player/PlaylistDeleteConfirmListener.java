/*
 * On confirmation, deletes the playlist row whose _ID is the playlistId of the item at the
 * adapter's pendingPosition, then removes that item from MainActivity.playlistItems and the
 * adapter.
 */
package app.player;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class PlaylistDeleteConfirmListener implements DialogInterface.OnClickListener {
	public final MainActivity.PlaylistAdapter adapter;

	public PlaylistDeleteConfirmListener(MainActivity.PlaylistAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		synchronized (MainActivity.dbLock) {
			SQLiteDatabase dbP = MainActivity.dbHelper.getWritableDatabase();
			try {
				int pos = adapter.pendingPosition;

				dbP.delete("playlist", "_ID=" + MainActivity.playlistItems.get(pos).playlistId,
						null);
			} finally {
				// The database is closed even if delete throws; the exception then propagates, and
				// the in-memory list stays unchanged.
				dbP.close();
				System.gc();
			}
		}
		MainActivity.playlistItems.remove(adapter.pendingPosition);
		adapter.notifyItemRemoved(adapter.pendingPosition);
	}
}
