/*
 * Connects an ad page's MRAID calls to native Android views and intents. To expand or resize,
 * expandBanner and resizeBanner move a Banner's WebView into the activity's root layout and send
 * the new state to the page's mraid object through javascript: URLs. closeFromExpanded and
 * closeFromResized put the WebView back into the banner. The shared fields currentBanner,
 * currentWebview, container and closeButton carry state between these calls, so an expand or
 * resize must happen before either close method, which dereference them without checks. Other
 * methods open URLs, cover the screen while a video activity plays, save a downloaded picture
 * after the user agrees, and build a calendar insert intent with an optional recurrence rule.
 */
package com.tapfortap.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on the views of one activity. Every method that adds, removes or lays out views has to run
 * on that activity's UI thread, as Android view changes require.
 */
public class MRAIDController {

    /**
     * The single close button that positionCloseButton creates. Each call replaces it, and
     * removeCloseButton or the close methods detach it.
     */
    private ImageView closeButton;
    private Activity activity;
    /**
     * Set by expandBanner and resizeBanner and read by both close methods, which need them
     * non-null.
     */
    private Banner currentBanner = null;
    private WebView currentWebview = null;
    /**
     * Full-screen layer that resizeBanner builds. It is rebuilt on every resize and detached by
     * the close methods.
     */
    private LinearLayout container = null;
    /**
     * Black layer that playVideo adds. ClearCallReceiver removes it.
     */
    private LinearLayout videoBackground = null;
    /**
     * True while expandBanner's hidden system bars are in effect. Either close method restores the
     * bars only when it is set and then clears it.
     */
    private boolean isExpanded = false;
    /**
     * Once removeCloseButton sets this, positionCloseButton does nothing. No method shown clears
     * it again.
     */
    private boolean noCloseButton = false;
    /**
     * One receiver instance is reused for every video. It unregisters itself after its first
     * matching broadcast.
     */
    private ClearCallReceiver clearCallReceiver = new ClearCallReceiver();

