/*
 * Builds and runs one HTTP exchange over a single HttpURLConnection. The constructor opens the
 * connection as a GET with a User-Agent that describes the device. Chained setters then add
 * headers, the method and a body, and execute() runs the exchange either on the calling thread or
 * on an AsyncTask worker. Each header added through addRequestProperty is also recorded in a map,
 * so reset() can rebuild an equivalent connection. The outcome lives in one Response that holds
 * the HTTP status or a negative local error code, plus the raw body; once stored, every later
 * execute returns it until reset() clears it.
 */
package com.welreno.tango.player.utilities;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

    public static final String CONTENT_JSON = "application/json";
    public static final String CONTENT_FORM_URLENCODED = "application/x-www-form-urlencoded";

    /**
     * Used when the error is null or of an unrecognized type.
     */
    public static final int UNKNOWN_ERROR = -1;
    /**
     * These negative codes take the place of the HTTP status when a request fails locally, so they
     * cannot be confused with a real status; setInvalidResponse chooses among them by exception
     * type, and Response.asObject sets MALFORMED_JSON.
     */
    public static final int IO_EXCEPTION = -100;
    public static final int MALFORMED_URL = -101;
    public static final int PROTOCOL_EXCEPTION = -102;
    public static final int UNSUPPORTED_ENCODING = -103;
    public static final int MALFORMED_JSON = -104;

    /**
     * Stays null when the URL or the connection could not be created; every setter then returns
     * without doing anything.
     */
    protected HttpURLConnection mConnection;
    private static final String TAG = HttpRequest.class.getSimpleName();
    private URL mUrl;
    private boolean mUseCaches;
    /**
     * When non-null, executeSync writes this text as UTF-8 before reading the status.
     */
    private String mWriteData;
    /**
     * A non-null value makes executeSync return it with no network traffic, so an error recorded
     * by the constructor or a setter is what execute returns; reset() sets it back to null.
     */
    private Response mResponse;
    private boolean mAsync;
    /**
     * The UI callback runs in onPostExecute on the main thread and the background one inside
     * doInBackground; both apply only when the async path runs.
     */
    private Action<Response> mUiThreadCallback;
    private Action<Response> mBackgroundThreadCallback;
    /**
     * Request properties added to the connection, reapplied on reset
     */
    private Map<String, String> mRequestProperties = new HashMap<>();

    /**
     * Never throws: any IOException, including a MalformedURLException from the URL, becomes a
     * stored error Response that execute later returns.
     */
    protected HttpRequest(String url, boolean useCaches) {
        try {
            mUseCaches = useCaches;
            // The raw string passes through ApiHost.rewrite before it is parsed and opened.
            mUrl = new URL(ApiHost.rewrite(url));
            mConnection = (HttpURLConnection) mUrl.openConnection();
            mConnection.setUseCaches(mUseCaches);
            mConnection.setRequestMethod(GET);

            // Added through addRequestProperty rather than directly, so that reset() replays it;
            // it carries the OS release, SDK level, manufacturer, brand, model and build ID from
            // Build.
            addRequestProperty("User-Agent",
                               "Holo/2.2.3-588b2d1" +
                               "; OS/Android" +
                               "; Version/" + Build.VERSION.RELEASE +
                               "; SdkInt/" + Build.VERSION.SDK_INT +
                               "; Manufacturer/" + Build.MANUFACTURER +
                               "; Brand/" + Build.BRAND +
                               "; Model/" + Build.MODEL +
                               "; DeviceId/" + Build.ID + "; ");


        } catch (IOException ex) {
            setInvalidResponse(ex);
        }
    }

    public static HttpRequest create(String urlString) {
        return new HttpRequest(urlString, true);
    }

    public static HttpRequest create(String urlString, boolean useCaches) {
        return new HttpRequest(urlString, useCaches);
    }

    /**
     * Always replaces the stored response with a fresh one carrying the mapped error code.
     */
    protected void setInvalidResponse(Throwable t) {
        setInvalidResponse(t, true);
    }

    /**
     * With overwrite false, the code is written into the existing mResponse and any body already
     * read is kept; executeSync uses this form because it has already created mResponse.
     */
    private void setInvalidResponse(Throwable t, boolean overwrite) {
        Log.e(TAG, "Error getting response from " + mUrl + "\n\t" + t);

        if (overwrite) {
            mResponse = new Response();
        }

        // The trace logged here is the current call stack from a new Exception, showing who
        // reported the failure, not where t was thrown.
        Log.d("HttpRequest", "HttpRequest has failed.\n\n" + Log.getStackTraceString(new Exception()));

        if (t == null) {
            mResponse.responseCode = UNKNOWN_ERROR;
        } else {
            try {
                // Rethrowing t lets the catch clauses sort it by runtime type: a ProtocolException
                // gives PROTOCOL_EXCEPTION, and any type not listed, a plain IOException included,
                // falls to UNKNOWN_ERROR.
                throw t;
            } catch (ProtocolException pex) {
                // Invalid HTTP Method
                mResponse.responseCode = PROTOCOL_EXCEPTION;
            } catch (MalformedURLException murlex) {
                mResponse.responseCode = MALFORMED_URL;
            } catch (UnsupportedEncodingException ueex) {
                mResponse.responseCode = UNSUPPORTED_ENCODING;
            } catch (Throwable throwable) {
                mResponse.responseCode = UNKNOWN_ERROR;
            }


            Log.e("HttpRequest", "UNKNOWN THROWABLE", t);
            t.printStackTrace();
        }
    }

    /**
     * Choosing POST sets Content-Type to JSON only when mRequestProperties has no Content-Type
     * yet, so an earlier setContentType survives and a later one overwrites the default.
     */
    public HttpRequest setRequestMethod(@HttpMethod String httpMethod) {
        if (mConnection == null) {
            return this;
        }

        try {
            mConnection.setRequestMethod(httpMethod);

            if (POST.equals(httpMethod)) {
                // Default POST to JSON. Don't set if something has already set with setContentType
                if (!mRequestProperties.containsKey("Content-Type")) {
                    setContentType(CONTENT_JSON);
                }
            }
        } catch (ProtocolException e) {
            // A method the connection rejects replaces the response with PROTOCOL_EXCEPTION, so
            // execute returns that error without sending anything.
            setInvalidResponse(e);
        }

        return this;
    }

    /**
     * Sends the text unchanged; setDoOutput(true) prepares the connection to carry a body.
     */
    public HttpRequest setBodyData(String data) {
        if (mConnection == null) {
            return this;
        }
        mConnection.setDoOutput(true);
        mWriteData = data;

        // N.B. - Do not manually set Content-Type. Use @ContentType
        return this;
    }

    /**
     * Non-String objects are serialized by the Gson from getGson; an argument whose static type is
     * String binds to the other overload and goes out raw rather than as a quoted JSON string.
     */
    public <T> HttpRequest setBodyData(T data) {
        if (mConnection == null) {
            return this;
        }
        mConnection.setDoOutput(true);
        Gson gson = getGson();
        mWriteData = gson.toJson(data);

        // N.B. - Do not manually set Content-Type. Use @ContentType

        return this;
    }

    @NonNull
    private static Gson getGson() {
        // Creates a new Gson on each call; both writing and reading use a date pattern with
        // millisecond precision and a numeric zone offset.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    }

    public HttpRequest setContentType(@ContentType String contentType) {
        return addRequestProperty("Content-Type", contentType);
    }

    public HttpRequest setBasicAuth(String basicToken) {
        return addRequestProperty("Authorization",
                                  formatBasicAuth(basicToken));
    }

    /**
     * NO_WRAP keeps the Base64 text on one line, so the header has no line break; for example
     * "a:b" becomes "Basic YTpi".
     */
    private static String formatBasicAuth(String basicToken) {
        return "Basic " + Base64.encodeToString(basicToken.getBytes(), Base64.NO_WRAP);
    }

    /**
     * A repeated key overwrites the map entry and the connection's header value.
     */
    public HttpRequest addRequestProperty(String key, String value) {
        if (mConnection == null) {
            return this;
        }
        mConnection.setRequestProperty(key, value);
        mRequestProperties.put(key, value);
        return this;
    }

    public boolean isAsync() {
        return mAsync;
    }

    public HttpRequest setAsync(boolean async) {
        mAsync = async;
        return this;
    }

    /**
     * The async path always returns null here; the result then reaches only the registered
     * callbacks.
     */
    public Response execute() {
        return mAsync ? executeAsync() : executeSync();
    }

    /**
     * Runs executeSync on an AsyncTask worker and stores its result. It then calls the background
     * callback on that worker and afterwards the UI callback on the main thread, both with the
     * same Response.
     */
    protected Response executeAsync() {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                Response response = executeSync();
                mResponse = response;
                if (mBackgroundThreadCallback != null) {
                    mBackgroundThreadCallback.invoke(response);
                }
                return response;
            }

            @Override
            protected void onPostExecute(Response result) {
                if (mUiThreadCallback != null) {
                    mUiThreadCallback.invoke(result);
                }
            }
        }.execute();
        // We can't return the result directly from the AsyncTask. There is an "AsyncTask.get()"
        // method but that will block on the same thread where it was called
        return null;
    }

    /**
     * Precondition: mConnection is non-null unless mResponse is already set, which the constructor
     * ensures when opening fails. The steps run in order: write the body, read the status, read
     * the body from the input or error stream, then disconnect.
     */
    protected Response executeSync() {
        if (mResponse != null) {
            return mResponse;
        } else {
            mResponse = new Response();
        }

        // Closing the writer and the stream finishes the body before the status is requested.
        if (mWriteData != null) {
            OutputStream os;
            try {
                os = mConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(mWriteData);
                writer.flush();
                writer.close();
                os.close();
                mResponse.responseCode = mConnection.getResponseCode();
            } catch (IOException ex) {
                // An I/O error here only changes the code; the steps below still run.
                setInvalidResponse(ex, false);
            }
        } // else, we're just a GET request

        try {
            // For a request without a body, this call is what sends it; the status stays the
            // server's, for example 404, unless an IOException writes a negative code.
            mResponse.responseCode = mConnection.getResponseCode();
        } catch (IOException ex) {
            ex.printStackTrace();
            setInvalidResponse(ex, false);
        }

        try {
            InputStream is;
            // Statuses of 400 and above, such as 401, read their body from the error stream.
            if (mConnection.getResponseCode() < 400) {
                is = mConnection.getInputStream();
            } else {
                // If error code, getInputStream throws FileNotFoundException
                // Use the ErrorStream in such cases.
                is = mConnection.getErrorStream();
            }
            // Data can be much longer than maxBufferSize...
            int maxBufferSize = 4096 * 8;

            // The error stream is null when the server sent no body
            if (is != null) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                // Finally, read all of the data into bytes
                int bytesRead;
                byte[] buffer = new byte[maxBufferSize];

                while ((bytesRead = is.read(buffer)) != -1) {
                    data.write(buffer, 0, bytesRead);
                }

                mResponse.data = data.toByteArray();
            }

        } catch (FileNotFoundException ex) {
            // A missing body leaves data null but keeps the status already stored.
            mResponse.data = null;
        } catch (IOException ex) {
            setInvalidResponse(ex, false);
        }

        // The connection cannot be sent again after this; a second exchange needs reset() first.
        mConnection.disconnect();
        return mResponse;
    }

    /**
     * Resets the connection so that it can be reused
     */
    protected void reset() {
        // Opens a fresh connection to the same mUrl, copies the method, doInput and doOutput from
        // the old one, and replays every recorded header. mWriteData is kept, so the same body is
        // sent again. If openConnection throws, mResponse is not cleared and execute keeps
        // returning the previous result.
        HttpURLConnection oldConnection = mConnection;
        try {
            mConnection = (HttpURLConnection) mUrl.openConnection();
            mConnection.setUseCaches(mUseCaches);
            mConnection.setRequestMethod(oldConnection.getRequestMethod());
            mConnection.setDoInput(oldConnection.getDoInput());
            mConnection.setDoOutput(oldConnection.getDoOutput());
            for (String key : mRequestProperties.keySet()) {
                mConnection.addRequestProperty(key, mRequestProperties.get(key));
            }
            mResponse = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param onAsyncFinished    The Action to run when an Asynchronous calls is finished.
     *                           This Action runs on the background thread
     */
    public HttpRequest setAsyncBackgroundCallback(Action<Response> onAsyncFinished) {
        mBackgroundThreadCallback = onAsyncFinished;
        return this;
    }

    /**
     * @param onAsyncFinished    The Action to run when an Asynchronous calls is finished.
     *                           This Action runs on the UI Thread
     */

    public HttpRequest setAsyncUiCallback(Action<Response> onAsyncFinished) {
        mUiThreadCallback = onAsyncFinished;
        return this;
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GET, POST, PUT, DELETE})
    private @interface HttpMethod {
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({CONTENT_JSON, CONTENT_FORM_URLENCODED})
    private @interface ContentType {
    }

    public static class Response {
        int responseCode = 200; // Start out with a VALID response...

        byte[] data;

        /**
         * Deserializes JSON using GSON to create specified model object from JSON data.
         *
         * @param <T>       The model type to create from json data object.
         * @param modelType The model class type object
         */
        public <T> T asObject(Type modelType) {
            // Parses the whole body as JSON with getGson; a null body yields null. A parse failure
            // is logged, reported to Crashlytics and turns responseCode into MALFORMED_JSON, so
            // isValid() then returns false.
            T result = null;
            try {
                Gson gson = getGson();
                result = gson.fromJson(asString(), modelType);
            } catch (JsonParseException jpe) {
                Crashlytics.logException(jpe);
                Log.e(TAG, "[asObject] Json parsing failed", jpe);
                responseCode = MALFORMED_JSON;
            }

            return result;
        }

        /**
         * Deserializes JSON using GSON to create specified model object from JSON "data" object.
         *
         * @param <T>       The model type to create from json data object.
         * @param modelType The model class type object
         */
        public <T> T asObjectFromData(Type modelType) {
            // Works only for status 200; otherwise it returns null without parsing. For example, a
            // body {"data":{"id":1}} is converted from {"id":1}, and a missing "data" member gives
            // null.
            T result = null;
            if (responseCode == 200) {
                try {
                    Gson gson = getGson();
                    JsonObject object = gson.fromJson(asString(), JsonObject.class);
                    JsonElement dataElement = object == null ? null : object.getAsJsonObject().get("data");
                    result = gson.fromJson(dataElement, modelType);
                } catch (JsonParseException jpe) {
                    Crashlytics.logException(jpe);
                    Log.e(TAG, "[asObjectFromData] Json parsing failed", jpe);
                    responseCode = MALFORMED_JSON;
                }
            }

            return result;
        }

        public String asString() {
            if (data != null) {
                // Decodes with the platform default charset.
                return new String(data);
            } else {
                return null;
            }
        }

        public byte[] asBytes() {
            return data;
        }

        public boolean isValid() {
            // Only exactly 200 counts, so a 201 or 204 reads as invalid.
            return responseCode == 200;
        }


        public int getResponseCode() {
            return responseCode;
        }
    }
}
