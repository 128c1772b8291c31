/*
 * Click handler that passes the shared MainActivity.actionTarget to updateItem; the target must be
 * set first.
 */
package app.player;

import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class ItemUpdateAltClickListener implements View.OnClickListener {
	@Override
	public void onClick(View view) {
		MainActivity.updateItem(MainActivity.actionTarget);
	}
}
