package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Banner takes care of fetching ads at required intervals
 * and also displaying it on your behalf. It uses ViewFlipper
 * to manage the currently visible ad.
 */
public final class Banner extends ViewFlipper {

    private static final String TAG            = Banner.class.getName();
    private static final String BANNER_PATH    = "ad/banner";
    private static Activity     activity;

    private BannerAd              banner1;
    private BannerAd              banner2;
    private RolloverTimerTask   rolloverTask;
    private TapForTap.InitializationListener     initializeResponseListener;

    private boolean autoRollover = true;
    private boolean stopped      = false;
    private boolean show1        = true;
    private boolean forceLoad    = false;
    private boolean stoppedOnDetach = false;

    private PowerManager            powerManager;
    private BannerListener          bannerListener;
    private GestureDetector         gestureDetector;

    /**
     * Interface that defines an entity that is
     * passed to methods of ads (for callbacks)
     */
    public interface BannerListener {
        public void bannerOnReceive(Banner banner);
        public void bannerOnFail(Banner banner, String reason, Throwable t);
        public void bannerOnTap(Banner banner);
    }

    /**
     * Private constructor, since we need the context setup in special way
     * @code create method should be used
     */
    private Banner(Context context, BannerListener listener) {
        super(context);
        init(context, listener);
    }
    
