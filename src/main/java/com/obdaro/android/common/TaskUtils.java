package com.obdaro.android.common;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks in parallel on the shared thread pool (the default executor runs them one at a time).
 */
public class TaskUtils {

    private TaskUtils() {
    }

    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        // Like execute(), this throws IllegalStateException if the task was already started.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