    /**
     * Keeps the activity whose window, content view and context every later call uses.
     */
    public MRAIDController(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Hands closing to the activity's own back handling. What happens then depends on the
     * activity.
     */
    public void close()
    {
        activity.onBackPressed();
    }

    /**
     * Undoes expandBanner. It strips the close button from the WebView, returns the WebView to the
     * banner at wrap-content size, turns the banner's animation and auto rollover back on and
     * restores the system bars. Unlike closeFromResized, it sends nothing to the page.
     */
    public void closeFromExpanded()
    {
        // Reset state and layout. The banner's other ad view stays for the next rollover.
        currentBanner.removeView(currentWebview);

        // Get density and display dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Remove container
        if (container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }

        // Remove webview
        ((ViewGroup)currentWebview.getParent()).removeView(currentWebview);
        // Removes the close button only if it was added to the WebView. A button placed in another
        // parent stays where it is.
        currentWebview.removeView(closeButton);
        // Replaces the full-display pixel size that expandBanner gave the WebView, so it sizes
        // itself to the banner again.
        FrameLayout.LayoutParams webviewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
                );
        currentWebview.setLayoutParams(webviewLayoutParams);

        // Put webview back in place, as the ad the banner shows
        currentBanner.addView(currentWebview);
        // The banner can hold several children. This makes the returned WebView the one shown.
        currentBanner.setDisplayedChild(currentBanner.indexOfChild(currentWebview));
        currentBanner.enableAnimation();
        currentBanner.enableAutoRollover();

        // Reset status bar and action bar
        if (isExpanded) {
            // Below API 16 there are no system UI visibility flags, so window flags are used
            // instead, and the fullscreen flag set on expand is cleared.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // setFlags(value, mask) changes only the bits in the mask. Here the mask covers
                // both flags but the value holds only LAYOUT_IN_SCREEN, so FLAG_FULLSCREEN from
                // expand is cleared and LAYOUT_IN_SCREEN is set.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                              WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                              | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                View decorView = activity.getWindow().getDecorView();
                // Replacing the visibility flags with LAYOUT_FULLSCREEN alone drops
                // SYSTEM_UI_FLAG_FULLSCREEN, so the status bar comes back while content still lays
                // out behind it.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                ActionBar bar = activity.getActionBar();
                if (bar != null) {
                    bar.show();
                }
                else if (activity instanceof ActionBarActivity) {
                    // If there is no framework action bar, an ActionBarActivity may have a
                    // support one. Any other activity has no bar to show.
                    android.support.v7.app.ActionBar supportBar = ((ActionBarActivity)activity).getSupportActionBar();
                    if (supportBar != null) {
                        supportBar.show();
                    }
                }
            }
            // Cleared only inside this branch, so a close without a prior expand leaves the bars
            // untouched.
            isExpanded = false;
        }
    }

    /**
     * Undoes resizeBanner. The steps match closeFromExpanded, and it also tells the page it is
     * back in the 'default' state at the banner's current size in dp.
     */
    public void closeFromResized()
    {
        // Reset state and layout. The banner's other ad view stays for the next rollover.
        currentBanner.removeView(currentWebview);

        // Get density and display dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Remove container
        if (container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }

        // Remove webview
        ((ViewGroup)currentWebview.getParent()).removeView(currentWebview);
        currentWebview.removeView(closeButton);
        FrameLayout.LayoutParams webviewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
                );
        currentWebview.setLayoutParams(webviewLayoutParams);

        // Put webview back in place, as the ad the banner shows
        currentBanner.addView(currentWebview);
        currentBanner.setDisplayedChild(currentBanner.indexOfChild(currentWebview));

        // Update state
        String jsCommand = "javascript:";
        jsCommand += "mraid._setState('default');";
        // Pixel sizes divided by density give dp. For example, a banner 640 px wide at density 2.0
        // is reported as 320.0.
        jsCommand += "mraid._currentWidth = " + currentBanner.getWidth() / metrics.density + ";";
        jsCommand += "mraid._currentHeight = " + currentBanner.getHeight() / metrics.density + ";";
        jsCommand += "mraid._sendSizeChangeEvent(" + currentBanner.getWidth()  / metrics.density + ","
                                                   + currentBanner.getHeight() / metrics.density + ");";
        // A javascript: URL runs its script in the page already loaded in the WebView, leaving
        // that page in place.
        currentWebview.loadUrl(jsCommand);

        currentBanner.enableAnimation();
        currentBanner.enableAutoRollover();

        // Reset status bar and action bar
        if (isExpanded) {
            // Restores the bars the same way closeFromExpanded does. This matters only when an
            // expand came before the resize, because resizeBanner never sets isExpanded.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                              WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                              | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                ActionBar bar = activity.getActionBar();
                if (bar != null) {
                    bar.show();
                }
                else if (activity instanceof ActionBarActivity) {
                    android.support.v7.app.ActionBar supportBar = ((ActionBarActivity)activity).getSupportActionBar();
                    if (supportBar != null) {
                        supportBar.show();
                    }
                }
            }
            isExpanded = false;
        }
    }

    /**
     * Lets the system pick any app that handles the URL. If none does, startActivity throws
     * ActivityNotFoundException.
     */
    public void open(String url)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component, and on API 15 and up the selector, keeps the intent implicit, so
        // only the action, data and BROWSABLE category decide the target.
        browserIntent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            browserIntent.setSelector(null);
        }
        activity.startActivity(browserIntent);
    }

    /**
     * Makes the WebView fill the whole display on top of the activity's root layout. When
     * withoutUrl is true it also sends the page its new position and size. Otherwise no script
     * runs, and the page is left to whatever it loads next. It adds no close button by itself.
     */
    public void expandBanner(Banner banner, WebView webview, boolean withoutUrl)
    {
        // Set before the bars are hidden, so the close methods know to restore them.
        isExpanded = true;

        // Hide status bar and action bar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Value and mask are both FLAG_FULLSCREEN, so only that bit is set and the other
            // window flags stay.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            View decorView = activity.getWindow().getDecorView();
            // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar. The action bar is hidden separately
            // below, from the framework bar or else from a support bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar bar = activity.getActionBar();
            if (bar != null) {
                bar.hide();
            }
            else if (activity instanceof ActionBarActivity) {
                android.support.v7.app.ActionBar supportBar = ((ActionBarActivity)activity).getSupportActionBar();
                if (supportBar != null) {
                    supportBar.hide();
                }
            }
        }

        // Get density and display dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Utils.getDisplaySize gives the display size in pixels, which becomes the WebView's exact
        // size.
        Point size = Utils.getDisplaySize(activity.getWindowManager().getDefaultDisplay());
        float width = size.x;
        float height = size.y;

        // Get banner and webview
        currentBanner = banner;
        currentWebview = webview;

        // Remove webview
        if (currentWebview != null && currentWebview.getParent() != null) {
            ((ViewGroup) currentWebview.getParent()).removeView(currentWebview);
        }
        // Runs after the WebView has been detached from any parent above, whether that is the
        // banner, the root layout or a resize container.
        currentBanner.removeView(currentWebview);

        // Grab content view
        ViewGroup mainView = ((ViewGroup)activity.findViewById(android.R.id.content));
        // The first child of android.R.id.content is the activity's own root layout. It must be a
        // ViewGroup, or the cast throws. Views added to it last draw on top.
        ViewGroup resultView = (ViewGroup) mainView.getChildAt(0);

        // Add webview to content view
        ViewGroup.LayoutParams webviewLayoutParams = new ViewGroup.LayoutParams(
                (int)width,
                (int)height
                );
        // Plain ViewGroup.LayoutParams in pixels. The root layout converts them to its own params
        // type when the view is added.
        currentWebview.setLayoutParams(webviewLayoutParams);
        resultView.addView(currentWebview);

        // Update state
        if (withoutUrl) {
            String jsCommand = "javascript:";
            jsCommand += "mraid._currentX = 0;";
            jsCommand += "mraid._currentY = 0;";
            // Sizes are sent in dp. For example, a 1080 by 1920 px display at density 3.0 gives
            // 360.0 and 640.0.
            jsCommand += "mraid._currentWidth = " + (width  / metrics.density) + ";";
            jsCommand += "mraid._currentHeight = " + (height / metrics.density) + ";";
            jsCommand += "mraid._sendSizeChangeEvent(" + (width  / metrics.density) + ","
                                                       + (height / metrics.density) + ");";
            currentWebview.loadUrl(jsCommand);
        }
    }

    /**
     * Reads width, height, offsetX and offsetY in dp from properties, and optionally
     * allowOffscreen and customClosePosition. It places the WebView at the banner's position plus
     * the offset inside a full-screen container over the root layout, then adds a transparent
     * close button. Any errors and the new position and size reach the page in one script.
     */
    public void resizeBanner(Banner banner, WebView webview, JSONObject properties)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final Rect screen = new Rect();
        // The visible display frame leaves out areas such as the status bar. Its size is the bound
        // used when offscreen placement is not allowed.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(screen);
        float width = screen.width();
        float height = screen.height();
        // getX and getY give the banner's position within its parent, so the offset is measured
        // from the banner's top-left corner.
        float xLoc = banner.getX();
        float yLoc = banner.getY();

        currentBanner = banner;
        currentWebview = webview;

        int offsetX = 0;
        int offsetY = 0;
        int bannerWidth = 0;
        int bannerHeight = 0;
        boolean allowOffscreen = false;
        String customClosePosition = "top-right";

        try {
            // getInt throws if a key is missing or not a number. dp values become whole pixels by
            // truncation. For example, an offsetX of 10 at density 1.5 gives 15 px.
            offsetX = (int)(properties.getInt("offsetX") * metrics.density);
            offsetY = (int)(properties.getInt("offsetY") * metrics.density);
            bannerWidth  = (int)(properties.getInt("width") * metrics.density);
            bannerHeight = (int)(properties.getInt("height") * metrics.density);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns before any view is moved, so the ad stays where it was and the page gets
            // only the error.
            currentWebview.loadUrl("javascript:mraid._sendErrorEvent('resize', 'Invalid resize parameters');");
            return;
        }

        try {
            allowOffscreen = properties.getBoolean("allowOffscreen");
        } catch (JSONException e) {
            // Both optional keys fall back to defaults when they are missing or of the wrong type.
            allowOffscreen = false;
        }
        try {
            customClosePosition = properties.getString("customClosePosition");
        } catch (JSONException e) {
            customClosePosition = "top-right";
        }

        int xPosition = (int)xLoc + offsetX;
        int yPosition = (int)yLoc + offsetY;

        // The WebView leaves the banner here, or the content view or the container of an earlier
        // expand or resize, whose container goes too. Every path after this point has to re-add it
        // somewhere.
        if (container != null && container.getParent() != null) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        // From here on the WebView is detached, and every later path adds it to the new container.
        if (currentWebview.getParent() != null) {
            ((ViewGroup) currentWebview.getParent()).removeView(currentWebview);
        }
        currentBanner.removeView(currentWebview);

        // Error handling
        String jsCommand = "javascript:";

        // Clamps each axis into the frame. For example, with a width of 720 px, an xPosition of
        // 600 and a bannerWidth of 300, the sum 900 exceeds 720, so xPosition becomes 420. An ad
        // wider than the frame, say 800 px, is instead centred at -40, and an error event is
        // queued. Each axis can add its own event.
        if (!allowOffscreen) {
            if (xPosition < 0)
                xPosition = 0;
            if (xPosition + bannerWidth > width)
                xPosition = (int)width - bannerWidth;
            if (bannerWidth > width) {
                xPosition = 0 - (int)((bannerWidth - width) / 2);
                jsCommand += "mraid._sendErrorEvent('resize', 'allowOffscreen is set to false, but the ad can\\'t fit onscreen.');";
            }
            if (yPosition < 0)
                yPosition = 0;
            if (yPosition + bannerHeight > height)
                yPosition = (int)height - bannerHeight;
            if (bannerHeight > height) {
                yPosition = 0 - (int)((bannerHeight - height) / 2);
                jsCommand += "mraid._sendErrorEvent('resize', 'allowOffscreen is set to false, but the ad can\\'t fit onscreen.');";
            }
        }

        // Grab content view
        ViewGroup mainView = ((ViewGroup)activity.findViewById(android.R.id.content));
        ViewGroup resultView = (ViewGroup) mainView.getChildAt(0);

        // Create filler container view
        container = new LinearLayout(activity);
        ViewGroup.LayoutParams containerLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                );
        container.setLayoutParams(containerLayoutParams);
        container.setOrientation(LinearLayout.VERTICAL);

        View fillerView = new View(activity);
        // The filler takes up the height above the ad, so in the vertical container the WebView
        // sits at yPosition. Its margins put it at xPosition, and above the top for a negative
        // yPosition.
        ViewGroup.LayoutParams fillerLayoutParams = new ViewGroup.LayoutParams(
                (int)width,
                Math.max(yPosition, 0)
                );
        fillerView.setLayoutParams(fillerLayoutParams);
        fillerView.setBackgroundColor(activity.getResources().getColor(R.color.clear_background));
        container.addView(fillerView);

        // Put webview in container
        LinearLayout.LayoutParams webviewLayoutParams = new LinearLayout.LayoutParams(
                bannerWidth,
                bannerHeight
                );
        // A negative yPosition becomes a negative top margin, which pulls the WebView above the
        // container's top. xPosition is always used as the left margin, negative or not.
        webviewLayoutParams.setMargins(xPosition, Math.min(yPosition, 0), 0, 0);
        currentWebview.setLayoutParams(webviewLayoutParams);
        container.addView(currentWebview);

        // Update state
        jsCommand += "mraid._currentX = " + (xPosition / metrics.density) + ";";
        jsCommand += "mraid._currentY = " + (yPosition / metrics.density) + ";";
        jsCommand += "mraid._currentWidth = " + (bannerWidth  / metrics.density) + ";";
        jsCommand += "mraid._currentHeight = " + (bannerHeight / metrics.density) + ";";
        jsCommand += "mraid._sendSizeChangeEvent(" + (bannerWidth  / metrics.density) + ","
                                                   + (bannerHeight / metrics.density) + ");";

        // Set position of close button
        positionCloseButton(customClosePosition, currentWebview, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFromResized();
            }
        });

        // Make sure close button doesn't overflow. There is none after removeCloseButton.
        if (closeButton != null && !(closeButton.getX() + xPosition >= 0 && closeButton.getX() + xPosition + closeButton.getWidth() <= width &&
            closeButton.getY() + currentWebview.getY() >= 0 && closeButton.getY() + currentWebview.getY() + closeButton.getHeight() <= height)) {
            jsCommand += "mraid._sendErrorEvent('resize', 'Close region is not fully visible on screen');";
        }

        // All queued errors, the state update and the size event go to the page in a single
        // javascript: URL.
        currentWebview.loadUrl(jsCommand);
        // The container goes last into the root layout, so it draws above the app's content.
        resultView.addView(container);
    }

    /**
     * Creates a new 50 dp square button on every call and adds it to parent at the named position,
     * on top of parent's other children. When parent is a WebView it also becomes currentWebview.
     * For example, at density 2.0 in a 640 px wide parent the button is 100 px, "top-right" puts
     * it at x 540 and "center" at x 270.
     */
    public void positionCloseButton(String position, ViewGroup parent, boolean background,
                                    View.OnClickListener clickListener)
    {
        // Once noCloseButton is set, nothing happens here, not even the currentWebview update.
        if (!noCloseButton) {

            if (parent instanceof WebView) {
                currentWebview = (WebView) parent;
            }

            // Get density and display dimensions
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Remove already added close button
            if (closeButton != null && closeButton.getParent() != null) {
                ((ViewGroup) closeButton.getParent()).removeView(closeButton);
            }

            // Create close button
            closeButton = new ImageView(activity);
            ViewGroup.LayoutParams closeButtonLayoutParams = new ViewGroup.LayoutParams(
                (int)(50 * metrics.density),
                (int)(50 * metrics.density)
            );
            closeButton.setLayoutParams(closeButtonLayoutParams);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setOnClickListener(clickListener);

            if (background) {
                closeButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.close_button));
                // Only the visible variant gets the close drawable, with 10 dp of padding at the
                // top and right inside the 50 dp square.
                closeButton.setPadding(0, (int) (10 * metrics.density), (int) (10 * metrics.density), 0);
            } else {
                closeButton.setImageDrawable(null);
            }

            // Position button
            if (position.equals("")) {
                closeButton.setY(0);
                closeButton.setX(parent.getWidth() - (int) (50 * metrics.density));
            }
            else {
                if (position.equals("top-left")) {
                    closeButton.setY(0);
                    closeButton.setX(0);
                }
                if (position.equals("top-right")) {
                    closeButton.setY(0);
                    closeButton.setX(parent.getWidth() - (int) (50 * metrics.density));
                }
                if (position.equals("center")) {
                    // The size is halved with integer division. At density 1.5 the button is 75
                    // px, so it is shifted by 37, not 37.5.
                    closeButton.setY(parent.getHeight() / 2 - (int) (50 * metrics.density) / 2);
                    closeButton.setX(parent.getWidth() / 2 - (int) (50 * metrics.density) / 2);
                }
                if (position.equals("bottom-left")) {
                    closeButton.setY(parent.getHeight() - (int) (50 * metrics.density));
                    closeButton.setX(0);
                }
                if (position.equals("bottom-right")) {
                    closeButton.setY(parent.getHeight() - (int) (50 * metrics.density));
                    closeButton.setX(parent.getWidth() - (int) (50 * metrics.density));
                }
                if (position.equals("top-center")) {
                    closeButton.setY(0);
                    closeButton.setX(parent.getWidth() / 2 - (int) (50 * metrics.density) / 2);
                }
                if (position.equals("bottom-center")) {
                    closeButton.setY(parent.getHeight() - (int) (50 * metrics.density));
                    closeButton.setX(parent.getWidth() / 2 - (int) (50 * metrics.density) / 2);
                }
            }

            // Add button
            parent.addView(closeButton);
            // The button is brought to the front so the parent's other children cannot cover it.
            parent.bringChildToFront(closeButton);

            // Force components to re-wrap content
            if (parent.getParent() != null) {
                ((ViewGroup)parent.getParent()).invalidate();
                ((ViewGroup)parent.getParent()).requestLayout();
            }
            parent.invalidate();
            parent.requestLayout();

        }

    }

    /**
     * If a button is attached, it is detached and later buttons are still allowed. Otherwise no
     * button is on screen, and all later positionCloseButton calls are suppressed for good.
     */
    public void removeCloseButton()
    {
        if (closeButton != null && closeButton.getParent() != null) {
            ((ViewGroup) closeButton.getParent()).removeView(closeButton);
        } else {
            noCloseButton = true;
        }
    }

    /**
     * Covers the root layout with a black layer and a spinner, listens for the broadcast that
     * removes the layer, then starts VideoAdActivity with the URL as its "url" extra.
     */
    public void playVideo(String url)
    {

        // Grab content view
        ViewGroup mainView = ((ViewGroup)activity.findViewById(android.R.id.content));
        ViewGroup resultView = (ViewGroup) mainView.getChildAt(0);

        // Add background
        videoBackground = new LinearLayout(activity);
        RelativeLayout.LayoutParams videoBackgroundLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The centring rule applies only if the root layout is a RelativeLayout. MATCH_PARENT
        // makes the layer cover the root in any case.
        videoBackgroundLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoBackground.setLayoutParams(videoBackgroundLayoutParams);
        videoBackground.setBackgroundColor(activity.getResources().getColor(R.color.black_background));
        videoBackground.setGravity(Gravity.CENTER);

        // Loading indicator
        ProgressBar spinner = new ProgressBar(activity);
        LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        spinner.setLayoutParams(progressBarLayoutParams);
        videoBackground.addView(spinner);

        // Add background view
        resultView.addView(videoBackground);

        // Watch for the broadcast that clears the video background
        IntentFilter filter = new IntentFilter();
        // The action is IdInfo.getPackageName() followed by ".clearVideoBackground".
        // ClearCallReceiver compares against the same text.
        filter.addAction(IdInfo.getPackageName() + ".clearVideoBackground");
        // Registered on every call. The receiver unregisters itself after its first matching
        // broadcast.
        activity.registerReceiver(clearCallReceiver, filter);

        // Show video
        Intent intent = new Intent(activity, VideoAdActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);

    }

    /**
     * An inner class, so it can reach videoBackground and activity. One matching broadcast removes
     * the layer and ends this registration.
     */
    public class ClearCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored, and the receiver stays registered.
            if (intent.getAction().equals(IdInfo.getPackageName() + ".clearVideoBackground"))
            {
                if (videoBackground != null && videoBackground.getParent() != null) {
                    ((ViewGroup) videoBackground.getParent()).removeView(videoBackground);
                }
                activity.unregisterReceiver(this);
            }
        }

    }

    /**
     * Asks the user first. Only the positive button starts the download. The negative button just
     * dismisses the dialog and tells the listener nothing.
     */
    public void storePicture(String url, DownloadImageListener listener)
    {

        new AlertDialog.Builder(activity)
                .setTitle(R.string.save_picture_permission_title)
                .setMessage(R.string.save_picture_permission_message)
                        .setPositiveButton(R.string.save_picture_permission_positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Start download
                        new DownloadImageTask(url, listener).execute();
                        // The task runs on its own, so dismissing the dialog right away does not
                        // cancel it.
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(R.string.save_picture_permission_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel operation
                                dialogInterface.dismiss();
                            }
                        })
                .show();
    }

    /**
     * doInBackground fetches and decodes the image off the UI thread. onPostExecute writes it as a
     * PNG under external storage. Failures in doInBackground call the listener on the background
     * thread, while save results arrive on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String,Void,Bitmap> {

        private String url = "";
        private String fileName = "";
        private DownloadImageListener listener;

        /**
         * The URL comes from the constructor. execute() passes no arguments, so urls in
         * doInBackground is empty.
         */
        public DownloadImageTask(String url, DownloadImageListener listener)
        {
            this.url = url;
            this.listener = listener;
        }

        protected Bitmap doInBackground(String... urls)
        {
            HttpGet httpRequest = new HttpGet();
            URI uri = null;
            try {
                // A malformed URL fails here, before any request is made.
                uri = new URI(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                // A malformed URL leaves nothing to download, and the listener is told.
                listener.downloadFailed(e);
                return null;
            }
            fileName = uri.getPath();
            httpRequest.setURI(uri);
            HttpClient httpClient = new DefaultHttpClient();
            Bitmap bitmap = null;
            try {
                HttpResponse response = httpClient.execute(httpRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 response is decoded. decodeStream returns null when the body is not
                // an image.
                if (statusCode == HttpStatus.SC_OK)
                {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream inputStream = httpEntity.getContent();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
                // Turns a non-200 status or an undecodable body into one exception that carries
                // the status. For example, a 404 reports "status 404".
                if (bitmap == null) {
                    throw new IOException("No image from " + url + ", status " + statusCode);
                }
            }
            catch (Exception e)
            {
                listener.downloadFailed(e);
            }
            finally
            {
                // Runs on success and failure alike, so the client's connections are released
                // either way.
                httpClient.getConnectionManager().shutdown();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result)
        {
            // A failed download, a non-200 status or an undecodable body gives null here, and
            // doInBackground has told the listener already.
            if (result != null) {
                // Save to storage
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                        "Rewards";
                File dir = new File(path);
                if (!dir.exists()) {
                    // The result of mkdirs is not checked. If the directory is missing, creating
                    // the stream below throws FileNotFoundException, which the IOException catch
                    // handles.
                    dir.mkdirs();
                }
                // The name has minute resolution. Two pictures saved in the same minute get the
                // same name, and FileOutputStream replaces the earlier file.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
                File file = new File(dir, s.format(new Date()) + ".png");
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 85 has no effect on the output.
                    result.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (IOException e1) {
                    listener.downloadFailed(e1);
                    return;
                } finally {
                    try {
                        // A second close of a FileOutputStream that is already closed has no
                        // effect. This covers the case where the write failed before close was
                        // reached.
                        if (fOut != null) fOut.close();
                    } catch (IOException e2) {
                        // already told or already closed
                    }
                }
                // Reached only after the write and close succeeded, because the catch returns
                // first.
                listener.downloadSuccessful();
            }
        }

    }

    /**
     * Which thread a callback arrives on depends on the stage, as described for DownloadImageTask.
     */
    public interface DownloadImageListener {
        public void downloadSuccessful();

        public void downloadFailed(Exception e);
    }

    /**
     * parameters is a string such as "description=Lunch&location=Cafe". Below API 14 the method
     * returns without doing anything. Values are used as they are, with no URL decoding. A
     * repeated key keeps its last value.
     */
    public void createCalendarEvent(String parameters) throws Exception
    {

        // Ensure android is new enough (Ice Cream Sandwich and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // Parse parameters
            HashMap<String, String> params = new HashMap<>();

            String[] paramsArray = parameters.split("[&]");
            for (String param : paramsArray) {
                // A pair without "=" has no second element, and the method throws before any
                // intent is built. Text after a second "=" is dropped.
                String[] keyAndValue = param.split("[=]");
                try {
                    params.put(keyAndValue[0], keyAndValue[1]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new Exception();
                }
            }

            // Convert dates
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ");
            format.setTimeZone(TimeZone.getDefault());
            Date startDate = null;
            if (params.get("start") != null)
                startDate = format.parse(params.get("start"));
            Date endDate = null;
            if (params.get("end") != null)
                endDate = format.parse(params.get("end"));

            // Fill fields
            Intent calendarIntent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
            // Times go in as epoch milliseconds.
            if (params.get("start") != null)
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
            if (params.get("end") != null) {
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
                calendarIntent.putExtra(CalendarContract.Events.RDATE, endDate.getTime());
            }
            // The page's "description" becomes the event title and its "summary" becomes the event
            // description.
            if (params.get("description") != null)
                calendarIntent.putExtra(CalendarContract.Events.TITLE, params.get("description"));
            if (params.get("summary") != null)
                calendarIntent.putExtra(CalendarContract.Events.DESCRIPTION, params.get("summary"));
            if (params.get("location") != null)
                calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, params.get("location"));
            if (params.get("transparency") != null) {
                String transparency = params.get("transparency");
                // Only "opaque" and "transparent" set availability. Any other value leaves it
                // unset.
                if (transparency.equals("opaque"))
                    calendarIntent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                if (transparency.equals("transparent"))
                    calendarIntent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
            }

            // Set recurrence field if others are present (e.g. daysInWeek etc.)
            if (params.get("recurrence.frequency") != null)
                calendarIntent = getRecurrenceSetting(calendarIntent, params);

            // Default to timezone of device
            calendarIntent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            // Create the event
            activity.startActivity(calendarIntent);

        }
    }

    /**
     * Builds an RRULE string from the recurrence.* parameters. For example, weekly with daysInWeek
     * [1,3] gives "FREQ=WEEKLY;BYDAY=MO,WE".
     */
    private Intent getRecurrenceSetting(Intent calendarIntent, HashMap<String, String> params) throws Exception
    {

        // Check to see if we need to pay attention to the recurrence field
        if (params.get("recurrence.daysInMonth") != null ||
            params.get("recurrence.daysInWeek")  != null ||
            params.get("recurrence.daysInYear")  != null ||
            params.get("recurrence.monthsInYear") != null ||
            params.get("recurrence.start") != null) {

            // Weekday numbers start at 0 for Sunday.
            HashMap<Integer, String> daysInWeekConverter = new HashMap<>();
            daysInWeekConverter.put(0, "SU");
            daysInWeekConverter.put(1, "MO");
            daysInWeekConverter.put(2, "TU");
            daysInWeekConverter.put(3, "WE");
            daysInWeekConverter.put(4, "TH");
            daysInWeekConverter.put(5, "FR");
            daysInWeekConverter.put(6, "SA");

            String recurrenceRule = "";
            String frequency = params.get("recurrence.frequency");
            // frequency is non-null here because the caller checks it. Any value other than the
            // four names adds no FREQ part.
            switch (frequency) {
                case "daily":
                    recurrenceRule += "FREQ=DAILY;";
                    break;
                case "weekly":
                    recurrenceRule += "FREQ=WEEKLY;";
                    break;
                case "monthly":
                    recurrenceRule += "FREQ=MONTHLY;";
                    break;
                case "yearly":
                    recurrenceRule += "FREQ=YEARLY;";
                    break;
                default:
                    break;
            }

            // Days in week
            ArrayList<Integer> days = new ArrayList<>();
            if (params.get("recurrence.daysInWeek") != null) {
                days = getDays(params.get("recurrence.daysInWeek"));
                String daysString = "";
                for (int i = 0; i < days.size(); i++) {
                    Integer day = days.get(i);
                    // MRAID counts weekdays from 0 for Sunday. Numbers outside 0..6 map to null
                    // and are appended as the text "null".
                    String value = daysInWeekConverter.get(day);
                    daysString += value;
                    if (i != days.size() - 1)
                        daysString += ",";
                }
                // Each list part ends with ";", and the last one is trimmed below.
                recurrenceRule += "BYDAY=" + daysString + ";";
            }

            // Days in month
            days = new ArrayList<>();
            if (params.get("recurrence.daysInMonth") != null) {
                days = getDays(params.get("recurrence.daysInMonth"));
                String daysString = "";
                for (int i = 0; i < days.size(); i++) {
                    Integer day = days.get(i);
                    // Month days, year days and months are passed through as plain numbers. For
                    // example, "[1,15]" gives "BYMONTHDAY=1,15".
                    daysString += day;
                    if (i != days.size() - 1)
                        daysString += ",";
                }
                recurrenceRule += "BYMONTHDAY=" + daysString + ";";
            }

            // Days in year
            days = new ArrayList<>();
            if (params.get("recurrence.daysInYear") != null) {
                days = getDays(params.get("recurrence.daysInYear"));
                String daysString = "";
                for (int i = 0; i < days.size(); i++) {
                    Integer day = days.get(i);
                    daysString += day;
                    if (i != days.size() - 1)
                        daysString += ",";
                }
                recurrenceRule += "BYYEARDAY=" + daysString + ";";
            }

            // Months in year
            days = new ArrayList<>();
            if (params.get("recurrence.monthsInYear") != null) {
                days = getDays(params.get("recurrence.monthsInYear"));
                String daysString = "";
                for (int i = 0; i < days.size(); i++) {
                    Integer day = days.get(i);
                    daysString += day;
                    if (i != days.size() - 1)
                        daysString += ",";
                }
                recurrenceRule += "BYMONTH=" + daysString + ";";
            }

            // End
            if (params.get("end") != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ");
                format.setTimeZone(TimeZone.getDefault());
                // "end" is parsed with the same pattern as in createCalendarEvent, so a value that
                // parsed there parses here as well.
                Date endDate = format.parse(params.get("end"));
                // UNTIL is written as an iCalendar date-time in UTC.
                SimpleDateFormat until = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                until.setTimeZone(TimeZone.getTimeZone("UTC"));
                // iCalendar UNTIL is written in UTC with a trailing Z, so the local end time is
                // converted before formatting.
                recurrenceRule += "UNTIL=" + until.format(endDate) + ";";
            }

            // Strip out terminal ';'
            if (recurrenceRule.endsWith(";")) {
                // For example, "FREQ=DAILY;BYMONTH=6;" becomes "FREQ=DAILY;BYMONTH=6".
                recurrenceRule = recurrenceRule.substring(0, recurrenceRule.length() - 1);
            }

            // Add rule to intent
            Log.i("MRAIDController", "recurrenceRule: " + recurrenceRule);
            // The rule is added only when the check above passes. Otherwise the intent comes back
            // unchanged.
            calendarIntent.putExtra(CalendarContract.Events.RRULE, recurrenceRule);
        }

        return calendarIntent;
    }

    /**
     * Turns "[1,3]" into [1, 3]. An empty "[]" leaves one empty string, and Integer.valueOf
     * rejects it with NumberFormatException. An entry with a space, such as "1, 3", fails the same
     * way.
     */
    private ArrayList<Integer> getDays(String daysString)
    {
        ArrayList<Integer> days = new ArrayList<>();
        // Every "[" and "]" is removed wherever it appears, not only at the ends.
        String[] daysArray = daysString.replace("[", "").replace("]","").split("[,]");
        for (String day : daysArray) {
            days.add(Integer.valueOf(day));
        }
        return days;
    }

}
