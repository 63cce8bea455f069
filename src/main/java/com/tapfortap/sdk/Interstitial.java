/*
 * Takes one full-screen ad from request to dismissal. create copies the params and waits for
 * TapForTap.initialize, then runs load on the main looper; load either starts the MediaBrix flow
 * or asks the ad server and stores the Ad. show branches on the same "adContext" key, and for a
 * server ad it launches the ad's activity and listens to that activity's local broadcasts.
 * Outcomes reach the listener through the inner InterstitialAdManager, which posts each call to
 * the main looper.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A full-screen ad. create loads one ad, show shows it. With "adContext" in the params (break,
 * rescue or achievement) the ad comes from MediaBrix through MediaBrixActivity; otherwise from the
 * ad server, shown in FreeformFullScreenAdActivity.
 */
public final class Interstitial {
    private static final String TAG = Interstitial.class.getName();
    /**
     * Appended to the server's base address by AdRequest.post.
     */
    private static final String INTERSTITIAL_PATH = "ad/interstitial";
    /**
     * Intent extra that carries the ad's JSON text to FreeformFullScreenAdActivity.
     */
    static final String FULL_SCREEN_AD_EXTRA = "com.tapfortap.full_screen_ad";

    /**
     * The events of an interstitial, called on the main thread.
     */
    public interface InterstitialListener {
        public void interstitialOnReceive(Interstitial interstitial);
        public void interstitialOnFail(Interstitial interstitial, String reason, Throwable t);
        public void interstitialOnShow(Interstitial interstitial);
        public void interstitialOnReward(Interstitial interstitial);
        public void interstitialOnDismiss(Interstitial interstitial);
    }

    private final Context context;
    /**
     * A private copy, so later changes to the caller's map do not affect load or show; both check
     * the "adContext" key in it.
     */
    private final HashMap<String, Object> params;
    private final InterstitialListener listener;
    private final InterstitialAdManager interstitialAdManager = new InterstitialAdManager();
    /**
     * Set on the request's worker thread in load; null until a server ad arrives, and it stays
     * null on the MediaBrix path.
     */
    private Ad ad;

    private Interstitial(Context context, Map<String, Object> params, InterstitialListener listener) {
        this.context = context;
        this.params = new HashMap<String, Object>(params);
        this.listener = listener;
    }

    public static Interstitial create(Context context, InterstitialListener listener) {
        // With empty params the ad comes from the ad server, not MediaBrix.
        return create(context, new HashMap<String, Object>(), listener);
    }

    /**
     * Loads an ad once the SDK is initialized; the listener hears whether it was received.
     */
    public static Interstitial create(Context context, Map<String, Object> params, InterstitialListener listener) {
        // Returned at once while loading waits for initialization, so a show called before
        // interstitialOnReceive reports that the ad is not ready.
        final Interstitial interstitial = new Interstitial(context, params, listener);
        TapForTap.initialize(context, new TapForTap.InitializationListener() {
            @Override
            public void onSuccess(boolean isNewApp) {
                // The initialization listener may run on a worker thread, so load is moved to the
                // main looper before it starts an activity or a request.
                Utils.postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        interstitial.load();
                    }
                });
            }

