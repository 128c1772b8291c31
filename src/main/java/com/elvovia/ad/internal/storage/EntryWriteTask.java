package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;

/**
 * Saves an omidjs value; if lastUpdateTime still equals timestamp, all other in-memory omidjs
 * entries and their files are dropped, otherwise the just-saved file is treated as stale.
 */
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
        final ResourceStorage rs = owner;
        final String savedKey = key;
        final String savedValue = value;
        final long timestamp = this.timestamp;
        VoidResult r0 = rs.storageRoot.storage.saveData(savedKey, savedValue.getBytes());
        if (!r0.ok) {
            rs.errorReporter.report(r0.error);
            return;
        }

        final ArrayList<String> oldKeys = new ArrayList<>();
        synchronized (rs.lock) {
            // Keys are collected under lock but files are deleted outside it to keep disk I/O off
            // the lock.
            if (rs.lastUpdateTime == timestamp) {
                for (final String oldKey : rs.omidjsValues.keySet()) {
                    if (!oldKey.equals(savedKey)) {
                        oldKeys.add(oldKey);
                    }
                }
            } else {
                oldKeys.add(savedKey);
            }
            for (final String oldKey : oldKeys) {
                rs.omidjsValues.remove(oldKey);
            }
        }
        for (final String oldKey : oldKeys) {
            rs.deleteFile(oldKey);
        }
    }
}
