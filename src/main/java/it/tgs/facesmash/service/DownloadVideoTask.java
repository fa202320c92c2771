package it.tgs.facesmash.service;

import android.content.Context;

import org.apache.http.client.HttpResponseException;

import it.tgs.facesmash.facades.ContentFacade;
import it.tgs.facesmash.model.VideoEntity;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.ConnectivityUtils;
import it.tgs.library.util.IOUtils;
import it.tgs.library.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the video to its local file. A Throwable result carries the failure, and null means no
 * exception occurred.
 */
public class DownloadVideoTask extends DownloaderAsyncTask<Void, Void, Throwable> {

  private VideoEntity videoEntity;

  public DownloadVideoTask(Context context, VideoEntity videoEntity) {
    super(context);
    this.videoEntity = videoEntity;
  }

  @Override
  protected Throwable doInBackground(Void... params) {

    URL url;


    HttpURLConnection httpConn = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      // Without connectivity this throws, and the catch below returns the exception as the task
      // result.
      if (!ConnectivityUtils.isInternetAvail(context)) {
        throw new InternetConnectionNotAvailable();
      }
      url = new URL(videoEntity.getVideoUrl());
      httpConn = (HttpURLConnection) url.openConnection();

      int responseCode = httpConn.getResponseCode();

      // always check HTTP response code first
      if (responseCode != HttpURLConnection.HTTP_OK) {
        Log.d("DownloadVideoTask.doInBackground", "No file to download. Server replied HTTP code: " + responseCode);
        // A non-200 reply ends the task with that failure before the local file is opened, so an
        // existing file is left unchanged.
        throw new HttpResponseException(responseCode, httpConn.getResponseMessage());
      }
      File videoFile = ContentFacade.getVideoFile(videoEntity.get_id());
      String disposition = httpConn.getHeaderField("Content-Disposition");
      String contentType = httpConn.getContentType();
      int contentLength = httpConn.getContentLength();

      Log.d("DownloadVideoTask.doInBackground", "Content-Type = " + contentType);
      Log.d("DownloadVideoTask.doInBackground", "Content-Disposition = " + disposition);
      Log.d("DownloadVideoTask.doInBackground", "Content-Length = " + contentLength);
      Log.d("DownloadVideoTask.doInBackground", "videoFile = " + videoFile);

      // opens input stream from the HTTP connection
      inputStream = httpConn.getInputStream();

      // opens an output stream to save into file
      outputStream = new FileOutputStream(videoFile);

      int bytesRead;
      byte[] buffer = new byte[4096];
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }

      Log.d("DownloadVideoTask.doInBackground", "File downloaded");
      return null;
    } catch (Throwable t) {
      // A download cut short leaves no partial file that a later share would take as the video.
      if (outputStream != null) ContentFacade.getVideoFile(videoEntity.get_id()).delete();
      return t;
    } finally {
      if (httpConn != null) {
        httpConn.disconnect();
      }
      IOUtils.closeQuietly(inputStream);
      IOUtils.closeQuietly(outputStream);
    }

  }

}
