/*
 * Click handler that cancels MainActivity.renameDialog, whichever view it is attached to.
 */
package app.player;

import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class DialogCancelClickListener implements View.OnClickListener {
	@Override
	public void onClick(View view) {
		MainActivity.renameDialog.cancel();
	}
}
