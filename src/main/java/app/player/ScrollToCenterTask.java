/*
 * Scrolls MainActivity.recyclerView to currentPosition plus half the visible span, clamped at 0,
 * and refreshes the list. Any exception ends the task silently, without scrolling.
 */
package app.player;

import androidx.recyclerview.widget.LinearLayoutManager;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class ScrollToCenterTask implements Runnable {
	@Override
	public void run() {
		try {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager)MainActivity.recyclerView.getLayoutManager();
			int centerPosition = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();
			// Example: with items 0 to 10 visible and currentPosition 40, the list scrolls to
			// position 45.
			int offsetPosition = MainActivity.currentPosition + centerPosition/2;
			if (offsetPosition < 0) {
				offsetPosition = 0;
			}
			MainActivity.recyclerView.getLayoutManager().scrollToPosition(offsetPosition);
			MainActivity.listAdapter.notifyDataSetChanged();
		} catch(Exception ex) {
		}
	}
}
