package com.tapfortap.sdk;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Tells the ad server that ads were shown.
 */
class ImpressionRequest {

    /**
     * All ids go in one request; a failed send is only logged, never retried.
     */
    static void start(JSONArray impressionIds) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("impression_ids", impressionIds);
        AdRequest.post("impression", params, AdRequest.SENT_ONLY);
    }
}
