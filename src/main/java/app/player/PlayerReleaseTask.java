/*
 * Releases the shared player while holding a lock on MainActivity.context, pausing it first when
 * pauseOnRelease is set.
 */
package app.player;

import net.branolia.UsefulMusicPlayer.MainActivity;

public final class PlayerReleaseTask implements Runnable {

	@Override
	public void run() {
		synchronized (MainActivity.context) {
			if (MainActivity.player != null) {
				if(MainActivity.pauseOnRelease) {
					MainActivity.player.pause();
				}
				MainActivity.player.release();
				// With the field null, a later run finds nothing to release.
				MainActivity.player = null;
			}
		}
	}
}
