/*
 * Shows a PlsWaitDialog while an AsyncTask runs, but only if enablePWDialog was called before
 * execute. In that case onPreExecute shows the dialog on the UI thread, and onPostExecute or
 * onCancelled dismisses it. Without that call the dialog field stays null and the task runs with
 * no dialog.
 */
package it.tgs.facesmash.service;

import android.content.Context;
import android.os.AsyncTask;

import it.tgs.facesmash.layout.view.PlsWaitDialog;

/**
 * Base of the download tasks: an optional PlsWaitDialog is shown while the work runs and is
 * dismissed when it ends or is cancelled.
 */
public abstract class DownloaderAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected final Context context;
    protected PlsWaitDialog dialog;

    public DownloaderAsyncTask(Context context) {
        this.context = context;
    }

    public DownloaderAsyncTask<Params, Progress, Result> enablePWDialog() {
        dialog = new PlsWaitDialog(context);
        return this;
    }

    /**
     * Builds the dialog first, so the message goes on a fresh one; calling either variant again
     * replaces any earlier dialog.
     */
    public DownloaderAsyncTask<Params, Progress, Result> enablePWDialog(int messageResId) {
        enablePWDialog();
        dialog.setMessage(messageResId);
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dialog != null) dialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        if (dialog != null) dialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (dialog != null) dialog.dismiss();
    }
}
