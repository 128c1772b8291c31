/*
 * Passes the clicked view's tag to MainActivity.rowClickHandler.onRowClicked; the tag must be a
 * Long, or the cast throws ClassCastException.
 */
package app.player;

import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class TagClickListener implements View.OnClickListener {

	public TagClickListener(MainActivity.RowAdapter adapter) {}
	
	@Override
	public void onClick(View v) {
		MainActivity.rowClickHandler.onRowClicked((Long) v.getTag());
	}
}
