package app.player;

import androidx.recyclerview.widget.LinearLayoutManager;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ScrollCenterTask implements Runnable {
	public ScrollCenterTask(MainActivity.PlaylistAdapter holder) {
		super();
	}
	@Override
	public void run() {
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager)MainActivity.recyclerView.getLayoutManager();
		int centerPosition = 0;
		// offset direction depends on which side of the visible range the target lies
		if(linearLayoutManager.i1() < MainActivity.scrollTargetPosition) {
			// The target lies below, so half the visible span is added to bring it toward the
			// middle.
			centerPosition = (linearLayoutManager.i1() - linearLayoutManager.d1())/2;
		} else {
			// The target lies above, so half the span is subtracted; e.g. a span of 10 moves
			// target 20 to 15.
			centerPosition = (linearLayoutManager.d1() - linearLayoutManager.i1())/2;
		}
		int offsetPosition = MainActivity.scrollTargetPosition + centerPosition;
		// Clamped because position -1 or below is not a valid list row.
		if (offsetPosition < 0) {
			offsetPosition = 0;
		}
		MainActivity.recyclerView.getLayoutManager().L0(offsetPosition);
		MainActivity.recyclerView.invalidate();
		MainActivity.listAdapter.notifyDataSetChanged();
	}
}
