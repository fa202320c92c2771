/*
 * Builds a multipart form body for a RemoteService subclass: first the inherited parameters as
 * UTF-8 text parts, then each registered file, then each byte array. Files and byte arrays are
 * grouped by part name in maps of lists, so one name can carry several parts, and HashMap
 * iteration decides the order of the names. An optional listener is handed to
 * ProgressMultiPartEntity to receive upload percentages while the body is written. addFile,
 * addByteArray and setOnProgressListener take effect only if called before getHttpEntity, which
 * reads the state as it stands at that moment.
 */
package it.tgs.library.service;

import android.content.Context;

import it.tgs.library.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public abstract class MultipartRemoteService<T> extends RemoteService<T> {

    /**
     * Part name to the files added under it, in the order they were added.
     */
    private final Map<String, ArrayList<File>> files = new HashMap<String, ArrayList<File>>();
    private final Map<String, ArrayList<byte[]>> byteArrays = new HashMap<String, ArrayList<byte[]>>();
    /**
     * May stay null, in which case the entity writes without counting progress.
     */
    ProgressMultiPartEntity.OnProgressListener listener;

    protected MultipartRemoteService(String endPoint, String serviceName, ResultType resultType, boolean useEncryptedParam, Context context) {
        super(endPoint, serviceName, resultType, useEncryptedParam, context);
    }

    protected void setOnProgressListener(ProgressMultiPartEntity.OnProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the list for a name on first use, so repeated calls with one name send several parts
     * under that name; returns this for chaining.
     */
    protected MultipartRemoteService addFile(String parName, File image) {
        ArrayList<File> lov = files.get(parName);
        if (lov == null) {
            lov = new ArrayList<File>();
            files.put(parName, lov);
        }
        lov.add(image);
        return this;
    }

    /**
     * Uses the same grouping as addFile; the array itself is stored, so changes made to it before
     * the body is written are sent.
     */
    protected MultipartRemoteService addByteArray(String parName, byte[] bytes) {
        ArrayList<byte[]> lov = byteArrays.get(parName);
        if (lov == null) {
            lov = new ArrayList<byte[]>();
            byteArrays.put(parName, lov);
        }
        lov.add(bytes);
        return this;
    }

    @Override
    protected HttpEntity getHttpEntity() throws UnsupportedEncodingException {
        ProgressMultiPartEntity entity = new ProgressMultiPartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, listener);
        for (Param param : params) {
            Log.d("MultipartRemoteService.getHttpEntity", "Param: " + param.key + " = '" + param.value + "'");
            // A null value is sent as the text "null", in UTF-8. StringBody is why this method
            // declares UnsupportedEncodingException.
            entity.addPart(param.key, new StringBody(param.value == null ? "null" : param.value, Charset.forName("UTF-8")));
        }

        for (Map.Entry<String, ArrayList<File>> single : files.entrySet()) {
            String parName = single.getKey();
            ArrayList<File> lov = single.getValue();
            for (File file : lov) {
                Log.d("MultipartRemoteService.getHttpEntity", "File: " + parName + " = " + file);
                // Each file becomes its own part under the shared name.
                entity.addPart(parName, new FileBody(file));
            }
        }

        for (Map.Entry<String, ArrayList<byte[]>> single : byteArrays.entrySet()) {
            String parName = single.getKey();
            ArrayList<byte[]> lov = single.getValue();
            for (byte[] bytes : lov) {
                // Logs every byte of the array, so a large array produces a long log line.
                Log.d("MultipartRemoteService.getHttpEntity", "ByteArray: " + parName + " = " + Arrays.toString(bytes));
                // Every byte-array part carries the file name image.jpg, whatever the bytes
                // contain.
                entity.addPart(parName, new ByteArrayBody(bytes, "image.jpg"));
            }
        }

        return entity;
    }
}
