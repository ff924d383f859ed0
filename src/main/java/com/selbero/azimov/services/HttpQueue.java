package com.selbero.azimov.services;

import android.os.Process;

/**
 * The queue on which the app's HTTP requests are run.
 */
public class HttpQueue extends WorkQueue {

    private static final int NB_THREADS = 4;

    private static HttpQueue sInstance;

    private HttpQueue() {
        super(Process.THREAD_PRIORITY_BACKGROUND, NB_THREADS);
    }

    public static synchronized HttpQueue getInstance() {
        if (sInstance == null) {
            sInstance = new HttpQueue();
        }
        return sInstance;
    }

    /**
     * Run a task (most often an {@link HttpRequest}) on the HTTP queue.
     */
    public static void addTask(Task task) {
        getInstance().executeTask(task);
    }
}