    /**
    * Create a banner for including in an xml file.
    */
    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML-inflated banners get a listener that ignores all events. Use setListener to receive
        // them.
        init(context, new BannerListener() {
            @Override
            public void bannerOnReceive(Banner container) {}
            @Override
            public void bannerOnFail(Banner container, String errMsg, Throwable e) {}
            @Override
            public void bannerOnTap(Banner container) {}
        });
        // startShowingAds does nothing in edit mode, so no check is needed here.
        startShowingAds();
    }

    /**
     * Create an instance of the view to load banners.
     * Note: Ensure that you do this in an Activity.
     */
    public static Banner create(Context context, BannerListener listener) {
        Banner banner = new Banner(context, listener);
        // Ads never start in the layout editor.
        if (!banner.isInEditMode()) {
            banner.startShowingAds();
        }
        return banner;
    }

    /**
     * Create an instance of the view to load banners. This method uses
     * the default banner listener.
     * @see create(Context, BannerListener)
     */
    public static Banner create(Context context) {
        return create(context, DefaultBannerListener.DEFAULT_LISTENER);
    }

    private void init(Context context, BannerListener listener) {
        if (context instanceof Activity) {
            // The Activity is held in a static field shared by all banners. The most recently
            // created banner with an Activity context wins, and setupMRAID uses it.
            Banner.activity = (Activity) context;
        }

        // In edit mode no children, timer or listeners are created. Public methods that touch them
        // check isInEditMode first.
        if(isInEditMode()){
            initializeResponseListener = null;
            bannerListener = null;
            banner1 = null;
            banner2 = null;
            rolloverTask = null;
            powerManager = null;

        }else{
            bannerListener = listener;
            // The detector handles taps until an ad sets up MRAID, after which it is set to null.
            gestureDetector = new GestureDetector(getContext().getApplicationContext(), new GestureListener());

            enableAnimation();

            banner1 = createBannerAd(context, listener);
            banner2 = createBannerAd(context, listener);
            // banner2 is index 0 and is displayed first, so the first ad (show1 true) loads into
            // the hidden banner1.
            addView(banner2);
            addView(banner1);

            initializeResponseListener = getInitializeResponseListener();
            rolloverTask = new RolloverTimerTask(new Runnable() {
                @Override
                public void run() {
                    getBannerAd();
                }
            });

            powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        }
    }

    /**
     * Allows you to start showing ads after a stop request
     */
    public void startShowingAds() {
        if(!isInEditMode()){
            // Stopping first cancels any pending timer task before initialization starts a new
            // fetch chain.
            stopShowingAds();
            stopped = false;
            // On success the listener calls getBannerAd, which starts the self-rescheduling loop.
            TapForTap.initialize(this.getContext(), initializeResponseListener);
        }
    }

    /**
     * Allows you to stop showing ads in this banner
     */
    public void stopShowingAds() {
        if(!isInEditMode()){
            stopped = true;
            rolloverTask.stopTimerTask();
        }
    }

    /**
     * Enables auto rollover of banners
     */
    public void enableAutoRollover() {
        autoRollover = true;
    }

    /**
     * Disables auto rollover of banners
     */
    public void disableAutoRollover() {
        autoRollover = false;
    }

    /**
     * Sets the default slide animations for ad rollover
     */
    public void enableAnimation() {
        // These slide animations move the outgoing view up by its own height and bring the new one
        // in from below, over 750 ms.
        setInAnimation(getDefaultInAnimation());
        setOutAnimation(getDefaultOutAnimation());
    }

    /**
     * Clears the in and out animations used for ad rollover
     */
    public void disableAnimation() {
        setInAnimation(null);
        setOutAnimation(null);
    }

    /**
     * Force enables loading of ads even if the banner is not
     * shown
     */
    public void enableForceLoad() {
        forceLoad = true;
    }

    /**
     * Disables force load of ads, only loads ads when
     * banner is shown
     */
    public void disableForceLoad() {
        forceLoad = false;
    }

    /**
     * Allows you to set a custom listener for banner;
     * passing null restores the default banner listener.
     * @see BannerListener
     */
    public void setListener(BannerListener listener) {
        // Both children get the same listener as the banner, so events from either child reach one
        // place.
        if (listener == null) {
            this.bannerListener = DefaultBannerListener.DEFAULT_LISTENER;
            banner1.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
            banner2.setResponseListener(DefaultBannerListener.DEFAULT_LISTENER);
        } else {
            this.bannerListener = listener;
            banner1.setResponseListener(listener);
            banner2.setResponseListener(listener);
        }
    }

    /**
     * This makes a request for a new ad from the ad server.
     * It also takes care of making an impression reques for an ad.
     * Once the ad is fetched from server, the next request is scheduled
     * using the ad's refresh rate. It does not roll over to the next ad
     * unless the ad is received and placed in view.
     */
    private void getBannerAd() {
        Log.d("Banner:" + this.hashCode(), "getting a new ad for " + (show1 ? "first" : "second") + " banner.");

        // Each skip reschedules through tryIn, so polling goes on while the ad cannot be seen. The
        // checks run in this order: screen off, not shown (ignored when forceLoad is set), not
        // VISIBLE, either ad expanded.
        if (!powerManager.isScreenOn()) {
            Log.d("Banner", "Screen is off, skipping adRequest.");
            tryIn(5000);
        } else if (!isShown() && !forceLoad) {
            Log.d("Banner", "Not shown, skipping adRequest.");
            tryIn(5000);
        } else if (getVisibility() != VISIBLE) {
            Log.d("Banner", "Not visible, skipping adRequest.");
            tryIn(2000);
        } else if (banner1.isExpanded() || banner2.isExpanded()) {
            Log.d("Banner", "Banner still extended, skipping adRequest.");
            tryIn(2000);
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("container_width", getWidth());
            params.put("container_height", getHeight());

            final Banner banner = this;
            AdRequest.start(Banner.BANNER_PATH, params, new AdRequest.ResponseListener() {
                @Override
                public void onSuccess(Ad ad  ) {
                    String html = ad.getHTML();
                    String adFileUrl = ad.getFirstFileUrl();
                    if (html != null) {
                        // If the ad carries HTML, both children are set up with a fixed
                        // placeholder URL instead of the ad's file URL.
                        banner1.setupMRAID(activity, banner, "fake://not/needed");
                        banner2.setupMRAID(activity, banner, "fake://not/needed");
                        // Clearing the detector makes both touch handlers fall through to
                        // ViewFlipper, so touches reach the ad views.
                        gestureDetector = null;
                    } else if (adFileUrl != null) {
                        banner1.setupMRAID(activity, banner, adFileUrl);
                        banner2.setupMRAID(activity, banner, adFileUrl);
                        gestureDetector = null;
                    }
                    // The ad goes into the child that show1 selects and the other child is passed
                    // null. The flip to the loaded child happens in onPageFinished, not here.
                    if (show1) {
                        banner1.setAd(ad);
                        banner2.setAd(null);
                    } else {
                        banner1.setAd(null);
                        banner2.setAd(ad);
                    }
                    try {
                        ImpressionRequest.start(ad.getImpressionIds());
                    } catch (JSONException e) {
                        TapForTapLog.e(TAG, "Failed to log impression.", e);
                    }
                    // Toggled only after a successful response, so a failed request retries into
                    // the same child.
                    show1 = !show1;
                    // The refresh rate is in seconds. Multiplying by 1000L keeps the product a
                    // long, so large rates cannot overflow int.
                    tryIn(ad.getRefreshRate()*1000L);
                }

                @Override
                public void onFailure(String errMsg, Throwable e) {
                    // The listener is told, and the request is tried again into the same child.
                    Banner.this.postOnFailureToReceive(errMsg, e);
                    tryIn(5000);
                }
            });
        }
    }

    void postOnReceive() {
        // Posting runs the callback on the view's UI thread, whatever thread called this.
        post(new Runnable() {
            public void run() {
                bannerListener.bannerOnReceive(Banner.this);
            }
        });
    }

    void postOnFailureToReceive(final String errMsg, final Throwable e) {
        post(new Runnable() {
            public void run() {
                bannerListener.bannerOnFail(Banner.this, errMsg, e);
            }
        });
    }

    /**
     * Once the container's initialization succeeds,
     * it kicks off ads.
     */
    private TapForTap.InitializationListener getInitializeResponseListener() {
        return new TapForTap.InitializationListener() {
            @Override
            public void onSuccess(boolean isNewApp) {
                getBannerAd();
            }

            @Override
            public void onFail(String reason, Throwable e) {
                Banner.this.postOnFailureToReceive("Failed to initialize", e);
            }
        };
    }

    /**
     * Gives the height of view based on screen width
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Both fits divide by density, so the comparison is really width/320 against
            // height/50, and the smaller one limits the size.
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            float density = getResources().getDisplayMetrics().density;

            // Calculate the best fit based on the given size and the ad aspect ratio (320 x 50).
            double widthFit = measuredWidth / (320.0 * density);
            double heightFit = measuredHeight / (50.0 * density);

            if (widthFit <= heightFit) {
                // Width is the limit, so the height follows the 320x50 ratio (50/320 = 0.15625): a
                // 640 px width gives ceil(100.0) = 100 px.
                measuredHeight = (int) Math.ceil(measuredWidth * 0.15625);
            } else {
                // Height is the limit, so the width follows the 320x50 ratio (320/50 = 6.4): a
                // 100 px height gives 640 px.
                measuredWidth = (int) Math.ceil(measuredHeight * 6.4);
            }

            // Children get the original specs, not the fitted size. The fitted width is passed to
            // each BannerAd separately below.
            for (int index = 0; index < getChildCount(); index++) {
                getChildAt(index).measure(widthMeasureSpec, heightMeasureSpec);
            }

            setMeasuredDimension(measuredWidth, measuredHeight);
            banner1.setMeasuredWidth(measuredWidth);
            banner2.setMeasuredWidth(measuredWidth);
        }
    }

    /**
     * Returns true only when a retry was scheduled. When autoRollover is off or the banner is
     * stopped, the fetch loop ends here.
     */
    private boolean tryIn(long millis) {
        boolean scheduled = false;
        if (autoRollover && !stopped) {
            rolloverTask.tryIn(millis);
            scheduled = true;
        }
        return scheduled;
    }

    private TranslateAnimation getDefaultOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                              TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                              TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                              TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        animation.setDuration(750);
        // The fill settings keep each view at its end position after the animation finishes.
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        return animation;
    }

    private TranslateAnimation getDefaultInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                              TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                                              TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                                                              TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(750);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        return animation;
    }

    private BannerAd createBannerAd(Context context, BannerListener listener) {
        BannerAd bannerAd = new BannerAd(context, new WebBannerAdClient(), listener);
        bannerAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return bannerAd;
    }

    private class WebBannerAdClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A finished page means the hidden child now has its ad, so flipping shows it and then
            // reports success.
            Banner.this.showNext();
            Banner.this.postOnReceive();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TapForTapLog.e(TAG, description + ":" + failingUrl);
            // No Throwable is available from a WebView load error, so null is passed.
            Banner.this.postOnFailureToReceive(description + ":" + failingUrl, null);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // The tap is forwarded to whichever child ViewFlipper currently displays, with
            // view-local coordinates.
            BannerAd currentAd = (BannerAd) getCurrentView();
            currentAd.onTap(event.getX(), event.getY());
            return true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A banner that was showing ads when it left its window starts again when it comes back.
        if (stoppedOnDetach) {
            stoppedOnDetach = false;
            startShowingAds();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ads stop with the window, so a detached banner no longer polls for them.
        if (!isInEditMode() && !stopped) {
            stoppedOnDetach = true;
            stopShowingAds();
        }
        try {
            // An IllegalArgumentException from the superclass detach is swallowed and flipping is
            // stopped instead.
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            return super.onInterceptTouchEvent(event);
        } else {
            // While a detector exists, every touch is intercepted and consumed, so children never
            // see the touch directly.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        } else {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    }
}
