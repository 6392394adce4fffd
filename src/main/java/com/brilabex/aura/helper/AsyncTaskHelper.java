package com.brilabex.aura.helper;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so tasks started by different screens do not wait
 * for each other on the default serial executor.
 */
public final class AsyncTaskHelper {

    private AsyncTaskHelper() {
    }

    @SafeVarargs
    public static <Params> void execute(AsyncTask<Params, ?, ?> task, Params... params) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel, whereas plain execute() queues every task
        // behind the one before it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
