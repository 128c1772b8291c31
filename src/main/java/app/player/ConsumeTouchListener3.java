/*
 * Consumes each touch event by returning true, keeping it from the view's own touch and click
 * handling.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;

import net.branolia.UsefulMusicPlayer.MainActivity;

public class ConsumeTouchListener3 implements View.OnTouchListener {

    public ConsumeTouchListener3(MainActivity.RowAdapter adapter) {}
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	return true;
    }
}
