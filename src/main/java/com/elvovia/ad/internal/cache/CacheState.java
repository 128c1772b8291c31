/*
 * Holds the current CachedConfig behind a lock and replaces it through Updater functions. Each
 * update records the new state in a weak history and, after leaving the lock, tells registered
 * MediaConfigListeners when the media config has changed to a non-null one.
 */
package com.elvovia.ad.internal.cache;

import com.elvovia.ad.internal.util.WeakList;

import java.lang.ref.WeakReference;
import java.util.List;

public class CacheState {
    public interface Updater {
        CachedConfig apply(CachedConfig cachedConfig);
    }

    public final Object lock;
    public CachedConfig state;
    public WeakList<CachedConfig> history;
    public WeakList<MediaConfigListener> listeners;

    public CacheState(final CachedConfig initialState) {
        this.lock = new Object();
        this.state = initialState;
        this.history = new WeakList<>();
        this.history.references.add(new WeakReference<>(initialState));
        this.listeners = new WeakList<>();
    }

    public void update(Updater updater) {
        final CachedConfig oldState;
        final CachedConfig newState;
        final List<MediaConfigListener> snapshot;
        synchronized (lock) {
            oldState = state;
            newState = updater.apply(state);
            state = newState;
            history.references.add(new WeakReference<>(newState));
            // take the snapshot of the listeners while holding the lock
            snapshot = listeners.toList();
        }
        // The comparison is by reference, not equals: listeners fire only when the updater
        // returned a different MediaConfig instance, and never for null. Listeners run outside the
        // lock, so the lock is not held while they execute.
        if (oldState.mediaConfig != newState.mediaConfig && newState.mediaConfig != null) {
            for (final MediaConfigListener listener : snapshot) {
                listener.onChanged(newState.mediaConfig);
            }
        }
    }

    public CachedConfig getState() {
        synchronized (lock) {
            return state;
        }
    }
}
