package com.tapfortap.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Keeps the ad server's base address, production's unless TapForTap.setEnvironment switches it,
 * and opens ad URLs.
 */
class URIUtils {
    private static final String PRODUCTION_URL = "https://api.adportal.example/";
    /**
     * The port the stand-in ad server listens on (stubs/com/tapfortap/stub/StubAdServer.java).
     */
    private static final int DEVELOPMENT_PORT = 18640;
    private static final String DEVELOPMENT_URL = "http://localhost:" + DEVELOPMENT_PORT + "/";

    /**
     * Volatile so that a switch made through TapForTap.setEnvironment on one thread is seen by
     * request threads reading getBaseUrl.
     */
    private static volatile String baseUrl = PRODUCTION_URL;

    static void configureForProduction() {
        baseUrl = PRODUCTION_URL;
    }

    static void configureForDevelopment() {
        baseUrl = DEVELOPMENT_URL;
    }

    static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Opens the url with ACTION_VIEW when an installed activity resolves it, and says whether it
     * did.
     */
    static boolean loadUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Without this check, startActivity would throw ActivityNotFoundException for a url no
        // installed app handles. Here the caller gets false and nothing starts.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
