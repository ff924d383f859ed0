package com.pritelor.core.util;

import android.support.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs tasks one at a time on a single-thread executor. Task exceptions are logged and never reach
 * the caller.
 */
public final class QueuedThread {

    public interface IQueuedTask {
        /**
         * Called on a seperate thread to execute the operation.
         *
         * If this throws an exception it will be caught in {@link com.pritelor.core.util.QueuedThread#process(com.pritelor.core.util.QueuedThread.IQueuedTask)}.
         */
        void call() throws Exception;
    }

    private final String mName;
    private final Object mExecSync = new Object();

    private ExecutorService mExecutor;

    private final class Task implements Callable<Object> {

        private final IQueuedTask mQueuedTask;

        public Task(IQueuedTask queuedTask) {
            mQueuedTask = queuedTask;
        }

        @Override
        public Object call() throws Exception {
            // process catches everything, so the Future always completes normally with the task as
            // its result.
            process(mQueuedTask);
            return mQueuedTask;
        }
    }

    /**
     * Initializes a new queued thread for use.
     *
     * @param name A name used to identify the thread in log output.
     */
    public QueuedThread(@NonNull String name) {
        mName = name;
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Processes a single task.
     *
     * @param task the current task
     */
    private void process(IQueuedTask task) {
        try {
            task.call();
        } catch (Throwable t) {
            Log.e(mName, task.toString(), t);
        }
    }

    /**
     * Schedules a task on this queued thread and waits for it to finish.
     * If an exception is thrown by the execution method it will be
     * logged to {@link android.util.Log}.
     *
     * @param task the task to schedule
     */
    public void enqueue(@NonNull IQueuedTask task) {
        // Blocks the caller until the task finishes. Enqueueing from inside a task on the same
        // QueuedThread would wait forever on its own single thread.
        Future<?> futureReturn;
        synchronized (mExecSync) {
            futureReturn = mExecutor.submit(new Task(task));
        }
        try {
            // A task cancelled by resetMessageQueue or interrupt makes get throw
            // CancellationException. It is printed here, so the waiting caller returns.
            Object returnObj = futureReturn.get();
            System.out.println("returned :"+returnObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all scheduled queued tasks.
     */
    public void resetMessageQueue() {
        // shutdownNow also interrupts the running task. Pending futures are cancelled so blocked
        // enqueue callers return. A fresh executor is created so later enqueue calls work.
        synchronized (mExecSync) {
            for (Runnable pending : mExecutor.shutdownNow()) {
                if (pending instanceof Future) {
                    ((Future<?>) pending).cancel(false);
                }
            }
            mExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Removes all tasks, and interrupts the queue
     */
    public void interrupt() {
        // No new executor is made. Later enqueue calls throw RejectedExecutionException from
        // submit until resetMessageQueue is called.
        synchronized (mExecSync) {
            for (Runnable pending : mExecutor.shutdownNow()) {
                if (pending instanceof Future) {
                    ((Future<?>) pending).cancel(false);
                }
            }
        }
    }

}
