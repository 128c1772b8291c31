/*
 * Fills a CacheImageView with the decoded bitmap by posting setImageBitmap to the view's handler;
 * errors are ignored, so the view stays as it was.
 */
package com.elvovia.ad.internal.cache;

import android.graphics.Bitmap;

import com.elvovia.ad.internal.AdError;

public class ImageViewListener implements ImageCache.LoadCallback {
    public final CacheImageView imageView;

    public ImageViewListener(final CacheImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onBitmap(final Bitmap bitmap) {
        // onBitmap already runs from a posted BitmapDispatch on the main handler, so this posts a
        // second time to the same handler.
        imageView.handler.post(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onError(AdError error) {
    }

}
