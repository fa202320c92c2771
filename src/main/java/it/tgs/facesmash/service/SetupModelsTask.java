/*
 * Background task that refreshes the mask and accessory lists, both with categories, and shows an
 * optional wait dialog meanwhile. The dialog is shown in onPreExecute and dismissed in
 * onPostExecute. Any failure is returned as the task result instead of being thrown.
 */
package it.tgs.facesmash.service;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import it.tgs.library.service.RemoteService;
import it.tgs.library.util.Log;

public abstract class SetupModelsTask extends AsyncTask<Void, Void, Throwable> {

    private Context context;
    private Dialog plsWaitDialog;


    public SetupModelsTask(Context context) {
        this.context = context;
    }

    /**
     * Must be called before execute, since onPreExecute reads the dialog at that point. The setter
     * returns this for chaining.
     */
    public SetupModelsTask setPlsWaitDialog (Dialog plsWaitDialog) {
        this.plsWaitDialog = plsWaitDialog;
        return this;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The isShowing check avoids showing an already visible dialog twice.
        if (plsWaitDialog!=null && !plsWaitDialog.isShowing()) {
            plsWaitDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Throwable throwable) {

        Log.d("SetupModelsTask.onPostExecute", "ENTRY");
        Log.d("SetupModelsTask.onPostExecute", "Throwable: " + throwable);

        if (plsWaitDialog!=null && plsWaitDialog.isShowing()) {
            plsWaitDialog.dismiss();
        }

    }

    @Override
    protected Throwable doInBackground(Void... voids) {

        Log.d("SetupModelsTaskdoInBackground", "ENTRY");
        Throwable t = null;

        try {

            // The two services run one after the other on the background thread, so an exception
            // from the mask list skips the accessory list.
            RemoteService<?> service = new GetMaskListService(context).setWithCategories(true);

            service.execute();

            service = new GetAccessoryListService(context).setWithCategories(true);

            service.execute();

        } catch (Throwable tr) {
            t = tr;
            Log.e("SetupModelsTask.doInBackground", "Throwable: " + tr, tr);
        }

        return t;
    }


}
