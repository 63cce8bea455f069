/*
 * Stand-in for the MediaBrix SDK (an ad service that can't be had here): a plain ad service with
 * the members MediaBrixActivity calls. It answers later, on the main thread, as a network would:
 * initialize with onStarted, load with onAdReady, show with onAdRewardConfirmation for the rescue
 * and reward targets and then onAdClosed. onPause, onResume and onDestroy keep nothing.
 */
package com.mediabrix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class MediabrixAPI {
    private static MediabrixAPI instance = new MediabrixAPI();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IAdEventsListener listener;

    public static MediabrixAPI getInstance() {
        return instance;
    }

    public void initialize(Context context, String baseUrl, String appId, final IAdEventsListener listener) {
        this.listener = listener;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onStarted(null);
            }
        });
    }

    public void load(Context context, final String target, Map<String, String> vars) {
        final IAdEventsListener listener = this.listener;
        mainHandler.post(new Runnable() {
            public void run() {
                listener.onAdReady(target);
            }
        });
    }

    public void show(Context context, final String target) {
        final IAdEventsListener listener = this.listener;
        mainHandler.post(new Runnable() {
            public void run() {
                if (target.endsWith("_Rescue") || target.endsWith("_Rewards")) {
                    listener.onAdRewardConfirmation(target);
                }
                listener.onAdClosed(target);
            }
        });
    }

    public void onPause(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onDestroy(Context context) {
    }
}
