/*
 * Hosts a MediaBrix ad on behalf of the interstitial manager held by MediaBrixWrapper, and
 * registers itself with the wrapper when created. onCreate maps the ad context from the intent's
 * params to a MediaBrix target and starts the SDK with the app id from metadata. The SDK's
 * onStarted callback then loads an ad for that target, and onAdReady marks it ready to show. SDK
 * callbacks are forwarded to the manager, and a closed or unavailable ad also finishes this
 * activity through onBackPressed. Pause, resume and destroy are passed to the SDK.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;

import java.util.HashMap;

public class MediaBrixActivity extends Activity implements IAdEventsListener {

    public static final String DEFAULT_PROPERTY = "YOUR_MEDIABRIX_PROPERTY";
    public static final String DEFAULT_APP_ID = "YOUR_MEDIABRIX_APP_ID";
    public static final String BASE_URL = "http://mobile.mediabrix.com/v2/manifest";
    private static final String MB_APP_ID_META_DATA = "mediabrixAppID";
    private static final String MB_PROPERTY_META_DATA = "mediabrixProperty";
    /**
     * Set on the first onStarted, never reset here, and shared by all instances.
     */
    public static boolean isMBInitialized = false;
    public static final String AD_TARGET_RALLY = "Android_Rally";
    public static final String AD_TARGET_RESCUE= "Android_Rescue";
    public static final String AD_TARGET_REWARD = "Android_Rewards";
    private Interstitial.InterstitialAdManager interstitialAdManager;
    private HashMap<String, Object> params = null;
    private String adContext = "";
    /**
     * Set only by onAdReady, and nothing here clears it after a show.
     */
    private boolean isReadyToShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interstitialAdManager = MediaBrixWrapper.getStaticInterstitialAdManager();
        MediaBrixWrapper.setMediaBrixActivity(this);

        // Get the params
        params = (HashMap<String, Object>) this.getIntent().getExtras().getSerializable("params");

        String tapForTapAdContext = (String) params.get("adContext");

        // A null adContext throws NullPointerException here, and any value other than the three
        // listed leaves adContext empty.
        switch (tapForTapAdContext) {
            case "break":
                adContext = AD_TARGET_RALLY;
                break;
            case "rescue":
                adContext= AD_TARGET_RESCUE;
                break;
            case "achievement":
                adContext = AD_TARGET_REWARD;
                break;
        }

        initializeMediaBrix();
    }

    @Override
    protected void onPause() {
        MediabrixAPI.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MediabrixAPI.getInstance().onResume(this);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        MediabrixAPI.getInstance().onDestroy(this);
        super.onDestroy();
    }

    public void show() {
        FrameLayout mainLayout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(params);

        // A blank full-size layout becomes the content before the SDK shows its ad.
        setContentView(mainLayout);

        MediabrixAPI.getInstance().show(this, adContext);
        interstitialAdManager.wrapperAdDidShow();
    }

    public void showAndLoadNext() {
        show();
        // Requests the next ad for the same target right after showing.
        loadAd();
    }

    public boolean isReadyToShow() {
        return isReadyToShow;
    }

    private void initializeMediaBrix() {
        Bundle metaData;
        // Falls back to the placeholder default when the metadata or its mediabrixAppID key is
        // missing.
        String appID = MediaBrixActivity.DEFAULT_APP_ID;

        try {
            metaData = TapForTap.getMetaData(this);
        } catch (PackageManager.NameNotFoundException e) {
            metaData = null;
            e.printStackTrace();
        }

        if (metaData != null && metaData.getString(MB_APP_ID_META_DATA) != null) {
            appID = metaData.getString(MB_APP_ID_META_DATA);
        }

        MediabrixAPI.getInstance().initialize(this, MediaBrixActivity.BASE_URL, appID, MediaBrixActivity.this);
    }

    @Override
    public void onAdRewardConfirmation(String target) {
        interstitialAdManager.wrapperAdWasRewarded();
    }

    @Override
    public void onAdClosed(String target) {
        // Activity's default onBackPressed finishes this activity before the manager is told.
        onBackPressed();
        interstitialAdManager.wrapperAdWasDismissed();
    }

    @Override
    public void onAdReady(String target) {
        interstitialAdManager.wrapperDidReceiveAd();
        isReadyToShow = true;
    }

    @Override
    public void onAdUnavailable(String target) {
        onBackPressed();
        // The exception carries no message, so the reason string is the only explanation.
        interstitialAdManager.wrapperDidFailToReceiveAdWithReason("MediaBrix returned ad unavailable.", new Exception());
    }

    @Override
    public void onStarted(String target) {
        isMBInitialized = true;
        // Each SDK start triggers a load for the target chosen in onCreate.
        loadAd();
    }

    private void loadAd() {
        HashMap<String, String> mbrixVars = new HashMap<String, String>();
        // Rescue and reward targets add their texts from params, while rally or any other target
        // sends only the geo and uid values below.
        switch(adContext) {
            case (AD_TARGET_RESCUE):
                mbrixVars.put("rescueTitle", (String)params.get("rescueTitle"));
                mbrixVars.put("rescueText", (String)params.get("rescueBranding"));
                // Without an enticement there is no entice text, rather than "null and".
                if (params.get("rescueEnticement") != null)
                    mbrixVars.put("enticeText", params.get("rescueEnticement") + " and");
                mbrixVars.put("rewardText", (String)params.get("rescueRewardDescription"));
                mbrixVars.put("rewardIcon", (String)params.get("rescueRewardIconUrl"));
                mbrixVars.put("optinbuttonText", (String)params.get("rescueOptInText"));
                break;

            case (AD_TARGET_REWARD):
                mbrixVars.put("achievementText", (String)params.get("achievementDescription"));
                mbrixVars.put("rewardText", (String)params.get("achievementRewardDescription"));
                mbrixVars.put("rewardIcon", (String)params.get("achievementRewardIconUrl"));
                break;

            case (AD_TARGET_RALLY):
                // fall through for default values
            default:
                break;
        }

        // Set the geo allowance
        if (UserInfo.getLocation().getValue() == null) {
            mbrixVars.put("allowGeo", "NO");
        } else {
            mbrixVars.put("allowGeo", "YES");
        }

        // Set the UID
        if (UserInfo.getUserAccountId().getValue() != null) {
            mbrixVars.put("uid", UserInfo.getUserAccountId().getValue());
        }

        // Request the ad
        MediabrixAPI.getInstance().load(this, adContext, mbrixVars);
    }
}
