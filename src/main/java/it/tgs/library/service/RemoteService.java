/*
 * Sends one HTTPS POST to a server at host/controller/name and turns the JSON reply into a
 * Response. A subclass supplies the body through getHttpEntity and parses the data through the
 * parseResult overload that matches resultType. Headers and the session token come from the shared
 * ServiceSession. A token is fetched from User/getToken when none is usable, refreshed from any
 * reply that carries one, and a call is retried once after an invalid-session reply. start() runs
 * the call on a worker thread and reports back through a Handler on the calling thread, while
 * execute() runs it directly with no listener.
 */
package it.tgs.library.service;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.service.exception.SessionTokenException;
import it.tgs.library.util.ConnectivityUtils;
import it.tgs.library.util.Log;
import it.tgs.library.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteService<T> {

    /**
     * Replies with this code still get their data parsed in doInBackground, but onSuccess compares
     * only against FIRST_ERROR_CODE, so they reach the listener through onFail.
     */
    public static final int NO_DATA_FOUND_CODE = 6001;

    /**
     * These are the what values of ResponseHandler messages: start() posts START, and the worker
     * thread posts SUCCESS or ERROR.
     */
    private static final int START_MSG = 1;

    private static final int SUCCESS_MSG = 2;

    private static final int ERROR_MSG = 4;

    /**
     * This is 30000 ms and bounds only connection setup of the main call; the token request sets
     * no timeout.
     */
    private static final int TIMEOUT_CONNECTION = 30 * 1000;

    private final String name;

    private final ResultType resultType;

    private final String controller;

    private final String serviceId;

    /**
     * This shared instance has code 0 (SUCCESS_CODE), an empty message and counter 0.
     */
    public static final Response<Void> SUCCESS_RESPONSE = new Response<>(0, "", 0);

    /**
     * addParam fills this list in call order; only subclasses read it, typically inside
     * getHttpEntity.
     */
    protected final ArrayList<Param> params = new ArrayList<>();

    protected final Context context;

    private Dialog plsWaitDialog;

    /**
     * The session is looked up once here; later replies update its token and lifetime in place.
     */
    private ServiceSession session;

    /**
     * When false, no sessiontoken header is sent, no token is requested, and an INVALID_SESSION
     * reply is returned without a retry.
     */
    private boolean sendToken = true;

    private Listener listener = null;

    protected RemoteService(String controller, String name, ResultType resultType, boolean sendToken, Context context) {
        this.context = context;
        this.name = name;
        this.resultType = resultType;
        this.controller = controller;
        // This id is used only in log tags; for example, controller "User" and name "getToken"
        // give "User.getToken".
        this.serviceId = controller + '.' + name;
        this.sendToken = sendToken;

        this.session = ServiceSession.getCurrentSession(context);
    }

    public RemoteService<T> setListener(Listener<T> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * An enum is stored by name(), so a null value throws NullPointerException here.
     */
    protected RemoteService<T> addParam(String key, Enum value) {
        this.params.add(new Param(key, value.name()));

        return this;
    }

    protected RemoteService<T> addParam(String key, int value) {
        this.params.add(new Param(key, String.valueOf(value)));

        return this;
    }

    protected RemoteService<T> addParam(String key, double value) {
        this.params.add(new Param(key, String.valueOf(value)));

        return this;
    }

    protected RemoteService<T> addParam(String key, long value) {
        this.params.add(new Param(key, String.valueOf(value)));

        return this;
    }

    /**
     * A String is stored unchanged; the other overloads use String.valueOf, so true becomes "true"
     * and 2.5 becomes "2.5".
     */
    protected RemoteService<T> addParam(String key, String value) {
        this.params.add(new Param(key, value));

        return this;
    }

    protected RemoteService<T> addParam(String key, boolean value) {
        this.params.add(new Param(key, String.valueOf(value)));

        return this;
    }

    /**
     * The dialog is shown when START is handled and dismissed after the success or error callback,
     * both on the Handler's thread.
     */
    public RemoteService<T> setPlsWaitDialog(Dialog plsWaitDialog) {
        this.plsWaitDialog = plsWaitDialog;
        return this;
    }

    /**
     * This hook runs on the worker thread before the request; if it throws, the call ends through
     * onError.
     */
    protected void onPreExecute() {
    }

    /**
     * This hook runs on the worker thread in a finally block after the result message is queued,
     * so it may run before, during or after onSuccess/onError. Exceptions thrown here are only
     * logged.
     */
    protected void onPostExecute() {

    }

    /**
     * The Handler binds to this thread's Looper, so start must be called on a thread that has one;
     * all listener callbacks then arrive on that thread.
     */
    public void start() {
        final ResponseHandler responseHandler = new ResponseHandler();
        responseHandler.sendMessage(responseHandler.obtainMessage(START_MSG));
    }

    /**
     * Runs the call on the calling thread and returns its response; no listener is called.
     */
    public Response<T> execute() throws Throwable {
        return doInBackground();
    }

    public String getServiceName() {
        return name;
    }

    /**
     * Each loop pass checks connectivity, makes sure a token exists, sets headers, posts and reads
     * the reply envelope. The loop repeats only after the first INVALID_SESSION on a token-sending
     * call; otherwise it returns or throws. A non-2xx status throws HttpResponseException, and
     * malformed JSON throws JSONException.
     */
    public final Response<T> doInBackground() throws Throwable {
        Log.d("RemoteService(" + serviceId + ").doInBackground", "ENTRY");

        Log.d("RemoteService(" + serviceId + ").doInBackground", "serviceId = " + serviceId);

        // The host is read from the session on every call.
        final String uri = serviceUrl(session.getHost(), controller, name);
        Log.d("RemoteService.doInBackground", "uri = " + uri);
        final HttpPost httpPost = new HttpPost(uri);

        final HttpEntity httpEntity = getHttpEntity();
        httpPost.setEntity(httpEntity);
        // The timeout is set once on this request's params and carries over to the retry, which
        // reuses the same HttpPost.
        HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), TIMEOUT_CONNECTION);
        Log.d("RemoteService.doInBackground", "httpPost = " + httpPost);

        // A new client is made per call, and its connections are shut down in finally on every
        // exit, including exceptions.
        HttpClient httpclient = new DefaultHttpClient();
        boolean retried = false;
        try {
            //Verifico ancora la connessione prima di aprirla, perchè il timeout della chiamata al server
            //potrebbe essere alto
            while (ConnectivityUtils.isInternetAvail(context)) {
                Log.d("RemoteService(" + serviceId + ").doInBackground", "sendToken = " + sendToken);
                String gcmId = session.getInstanceId();
                Log.d("RemoteService(" + serviceId + ").doInBackground", "gcmId = " + gcmId);
                if (sendToken) {

                    Log.d("RemoteService(" + serviceId + ").doInBackground", "sessionToken  isExpired:" + session.isExpired());
                    Log.d("RemoteService(" + serviceId + ").doInBackground", "sessionToken  isValid:" + session.isValid());

                    if ((session == null) || session.isExpired() || !session.isValid())
                        requestSessionToken();
                    // setHeader replaces any earlier value, so after a retry the new token is sent
                    // instead of the old one.
                    httpPost.setHeader("sessiontoken", session.getToken());
                }
                httpPost.setHeader("language", session.getLanguage());
                httpPost.setHeader("OS", "ANDROID");
                httpPost.setHeader("V", String.valueOf(session.getVersionCode()));
                // UDID is sent only when the session has an instance id.
                if (gcmId != null)
                    httpPost.setHeader("UDID", gcmId);

                final HttpResponse httpResponse = httpclient.execute(httpPost);
                Log.d("RemoteService(" + serviceId + ").doInBackground", "httpResponse = " + httpResponse);
                final StatusLine statusLine = httpResponse.getStatusLine();
                Log.d("RemoteService(" + serviceId + ").doInBackground", "HttpResponse = " + statusLine);
                // Integer division keeps only the hundreds digit: 200 and 204 give 2 and pass,
                // while 302 gives 3 and 404 gives 4, which throw.
                if (statusLine.getStatusCode() / 100 != 2) {
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }

                final HttpEntity respEntity = httpResponse.getEntity();

                final String json = EntityUtils.toString(respEntity);

                final JSONObject jsonObject = new JSONObject(json);

                final JSONObject responseJsonObject = jsonObject.getJSONObject("response");
                // The reply must hold a "response" object with "code" and "message", or a
                // JSONException is thrown; "counter" defaults to -1 when absent.
                final Response<T> response = new Response<>(responseJsonObject.getInt("code"), responseJsonObject.getString("message")
                        , responseJsonObject.optInt("counter", -1));

                Log.d("RemoteService(" + serviceId + ").doInBackground", "ServiceResponse = "
                        + response.code + ": " + response.message + ", Counter = " + response.counter);

                // A token-sending call is tried once more with a new token; a second invalid session,
                // or one for a call that sends no token, ends the call with that response.
                if (Response.INVALID_SESSION == response.code && sendToken && !retried) {
                    // The loop then runs again on the same HttpPost, re-checking connectivity and
                    // the session before resending.
                    session.invalidate(); //ritento il login pocihè token scaduto
                    retried = true;
                } else {
                    if (responseJsonObject.has("sessiontoken")) {
                        final String serverToken = responseJsonObject.getString("sessiontoken");
                        //Il token viene aggiornato solo se non vuoto
                        if (StringUtils.isNotEmpty(serverToken)) {
                            // tokenlifetime is in seconds and is stored in ms, so 3600 becomes
                            // 3,600,000. It must be present whenever the token is non-empty, and
                            // values above 2,147,483 overflow int.
                            final int tokenLifeTime = responseJsonObject.getInt("tokenlifetime");
                            session.setToken(serverToken);
                            session.setLifeTime(tokenLifeTime * 1000);
                        }
                    }

                    // Data is parsed for codes below 1000 and for 6001; for any other code, such
                    // as 1500, the response is returned with data null.
                    if ((response.code < Response.FIRST_ERROR_CODE) || (response.code == NO_DATA_FOUND_CODE)) {
                        final JSONObject extra = jsonObject.optJSONObject("extra");

                        // resultType picks the overload. A missing "data" value, or one of the
                        // other shape, passes null; for example, an array under SINGLE gives
                        // optJSONObject null.
                        if (ResultType.SINGLE.equals(resultType)) {
                            final JSONObject dataSingleJsonObject = jsonObject.optJSONObject("data");
                            response.data = parseResult(response, dataSingleJsonObject, extra);
                        } else {
                            final JSONArray dataJsonArray = jsonObject.optJSONArray("data");
                            response.data = parseResult(response, dataJsonArray, extra);
                        }
                    }

                    return response;
                }
            }
            // This is reached when connectivity is missing on the first pass or on the retry pass.
            throw new InternetConnectionNotAvailable();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Runs on the Handler's thread with any throwable from the worker, including parse and network
     * errors; the listener is optional.
     */
    protected void onError(Throwable throwable) {
        Log.d("RemoteService(" + serviceId + ").onError", "throwable = " + throwable, throwable);

        if (this.listener != null)
            this.listener.onError(this.controller, this.name, throwable);
    }

    /**
     * Codes below 1000 go to onSuccess and all others to onFail, so code 0 is a success while
     * 6001, or an 8000 returned after the retry, is a fail.
     */
    protected void onSuccess(Response<T> response) {
        if (this.listener != null) {
            if (response.code < Response.FIRST_ERROR_CODE)
                this.listener.onSuccess(this.controller, this.name, response);
            else this.listener.onFail(this.controller, this.name, response);
        }
    }

    /**
     * Posts the stored username and password, form-encoded in UTF-8, to User/getToken on the
     * session host. A non-2xx status throws HttpResponseException, and a code of 1000 or more
     * throws SessionTokenException. A non-empty token is stored with its lifetime in ms, while an
     * empty one leaves the session as it was and the caller still reads session.getToken().
     */
    private void requestSessionToken() throws IOException, JSONException {
        Log.d("RemoteService(" + serviceId + ").requestSessionToken", "ENTRY");
        final String username = session.getUsername();
        final String password = session.getPassword();
        final String uri = serviceUrl(session.getHost(), "User", "getToken");
        Log.d("RemoteService.requestSessionToken", "uri = " + uri);
        final HttpPost httpPost = new HttpPost(uri);

        final ArrayList<NameValuePair> nameValuePairs;
        nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));

        final HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
        httpPost.setEntity(httpEntity);

        HttpClient httpclient = new DefaultHttpClient();
        try {
            final HttpResponse httpResponse = httpclient.execute(httpPost);

            final StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() / 100 != 2)
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());

            final HttpEntity respEntity = httpResponse.getEntity();

            final String json = EntityUtils.toString(respEntity);

            final JSONObject jsonObject = new JSONObject(json);

            final JSONObject responseJsonObject = jsonObject.getJSONObject("response");
            final int responseCode = responseJsonObject.getInt("code");
            Log.d("RemoteService(" + serviceId + ").requestSessionToken", "responseCode = " + responseCode);
            if (responseCode >= Response.FIRST_ERROR_CODE)
                throw new SessionTokenException(responseCode, responseJsonObject.getString("message"));

            final String serverToken = responseJsonObject.getString("sessiontoken");
            //Il token viene aggiornato solo se non vuoto
            if (StringUtils.isNotEmpty(serverToken)) {
                final int tokenLifeTime = responseJsonObject.getInt("tokenlifetime");
                session.setToken(serverToken);
                session.setLifeTime(tokenLifeTime * 1000);
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * This default throws with the name of the expected shape; a subclass overrides the overload
     * its resultType selects. Through start(), the exception reaches onError.
     */
    protected T parseResult(Response<T> response, JSONObject jsonObject, JSONObject extra) throws JSONException {
        throw new UnsupportedOperationException("JSONObject");
    }

    protected T parseResult(Response<T> response, JSONArray jsonArray, JSONObject extra) throws JSONException {
        throw new UnsupportedOperationException("JSONArray");
    }

    /**
     * Builds the POST body, typically from params; an encoding failure propagates out of
     * doInBackground.
     */
    protected abstract HttpEntity getHttpEntity() throws UnsupportedEncodingException;


    public static String serviceUrl(String host, String controller, String service){
        final StringBuilder sb =  new StringBuilder("https://" + host);
        sb.append('/');
        sb.append(controller);
        sb.append('/');
        sb.append(service);
        return sb.toString();
    }

    /**
     * SINGLE reads "data" as an object and MULTIPLE reads it as an array.
     */
    public enum ResultType {
        SINGLE, MULTIPLE;
    }

    protected class Param {

        public final String key;

        public final String value;

        private Param(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * data is filled in after construction by doInBackground; serializing a Response requires data
     * to be serializable or null.
     */
    public static class Response<T> implements Serializable {

        public static final int SUCCESS_CODE = 0;

        public static final int FIRST_ERROR_CODE = 1000;

        public static final int INVALID_SESSION = 8000;

        public Integer code;

        public final String message;

        public final Integer counter;

        public T data = null;


        private Response(int code, String message, int counter) {
            this.code = code;
            this.message = message;
            this.counter = counter;
        }

        @Override
        public String toString() {
            // Only the presence of data is reported, not its contents.
            return "Response{" +
                    "code=" + code +
                    ", message='" + message + '\'' +
                    ", counter=" + counter +
                    ", data=" + ((data == null) ? "NULL" : "is available") +
                    '}';
        }
    }

    /**
     * Handles messages on the thread that called start(): START spawns the worker, and
     * SUCCESS/ERROR deliver its outcome.
     */
    private class ResponseHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == START_MSG) {
                if (plsWaitDialog != null)
                    plsWaitDialog.show();

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            onPreExecute();
                            final Response<T> response = doInBackground();
                            // sendMessage from the worker queues the message on the Handler's
                            // Looper, which moves the callback back to the starting thread.
                            sendMessage(obtainMessage(SUCCESS_MSG, response));
                        } catch (Throwable t) {
                            sendMessage(obtainMessage(ERROR_MSG, t));
                        } finally {
                            try {
                                onPostExecute();
                            } catch (Exception e) {
                                android.util.Log.w("ResponseHandler.run", "onPostExecute Exception = " + e, e);
                            }
                        }
                    }
                }.start();
            } else if (msg.what == SUCCESS_MSG) {
                android.util.Log.d("LongTask.handleMessage", "SUCCESS_MSG");
                try {
                    //noinspection unchecked
                    onSuccess((Response<T>) msg.obj);
                } finally {
                    if (plsWaitDialog != null)
                        plsWaitDialog.dismiss();
                }
            } else if (msg.what == ERROR_MSG) {
                try {
                    onError((Throwable) msg.obj);
                } finally {
                    if (plsWaitDialog != null)
                        plsWaitDialog.dismiss();
                }
            }
        }
    }

    /**
     * Receives outcomes only for calls made through start(): onSuccess for codes below 1000,
     * onFail for other codes, and onError for thrown exceptions.
     */
    public interface Listener<T> {

        void onSuccess(String controller, String name, Response<T> response);

        void onFail(String controller, String name, Response<T> response);

        void onError(String controller, String name, Throwable throwable);
    }
}