            @Override
            public void onFail(String reason, Throwable e) {
                // A failed initialization reaches the listener as a failure to receive, with the
                // initialization error attached.
                interstitial.interstitialAdManager.wrapperDidFailToReceiveAdWithReason("Failed to initialize", e);
            }
        });
        return interstitial;
    }

    private void load() {
        // Only the key's presence is checked, not its value.
        if (params.containsKey("adContext")) {
            // The manager is handed over so that MediaBrixWrapper can keep it for the MediaBrix
            // flow.
            MediaBrixWrapper.start(context, params, interstitialAdManager);
        } else {
            AdRequest.start(INTERSTITIAL_PATH, params, new AdRequest.ResponseListener() {
                @Override
                public void onSuccess(Ad ad) {
                    // Stored before the listener is told, so a show called from
                    // interstitialOnReceive finds the ad.
                    Interstitial.this.ad = ad;
                    interstitialAdManager.wrapperDidReceiveAd();
                }

                @Override
                public void onFailure(String message, Throwable e) {
                    interstitialAdManager.wrapperDidFailToReceiveAdWithReason(message, e);
                }
            });
        }
    }

    /**
     * Shows the loaded ad; an ad that is not ready yet, or a manifest without
     * FullScreenAdActivity, reaches the listener as a failure.
     */
    public void show() {
        if (params.containsKey("adContext")) {
            // Null until an activity registers through MediaBrixWrapper.setMediaBrixActivity; each
            // MediaBrixWrapper.start clears it again.
            MediaBrixActivity mediaBrixActivity = MediaBrixWrapper.getMediaBrixActivity();
            if (mediaBrixActivity != null && mediaBrixActivity.isReadyToShow()) {
                mediaBrixActivity.show();
            } else {
                // Failures in show use the same fail callback as load failures, so the listener
                // tells them apart only by the reason.
                interstitialAdManager.wrapperDidFailToReceiveAdWithReason("The interstitial is not ready yet.", null);
            }
        } else if (ad == null) {
            interstitialAdManager.wrapperDidFailToReceiveAdWithReason("The interstitial is not ready yet.", null);
        } else if (TapForTap.androidManifestIsMissingFullScreenActivity(context)) {
            interstitialAdManager.wrapperDidFailToReceiveAdWithReason(
                    "The AndroidManifest.xml lacks com.tapfortap.sdk.FullScreenAdActivity.", null);
        } else {
            // Only the interstitial showing listens, so each ad's events reach its own listener.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
            // Unregistering first means a second show does not leave the receiver registered
            // twice.
            broadcastManager.unregisterReceiver(interstitialAdManager.eventReceiver);
            broadcastManager.registerReceiver(interstitialAdManager.eventReceiver,
                    new IntentFilter(FullScreenAdActivity.EVENT_ACTION));
            Intent intent = new Intent(context, FreeformFullScreenAdActivity.class);
            // The ad is passed as its JSON text.
            intent.putExtra(FULL_SCREEN_AD_EXTRA, ad.getAdAsString());
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity, such as the
                // application context, needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // Reported as shown right after startActivity, before the ad's activity has appeared.
            interstitialAdManager.wrapperAdDidShow();
        }
    }

    /**
     * Hands each event of the ad, from MediaBrixActivity or from FullScreenAdActivity's
     * broadcasts, to the interstitial's listener on the main thread.
     */
    class InterstitialAdManager {
        private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra(FullScreenAdActivity.EVENT_EXTRA);
                // The constant comes first in equals, so an intent without an event extra matches
                // neither branch and is ignored.
                if (FullScreenAdActivity.ERROR_EVENT.equals(event)) {
                    wrapperDidFailToReceiveAdWithReason(intent.getStringExtra(FullScreenAdActivity.MESSAGE_EXTRA), null);
                } else if ("dismiss".equals(event)) {
                    // The receiver removes itself only on dismiss; error events leave it
                    // registered.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    wrapperAdWasDismissed();
                }
            }
        };

        /**
         * Each wrapper method may be called from a worker thread or a broadcast, and posts the
         * listener call so that it runs on the main looper.
         */
        void wrapperDidReceiveAd() {
            Utils.postToMainLooper(new Runnable() {
                public void run() {
                    listener.interstitialOnReceive(Interstitial.this);
                }
            });
        }

        void wrapperDidFailToReceiveAdWithReason(final String reason, final Throwable e) {
            // Logged at once on the calling thread; only the listener call waits for the main
            // looper.
            TapForTapLog.e(TAG, reason, e);
            Utils.postToMainLooper(new Runnable() {
                public void run() {
                    listener.interstitialOnFail(Interstitial.this, reason, e);
                }
            });
        }

        void wrapperAdDidShow() {
            Utils.postToMainLooper(new Runnable() {
                public void run() {
                    listener.interstitialOnShow(Interstitial.this);
                }
            });
        }

        void wrapperAdWasRewarded() {
            Utils.postToMainLooper(new Runnable() {
                public void run() {
                    listener.interstitialOnReward(Interstitial.this);
                }
            });
        }

        /**
         * The dismiss event from the broadcast receiver ends here, after the receiver has been
         * removed.
         */
        void wrapperAdWasDismissed() {
            Utils.postToMainLooper(new Runnable() {
                public void run() {
                    listener.interstitialOnDismiss(Interstitial.this);
                }
            });
        }
    }
}
