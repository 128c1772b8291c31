/*
 * Owns the on-disk resource directory and its in-memory index: cache entries for primary and
 * secondary ads, the user setting, the current mua file and the loaded omidjs values. initialize
 * prepares the directory and wipes files when the stored SDK version differs. It then sorts the
 * remaining files by key type, deletes orphans and superseded copies, and loads the survivors into
 * the shared state. Shared fields are changed under lock while file writes happen outside it;
 * later writers re-check state under the lock before deleting the file they replace.
 */
package com.elvovia.ad.internal.storage;

import android.os.Handler;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.UserSetting;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.ad.SoundSetting;
import com.elvovia.ad.internal.cache.DiskCache;
import com.elvovia.ad.internal.handler.HandlerProvider;
import com.elvovia.ad.internal.util.Clock;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import lib.util.hash.HashUtil;

public class ResourceStorage {
    /**
     * Guards both entry maps and every field marked below as protected.
     */
    public final Object lock = new Object();

    /**
     * Cache entries keyed by file key: type-ordinal-2 keys loaded at start-up, plus entries
     * created for primary AdInfo lookups.
     */
    public final Map<String, DiskCache> primaryEntries;

    /**
     * The same for secondary ads, filled from type-ordinal-3 keys; deleteEntry removes entries
     * from this map only.
     */
    public final Map<String, DiskCache> secondaryEntries;

    public final StorageRoot storageRoot;

    public final HandlerProvider handlerProvider;

    public final Clock clock;

    public final ErrorLogger errorReporter;

    // The following values are protected by lock
    public UserSetting userSetting = UserSetting.DEFAULT;
    /**
     * Key of the user setting file currently on disk; after each successful save the old file is
     * deleted and this key is replaced.
     */
    public String userSettingKey = null;
    /**
     * File key and numeric id of the current mua file; MuaWriteTask replaces the key only when its
     * eventId equals muaId.
     */
    public String muaKey = null;
    public long muaId = 0L;
    public final Map<String, String> omidjsValues; // key: key of omidjs value in the filesystem, value: omidjs value
    /**
     * Wall-clock time of the last initialize; EntryWriteTask compares its own timestamp with this
     * value to decide which omidjs entries to drop.
     */
    public long lastUpdateTime = 0L;

    /**
     * Maps an ad to its cache entry and creates the entry lazily. The key is the primary or
     * secondary prefix, then a hash of the URL (or the escaped URL when hashing returns null),
     * then the first group captured by the suffix pattern if one is found.
     */
    public DiskCache getCacheFile(AdInfo adInfo) {
        String prefix = adInfo.primary ? "res-5." : "res-6.";

        String tag;
        String normalizedTag = HashUtil.hash(adInfo.url);
        if (normalizedTag == null) {
            // Each non-alphanumeric character becomes an underscore, e.g. a:b/c becomes a_b_c.
            tag = adInfo.url.replaceAll("[^a-zA-Z0-9]", "_"); // simple escape
        } else {
            tag = normalizedTag;
        }

        // append the part captured by the suffix pattern, if any
        Matcher matcher = KeyPattern.SUFFIX_PATTERN.matcher(adInfo.url);
        String audienceGroupId = matcher.find() ? matcher.group(1) : "";

        String key = prefix + tag + audienceGroupId;

        Map<String, DiskCache> entries = adInfo.primary ? this.primaryEntries : this.secondaryEntries;
        // Lookup and insert happen in one lock hold, so two callers asking for the same ad get the
        // same DiskCache; new entries start with companionExists false.
        synchronized (lock) {
            DiskCache result = entries.get(key);
            if (result == null) {
                result = createCacheFile(key, false);
                entries.put(key, result);
            }
            return result;
        }
    }

    /**
     * Builds a DiskCache from two StorageEntry objects in the same directory, one for the key and
     * one for its companion key, bound to the handler currently returned by handlerProvider.
     */
    public final DiskCache createCacheFile(String key, boolean companionExists) {
        DirectoryStorage storage = storageRoot.storage;
        StorageEntry movieEntry = new StorageEntry(storage, key, storage.errorLogger);
        String companionKey = KeyPattern.companionKey(key);
        StorageEntry companionEntry = new StorageEntry(storage, companionKey, storage.errorLogger);
        Handler handler = handlerProvider.getHandler();
        return new DiskCache(handler, movieEntry, companionEntry, companionExists);
    }

