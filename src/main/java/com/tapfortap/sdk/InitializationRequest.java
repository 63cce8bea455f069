package com.tapfortap.sdk;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad server to initialize the app; its answer {"new_app": true|false} says whether the
 * app is new.
 */
class InitializationRequest {

    static void start(Context context, final TapForTap.InitializationListener listener) {
        AdRequest.post("initialize", new HashMap<String, Object>(), new AdRequest.AnswerListener() {
            public void onSuccess(JSONObject answer) throws JSONException {
                // This runs on the request thread; an answer without "new_app" throws here, and
                // AdRequest then calls onFail.
                listener.onSuccess(answer.getBoolean("new_app"));
            }

            public void onFailure(String message, Throwable e) {
                listener.onFail(message, e);
            }
        });
    }
}
