/*
 * Wraps a callback and an error as a Runnable so the onError call can be posted to a handler and
 * run on that handler's thread, not the caller's.
 */
package com.elvovia.ad.internal.adselector;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.SelectionCallback;

public class ErrorNotifier implements Runnable {
    public final SelectionCallback callback;
    public final AdError error;

    public ErrorNotifier(SelectionCallback callback, AdError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        callback.onError(error);
    }
}
