package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

class BannerAd extends WebView {
    private final static String TAG = BannerAd.class.getName();
    private Ad ad;
    /**
     * Held weakly so this view keeps no strong reference to the listener; every callback site
     * checks for a collected listener and then skips the call.
     */
    private WeakReference<Banner.BannerListener> responseListener;
    /**
     * Stays null until the runnable posted by setupMRAID runs; isExpanded and onKeyDown treat null
     * as "no MRAID client".
     */
    private TapForTapBannerWebViewClient tapForTapBannerWebViewClient;
    private Banner banner;
    /**
     * Set by setAd when a non-null ad starts loading. The client clears it on the first page
     * finish or on an error, so the Banner is told of receipt at most once per ad, and not for
     * later expand or close reloads.
     */
    private boolean newAdLoading = false;

    BannerAd(Context context, WebViewClient webViewClient, Banner.BannerListener bannerListener) {
        super(context);

        // The client passed in here serves every page until setupMRAID replaces it with the MRAID
        // client.
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setLoadWithOverviewMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebViewClient(webViewClient);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        responseListener = new WeakReference<Banner.BannerListener>(bannerListener);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Once the MRAID client exists, Back is always consumed and handed to the controller's
        // close, whether or not the ad is expanded.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (tapForTapBannerWebViewClient != null)) {
            tapForTapBannerWebViewClient.closeEvent();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void setupMRAID(final Activity activity, final Banner banner, final String fileUrl) {

        // An empty file URL leaves the constructor's client in place and the banner field unset.
        if (!fileUrl.equals("")) {

            // Stored before posting, because the client's callbacks read this banner when pages
            // finish or fail.
            this.banner = banner;

            final WebView ad = this;

            // Settings and the client are changed on the main looper; until this runs,
            // tapForTapBannerWebViewClient is still null.
            Utils.postToMainLooper(new Runnable() {

                @Override
                public void run() {

                    tapForTapBannerWebViewClient = new TapForTapBannerWebViewClient(activity, ad, fileUrl);

                    getSettings().setJavaScriptEnabled(true);
                    getSettings().setUseWideViewPort(false);
                    getSettings().setLoadsImagesAutomatically(true);
                    getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                    setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    setWebViewClient(tapForTapBannerWebViewClient);
                }
            });
        }
    }

    public boolean isExpanded() {
        // False until setupMRAID's posted runnable has created the client.
        return tapForTapBannerWebViewClient == null ? false : tapForTapBannerWebViewClient.isExpanded;
    }

    /**
     * Width in density-independent pixels, used as the max image width for image ads; it stays 0
     * until setMeasuredWidth receives a nonzero width.
     */
    private int scaledWidth = 0;

    int getScaledWidth() {
        return scaledWidth;
    }

    void setMeasuredWidth(int measuredWidth) {
        // A zero width is ignored, so an unmeasured pass keeps the last value. Example: 721 px at
        // density 2.0 gives 360.5, truncated to 360.
        if (measuredWidth != 0) {
            float density = getResources().getDisplayMetrics().density;

            scaledWidth = (int) (measuredWidth / density);
        }
    }

    void setAd(final Ad ad) {
        try {
            final BannerAd that = this;
            this.ad = ad;

            // A null ad still replaces this.ad, which makes onTap a no-op; nothing loads and
            // newAdLoading is left unchanged.
            if (ad != null) {
                newAdLoading = true;
                // The checks run in order of preference: inline HTML, then a file URL, then an
                // image URL. Any getter may throw JSONException, which is handled by the catch
                // below.
                if (ad.getHTML() != null) {
                    Log.d("BannerAd", "Got an HTML ad!");
                    Utils.postToMainLooper(new Runnable() {

                        @Override
                        public void run() {
                            // The placeholder base URL gives the HTML a base for relative
                            // references. The ad is loaded on the main looper.
                            that.loadDataWithBaseURL("fake://not/needed", ad.getHTML(), "text/html", "utf-8", "");
                        }
                    });
                } else if (ad.getFirstFileUrl() != null) {
                    Log.d("BannerAd", "Got a file_url ad!");
                    Utils.postToMainLooper(new Runnable() {

                        @Override
                        public void run() {
                            that.loadUrl(ad.getFirstFileUrl());
                        }
                    });
                } else {
                    Log.d("BannerAd", "Got a image_url ad!");
                    final String url = ad.getFirstImageFileUrl();
                    // The style string is built on the calling thread, using scaledWidth as it
                    // stands at this call, and centres the image.
                    final String dataString = "<head><style type='text/css'>body{margin:auto;text-align:center} img{max-width:" + getScaledWidth() + "px}</style></head><body><img src=\"" + url + "\"></body>";
                    Utils.postToMainLooper(new Runnable() {

                        @Override
                        public void run() {
                            that.loadDataWithBaseURL("fake://not/needed", dataString, "text/html", "utf-8", "");
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // On a parse failure the ad is dropped so taps do nothing, and the listener gets the
            // parent cast to Banner.
            this.ad = null;
            Banner.BannerListener bannerListener = responseListener.get();
            if (bannerListener != null) {
                bannerListener.bannerOnFail((Banner) this.getParent(), "Failed to get URL from json.", e);
            }
        }
    }

    /**
     * Reports the tap with the impression id and the given relative coordinates, notifies the
     * listener, then opens the click URL. When URIUtils.loadUrl returns false, an ACTION_VIEW
     * intent is used instead.
     */
    void onTap(float relativeX, float relativeY) {
        if (ad != null) {
            try {
                TapRequest.start(ad.getFirstImpressionId(), relativeX, relativeY);
                postOnTap();
                if (!URIUtils.loadUrl(this.getContext(), ad.getFirstUrl())) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getFirstUrl()));
                    this.getContext().startActivity(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Banner.BannerListener bannerListener = responseListener.get();
                if (bannerListener != null) {
                    bannerListener.bannerOnFail((Banner) this.getParent(), "Failed to parse json.", e);
                }
            }
        }
    }

    void postOnTap() {
        // Posted to this view's queue so the listener runs on the UI thread after the current
        // event finishes.
        this.post(new Runnable() {
            @Override
            public void run() {
                Banner.BannerListener bannerListener = responseListener.get();
                if (bannerListener != null) {
                    bannerListener.bannerOnTap((Banner) BannerAd.this.getParent());
                }
            }
        });
    }

    /**
     * Replaces the listener; it is again held weakly.
     */
    void setResponseListener(Banner.BannerListener bannerListener) {
        responseListener = new WeakReference<Banner.BannerListener>(bannerListener);
    }

    /**
     * Drives the MRAID page life cycle. Readiness flags gate a one-time setup per page.
     * Expand-with-URL saves the current page so close can restore it. A native close button is
     * drawn unless the ad asks for a custom close.
     */
    private class TapForTapBannerWebViewClient extends WebViewClient {

        /**
         * Holds the page URL saved while an expand loads another URL. Empty means there is nothing
         * to restore, which the close paths use to choose between restoring and closing a resize.
         */
        private String storedPageUrl = "";
        /**
         * Only a page finish for this URL counts as the page being loaded. It is overwritten by
         * each onPageStarted and by the expand and close paths.
         */
        private String pageUrl;
        private Activity activity;
        private MRAIDController mraidController;
        /**
         * The flags mraidLoaded, pageLoaded and webviewSetup gate setupWebview: script signalled,
         * page finished, and setup not yet done for this page.
         */
        private boolean mraidLoaded = false;
        private boolean pageLoaded = false;
        private boolean webviewSetup = false;
        /**
         * Asks the next setup to report this view's own size and send a size-change event. It is
         * set by URL expands and closes and cleared after setup.
         */
        private boolean sizeChangeRequired = false;
        /**
         * Makes that size-change event carry the banner's size instead of the screen size.
         */
        private boolean closingExpansion = false;
        private boolean useCustomClose = false;
        private boolean isExpanded = false;
        private WebView webview;

        public TapForTapBannerWebViewClient(Activity a, WebView view, String fileUrl) {
            activity = a;
            pageUrl = fileUrl;
            webview = view;

            mraidController = new MRAIDController(a);

            // Before API 17 every public method of the bridge, getClass() included, is open to the
            // page's script, so the bridge is only added from API 17 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                BannerAd.this.addJavascriptInterface(new JavascriptSignalListener(), "signaller");
            }
        }

        public void setMraidLoaded(boolean loaded) {
            mraidLoaded = loaded;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Any request ending in mraid.js is answered from the raw resource, whatever its host.
            // mraidLoaded is reset because the script must call scriptLoaded again.
            if (url.endsWith("mraid.js")) {
                mraidLoaded = false;
                InputStream mraidStream = BannerAd.this.getResources().openRawResource(R.raw.mraid);
                return new WebResourceResponse("text/javascript", "UTF-8", mraidStream);
            }
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true for each handled scheme and false for any other URL, so the WebView
         * navigates normally. An exception is printed and the URL still counts as handled.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            TapForTapLog.d("BannerAd", "shouldOverrideUrlLoading - url: " + url);

            try {
                if (url.startsWith("tapfortap://mraid/expand")) {
                    isExpanded = true;
                    url = url.replace("tapfortap://mraid/expand", "");
                    if (url.equals("WithoutURL")) {
                        mraidController.expandBanner(banner, view, true);
                    } else {
                        storedPageUrl = pageUrl;
                        sizeChangeRequired = true;
                        url = url.replace("WithURL/", "");
                        pageUrl = url;
                        webviewSetup = false;
                        // This load triggers onPageStarted, which resets readiness, so setup runs
                        // again for the new page with sizeChangeRequired set.
                        BannerAd.this.loadUrl(url);
                    }
                } else if (url.startsWith("tapfortap://mraid/resize/")) {
                    // The rest of the URL is URL-encoded JSON. Decode and parse failures are only
                    // printed, so resizeBanner can receive a null JSONObject.
                    String dimensions = url.replace("tapfortap://mraid/resize/", "");
                    try {
                        dimensions = URLDecoder.decode(dimensions, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject json = null;
                    try {
                        json = new JSONObject(dimensions);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mraidController.resizeBanner(banner, view, json);
                    isExpanded = true;
                } else if (url.startsWith("tapfortap://mraid/close")) {

                    // Closing after a URL expand hides the view until the saved page reloads, and
                    // flags the setup to send the banner's size. Any other close, a resize or an
                    // in-place expand, goes to closeFromResized.
                    if (isExpanded && !storedPageUrl.equals("")) {
                        BannerAd.this.setVisibility(View.INVISIBLE);
                        sizeChangeRequired = true;
                        closingExpansion = true;
                        webviewSetup = false;
                        isExpanded = false;
                        BannerAd.this.loadUrl(storedPageUrl);
                        pageUrl = storedPageUrl;
                        storedPageUrl = "";
                        mraidController.closeFromExpanded();
                    } else {
                        isExpanded = false;
                        mraidController.closeFromResized();
                    }
                } else if (url.startsWith("tapfortap://mraid/open/")) {
                    url = url.replace("tapfortap://mraid/open/", "");
                    // For open, only the remainder after the prefix is passed on; mailto, tel and
                    // sms URLs are passed whole.
                    mraidController.open(url);
                } else if (url.startsWith("mailto:")) {
                    mraidController.open(url);
                } else if (url.startsWith("tel:")) {
                    mraidController.open(url);
                } else if (url.startsWith("sms:")) {
                    mraidController.open(url);
                } else if (url.startsWith("tapfortap://mraid/playVideo/")) {
                    url = url.replace("tapfortap://mraid/playVideo/", "");
                    mraidController.playVideo(url);
                } else if (url.startsWith("tapfortap://mraid/storePicture/")) {
                    url = url.replace("tapfortap://mraid/storePicture/", "");
                    mraidController.storePicture(url, new MRAIDController.DownloadImageListener() {
                        @Override
                        public void downloadSuccessful() {
                            Toast.makeText(activity, activity.getResources().getString(R.string.save_picture_confirmation_toast), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void downloadFailed(Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else if (url.startsWith("tapfortap://mraid/createCalendarEvent/")) {
                    String calendarString = url.replace("tapfortap://mraid/createCalendarEvent/", "");
                    Log.i("Banner", "calendar string: " + calendarString);
                    try {
                        mraidController.createCalendarEvent(calendarString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("tapfortap://mraid/useCustomClose/")) {
                    // True only when the path continues with "true". Otherwise a native close
                    // button is drawn, and its click repeats the close handling above.
                    useCustomClose = url.startsWith("tapfortap://mraid/useCustomClose/true");
                    if (!useCustomClose) {
                        mraidController.positionCloseButton("", webview, true, new View.OnClickListener() {
                            public void onClick(View v) {
                                if (isExpanded && !storedPageUrl.equals("")) {
                                    BannerAd.this.setVisibility(View.INVISIBLE);
                                    sizeChangeRequired = true;
                                    closingExpansion = true;
                                    webviewSetup = false;
                                    isExpanded = false;
                                    BannerAd.this.loadUrl(storedPageUrl);
                                    pageUrl = storedPageUrl;
                                    storedPageUrl = "";
                                    mraidController.closeFromExpanded();
                                } else {
                                    isExpanded = false;
                                    mraidController.closeFromResized();
                                }
                            }
                        });
                    } else {
                        mraidController.removeCloseButton();
                    }
                } else {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Every navigation, including the expand and close reloads, resets readiness and custom
         * close, so setup runs afresh for the new page.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageUrl = url;
            mraidLoaded = false;
            pageLoaded = false;
            webviewSetup = false;
            useCustomClose = false;
        }

        public void onPageFinished(WebView view, String url) {
            // A finish for any other URL does not mark the page loaded. The cache is cleared each
            // time, and setupWebview still waits for the script's signal.
            if (url.equals(pageUrl)) {
                pageLoaded = true;
                view.clearCache(true);
                setupWebview();
            }

            //Send Success Message to Banner shell, once for a new ad that loaded: not after a
            //failure, nor for the reloads of expand and close
            if (newAdLoading) {
                newAdLoading = false;
                banner.showNext();
                banner.postOnReceive();
            }

        }

        /**
         * The failure message is "description:failingUrl". Clearing newAdLoading stops a later
         * page finish from reporting success.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            final String message = description + ":" + failingUrl;
            TapForTapLog.e(TAG, message);
            newAdLoading = false;
            banner.postOnFailureToReceive(message, null);
        }

        public void closeEvent() {
            mraidController.close();
        }

        /**
         * When expanded, the controller re-expands the banner before the page values are pushed.
         * Both branches pass the pending sizeChangeRequired.
         */
        private void setupWebview() {
            if (isExpanded) {
                mraidController.expandBanner(banner, webview, false);
                setupWebview(sizeChangeRequired);
            } else {
                setupWebview(sizeChangeRequired);
            }
        }

        private void setupWebview(boolean sizeChanged) {
            // Runs once per page, triggered by whichever comes last: the page finish or the
            // script's scriptLoaded signal.
            if (mraidLoaded && pageLoaded && !webviewSetup) {
                webviewSetup = true;

                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                Point size = Utils.getDisplaySize(activity.getWindowManager().getDefaultDisplay());

                // All values sent to the script are in dp, px / density. Example: 1080×1920 px at
                // density 3.0 gives 360×640.
                float screenWidth = size.x / metrics.density;
                float screenHeight = size.y / metrics.density;
                float currentX = 0;
                float currentY = 0;
                float defaultWidth = 0;
                float defaultHeight = 0;
                float currentWidth = 0;
                float currentHeight = 0;

                // Current and default sizes start as the banner's size. After a size change they
                // become this view's own size, which can differ once expanded.
                currentWidth = banner.getWidth() / metrics.density;
                currentHeight = banner.getHeight() / metrics.density;

                defaultWidth = currentWidth;
                defaultHeight = currentHeight;

                if (sizeChanged) {
                    defaultWidth = BannerAd.this.getWidth() / metrics.density;
                    defaultHeight = BannerAd.this.getHeight() / metrics.density;

                    currentWidth = BannerAd.this.getWidth() / metrics.density;
                    currentHeight = BannerAd.this.getHeight() / metrics.density;
                }

                String jsString = "javascript:";

                if (sizeChanged) {
                    // A close sends the banner's size back, while an expand sends the full screen
                    // size; the flag is one-shot.
                    if (closingExpansion) {
                        jsString += "mraid._sendSizeChangeEvent(" + banner.getWidth() / metrics.density + "," + banner.getHeight() / metrics.density + ");";
                        closingExpansion = false;
                    } else {
                        jsString += "mraid._sendSizeChangeEvent(" + screenWidth + "," + screenHeight + ");";
                    }

                    // The position comes from this view after a size change, otherwise from the
                    // banner.
                    currentX = BannerAd.this.getX();
                    currentY = BannerAd.this.getY();

                    jsString += "mraid._currentX = " + currentX + ";";
                    jsString += "mraid._currentY = " + currentY + ";";
                } else {
                    currentX = banner.getX();
                    currentY = banner.getY();

                    jsString += "mraid._currentX = " + currentX + ";";
                    jsString += "mraid._currentY = " + currentY + ";";
                }

                jsString += "mraid._currentWidth = " + currentWidth + ";";
                jsString += "mraid._currentHeight = " + currentHeight + ";";

                jsString += "mraid._defaultWidth = " + defaultWidth + ";";
                jsString += "mraid._defaultHeight = " + defaultHeight + ";";

                jsString += "mraid._screensizeWidth = " + screenWidth + ";";
                jsString += "mraid._screensizeHeight = " + screenHeight + ";";

                jsString += "mraid._placementType = 'inline';";

                // Without telephony, tel and sms are reported as unsupported; otherwise the
                // script's own defaults stay.
                if (!activity.getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    jsString += "mraid._supports_tel = false;";
                    jsString += "mraid._supports_sms = false;";
                }

                // Calendar support is reported from API 14 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    jsString += "mraid._supports_calendar = true;";
                } else {
                    jsString += "mraid._supports_calendar = false;";
                }


                jsString += "document.body.style.margin = '0px';";
                jsString += "document.body.style.padding = '0px';";

                // State, viewability and the ready event come last, so the ad's ready handler sees
                // every value set above.
                jsString += "mraid._setState('default');";
                jsString += "mraid._isViewable = true;";
                jsString += "mraid._sendReadyEvent();";

                // Loading a javascript: URL runs the script in the current page.
                BannerAd.this.loadUrl(jsString);

                // Shown again here, because the close path hides the view until the restored page
                // is set up.
                BannerAd.this.setVisibility(View.VISIBLE);

                sizeChangeRequired = false;

                // Expanded ads get a native close button unless they asked for custom close; its
                // click matches the close URL handling.
                if (isExpanded && !useCustomClose) {
                    mraidController.positionCloseButton("", webview, true, new View.OnClickListener() {
                        public void onClick(View v) {
                            if (isExpanded && !storedPageUrl.equals("")) {
                                BannerAd.this.setVisibility(View.INVISIBLE);
                                sizeChangeRequired = true;
                                closingExpansion = true;
                                webviewSetup = false;
                                isExpanded = false;
                                BannerAd.this.loadUrl(storedPageUrl);
                                pageUrl = storedPageUrl;
                                storedPageUrl = "";
                                mraidController.closeFromExpanded();
                            } else {
                                isExpanded = false;
                                mraidController.closeFromResized();
                            }
                        }
                    });
                }
            }
        }

        /**
         * Exposed to the page as "signaller". Bridge methods are not called on the UI thread, so
         * the state change and setup are posted to the main looper.
         */
        private class JavascriptSignalListener {

            @JavascriptInterface
            public void scriptLoaded() {
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    public void run() {
                        setMraidLoaded(true);
                        setupWebview();
                    }
                };
                handler.post(runnable);
            }
        }
    }
}
