package com.tapfortap.sdk;

/**
 * Identifies the host app. DeviceInfo.initialize fills it.
 */
class IdInfo {
    private static String packageName;

    static void setPackageName(String packageName) {
        IdInfo.packageName = packageName;
    }

    /**
     * The host app's package name.
     */
    static String getPackageName() {
        // Null until DeviceInfo.initialize has run.
        return packageName;
    }
}
