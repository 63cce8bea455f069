package com.tapfortap.sdk;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeformFullScreenAdActivity extends FullScreenAdActivity {
    private static final String TAG = FreeformFullScreenAdActivity.class.getName();
    /**
     * Kept so the bridge callback can reach the same client that onPageFinished updates, since
     * setupMRAID checks flags set on it by both.
     */
    private TapForTapInterstitialWebViewClient tapForTapWebViewClient;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the ad under the same key the launching intent uses for it, while onCreate here
        // reads only the intent extras.
        outState.putString("com.tapfortap.full_screen_ad", ad.getAdAsString());
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setOrientation();

        Bundle extras = getIntent().getExtras();

        // If parsing fails, finish() does not stop onCreate, so it returns here: there is no ad to
        // show.
        try {
            // The extra holds the ad as a JSON string, and a malformed string lands in the catch
            // below.
            ad = new Ad(new JSONObject(extras.getString("com.tapfortap.full_screen_ad")));
        } catch (JSONException e) {
            broadcastError("Failed to parse ad.");
            finish();
            return;
        }

        // Must run before setContentView at the end of onCreate, or Android rejects the window
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        webView = new WebView(this);

        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The page calls signaller.scriptLoaded() once its MRAID script has run; that is one of
        // the two conditions setupMRAID waits for. Before API 17 every public method of the
        // bridge, getClass() included, is open to the page's script, so it is only added from 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(new JavascriptSignalListener(), "signaller");
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true stops the WebView's own console output, so page messages reach
                // only this log, formatted as message @ line: source.
                TapForTapLog.e(TAG + " ",
                        String.format("%s @ %d: %s",
                                cm.message(),
                                cm.lineNumber(),
                                cm.sourceId()));
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true means the WebView shows no alert dialog, and the text is only
                // logged.
                TapForTapLog.e(TAG, "JS alert from " + url + ": " + message);
                return true;
            }
        });

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true); //mraid.js and other javacript touch ads require this
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // An ad with HTML markup is shown from that markup and any file url is ignored; otherwise
        // the first file url is loaded.
        if (ad.getHTML() != null) {
            String html = ad.getHTML();
            tapForTapWebViewClient = new TapForTapInterstitialWebViewClient(this, html, true, webView);
        } else {
            String fileUrl = ad.getFirstFileUrl();
            tapForTapWebViewClient = new TapForTapInterstitialWebViewClient(this, fileUrl, false, webView);
        }
        webView.setWebViewClient(tapForTapWebViewClient);

        dimBackground(0.8f);

        setContentView(webView);

        // Inline HTML finishes loading under its placeholder base url, which the client holds as
        // pageUrl, so setupMRAID runs for it as for a file url.
        if (tapForTapWebViewClient.isHTML) {
            // inline HTML is loaded with a placeholder base url
            webView.loadDataWithBaseURL(tapForTapWebViewClient.pageUrl, tapForTapWebViewClient.html, "text/html", "utf-8", "");
        } else {
            webView.loadUrl(tapForTapWebViewClient.pageUrl);
        }
    }

    /**
     * Clears the dim before finishing; finish() only schedules the close, so the dismiss broadcast
     * after it still goes out.
     */
    private void back() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            webView.setVisibility(View.GONE);
        }

        dimBackground(0.0f);
        this.finish();

        sendEventBroadcast("dismiss", "");
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private class JavascriptSignalListener {

        @JavascriptInterface
        public void scriptLoaded() {
            Handler uiHandler = new Handler(Looper.getMainLooper());
            Runnable doDisplay = new Runnable() {

                @Override
                public void run() {
                    tapForTapWebViewClient.setMraidLoaded(true);
                    tapForTapWebViewClient.setupMRAID();
                }

            };
            uiHandler.post(doDisplay);
        }
    }

    private class TapForTapInterstitialWebViewClient extends WebViewClient {
        /**
         * True until the first onPageFinished, so the view is made visible and the close button
         * placed only once.
         */
        private boolean pageHidden = true;
        /**
         * Set through the bridge once the page's MRAID script has run.
         */
        private boolean mraidLoaded = false;
        /**
         * Set only when the url that finished is pageUrl itself, not some other frame or redirect
         * url.
         */
        private boolean pageLoaded = false;
        /**
         * Guards setupMRAID so the properties are injected at most once, even though both signals
         * call it.
         */
        private boolean MRAIDSetup = false;
        /**
         * Read only in the first onPageFinished pass, so a later change just removes the button or
         * records the flag.
         */
        private boolean useCustomClose = false;
        private WebView webview;
        private FreeformFullScreenAdActivity activity;
        private String html;
        private boolean isHTML;
        private String pageUrl;
        private MRAIDController mraidController;

        /**
         * When html is true the url argument carries the HTML markup itself, and pageUrl becomes a
         * placeholder base url that onPageFinished later matches just like a real page url.
         */
        public TapForTapInterstitialWebViewClient(FreeformFullScreenAdActivity activity, String url, boolean html, WebView webview) {
            super();
            this.webview = webview;
            this.activity = activity;

            if (html) {
                this.html = url;
                this.isHTML = true;
                this.pageUrl = "fake://not/needed";
            } else {
                this.pageUrl = url;
                this.isHTML = false;
            }

            this.mraidController = new MRAIDController(activity);
        }

        public void setMraidLoaded(boolean loaded) {
            this.mraidLoaded = loaded;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            TapForTapLog.d("FreeformFullScreenAdActivity", "shouldInterceptRequest - url: " + url);
            // Any request whose url ends in mraid.js, from any host, gets the bundled copy from
            // R.raw.mraid instead of a network copy.
            if (url.endsWith("mraid.js")) {
                InputStream is = getResources().openRawResource(R.raw.mraid);
                return new WebResourceResponse("text/javascript", "UTF-8", is);
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from navigating, and expand and resize urls are
            // swallowed with no action. Only urls matching none of the prefixes return false and
            // load in the WebView.
            boolean intercepted = true;

            TapForTapLog.d("FreeformFullScreenAdActivity", "shouldOverrideUrlLoading - url: " + url);

            if (url.startsWith("tapfortap://mraid/expand") || url.startsWith("tapfortap://mraid/resize")) {
            } else if (url.startsWith("tapfortap://mraid/close")) {
                mraidController.close();
            } else if (url.startsWith("tapfortap://mraid/open/")) {
                String mraidUrl = url.replace("tapfortap://mraid/open/", "");
                mraidController.open(mraidUrl);
            } else if (url.startsWith("mailto:")) {
                // mailto, tel and sms links keep their scheme and are handed to the controller
                // whole.
                mraidController.open(url);
            } else if (url.startsWith("tel:")) {
                mraidController.open(url);
            } else if (url.startsWith("sms:")) {
                mraidController.open(url);
            } else if (url.startsWith("tapfortap://mraid/playVideo/")) {
                String mraidUrl = url.replace("tapfortap://mraid/playVideo/", "");
                mraidController.playVideo(mraidUrl);
            } else if (url.startsWith("tapfortap://mraid/storePicture/")) {
                String pictureUrl = url.replace("tapfortap://mraid/storePicture/", "");
                MRAIDController.DownloadImageListener downloadImageListener = new MRAIDController.DownloadImageListener() {

                    public void downloadSuccessful() {
                        Toast
                                .makeText(activity, activity.getResources().getString(R.string.save_picture_confirmation_toast), Toast.LENGTH_SHORT)
                                .show();
                    }

                    public void downloadFailed(Exception e) {
                        FreeformFullScreenAdActivity.this.broadcastError("reward download failed");
                        e.printStackTrace();
                    }
                };
                // On success a confirmation toast is shown; on failure an error broadcast is sent
                // and the stack trace printed.
                mraidController.storePicture(pictureUrl, downloadImageListener);
            } else if (url.startsWith("tapfortap://mraid/createCalendarEvent/")) {
                String calendarString = url.replace("tapfortap://mraid/createCalendarEvent/", "");
                TapForTapLog.d("FreeformFullScreenAdActivity", "calendar string: " + calendarString);
                try {
                    // Any exception from parsing or creating the event is printed and swallowed,
                    // so the url still counts as handled.
                    mraidController.createCalendarEvent(calendarString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("tapfortap://mraid/useCustomClose/")) {
                // Only a suffix starting with true turns custom close on; any other suffix, such
                // as false, turns it off.
                if (url.startsWith("tapfortap://mraid/useCustomClose/true")) {
                    useCustomClose = true;
                    mraidController.removeCloseButton();
                } else {
                    useCustomClose = false;
                }
            } else {
                intercepted = false;
            }

            return intercepted;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            TapForTapLog.d("FreeformFullScreenAdActivity", "onPageFinished - url: " + url);
            TapForTapLog.d("FreeformFullScreenAdActivity", "currentWebView: " + webview.hashCode() + ". Method view: " + view.hashCode());

            // Only the ad's own page url, including the inline placeholder, marks the page loaded,
            // and other finishing urls skip this.
            if (url.equals(pageUrl)) {
                view.clearCache(true);
                pageLoaded = true;
                setupMRAID();
            }

            if (pageHidden) {
                FreeformFullScreenAdActivity.this.webView.setVisibility(View.VISIBLE);
                if (!useCustomClose) {
                    // The close button runs back(), the same path as a back press.
                    FreeformFullScreenAdActivity.this.tapForTapWebViewClient.mraidController.positionCloseButton(
                            "", FreeformFullScreenAdActivity.this.webView,
                            true,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    back();

                                }
                            });
                }
                pageHidden = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            TapForTapLog.w("FreeformFullScreenAdActivity", "onReceivedError - url: " + failingUrl);

            // Any reported load error ends the ad: it is broadcast as description: url and the
            // activity finishes.
            broadcastError(description + ": " + failingUrl);
            FreeformFullScreenAdActivity.this.finish();
        }

        public void setupMRAID() {
            // Runs only after both flags are set, whichever of onPageFinished or the posted
            // scriptLoaded arrives second, and only the first time.
            if (mraidLoaded && pageLoaded && !MRAIDSetup) {
                MRAIDSetup = true;
                DisplayMetrics displayMetrics = new DisplayMetrics();
                FreeformFullScreenAdActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                Point screenSize = Utils.getDisplaySize(FreeformFullScreenAdActivity.this.getWindowManager().getDefaultDisplay());
                // Sizes go to the script in density-independent units, so a 1080 by 1920 display
                // at density 3.0 gives 360.0 by 640.0.
                float width = screenSize.x / displayMetrics.density;
                float height = screenSize.y / displayMetrics.density;

                String strJS = "javascript:";
                // Screen, default and expand sizes all use the full display, and the placement
                // type is interstitial.
                strJS += "mraid._screensizeWidth = " + width + ";";
                strJS += "mraid._screensizeHeight = " + height + ";";
                strJS += "mraid._defaultWidth = " + width + ";";
                strJS += "mraid._defaultHeight = " + height + ";";
                strJS += "mraid._expandProperties = {width: " + width + ", height: " + height + ", useCustomClose: false, isModal: true};";
                strJS += "mraid._placementType = 'interstitial';";

                // Without telephony hardware, tel and sms support is switched off; otherwise these
                // properties are not set here.
                if (!FreeformFullScreenAdActivity.this.getBaseContext().getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    strJS += "mraid._supports_tel = false;";
                    strJS += "mraid._supports_sms = false;";
                }

                // Calendar support is reported as true from API 14 up and false below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    strJS += "mraid._supports_calendar = true;";
                } else {
                    strJS += "mraid._supports_calendar = false;";
                }

                // The margin and padding reset, state, viewable flag and ready event come last, so
                // the page sees ready only after every property above is set.
                strJS += "document.body.style.margin = '0px';";
                strJS += "document.body.style.padding = '0px';";
                strJS += "mraid._setState('default');";
                strJS += "mraid._isViewable = true;";
                strJS += "mraid._sendReadyEvent();";

                // Loading a javascript: url runs the built string in the current page without
                // navigating away.
                FreeformFullScreenAdActivity.this.webView.loadUrl(strJS);
            }
        }
    }
}
