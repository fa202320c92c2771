/*
 * Wraps a multipart entity so that, when a listener is set, writing it passes the bytes through
 * CountingOutputStream, which reports how much of getContentLength has been written as a
 * percentage. Without a listener the body goes straight to the given stream. The listener runs on
 * the writing thread after each write call, so it can receive the same percentage several times.
 */
package it.tgs.library.service;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultiPartEntity extends MultipartEntity {

    private final OnProgressListener listener;

    public ProgressMultiPartEntity(OnProgressListener listener) {
        super();
        this.listener = listener;
    }

    public ProgressMultiPartEntity(final HttpMultipartMode mode, OnProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public ProgressMultiPartEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, OnProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (listener!=null) {
            // The total length is read once, before any byte is written.
            super.writeTo(new CountingOutputStream(outstream, this.getContentLength(), listener));
        } else {
            super.writeTo(outstream);
        }
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final OnProgressListener listener;
        /**
         * Bytes passed to the wrapped stream so far.
         */
        private long transferred;
        private long totalSize;

        public CountingOutputStream(final OutputStream out, long totalSize, final OnProgressListener listener) {
            super(out);
            this.totalSize = totalSize;
            this.listener = listener;
            transferred=0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream's own array write sends bytes one at a time through write(int);
            // this override passes the whole slice in one call and counts it once.
            out.write(b, off, len);
            transferred += len;
            // Multiplies in long before dividing so integer division keeps precision. For example,
            // 512 of 2048 bytes gives 51200 / 2048 = 25.
            // An unknown total (-1) gives no percentage, so nothing is reported.
            if (totalSize > 0) listener.onTransferred((int) ((transferred*100) / totalSize));
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            // Uses float arithmetic instead of long, so the result differs from the array path
            // only by rounding; 1 of 3 bytes gives 33.
            if (totalSize > 0) listener.onTransferred((int) ((float) transferred * 100f / (float) totalSize));
        }
    }

    /**
     * Receives a whole-number percentage on the thread that writes the entity.
     */
    public interface OnProgressListener {
        public void onTransferred(int percentage);
    }
}
