/*
 * Downloads one model attachment on a background thread while a wait dialog is shown. The dialog
 * opens in onPreExecute and is dismissed in onPostExecute and in both onCancelled variants, and
 * cancelling it cancels the task with interruption. doInBackground posts the model id and writes
 * the body either straight to the model's audio effect file or, for ZIP, to stream.zip in the
 * model folder, which is then extracted there and deleted. Failures are returned as the Throwable
 * result, with null meaning success.
 */
package it.tgs.facesmash.service;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.bean.Effect;
import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.layout.view.PlsWaitDialog;
import it.tgs.facesmash.utils.ZipUtils;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.ConnectivityUtils;
import it.tgs.library.util.IOUtils;
import it.tgs.library.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class is abstract, so callers subclass it; a subclass that overrides onPostExecute has to
 * call super for the dialog to be dismissed.
 */
public abstract class GetModelAttachmentTask extends AsyncTask<Void, Throwable, Throwable> {
	
	/**
	 * Chooses where the download is stored and whether it is unpacked.
	 */
	public enum AttachmentType {
		AUDIO,ZIP
	}

	private PlsWaitDialog plsWaitDialog;
	private Context context;
	private long modelId;
	private AttachmentType type;

	public GetModelAttachmentTask(Context context, long modelId, AttachmentType type) {
		super();
		this.context = context;
		this.modelId = modelId;
		this.type = type;
		this.plsWaitDialog = new PlsWaitDialog(context);
		this.plsWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				GetModelAttachmentTask.this.cancel(true);
			}
		});
	}
	
	/**
	 * Forwards to the wait dialog, controlling whether the user can cancel it and, through its
	 * listener, the task.
	 */
	public void setCancelable(boolean cancelable) {
		plsWaitDialog.setCancelable(cancelable);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (plsWaitDialog != null) {
			plsWaitDialog.show();
		}
	}
	
	@Override
	protected void onPostExecute(Throwable result) {
		super.onPostExecute(result);
		if (plsWaitDialog != null) {
			plsWaitDialog.dismiss();
		}
	}
	
	@Override
	protected void onCancelled(Throwable result) {
		super.onCancelled(result);
		if (plsWaitDialog != null) {
			plsWaitDialog.dismiss();
		}
	}
	
	/**
	 * Overridden alongside the one-argument variant so the dialog closes whichever cancellation
	 * callback the platform invokes.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (plsWaitDialog != null) {
			plsWaitDialog.dismiss();
		}
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		File zipFile = null;
		File modelZip = null;
		boolean workaround = false;

		try {
			if (!ConnectivityUtils.isInternetAvail(context)) {
				throw new InternetConnectionNotAvailable();
			}

			String url = "https://" + FaceSmashApp.serviceHost() + "/utility/getModelAttachment";
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("modelId", String.valueOf(modelId)));
			HttpPost httpPostRequest = new HttpPost(url);
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httpPostRequest.setEntity(entity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPostRequest);
			StatusLine statusLine = response.getStatusLine();
			Log.d("GetModelAttachmentService.doInBackground", "statusLine = " + statusLine);

			// Only 2xx passes: 200/100 is 2, while 302 gives 3 and 500 gives 5, and each of those
			// raises HttpResponseException with the server's code and reason.
			if (statusLine.getStatusCode() / 100 != 2) {
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}

			entity = response.getEntity();
			inputStream = entity.getContent();
			File outputFile = null;
			// A null type makes this switch throw NullPointerException, which the catch below
			// returns like any other failure.
			switch (type) {
				case AUDIO:
					// AUDIO bodies are kept as the final file; nothing is extracted or deleted for
					// them.
					outputFile = ContentFacade.getEffectFile(context, modelId, Effect.Type.AUDIO);
					break;
				case ZIP:
					outputFile = new File(ContentFacade.getModelFolder(context, modelId), "stream.zip");
					break;
				default:
					throw new UnsupportedOperationException("Type not supported: " + type);
			}
			Log.d("GetModelAttachmentTask", "outputFile: " + outputFile);
			outputStream = new FileOutputStream(outputFile);
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at end of stream, which ends the copy; both streams are closed in
			// finally.
			while ((n = inputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, n);
			}

			if (type == AttachmentType.ZIP) {
				File modelDir = ContentFacade.getModelFolder(context, modelId);
				// the downloaded archive is removed only once it has been fully written
				zipFile = outputFile;
				ZipUtils.extractZipFile(zipFile, modelDir, "ZIP_PASSWORD");
			}

			return null;
		} catch (Exception e) {
			Log.e("GetModelAttachmentTask", "Exception: " + e, e);
			return e;
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
			// zipFile stays null for AUDIO, so the audio file survives this cleanup.
			if (zipFile != null) {
				Log.d("GetModelAttachmentService.doInBackground", "zipFile deleted= " + zipFile.delete());
			}
			if(workaround) {
				Log.d("GetModelAttachmentService.doInBackground", "modelZip deleted= " + modelZip.delete());
			}
		}
	}
}
