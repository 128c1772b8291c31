/*
 * Hands a Surface to a SurfaceCallback when run; MovieSurface posts it to the callback's handler
 * once a texture arrives for a pending request.
 */
package com.elvovia.ad.internal.movie;

import android.view.Surface;

public class SurfaceAvailableRunnable implements Runnable {
    private final MovieSurface.SurfaceCallback callback;
    private final Surface surface;

    public SurfaceAvailableRunnable(final MovieSurface.SurfaceCallback callback, final Surface surface) {
        this.callback = callback;
        this.surface = surface;
    }

    @Override
    public void run() {
        this.callback.onSurfaceAvailable(this.surface);
    }
}
