// Stand-in for the bridge to the Kiip rewards service, which cannot be had: initialize only logs so.
package com.tapfortap.sdk;

import android.content.Context;

class KiipWrapper {
    private static final String TAG = KiipWrapper.class.getName();

    static void initialize(Context context) {
        TapForTapLog.w(TAG, "The Kiip rewards service is not available; rewards are off.");
    }
}
