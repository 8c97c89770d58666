/*
 * Wraps a private platform AsyncTask whose three callbacks forward to this object's overridable
 * methods, so subclasses deal only in plain methods while the platform still does the threading.
 * execute, getStatus and cancel all act on that one inner task.
 */
package com.collage.frame.editor.common.helper;

import android.os.AsyncTask;

/**
 * A thin wrapper of android.os.AsyncTask: doInBackground runs on a worker thread, onPreExecute and
 * onPostExecute on the main thread. TaskStatus mirrors AsyncTask.Status.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
    /**
     * The constant names must match AsyncTask.Status exactly, because getStatus converts by name
     * with valueOf, which throws for an unknown name.
     */
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
        @Override
        protected void onPreExecute() {
            AsyncTaskBase.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTaskBase.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTaskBase.this.onPostExecute(result);
        }
    };

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTaskBase<Params, Progress, Result> execute(Params... params) {
        // A platform AsyncTask can run only once, so a second execute on the same object throws
        // IllegalStateException.
        task.execute(params);
        // Returns this so that construction and start can be chained in one expression.
        return this;
    }

    public final TaskStatus getStatus() {
        return TaskStatus.valueOf(task.getStatus().name());
    }

    /**
     * After a cancel the platform skips onPostExecute, and since onCancelled isn't forwarded, no
     * subclass callback follows.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }
}
