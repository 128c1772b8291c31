package app.player;

import android.content.DialogInterface;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ItemMoveConfirmListener implements DialogInterface.OnClickListener {
	public final MainActivity.PlaylistAdapter viewHolder;

	public ItemMoveConfirmListener(MainActivity.PlaylistAdapter holder) {
		viewHolder = holder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Removing and reinserting at the same position redraws the row without changing the data.
		viewHolder.notifyItemRemoved(viewHolder.pendingPosition);
		viewHolder.notifyItemInserted(viewHolder.pendingPosition);
	}
}
