package com.tapfortap.sdk;

import android.app.Activity;

/**
 * The activity of full-screen ads, which TapForTap.androidManifestIsMissingFullScreenActivity
 * looks for in the manifest. Its members come with full-screen ads.
 */
class FullScreenAdActivity extends Activity {
}
