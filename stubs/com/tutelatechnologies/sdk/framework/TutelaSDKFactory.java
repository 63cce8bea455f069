// Stand-in for Tutela's network SDK (not served). Its deployment-key check belongs to Tutela's key
// server, so this stand-in always refuses: initializing broadcasts the key status false.
package com.tutelatechnologies.sdk.framework;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class TutelaSDKFactory {
    private static final TutelaSDK SDK = new TutelaSDK() {
        @Override
        public void initializeWithApiKeyRunningInForeground(String apiKey, String name,
                Application application) {
            Intent status = new Intent("tutelSdkDeploymentKeyBroadcast");
            status.putExtra("tutelSdkDeploymentKeyStatusExtra", false);
            LocalBroadcastManager.getInstance(application).sendBroadcast(status);
        }
    };

    private TutelaSDKFactory() {
    }

    public static TutelaSDK getTheSDK() {
        return SDK;
    }
}
