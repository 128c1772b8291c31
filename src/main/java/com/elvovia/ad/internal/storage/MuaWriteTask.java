/*
 * Saves data under "mua-" plus eventId, then, under ResourceStorage.lock, makes that file current
 * only if eventId still equals rs.muaId. Whichever file is no longer in use, the previous one or
 * this new one, is deleted outside the lock.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.internal.util.VoidResult;

public class MuaWriteTask implements Runnable {

    public byte[] data;
    public long eventId;
    public ResourceStorage owner;

    @Override
    public void run() {
        byte[] savedData = this.data;
        long eventId = this.eventId;
        ResourceStorage rs = owner;
        String key = "mua-" + eventId;
        VoidResult saveResult = rs.storageRoot.storage.saveData(key, savedData);
        if (!saveResult.ok) {
            rs.errorReporter.report(saveResult.error);
            return;
        }

        final String oldKey;
        synchronized (rs.lock) {
            // E.g. muaId 7 and muaKey mua-3 with eventId 7 make mua-7 current and delete mua-3;
            // with eventId 6, the new mua-6 file is deleted instead.
            if (rs.muaId == eventId) {
                oldKey = rs.muaKey;
                rs.muaKey = key;
            } else {
                oldKey = key;
            }
        }
        if (oldKey != null) {
            rs.deleteFile(oldKey);
        }
    }

}