    /**
     * Returns the first failure it meets; on success the in-memory state reflects the files that
     * remained on disk.
     */
    public VoidResult initialize(final int versionCode) {
        DirectoryStorage storage = storageRoot.storage;

        // Prepare the data directory.
        VoidResult result;
        // Directory setup stops at the first failing step; each permission call passes false for
        // ownerOnly, which grants the permission to all users.
        try {
            if (!storage.directory.exists()) {
                if (!storage.directory.mkdirs()) {
                    result = VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_MKDIRS_FAILED,
                            "Data directory path: " + storage.directory.getAbsolutePath(), null));
                } else if (!storage.directory.setReadable(true, false)) {
                    result = VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_READABLE_FAILED,
                            "Data directory path: " + storage.directory.getAbsolutePath(), null));
                } else if (!storage.directory.setWritable(true, false)) {
                    result = VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_WRITABLE_FAILED,
                            "Data directory path: " + storage.directory.getAbsolutePath(), null));
                } else if (storage.directory.setExecutable(true, false)) {
                    result = VoidResult.success();
                } else {
                    result = VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_EXECUTABLE_FAILED,
                            "Data directory path: " + storage.directory.getAbsolutePath(), null));
                }
            } else {
                // An existing directory is accepted without checking its permissions.
                result = VoidResult.success();
            }
        } catch (SecurityException e) {
            result = VoidResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_INITIALIZE_SECURITY_EXCEPTION,
                    "Data directory path: " + storage.directory.getAbsolutePath(), e));
        }
        if (!result.ok) {
            return result;
        }

        // Check the SDK version file.
        Result<Boolean, AdError> needsWipe = storage.exists("sdk.version");
        // If the existence check itself fails, that error is returned just below.
        if (needsWipe.ok) {
            // needsWipe first holds whether the file exists; a missing version file counts as a mismatch.
            if (!needsWipe.value) {
                // SDK version file does not exist.
                needsWipe = Result.success(true);
            } else {
                // SDK version file exists. Check that the version is match.
                Result<ByteContent, AdError> versionData = storage.loadData("sdk.version");
                if (!versionData.ok) {
                    needsWipe = Result.failure(versionData.error);
                } else {
                    // The file content must equal the decimal versionCode exactly, e.g. 120 for
                    // versionCode 120; any other text, including extra whitespace, triggers a
                    // wipe.
                    boolean needsRemove = !versionData.value.asString().equals(versionCode + "");
                    needsWipe = Result.success(needsRemove);
                }
            }
        }
        if (!needsWipe.ok) {
            return VoidResult.failure(needsWipe.error);
        }
        if (needsWipe.value) {
            // Remove all files except user setting files, then save the current version.
            Result<List<String>, AdError> oldFileNames = storage.listFileNames();
            if (!oldFileNames.ok) {
                result = VoidResult.failure(oldFileNames.error);
            } else {
                for (String key : oldFileNames.value) {
                    // Keys of type ordinal 5, the same type gathered as user setting entries
                    // below, survive the wipe; every other file is deleted, and a failed delete is
                    // only reported.
                    if (KeyPattern.getKeyType(key).ordinal() == 5) {
                        continue;
                    }
                    deleteFile(key);
                }
                result = VoidResult.success();
            }
            if (!result.ok) {
                return result;
            }

            // The version file is written only after the wipe, so a process stopped midway wipes
            // again on the next start.
            VoidResult saveResult = storage.saveData("sdk.version", (versionCode + "").getBytes());
            if (!saveResult.ok) {
                return saveResult;
            }
        }

        // The directory is listed again because the wipe may have removed files.
        Result<List<String>, AdError> fileNames = storage.listFileNames();
        if (!fileNames.ok) {
            return VoidResult.failure(fileNames.error);
        }

        List<String> fileEntries = new ArrayList<>();
        List<String> queEntries = new ArrayList<>();
        List<String> companionEntries = new ArrayList<>();
        List<String> userSettingEntries = new ArrayList<>();
        List<String> muaEntries = new ArrayList<>();
        List<String> omidjsEntries = new ArrayList<>();
        List<String> unknownEntries = new ArrayList<>();

        // Removal task is divided into three parts:
        // 1. List all existing files and filter some.
        // 2. Do actual removal.
        // 3. Put files to be loaded into memory.

        for (String key : fileNames.value) {
            // Ordinal 1 and any other type not listed fall through to default, so those files stay
            // on disk and are not loaded.
            switch (KeyPattern.getKeyType(key).ordinal()) {
                case 0:
                    unknownEntries.add(key);
                    break;

                case 2:
                    fileEntries.add(key);
                    break;

                case 3:
                    queEntries.add(key);
                    break;

                case 4:
                    companionEntries.add(key);
                    break;

                case 5:
                    userSettingEntries.add(key);
                    break;

                case 6:
                    muaEntries.add(key);
                    break;

                case 7:
                    omidjsEntries.add(key);
                    break;

                default:
                    break;
            }
        }

        for (String companionKey : companionEntries) {
            // Dropping the last 8 characters of the companion key gives its base key; a companion
            // whose base is neither a primary nor a secondary file is deleted.
            String baseKey = companionKey.substring(0, companionKey.length() - 8);
            boolean valid = fileEntries.contains(baseKey) || queEntries.contains(baseKey);
            if (!valid) {
                // Companion file does not have corresponding base file.
                deleteFile(companionKey);
            }
        }

        // Files of unknown type (ordinal 0) are all deleted.
        for (String key : unknownEntries) {
            deleteFile(key);
        }

        // Restore user setting and remove unused user setting files.
        String userSettingKey = null;
        long userSettingTimestamp = 0;
        UserSetting userSetting = UserSetting.DEFAULT;

        for (String k : userSettingEntries) {
            // Unparsable names keep t at -1, which is below the starting threshold of 0, so they
            // are deleted; us-0 still passes.
            long t = -1L;
            if (k.startsWith("us-")) {
                try {
                    t = Long.parseLong(k.substring(3));
                } catch (NumberFormatException e) {
                    // not a number, treated as -1
                }
            }
            // Keeps the newest readable file; older ones are deleted. Of equal timestamps the last
            // one listed is kept.
            if (t < userSettingTimestamp) {
                // E.g. us-50 then us-100: us-50 is loaded first, then replaced and deleted when
                // us-100 loads; in the reverse order, us-50 is deleted at this check.
                deleteFile(k);
                continue;
            }

            // An unreadable file is deleted and leaves the current choice unchanged.
            Result<ByteContent, AdError> data = storage.loadData(k);
            if (!data.ok) {
                deleteFile(k);
                continue;
            }

            // The file kept so far is replaced by this newer or equally new one.
            if (userSettingKey != null) {
                deleteFile(userSettingKey);
            }
            userSettingKey = k;
            userSettingTimestamp = t;

            String settingStr = data.value.asString();
            SoundSetting soundSetting = SoundSetting.UNSPECIFIED;
            // Content is lines of key:value, and only soundEnabled is read; a line with no colon
            // or extra colons, or one holding an unknown enum name, is ignored.
            for (String s : settingStr.split("\n")) {
                String[] kvs = s.split(":");
                if (!(kvs.length == 2)) {
                    continue;
                }
                String key = kvs[0];
                String value = kvs[1];
                if (key.equals("soundEnabled")) {
                    try {
                        soundSetting = SoundSetting.valueOf(value);
                    } catch (Throwable th) {
                        // nop
                    }
                }
            }
            // Each accepted file rebuilds userSetting from scratch, so the last accepted file
            // decides it entirely.
            userSetting = new UserSetting(soundSetting);
        }

        String muaKey = null;
        long muaId = 0;

        for (String k : muaEntries) {
            long t;
            if (k.startsWith("mua-")) {
                try {
                    t = Long.parseLong(k.substring(4));
                } catch (NumberFormatException e) {
                    t = -1L;
                }
            } else {
                t = -1L;
            }
            // The same newest-wins rule as for user settings, starting from muaId 0: unparsable
            // names (-1) and unreadable files are deleted, and an equal or larger id replaces the
            // kept file and deletes it.
            if (t >= muaId) {
                Result<ByteContent, AdError> data = storage.loadData(k);
                if (data.ok) {
                    if (muaKey != null) {
                        deleteFile(muaKey);
                    }
                    muaKey = k;
                    muaId = t;
                    continue; // continue to avoid deleting this file
                }
            }
            deleteFile(k);
        }

        Map<String, String> omidjsValues = new HashMap<>();
        // Every readable omidjs file is kept, indexed by its file key; unreadable ones are
        // deleted.
        for (String key : omidjsEntries) {
            Result<ByteContent, AdError> data = storage.loadData(key);
            if (!data.ok) {
                deleteFile(key);
                continue;
            }
            omidjsValues.put(key, data.value.asString());
        }

        long currentTimestamp = System.currentTimeMillis();

        // All results are published in one lock hold, so readers that take the lock see either
        // none or all of the loaded state.
        synchronized (lock) {
            for (String key : fileEntries) {
                // Start-up entries record whether their companion file was found, unlike entries
                // created by getCacheFile.
                boolean existsCompanion = companionEntries.contains(KeyPattern.companionKey(key));
                this.primaryEntries.put(key, createCacheFile(key, existsCompanion));
            }

            for (String key : queEntries) {
                boolean existsCompanion = companionEntries.contains(KeyPattern.companionKey(key));
                this.secondaryEntries.put(key, createCacheFile(key, existsCompanion));
            }

            this.userSetting = userSetting;
            this.userSettingKey = userSettingKey;
            this.muaKey = muaKey;
            this.muaId = muaId;
            // putAll merges the values into the existing map instead of replacing it.
            this.omidjsValues.putAll(omidjsValues);
            this.lastUpdateTime = currentTimestamp;
        }
        return VoidResult.success();
    }

    /**
     * Forgets a secondary entry, then deletes its file and then its companion file, returning the
     * first failure; when the base file fails to delete, deleting the companion is not attempted.
     */
    public VoidResult deleteEntry(String fileKey) {
        synchronized (lock) {
            secondaryEntries.remove(fileKey);
        }

        Result<Boolean, AdError> deleteResult = storageRoot.storage.deleteFile(fileKey);
        if (!deleteResult.ok) {
            return VoidResult.failure(deleteResult.error);
        }

        String companionKey = KeyPattern.companionKey(fileKey);
        deleteResult = storageRoot.storage.deleteFile(companionKey);
        if (!deleteResult.ok) {
            return VoidResult.failure(deleteResult.error);
        }

        return VoidResult.success();
    }

    // Delete file and report a failure.
    public final void deleteFile(String key) {
        Result<Boolean, AdError> deleteResult = storageRoot.storage.deleteFile(key);
        if (!deleteResult.ok) {
            this.errorReporter.report(deleteResult.error);
        }
    }

    /**
     * Looks up a loaded value by the file key it would have on disk, omidjs- plus the URL hash;
     * returns null when no such file was loaded.
     */
    public String getOmidjsValue(String url) {
        String omidjsKey = "omidjs-" + HashUtil.hash(url);
        String result;
        synchronized (lock) {
            result = omidjsValues.get(omidjsKey);
        }
        return result;
    }


    /**
     * Starts with empty maps and default settings; initialize fills them from disk.
     */
    public ResourceStorage(StorageRoot storageRoot, HandlerProvider handlerProvider, Clock clock, ErrorLogger errorLogger) {
        this.primaryEntries = new HashMap<>();
        this.secondaryEntries = new HashMap<>();
        this.storageRoot = storageRoot;
        this.handlerProvider = handlerProvider;
        this.clock = clock;
        this.errorReporter = errorLogger;
        this.userSetting = UserSetting.DEFAULT;
        this.userSettingKey = null;
        this.muaKey = null;
        this.muaId = 0L;
        this.omidjsValues = new HashMap<>();
        this.lastUpdateTime = 0L;
    }

    /**
     * Updates the in-memory setting at once, then persists it on the handler thread; without a
     * handler the failure is only logged and the change lives in memory alone.
     */
    public void setUserSetting(final UserSetting setting) {
        synchronized (lock) {
            this.userSetting = setting;
        }

        Handler h = handlerProvider.getHandler();
        if (h == null) {
            this.errorReporter.log("fail to get IO thread handler");
            return;
        }
        h.post(new Runnable() {
            @Override
            public void run() {
                long nowTimestamp = System.currentTimeMillis();
                // Each save writes a new us-<millis> file, which initialize later ranks by that
                // number.
                String key = "us-" + nowTimestamp;
                byte[] data = setting.toString().getBytes();
                VoidResult saveResult = storageRoot.storage.saveData(key, data);
                if (!saveResult.ok) {
                    errorReporter.log("fail to save user setting with error " + saveResult.error.describe());
                } else {
                    final String oldKey;
                    // The new key becomes current, and the previous file is deleted, only after a
                    // successful write, so a failed save leaves the old file in place.
                    synchronized (lock) {
                        oldKey = userSettingKey;
                        userSettingKey = key;
                    }
                    if (oldKey != null) {
                        deleteFile(oldKey);
                    }
                }
            }
        });
    }

}
