/*
 * Sends the kill-switch request on a new thread and reports the parsed response to its listener on
 * that thread. The URL keeps only the scheme, host and port of a stored base URL and adds app, OS
 * and version query parameters. It is fetched with a blocking GET carrying fixed Accept headers.
 * The body is parsed as a JSON object and passed to AbstractResponse.initFromResponse. A null
 * result, an IOException or a JSONException each end in onRequestFail.
 */
package cz.obrirel.killswitch;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import app.util.AppPrefs;

import cz.obrirel.killswitch.model.AbstractResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class KillswitchTask {

    private static final String ACCEPT_LANGUAGE_HEADER = "cs";
    private static final String ACCEPT_HEADER = "application/json;version=1";
    private static final String API_VERSION = "1";
    private static final String OS = "android";

    /**
     * Each Killswitch builds its own task and therefore its own client.
     */
    private OkHttpClient mClient = new OkHttpClient();
    private IResonseListener mListener;
    private WeakReference<Context> mContextRef;

    interface IResonseListener {
        void onResponse(AbstractResponse r);

        void onRequestFail();
    }

    KillswitchTask(@NonNull IResonseListener listener, Context context) {
        mListener = listener;
        mContextRef = new WeakReference<>(context);
    }

    void runTask(final String appName) {

        // A plain thread is used, so the listener callbacks never run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jObj;
                try {
                    String url = buildURL(appName).toString();

                    jObj = call(url);
                    AbstractResponse response = AbstractResponse.initFromResponse(jObj);
                    if (response != null) {
                        mListener.onResponse(response);
                    } else {
                        mListener.onRequestFail();
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    mListener.onRequestFail();
                }
            }
        }).start();
    }

    private JSONObject call(String url) throws IOException, JSONException {

        Request request = new Request.Builder()
                .url(url)
                .header("Accept", ACCEPT_HEADER)
                .header("Accept-Language", ACCEPT_LANGUAGE_HEADER)
                .build();

        Response response = mClient.newCall(request).execute();
        // The body is read whole as a string, and anything that is not a JSON object throws
        // JSONException, which runTask turns into onRequestFail.
        JSONObject jObj = new JSONObject(response.body().string());
        return jObj;
    }

    private HttpUrl buildURL(String appName) {

        // The base comes from AppPrefs under the test or production key. A path or query in the
        // stored value is dropped, since only the scheme, host and port are copied.
        HttpUrl httpUrl =
                HttpUrl.parse(AppPrefs.getString(Killswitch.sForceTestEnvironment ? "KILLSWITCH_TEST_URL" : "KILLSWITCH_URL"));

        HttpUrl.Builder builder = new HttpUrl.Builder();

        builder.scheme(httpUrl.scheme())
                .host(httpUrl.host())
                .port(httpUrl.port())
                .addQueryParameter("app", appName)
                .addQueryParameter("os", OS)
                .addQueryParameter("os_version", String.valueOf(Build.VERSION.SDK_INT))
                .addQueryParameter("app_version", String.valueOf(Killswitch.getVersionCode(mContextRef.get())));

        return builder.build();
    }
}
