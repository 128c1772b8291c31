package app.player;

import android.content.DialogInterface;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ItemReinsertConfirmListener implements DialogInterface.OnClickListener {
	public final MainActivity.PlaylistAdapter viewHolder;

	public ItemReinsertConfirmListener(MainActivity.PlaylistAdapter holder) {
		viewHolder = holder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancelling the delete removes and reinserts the row at the same place, so a swiped row
		// redraws in place.
		viewHolder.notifyItemRemoved(viewHolder.pendingPosition);
		viewHolder.notifyItemInserted(viewHolder.pendingPosition);
	}
}
