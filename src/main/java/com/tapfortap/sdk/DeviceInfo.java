/*
 * Copies the package name, build fields, locale and screen metrics from a Context into one static
 * map, and also records the package name in IdInfo. Both methods lock on the class, so a copy is
 * never taken while initialize is half done.
 */
package com.tapfortap.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device details that go with every request to the ad server, gathered once by initialize.
 */
class DeviceInfo {
    /**
     * Empty until initialize runs, so requests made earlier carry no device fields; a second
     * initialize overwrites the same keys.
     */
    private static final Map<String, Object> details = new HashMap<String, Object>();

    static synchronized void initialize(Context context) {
        IdInfo.setPackageName(context.getPackageName());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        details.put("package_name", context.getPackageName());
        details.put("device_manufacturer", Build.MANUFACTURER);
        details.put("device_model", Build.MODEL);
        details.put("os_version", Build.VERSION.RELEASE);
        details.put("locale", Locale.getDefault().toString());
        details.put("screen_width", metrics.widthPixels);
        details.put("screen_height", metrics.heightPixels);
        details.put("screen_density", metrics.density);
    }

    static synchronized Map<String, Object> getDetails() {
        // A copy, so a caller such as AdRequest.body can iterate it while initialize runs on
        // another thread.
        return new HashMap<String, Object>(details);
    }
}
