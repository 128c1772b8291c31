/*
 * Queue record pairing a BackgroundTask with its schedule. TaskWorker runs it once nextRunTime is
 * at or before now, so 0 means at once, and counts its retries in retryCount.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.ErrorLogger;

public class TaskEntry {
    public final BackgroundTask task;
    public final ErrorLogger sdk;
    public long nextRunTime;
    public int retryCount;

    public enum TaskResult {
        SUCCESS,
        TRY_AGAIN,
        GIVE_UP,
    }

    public TaskEntry(BackgroundTask task, ErrorLogger sdk) {
        this.task = task;
        this.sdk = sdk;
        this.nextRunTime = 0;
        this.retryCount = 0;
    }
}
