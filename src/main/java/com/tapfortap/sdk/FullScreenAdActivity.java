package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * The activity of full-screen ads, which TapForTap.androidManifestIsMissingFullScreenActivity
 * looks for in the manifest. It holds the ad and its WebView, and tells the interstitial that
 * opened it what happens through local broadcasts.
 */
public class FullScreenAdActivity extends Activity {
    /**
     * Sent through LocalBroadcastManager, so only this app's receivers see it; Interstitial
     * registers for this action.
     */
    static final String EVENT_ACTION = "com.tapfortap.sdk.FULL_SCREEN_AD_EVENT";
    static final String EVENT_EXTRA = "event";
    static final String MESSAGE_EXTRA = "message";
    static final String ERROR_EVENT = "error";

    protected Ad ad;
    protected WebView webView;

    /**
     * Locks the orientation the app had when the ad opened, so turning the device does not
     * restart the ad.
     */
    protected void setOrientation() {
        // Anything but landscape, square or undefined included, locks to portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Dims what lies behind the window by amount, from 0 (not at all) to 1 (black).
     */
    protected void dimBackground(float amount) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // dimAmount only takes effect with FLAG_DIM_BEHIND, which is added next.
        attributes.dimAmount = amount;
        getWindow().setAttributes(attributes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    protected void sendEventBroadcast(String event, String message) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.putExtra(EVENT_EXTRA, event);
        intent.putExtra(MESSAGE_EXTRA, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The interstitial hands the message to its listener as a failure with no Throwable.
     */
    protected void broadcastError(String message) {
        sendEventBroadcast(ERROR_EVENT, message);
    }
}
