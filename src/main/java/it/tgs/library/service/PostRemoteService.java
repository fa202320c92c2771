/*
 * Sends the inherited parameters as a URL-encoded form body in UTF-8, in the order they appear in
 * params.
 */
package it.tgs.library.service;

import android.content.Context;

import it.tgs.library.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public abstract class PostRemoteService<T> extends RemoteService<T> {
    protected PostRemoteService(String endPoint, String serviceName, ResultType resultType, boolean useEncryptedParam, Context context) {
        super(endPoint, serviceName, resultType, useEncryptedParam, context);
    }

    @Override
    protected HttpEntity getHttpEntity() throws UnsupportedEncodingException {
        // The capacity of 2 is only the starting size; the list grows to hold any number of
        // parameters.
        List<NameValuePair> querystring = new ArrayList<NameValuePair>(2);
        for (Param param : params) {
            querystring.add(new BasicNameValuePair(param.key, param.value));
        }
        Log.d("PostRemoteService.getHttpEntity", getServiceName() + " Query string= " + querystring);
        return (new UrlEncodedFormEntity(querystring, "UTF-8"));
    }
}
