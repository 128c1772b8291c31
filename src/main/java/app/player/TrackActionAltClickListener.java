/*
 * Runs MainActivity.runItemAction with the shared actionTarget, actionPosition and actionMode,
 * which must be set before the click.
 */
package app.player;

import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class TrackActionAltClickListener implements View.OnClickListener {
	@Override
	public void onClick(View view) {
		MainActivity.runItemAction(MainActivity.actionTarget, MainActivity.actionPosition, MainActivity.actionMode);
	}
}
