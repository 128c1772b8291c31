/*
 * Application class that uses the multidex base and adds no startup work.
 */
package net.branolia.UsefulMusicPlayer;

import androidx.multidex.MultiDexApplication;

public class UsefulMusicPlayerApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
