/*
 * Consumes every touch on the view it is set on by returning true, so the view's own touch and
 * click handling never sees the event.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ConsumeTouchListener implements View.OnTouchListener {

    public ConsumeTouchListener(MainActivity.RowAdapter adapter) {}
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
