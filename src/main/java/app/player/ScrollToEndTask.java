/*
 * Scrolls MainActivity.recyclerView to the top, then to getItemCount(), then to
 * scrollTargetPosition plus half the visible span, refreshing the whole list after each scroll.
 */
package app.player;

import androidx.recyclerview.widget.LinearLayoutManager;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ScrollToEndTask implements Runnable {
	public ScrollToEndTask(MainActivity.PlaylistAdapter adapter) {
		super();
	}
	@Override
	public void run() {
		MainActivity.recyclerView.getLayoutManager().scrollToPosition( 0 );
		MainActivity.listAdapter.notifyDataSetChanged();
		MainActivity.recyclerView.getLayoutManager().scrollToPosition( MainActivity.listAdapter.getItemCount() );
		MainActivity.listAdapter.notifyDataSetChanged();
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager)MainActivity.recyclerView.getLayoutManager();
		int centerPosition = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();
		// The visible span is read from the layout as it stands when the task runs. Example: with
		// items 0 to 8 visible and target 20, the list scrolls to 24; a negative result is clamped
		// to 0.
		int offsetPosition = MainActivity.scrollTargetPosition + centerPosition/2;
		if (offsetPosition < 0) {
			offsetPosition = 0;
		}
		MainActivity.recyclerView.getLayoutManager().scrollToPosition(offsetPosition);
		MainActivity.recyclerView.invalidate();
		MainActivity.listAdapter.notifyDataSetChanged();
	}
}
