/*
 * Persists one omidjs value under its key, then prunes the in-memory omidjs map and the matching
 * files. What it prunes depends on whether the task's timestamp still equals the storage's
 * lastUpdateTime. The disk write happens outside ResourceStorage.lock, the map changes happen
 * inside it, and file deletions happen after it is released.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;

public class EntryWriteTask implements Runnable {
    public final ResourceStorage owner;
    public final String key;
    public final String value;
    public final long timestamp;

    public EntryWriteTask(ResourceStorage rs, String key, String value, long timestamp) {
        this.owner = rs;
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // A failed write is reported and nothing is pruned.
        VoidResult saveResult = owner.storageRoot.storage.saveData(key, value.getBytes());
        if (!saveResult.ok) {
            owner.errorReporter.report(saveResult.error);
            return;
        }

        final ArrayList<String> oldKeys = new ArrayList<>();
        synchronized (owner.lock) {
            // A matching timestamp drops every other key and keeps only this one; otherwise the
            // task is stale, so the key it just wrote is removed and its file deleted.
            if (owner.lastUpdateTime == timestamp) {
                for (final String oldKey : owner.omidjsValues.keySet()) {
                    if (!oldKey.equals(key)) {
                        oldKeys.add(oldKey);
                    }
                }
            } else {
                oldKeys.add(key);
            }
            for (final String oldKey : oldKeys) {
                owner.omidjsValues.remove(oldKey);
            }
        }
        // Files are deleted after the lock is released, keeping disk IO out of the critical
        // section.
        for (final String oldKey : oldKeys) {
            owner.deleteFile(oldKey);
        }
    }
}
