/*
 * On dialog confirmation, reports the adapter's item at pendingPosition as removed and then
 * inserted again, so that row is rebound in place; MainActivity.playlistItems is not changed.
 */
package app.player;

import android.content.DialogInterface;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ItemMoveConfirmListener implements DialogInterface.OnClickListener {
	public final MainActivity.PlaylistAdapter adapter;

	public ItemMoveConfirmListener(MainActivity.PlaylistAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		adapter.notifyItemRemoved(adapter.pendingPosition);
		adapter.notifyItemInserted(adapter.pendingPosition);
	}
}
