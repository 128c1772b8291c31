/*
 * Stops a SurfaceCallback and then releases the Surface it used, in that order, when run on the
 * handler MovieSurface posts it to.
 */
package com.elvovia.ad.internal.movie;

import android.view.Surface;

public class SurfaceReleaseRunnable implements Runnable {
    private final MovieSurface.SurfaceCallback callback;
    private final Surface surface;

    public SurfaceReleaseRunnable(final MovieSurface.SurfaceCallback callback, final Surface surface) {
        this.callback = callback;
        this.surface = surface;
    }

    @Override
    public void run() {
        this.callback.stop();
        this.surface.release();
    }
}
