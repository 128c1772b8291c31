package com.elvovia.ad.internal.storage;

import com.elvovia.ad.ErrorLogger;

import java.io.File;

public class StorageRoot {
    public final DirectoryStorage storage;

    public StorageRoot(File rootDirectory, ErrorLogger errorReporter) {
        // All storage lives in a fixed "com.elvovia" subdirectory of the given root.
        File f = new File(rootDirectory, "com.elvovia");
        this.storage = new DirectoryStorage(f, errorReporter);
    }

}
