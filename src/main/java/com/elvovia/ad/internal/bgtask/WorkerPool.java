/*
 * Creates numThreads TaskWorkers, each on its own HandlerThread, all draining one shared
 * TaskQueue.
 */
package com.elvovia.ad.internal.bgtask;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.util.Clock;

import java.util.ArrayList;
import java.util.List;

public class WorkerPool {
    public final TaskQueue queue;

    // All workers.
    public final List<TaskWorker> workers;

    public WorkerPool(int numThreads, Clock clock, ErrorLogger sdk) {
        this.queue = new TaskQueue(sdk);
        this.workers = new ArrayList<>(numThreads);

        for (int i = 0; i < numThreads; i++) {
            final TaskWorker worker = new TaskWorker(i, this.queue, clock, sdk);
            this.workers.add(worker);
        }
    }

    /**
     * Makes every queued task due now, including tasks waiting out a retry backoff, then wakes the
     * workers so they run them.
     */
    public void rescheduleAll() {
        synchronized (this.queue.lock) {
            for (TaskEntry entry : this.queue.tasks) {
                entry.nextRunTime = 0L;
            }
        }
        this.notifyWorkers();
    }

    /**
     * Posts a ProcessTasksRunnable to each worker's handler; with zero workers nothing runs.
     */
    public final void notifyWorkers() {
        for (TaskWorker worker : this.workers) {
            final Runnable r = new ProcessTasksRunnable(worker);
            worker.handler.post(r);
        }
    }
}
