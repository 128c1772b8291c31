/*
 * Shared list of pending TaskEntry records guarded by lock. WorkerPool gives one queue to all its
 * workers, which remove and re-add entries under that same lock.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
    public final Object lock;
    public final List<TaskEntry> tasks;

    public final ErrorLogger sdk;

    public TaskQueue(ErrorLogger sdk) {
        this.sdk = sdk;
        this.lock = new Object();
        this.tasks = new ArrayList<>();
    }

    // Enqueues a new background task.
    public void enqueue(BackgroundTask task) {
        final TaskEntry entry = new TaskEntry(task, this.sdk);
        synchronized (this.lock) {
            this.tasks.add(entry);
        }
    }
}
