/*
 * Delivers a Surface to a SurfaceCallback when run; MovieSurface posts it from dispatchSurface
 * when a surface is available.
 */
package com.elvovia.ad.internal.movie;

import android.view.Surface;

public class SurfaceSetRunnable implements Runnable {
    private final MovieSurface.SurfaceCallback callback;
    private final Surface surface;

    public SurfaceSetRunnable(final MovieSurface.SurfaceCallback callback, final Surface surface) {
        this.callback = callback;
        this.surface = surface;
    }

    @Override
    public void run() {
        this.callback.onSurfaceAvailable(this.surface);
    }
}
