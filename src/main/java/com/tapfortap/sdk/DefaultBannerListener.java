package com.tapfortap.sdk;

/**
 * The listener of banners whose app gives none: it only logs the events.
 */
class DefaultBannerListener implements Banner.BannerListener {
    private static final String TAG = DefaultBannerListener.class.getName();

    /**
     * One shared instance; it holds no state, so any number of banners can use it.
     */
    static final DefaultBannerListener DEFAULT_LISTENER = new DefaultBannerListener();

    @Override
    public void bannerOnReceive(Banner banner) {
        TapForTapLog.d(TAG, "bannerOnReceive");
    }

    @Override
    public void bannerOnFail(Banner banner, String reason, Throwable t) {
        // Failures go to the debug log only, not as errors.
        TapForTapLog.d(TAG, "bannerOnFail: " + reason, t);
    }

    @Override
    public void bannerOnTap(Banner banner) {
        TapForTapLog.d(TAG, "bannerOnTap");
    }
}
