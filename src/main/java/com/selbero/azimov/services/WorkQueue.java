package com.selbero.azimov.services;

import android.os.Process;

import com.selbero.azimov.util.Log;

import java.util.LinkedList;

/**
 * A queue of {@link Task}s run in order by a fixed number of background threads.
 */
public class WorkQueue {

    private static final String TAG = WorkQueue.class.getSimpleName();

    private final int mThreadPriority;
    private final int mNbThreads;
    private final LinkedList<Task> mQueue = new LinkedList<Task>();
    private final LinkedList<Task> mRunning = new LinkedList<Task>();
    private int mNbWorkers = 0;

    /**
     * @param threadPriority the android.os.Process priority of the worker threads
     * @param nbThreads      the number of tasks run at the same time
     */
    public WorkQueue(int threadPriority, int nbThreads) {
        mThreadPriority = threadPriority;
        mNbThreads = Math.max(1, nbThreads);
    }

    /**
     * Queue a task, it will be run on a background thread.
     */
    public void executeTask(Task task) {
        synchronized (mQueue) {
            mQueue.addLast(task);
            if (mNbWorkers < mNbThreads) {
                mNbWorkers++;
                new Worker().start();
            }
        }
    }

    /**
     * @return the number of tasks running
     */
    public int getActive() {
        synchronized (mQueue) {
            return mRunning.size();
        }
    }

    /**
     * @return the number of tasks waiting to be run
     */
    public int getNumTasksInQueue() {
        synchronized (mQueue) {
            return mQueue.size();
        }
    }

    /**
     * @return the waiting or running task working on the given key, or null
     */
    public Task getTaskScheduled(String key) {
        if (key == null) {
            return null;
        }
        synchronized (mQueue) {
            for (Task task : mRunning) {
                if (key.equals(task.getTaskKey())) {
                    return task;
                }
            }
            for (Task task : mQueue) {
                if (key.equals(task.getTaskKey())) {
                    return task;
                }
            }
        }
        return null;
    }

    private class Worker extends Thread {

        @Override
        public void run() {
            Process.setThreadPriority(mThreadPriority);
            while (true) {
                Task task;
                synchronized (mQueue) {
                    if (mQueue.isEmpty()) {
                        mNbWorkers--;
                        return;
                    }
                    task = mQueue.removeFirst();
                    mRunning.add(task);
                }
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, "task failed", t);
                } finally {
                    synchronized (mQueue) {
                        mRunning.remove(task);
                    }
                }
            }
        }
    }
}
