/*
 * Stops a SurfaceCallback, then releases its Surface and finally the SurfaceTexture; MovieSurface
 * posts it when the texture is destroyed and tells the TextureView not to free the texture itself.
 */
package com.elvovia.ad.internal.movie;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class SurfaceTextureReleaseRunnable implements Runnable {
    private final MovieSurface.SurfaceCallback callback;
    private final Surface surface;
    private final SurfaceTexture texture;

    public SurfaceTextureReleaseRunnable(final MovieSurface.SurfaceCallback callback, final Surface surface, final SurfaceTexture texture) {
        this.callback = callback;
        this.surface = surface;
        this.texture = texture;
    }

    @Override
    public void run() {
        this.callback.stop();
        // The surface wraps the texture, so it is released before the texture it was built on.
        this.surface.release();
        this.texture.release();
    }
}
