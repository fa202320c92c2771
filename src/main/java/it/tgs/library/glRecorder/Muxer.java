/*
 * Runs Mp4ParserAudioMuxer.mux in an AsyncTask background thread so the file work stays off the
 * caller's thread. It then reports the outcome from onPostExecute, which AsyncTask runs on the
 * main thread. With a null listener the result is simply dropped.
 */
package it.tgs.library.glRecorder;

import android.os.AsyncTask;

public class Muxer {
    public interface OnMuxListener {
        public void onMuxCompleted();
        public void onMuxError();
    }

    public static void startMuxing(final String videoFilePath, final String audioFilePath, final String outputFilePath, final OnMuxListener listener)
    {
        // Mux video and audio in background, then notify the listener
        new AsyncTask<Void, Boolean, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return Mp4ParserAudioMuxer.mux(videoFilePath, audioFilePath, outputFilePath);
            }

            @Override
            protected void onPostExecute(Boolean isMuxCompleted) {
                if (listener != null) {
                    if (isMuxCompleted) {
                        listener.onMuxCompleted();
                    } else {
                        listener.onMuxError();
                    }
                }
            }
        }.execute();

    }
}
