/*
 * Static handoff between an Interstitial and MediaBrixActivity. start stores the interstitial's
 * manager, clears the previous activity, then launches MediaBrixActivity with the params. Only one
 * manager and one activity are held at a time.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Runs MediaBrix interstitials: starts MediaBrixActivity with the interstitial's params and keeps
 * the manager it reports to and the activity once it has registered itself.
 */
class MediaBrixWrapper {
    private static Interstitial.InterstitialAdManager staticInterstitialAdManager;
    private static MediaBrixActivity mediaBrixActivity;

    static void start(Context context, HashMap<String, Object> params, Interstitial.InterstitialAdManager interstitialAdManager) {
        // A newer start replaces the manager, so only the latest interstitial is tracked.
        staticInterstitialAdManager = interstitialAdManager;
        // Cleared so that show reports not ready until the new activity registers.
        mediaBrixActivity = null;
        Intent intent = new Intent(context, MediaBrixActivity.class);
        // A HashMap is Serializable, so the params can travel as an extra; their values must be
        // serializable too.
        intent.putExtra("params", params);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static Interstitial.InterstitialAdManager getStaticInterstitialAdManager() {
        return staticInterstitialAdManager;
    }

    static void setMediaBrixActivity(MediaBrixActivity activity) {
        mediaBrixActivity = activity;
    }

    static MediaBrixActivity getMediaBrixActivity() {
        return mediaBrixActivity;
    }
}
