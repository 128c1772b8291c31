package com.elvovia.ad.internal.bgtask;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.ExceptionLogger;
import com.elvovia.ad.LoadState;
import com.elvovia.ad.internal.util.Clock;

public class TaskWorker {
    public final String name;
    public final TaskQueue queue;
    public final Clock clock;
    public final ErrorLogger sdk;
    public final HandlerThread thread;
    public Handler handler;

    public Long wakeUpTime;

    public TaskWorker(int index, TaskQueue queue, Clock clock, ErrorLogger sdk) {
        this.name = TaskWorker.class.getName() + ":" + index;

        this.queue = queue;
        this.clock = clock;
        this.sdk = sdk;

        final HandlerThread thread = new HandlerThread(name);
        thread.start();
        this.thread = thread;

        this.handler = new Handler(thread.getLooper());
        this.wakeUpTime = null;
    }

    /**
     * Runs every task that is ready, then schedules one wake-up for the earliest future task. The
     * method returns without scheduling anything when the queue is empty.
     */
    public static void processTasks(TaskWorker worker, boolean calledFromWakeUpRunnable) {
        final TaskEntry.TaskResult success = TaskEntry.TaskResult.SUCCESS;
        final TaskEntry.TaskResult tryAgain = TaskEntry.TaskResult.TRY_AGAIN;
        final TaskEntry.TaskResult giveUp = TaskEntry.TaskResult.GIVE_UP;
        TaskSelection selection;
        long now;

        if (calledFromWakeUpRunnable) {
            // The wake-up that called this has already fired, so it must be cleared; otherwise it
            // would block a new wake-up being scheduled below.
            worker.wakeUpTime = null;
        }

        // Run this loop until TaskSelection.entry is null.
        // In the end of the loop, we schedule the next run to a handler,
        // so that the worker can handle a task that is scheduled in the future, too.
        while (true) {
            now = worker.clock.getCurrentTimeMillis();

            // Select next task to execute.
            // If no task is ready yet, the earliest run time becomes the desired wake-up time.
            synchronized (worker.queue.lock) {
                if (worker.queue.tasks.isEmpty()) {
                    selection = null;
                } else {
                    TaskEntry bestEntry = null;

                    for (TaskEntry entry : worker.queue.tasks) {
                        if (entry.nextRunTime <= now) {
                            // the task can run.
                            // if no best task is selected, select it.
                            // or if the selected task is less important, update the selection.
                            if (bestEntry == null || entry.task.requestType.value < bestEntry.task.requestType.value) {
                                bestEntry = entry;
                            }
                        }
                    }

                    if (bestEntry == null) {
                        // no task to run now. instead calculate the desired future wake up time.
                        long bestTimeMs = worker.queue.tasks.get(0).nextRunTime;
                        for (TaskEntry e : worker.queue.tasks) {
                            bestTimeMs = Math.min(bestTimeMs, e.nextRunTime);
                        }
                        selection = new TaskSelection(null, bestTimeMs);
                    } else {
                        // selected a task to run.
                        worker.queue.tasks.remove(bestEntry);
                        selection = new TaskSelection(bestEntry, 0L);
                    }
                }
            }

            if (selection == null) {
                return;
            }

            if (selection.entry == null) {
                // no task is ready yet; schedule a wake up below.
                break;
            }

            TaskEntry.TaskResult result;
            boolean succeeded = false;
            boolean threw = false;
            try {
                // The LoadState is marked as done loading only on success. A task that gives up
                // leaves loading unchanged here.
                if (selection.entry.task.execute()) {
                    final LoadState s = selection.entry.task.session;
                    if (s != null) {
                        synchronized (s.lock) {
                            s.loading = false;
                        }
                    }
                    succeeded = true;
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
                threw = true;
            }
            if (succeeded) {
                result = success;
            } else if (!threw && selection.entry.retryCount < 3) {
                result = tryAgain;
            } else {
                selection.entry.task.release();
                result = giveUp;
            }
            if (result == tryAgain) {
                final int newRetryCount = selection.entry.retryCount + 1;
                // The next retry interval is 1min * 2^retry_count = 60,000ms * 2^retry_count.
                selection.entry.nextRunTime = now + (60000L << selection.entry.retryCount);
                selection.entry.retryCount = newRetryCount;

                synchronized (worker.queue.lock) {
                    // Put back this entry into the queue, to be executed later.
                    worker.queue.tasks.add(selection.entry);
                }
            }
            // Keep looping until no task is ready to run.
        }

        final long newWakeUpTime = selection.wakeUpTime;

        // An earlier wake-up that is already pending covers this one. This works because a wake-up
        // always runs the whole loop again.
        if (worker.wakeUpTime != null && worker.wakeUpTime <= newWakeUpTime) {
            // There is already a scheduled wake up that happens no later than newWakeUpTime.
            // Don't do anything.
        } else {
            worker.wakeUpTime = newWakeUpTime;
            final WakeUpRunnable wakeUp = new WakeUpRunnable(worker);
            // Never a negative delay, even if the earliest run time has already passed.
            final long t = Math.max(newWakeUpTime - now, 0);
            worker.handler.postDelayed(wakeUp, t);
        }
    }
}
