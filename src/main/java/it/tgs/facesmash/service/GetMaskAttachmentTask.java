/*
 * Downloads a mask's archive on a background thread, saves it as stream.zip inside the mask's
 * model folder, and extracts it there. The constructor enables the superclass's wait dialog and
 * links its cancel to cancel(true), so cancelling the dialog interrupts the task. doInBackground
 * posts the id, checks the status, streams the body to disk and then unpacks it. It reports the
 * outcome by returning null on success or the caught exception, and never throws.
 */
package it.tgs.facesmash.service;

import android.content.Context;
import android.content.DialogInterface;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.facesmash.bean.Mask;
import it.tgs.facesmash.facades.ContentFacade;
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

public class GetMaskAttachmentTask extends DownloaderAsyncTask<Void, Throwable, Throwable> {
	

	/**
	 * Copied from the mask at construction, so the task keeps no reference to the Mask object.
	 */
	private long modelId;
	private boolean isAnimated;
	
	public GetMaskAttachmentTask(Context context, Mask mask) {
		super(context);
		this.modelId = mask.getId();
		this.isAnimated = mask.isAnimated();

		enablePWDialog(R.string.downloading_mask);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		File modelDir = ContentFacade.getModelFolder(context, modelId);
		File zipFile = null;

		zipFile = new File(ContentFacade.getModelFolder(context, modelId), "stream.zip");

		try {
			// Checked first so an offline device fails fast with InternetConnectionNotAvailable,
			// which the catch below returns.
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

			// Integer division keeps only the status class: 200 or 204 give 2 and pass, while 304
			// gives 3 and 404 gives 4, and both raise HttpResponseException.
			if (statusLine.getStatusCode() / 100 != 2) {
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}

			entity = response.getEntity();
			inputStream = entity.getContent();
			Log.d("GetModelAttachmentTask", "outputFile: " + zipFile);
			outputStream = new FileOutputStream(zipFile);
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 only at end of stream; a read of 0 bytes writes nothing and the loop
			// continues.
			while ((n = inputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, n);
			}

			ZipUtils.extractZipFile(zipFile, modelDir, "ZIP_PASSWORD");

			return null;
		} catch (Exception e) {
			Log.e("GetModelAttachmentTask", "Exception: " + e, e);
			return e;
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
			// This runs on every path, so the archive is removed after extraction and also after a
			// failed or partial download, while the extracted files remain.
			Log.d("GetModelAttachmentService.doInBackground", "zipFile deleted= " + zipFile.delete());
		}
	}
}
