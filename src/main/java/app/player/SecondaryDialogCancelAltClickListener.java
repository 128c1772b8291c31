/*
 * Click handler that cancels the shared MainActivity.actionDialog, whichever view it is attached
 * to.
 */
package app.player;

import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class SecondaryDialogCancelAltClickListener implements View.OnClickListener {
	@Override
	public void onClick(View view) {
		MainActivity.actionDialog.cancel();
	}
}
