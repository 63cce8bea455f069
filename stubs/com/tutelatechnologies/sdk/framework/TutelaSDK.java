// Stand-in for Tutela's network SDK (not served): the SDK interface the app initializes.
package com.tutelatechnologies.sdk.framework;

import android.app.Application;

import com.tutelatechnologies.utilities.TUException;

public interface TutelaSDK {
    void initializeWithApiKeyRunningInForeground(String apiKey, String name, Application application)
            throws TUException;
}
