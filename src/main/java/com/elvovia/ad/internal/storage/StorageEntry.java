/*
 * Binds a DirectoryStorage to one file name within it, along with a Logger; all three fields are
 * fixed at construction.
 */
package com.elvovia.ad.internal.storage;

import com.elvovia.ad.Logger;

public class StorageEntry {

    public final DirectoryStorage storage;
    public final String fileName;

    public final Logger logger;

    public StorageEntry(DirectoryStorage storage, String fileName, Logger logger) {
        this.storage = storage;
        this.fileName = fileName;
        this.logger = logger;
    }
}
