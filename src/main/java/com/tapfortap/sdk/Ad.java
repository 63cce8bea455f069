package com.tapfortap.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad as the ad server sends it: "html", or "file_urls" or "image_file_urls" for the content,
 * "impression_ids", "urls" and "refresh_rate" (seconds).
 */
class Ad {
    /**
     * Used when the ad names no refresh rate: the banner fetches its next ad after a minute.
     */
    private static final int DEFAULT_REFRESH_RATE = 60;

    private final JSONObject json;

    Ad(JSONObject json) {
        this.json = json;
    }

    /**
     * The ad's HTML, or null when it has none.
     */
    String getHTML() {
        return json.optString("html", null);
    }

    /**
     * The first of the ad's file URLs, or null when it has none.
     */
    String getFirstFileUrl() {
        JSONArray fileUrls = json.optJSONArray("file_urls");
        return fileUrls == null ? null : fileUrls.optString(0, null);
    }

    /**
     * Unlike getFirstFileUrl, this throws when the array is missing or empty.
     */
    String getFirstImageFileUrl() throws JSONException {
        return json.getJSONArray("image_file_urls").getString(0);
    }

    JSONArray getImpressionIds() throws JSONException {
        return json.getJSONArray("impression_ids");
    }

    /**
     * Throws when the ad has no impression ids.
     */
    String getFirstImpressionId() throws JSONException {
        return getImpressionIds().getString(0);
    }

    String getFirstUrl() throws JSONException {
        return json.getJSONArray("urls").getString(0);
    }

    int getRefreshRate() {
        return json.optInt("refresh_rate", DEFAULT_REFRESH_RATE);
    }

    /**
     * The JSON text that FreeformFullScreenAdActivity receives in its intent.
     */
    String getAdAsString() {
        return json.toString();
    }
}
