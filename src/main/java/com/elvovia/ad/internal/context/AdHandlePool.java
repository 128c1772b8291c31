/*
 * Hands out AdHandles while capping how many active handles share one ad's slot id. Handles are
 * kept through weak references, so the pool itself does not keep them alive.
 */
package com.elvovia.ad.internal.context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.util.WeakReferenceList;

import java.lang.ref.WeakReference;

public final class AdHandlePool {
    @NonNull
    public WeakReferenceList<AdHandle> handles = new WeakReferenceList<>();

    @Nullable
    public AdHandle obtainHandle(@NonNull Ad ad) {
        // Locking the pool makes the count and the add one step, so two concurrent callers cannot
        // both take the last free place.
        synchronized (this) {
            int count = 0;
            for (AdHandle h : handles.getAll()) {
                boolean active;
                synchronized (h) {
                    active = h.active;
                }
                if (active && h.ad.slotId.equals(ad.slotId)) {
                    count += 1;
                }
            }
            // Example: with maxHandles 2 and two active handles already on the slot, null is
            // returned. With maxHandles 0 a handle is never created.
            if (count < ad.maxHandles) {
                AdHandle h = new AdHandle(ad);
                handles.references.add(new WeakReference<>(h));
                return h;
            } else {
                return null;
            }
        }
    }
}
