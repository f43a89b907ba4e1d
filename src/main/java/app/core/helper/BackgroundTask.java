/*
 * execute runs onPreExecute on the calling thread, then doInBackground on one worker thread shared
 * by every task, then posts the result to the main looper. There the status turns FINISHED and
 * onPostExecute runs. With a single worker, a slow task delays every task started after it.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one background thread, shared by all tasks so they run in the order
 * they were started, and the other callbacks on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status {PENDING, RUNNING, FINISHED}

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private volatile Status status = Status.PENDING;

    public final Status getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        // The status changes before onPreExecute runs, so a second execute, even from inside
        // onPreExecute, throws.
        status = Status.RUNNING;
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, nothing is posted, so the status stays RUNNING and
                // onPostExecute is never called.
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Main-thread readers see RUNNING until this point, right before the
                        // result is handed over.
                        status = Status.FINISHED;
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }
}
