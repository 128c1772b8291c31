/*
 * On confirmation, deletes the playlistrecord row whose _ID is the recordId of the item at the
 * adapter's pendingPosition, then removes that item from MainActivity.playlistItems and the
 * adapter.
 */
package app.player;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class PlaylistRecordDeleteConfirmListener implements DialogInterface.OnClickListener {
	public final MainActivity.PlaylistAdapter adapter;

	public PlaylistRecordDeleteConfirmListener(MainActivity.PlaylistAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		synchronized (MainActivity.dbLock) {
			SQLiteDatabase dbP = MainActivity.dbHelper.getWritableDatabase();
			try {
				int pos = adapter.pendingPosition;

				dbP.delete("playlistrecord", "_ID=" + MainActivity.playlistItems.get(pos).recordId,
						null);
			} finally {
				dbP.close();
				System.gc();
			}
		}

		// This runs after the lock is released, so pendingPosition must still name the item whose
		// row was deleted.
		MainActivity.playlistItems.remove(adapter.pendingPosition);
		adapter.notifyItemRemoved(adapter.pendingPosition);
	}
}
