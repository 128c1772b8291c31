/*
 * Scrolls MainActivity.recyclerView so that scrollTargetPosition lands near the middle of the
 * visible range, then invalidates the view and refreshes the whole list.
 */
package app.player;

import androidx.recyclerview.widget.LinearLayoutManager;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ScrollCenterTask implements Runnable {
	public ScrollCenterTask(MainActivity.PlaylistAdapter adapter) {
		super();
	}
	@Override
	public void run() {
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager)MainActivity.recyclerView.getLayoutManager();
		int centerPosition = 0;
		// offset direction depends on which side of the visible range the target lies
		if(linearLayoutManager.findLastVisibleItemPosition() < MainActivity.scrollTargetPosition) {
			// Half the visible span is added when the target lies below the view and subtracted
			// otherwise. Example: visible 10 to 20 with target 30 gives 5 and position 35; target
			// 3 gives -5 and position -2, which is clamped to 0.
			centerPosition = (linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition())/2;
		} else {
			centerPosition = (linearLayoutManager.findFirstVisibleItemPosition() - linearLayoutManager.findLastVisibleItemPosition())/2;
		}
		int offsetPosition = MainActivity.scrollTargetPosition + centerPosition;
		if (offsetPosition < 0) {
			offsetPosition = 0;
		}
		MainActivity.recyclerView.getLayoutManager().scrollToPosition(offsetPosition);
		MainActivity.recyclerView.invalidate();
		MainActivity.listAdapter.notifyDataSetChanged();
	}
}
