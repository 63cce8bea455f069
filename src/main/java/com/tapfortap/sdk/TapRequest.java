package com.tapfortap.sdk;

import java.util.HashMap;

/**
 * Tells the ad server that a shown ad was tapped, and where (view-local coordinates).
 */
class TapRequest {

    /**
     * The tap is only sent; a failure is logged, not reported to the app.
     */
    static void start(String impressionId, float x, float y) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("impression_id", impressionId);
        params.put("x", x);
        params.put("y", y);
        AdRequest.post("tap", params, AdRequest.SENT_ONLY);
    }
}
