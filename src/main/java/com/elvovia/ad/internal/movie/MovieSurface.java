/*
 * Wraps a TextureView and turns its SurfaceTexture lifecycle into Surface hand-offs to one
 * SurfaceCallback, posted to the Handler given with that callback. A consumer asks for a surface
 * with dispatchSurface; if no texture exists yet, the request is remembered in surfacePending and
 * fulfilled later from onSurfaceTextureAvailable. release and texture destruction detach the
 * current Surface under the lock, then post a runnable that stops the callback before freeing it.
 * All shared fields are read and written under one lock, and callbacks run outside it.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.ExceptionLogger;

public class MovieSurface implements TextureView.SurfaceTextureListener {
    private final String tag = MovieSurface.class.getName() + System.identityHashCode(this);
    public final TextureView textureView;
    private final ErrorLogger errorLogger;
    private final Object lock = new Object();
    // This needs to be synchronized
    private boolean surfacePending;
    private Handler handler;
    private SurfaceCallback listener;
    // This is null while no surface is available.
    private Surface surface;
    private SurfaceTexture surfaceTexture;

    public MovieSurface(final Context context, final ErrorLogger errorLogger) {
        this.errorLogger = errorLogger;
        textureView = new TextureView(context);
        // Register for the TextureView.SurfaceTextureListener interface notifications.
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * Clears any pending request, so a dispatchSurface made before a listener was set is not
     * delivered later.
     */
    public void setListener(final SurfaceCallback listener, final Handler handler) {
        synchronized (lock) {
            surfacePending = false;
            this.listener = listener;
            this.handler = handler;
        }
    }

    /**
     * Three cases: an existing surface is handed over again; a texture without a surface gets a
     * new Surface wrapped around it; with neither, the request is left pending and nothing is
     * posted.
     */
    public void dispatchSurface() {
        Surface localSurface;
        SurfaceCallback localListener;
        Handler localHandler;
        synchronized (this.lock) {
            if (this.surface != null) {
                this.surfacePending = false;
            } else {
                if (this.surfaceTexture == null) {
                    this.surfacePending = true;
                    return;
                } else {
                    this.surfacePending = false;
                    this.surface = new Surface(this.surfaceTexture);
                }
            }
            localSurface = this.surface;
            localListener = this.listener;
            localHandler = this.handler;
        }
        // Without a listener or handler the surface is still created and kept, but nobody is told.
        if (localListener != null && localHandler != null) {
            localHandler.post(new SurfaceSetRunnable(localListener, localSurface));
        }
    }

    /**
     * Releases the current surface, stopping the listener first when one is set.
     */
    public void release() {
        // The texture is kept, so a later dispatchSurface can build a fresh Surface from it.
        Surface localSurface;
        SurfaceCallback localListener;
        Handler localHandler;
        synchronized (this.lock) {
            localSurface = this.surface;
            if (localSurface == null) {
                return;
            }
            this.surface = null;
            localListener = this.listener;
            localHandler = this.handler;
        }
        // With a listener, stopping and freeing happen on its handler in that order; without one
        // the surface is freed at once.
        if (localListener != null && localHandler != null) {
            localHandler.post(new SurfaceReleaseRunnable(localListener, localSurface));
        } else {
            localSurface.release();
        }
    }

    /**
     * Creates a surface for the new texture and hands it to the listener
     * when a surface was requested before.
     *
     * @param surfaceTexture Surface created by TextureView.
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, int width, int height) {
        try {
            errorLogger.getClass();
            Surface localSurface;
            SurfaceCallback localListener;
            Handler localHandler;
            boolean localSurfacePending;
            synchronized (this.lock) {
                this.surfaceTexture = surfaceTexture;
                // A new Surface is made even if nobody asked, so a later dispatchSurface can reuse
                // it.
                localSurface = this.surface = new Surface(this.surfaceTexture);
                localSurfacePending = this.surfacePending;
                this.surfacePending = false;
                localListener = this.listener;
                localHandler = this.handler;
            }
            if (localListener != null && localHandler != null && localSurfacePending) {
                localHandler.post(new SurfaceAvailableRunnable(localListener, localSurface));
            }
        } catch (Throwable t) {
            errorLogger.getClass();
            ExceptionLogger.log(t);
        }
    }

    /**
     * Called when the surface size changes.
     *
     * @param surfaceTexture Surface created by TextureView.
     */
    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, int width,
            int height) {
        errorLogger.getClass();
    }

    /**
     * Invoked when the specified {@link SurfaceTexture} is about to be destroyed.
     * @param surfaceTexture Surface created by TextureView.
     * @return true if the TextureView should release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        try {
            errorLogger.getClass();
            Surface localSurface;
            SurfaceCallback localListener;
            Handler localHandler;
            synchronized (this.lock) {
                // A texture that is no longer the current one is left for the TextureView to
                // release by returning true.
                if (this.surfaceTexture != surfaceTexture) {
                    return true;
                }
                this.surfaceTexture = null;
                // With no surface to stop, only the texture reference is dropped and the
                // TextureView frees the texture.
                if (this.surface == null) {
                    return true;
                }
                localSurface = this.surface;
                this.surface = null;

                localListener = this.listener;
                localHandler = this.handler;
            }
            // Returning false keeps the texture alive for the posted runnable, which stops the
            // callback and then releases both surface and texture itself.
            if (localListener != null && localHandler != null) {
                localHandler.post(new SurfaceTextureReleaseRunnable(
                        localListener, localSurface, surfaceTexture));
                return false;
            } else {
                localSurface.release();
                return true;
            }
        } catch (Throwable t) {
            errorLogger.getClass();
            ExceptionLogger.log(t);
        }
        return true;
    }

    /**
     * Invoked when the specified {@link SurfaceTexture} is updated through
     * {@link SurfaceTexture.OnFrameAvailableListener#onFrameAvailable(SurfaceTexture)}.
     *
     * @param surfaceTexture Surface created by TextureView.
     */
    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    }

    public interface SurfaceCallback {
        void onSurfaceAvailable(Surface surface);

        void stop();
    }
}
