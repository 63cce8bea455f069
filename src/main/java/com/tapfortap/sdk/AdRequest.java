package com.tapfortap.sdk;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an ad from the ad server. Its post is the one request of the SDK: InitializationRequest,
 * ImpressionRequest and TapRequest send theirs through it too.
 */
class AdRequest {
    private static final String TAG = AdRequest.class.getName();

    interface ResponseListener {
        void onSuccess(Ad ad);

        void onFailure(String message, Throwable e);
    }

    /**
     * Gets the server's answer. onSuccess may throw JSONException when the answer lacks what the
     * caller needs; onFailure then gets it, as for an answer that is not a JSON object.
     */
    interface AnswerListener {
        void onSuccess(JSONObject answer) throws JSONException;

        void onFailure(String message, Throwable e);
    }

    /**
     * For requests that are only sent: a failure is logged.
     */
    static final AnswerListener SENT_ONLY = new AnswerListener() {
        public void onSuccess(JSONObject answer) {
        }

        public void onFailure(String message, Throwable e) {
            TapForTapLog.e(TAG, message, e);
        }
    };

    /**
     * The answer becomes an Ad unchecked; a missing field shows up only when one of the Ad's
     * throwing getters runs.
     */
    static void start(String path, Map<String, Object> params, final ResponseListener listener) {
        post(path, params, new AnswerListener() {
            public void onSuccess(JSONObject answer) {
                listener.onSuccess(new Ad(answer));
            }

            public void onFailure(String message, Throwable e) {
                listener.onFailure(message, e);
            }
        });
    }

    /**
     * POSTs a JSON object to the server's base address + path on a thread of its own: the SDK's
     * and the app's details, the user details that are set, and params. The listener is called on
     * that thread.
     */
    static void post(final String path, final Map<String, Object> params, final AnswerListener listener) {
        // Each call starts its own thread, so the caller never waits on the network and requests
        // are not ordered against each other.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The body is built on this thread, so it carries the user details as they are
                    // when the request goes out.
                    byte[] body = body(params).toString().getBytes("UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(URIUtils.getBaseUrl() + path).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    int status = connection.getResponseCode();
                    // Any 2xx counts as success; an empty answer such as a 204 then fails as JSON
                    // below.
                    if (status / 100 != 2) {
                        listener.onFailure("The ad server answered " + path + " with status " + status,
                                new IOException("HTTP status " + status));
                        return;
                    }
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    Utils.copyStream(connection.getInputStream(), answer);
                    // A JSONException from the listener's onSuccess is caught below, so that
                    // listener then gets onFailure too.
                    listener.onSuccess(new JSONObject(answer.toString("UTF-8")));
                } catch (IOException e) {
                    listener.onFailure("Failed to reach the ad server for " + path, e);
                } catch (JSONException e) {
                    listener.onFailure("The ad server's answer to " + path + " is not the JSON expected", e);
                }
            }
        }).start();
    }

    /**
     * Later puts replace earlier ones: params override the user details, which override the device
     * details and SDK fields.
     */
    private static JSONObject body(Map<String, Object> params) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("api_key", TapForTap.getApiKey());
        body.put("platform", TapForTap.PLATFORM_ID);
        body.put("sdk_version", TapForTap.SDK_VERSION);
        body.put("plugin", TapForTap.PLUGIN);
        body.put("plugin_version", TapForTap.PLUGIN_VERSION);
        body.put("test_mode", TapForTap.isInTestMode());
        for (Map.Entry<String, Object> detail : DeviceInfo.getDetails().entrySet()) {
            body.put(detail.getKey(), detail.getValue());
        }
        TapForTap.Gender gender = UserInfo.getGender().getValue();
        if (gender != null) {
            body.put("gender", gender.getName());
        }
        // JSONObject.put with a null value removes the key, so an unset year of birth or account
        // id is left out instead of sent as null.
        body.put("year_of_birth", UserInfo.getYearOfBirth().getValue());
        Location location = UserInfo.getLocation().getValue();
        // Latitude and longitude are only ever sent together.
        if (location != null) {
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
        }
        body.put("user_account_id", UserInfo.getUserAccountId().getValue());
        for (Map.Entry<String, Object> param : params.entrySet()) {
            body.put(param.getKey(), param.getValue());
        }
        return body;
    }
}
