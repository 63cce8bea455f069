/*
 * Runs the ad SDK's flows under Robolectric against a local ad server, StubAdServer, which answers
 * each path from the JSON files of a folder and records every request: initialization, banner
 * fetch, display, impression, tap and retry, MRAID actions, interstitials including the MediaBrix
 * route, the disk cache and request failures. setUp clears TapForTap's static flags and key by
 * reflection, then gives a host activity a FrameLayout as its content. serve points URIUtils at
 * the server's real port. Callbacks record short strings in events, and waitFor polls a condition
 * while idling the main looper, so work posted there runs between checks.
 */
package com.tapfortap.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.mediabrix.android.api.MediabrixAPI;
import com.sun.net.httpserver.HttpServer;
import com.tapfortap.stub.StubAdServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TapForTapTest {
    /**
     * An ActionBarActivity with nothing added, so ads run inside an activity with a support action
     * bar; PlainActivity below covers an activity with none.
     */
    public static class HostActivity extends ActionBarActivity {
    }

    /**
     * One image file URL, one impression id, one click URL and a 30 second refresh_rate, which the
     * banner test reads back as the next fetch's timing.
     */
    private static final String IMAGE_AD = "{\"image_file_urls\":[\"http://localhost/ad.png\"],"
            + "\"impression_ids\":[\"i1\"],\"urls\":[\"https://adportal.example/offer\"],\"refresh_rate\":30}";

    /**
     * Each test gets an empty folder to serve ad files from or to hold a cache.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubAdServer server;
    private HttpServer files;
    private String filesUrl;
    private HostActivity activity;
    private FrameLayout layout;
    /**
     * Callbacks may add from other threads while the test thread reads, hence the synchronized
     * list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // TapForTap keeps its state in static fields that survive between tests, so each test
        // initializes from scratch.
        for (String flag : new String[] {"isInitialized", "isInitializing", "disabled"}) {
            ReflectionHelpers.setStaticField(TapForTap.class, flag, false);
        }
        ReflectionHelpers.setStaticField(TapForTap.class, "apiKey", null);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Installing an app of targetSdk 22 grants what its manifest asks for.
        shadowOf(activity.getApplication()).grantPermissions(activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Banners are added to this layout, and an expanded or resized ad moves into it, as the
        // MRAID tests check.
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void tearDown() {
        // Either server may be absent, as only some tests start them.
        if (server != null) {
            server.stop();
        }
        if (files != null) {
            files.stop(0);
        }
    }

    // A1: a failing server fails initialize and the next one tries again; a new app is told so;
    // a placeholder key or a missing permission disables the SDK without a request.
    @Test
    public void initializeAsksTheServerAndChecksTheSetUp() throws Exception {
        // The served folder starts empty, so the first initialize request gets no answer it can
        // use and fails.
        serve(tmp.getRoot());
        // Set before initialize, the gender is expected in that request's body as "female".
        TapForTap.setGender(TapForTap.Gender.FEMALE);
        final TapForTap.InitializationListener listener = initListener();
        // The first failure's callback starts a second initialize with initListener; its failure
        // is the one "fail" recorded, proving a retry from inside onFail works.
        TapForTap.initialize(activity, "key", new TapForTap.InitializationListener() {
            public void onSuccess(boolean isNewApp) {
            }

            public void onFail(String message, Throwable e) {
                // A listener may try again from its failure callback.
                TapForTap.initialize(activity, "key", listener);
            }
        });
        waitFor(() -> events.size() == 1);
        assertEquals("fail", events.get(0));

        copy(new File("stubs/adserver/initialize.json"), tmp.getRoot());
        TapForTap.initialize(activity, "key", listener);
        // The dialog appears for a new app, after the success callback.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("success true", events.get(1));
        JSONObject body = body("initialize");
        assertEquals("key", body.getString("api_key"));
        assertEquals("female", body.getString("gender"));

        // The placeholder key disables the SDK without sending anything.
        TapForTap.initialize(activity, "YOUR API KEY", listener);
        assertFalse(TapForTap.isEnabled());
        TapForTap.enableTapForTap();
        // With READ_PHONE_STATE denied, initialize again disables the SDK without a request.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        TapForTap.initialize(activity, "key", listener);
        assertFalse(TapForTap.isEnabled());
        // Three requests: the failed one, its retry and the success; the two disabled calls sent
        // none and called no listener.
        assertEquals(3, server.requests.size());
        assertEquals(2, events.size());
    }

    // A2: fetch, load into the hidden child, show on page finished, impression, next fetch, tap.
    @Test
    public void bannerShowsAnAdAndHandlesATap() throws Exception {
        for (File file : new File("stubs/adserver").listFiles()) {
            copy(file, tmp.getRoot());
        }
        // The banner answer is replaced by the image ad, while the folder's other answers stay.
        Files.write(new File(tmp.getRoot(), "ad_banner.json").toPath(), IMAGE_AD.getBytes("UTF-8"));
        serve(tmp.getRoot());
        Banner banner = showBanner();
        // The ad is loaded into child 1, the hidden child, and its page refers to the image URL.
        assertTrue(shadowOf((BannerAd) banner.getChildAt(1)).getLastLoadDataWithBaseURL().data
                .contains("http://localhost/ad.png"));
        waitFor(() -> paths().contains("impression"));
        assertEquals("i1", body("impression").getJSONArray("impression_ids").getString(0));
        Object rollover = ReflectionHelpers.getField(banner, "rolloverTask");
        // Waits until the rollover task is due more than 25 seconds ahead, which the ad's 30
        // second refresh_rate gives.
        waitFor(() -> ((TimerTask) ReflectionHelpers.getField(rollover, "timerTask"))
                .scheduledExecutionTime() - System.currentTimeMillis() > 25000);

        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at (12, 7) make a tap.
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12, 7, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, 7, 0));
        // The tap is reported both to the server, with the impression id and x, and to
        // bannerOnTap.
        waitFor(() -> paths().contains("tap") && events.contains("tap"));
        assertEquals("i1", body("tap").getString("impression_id"));
        assertEquals(12.0, body("tap").getDouble("x"), 0.01);
        // The ad's click URL is opened with ACTION_VIEW.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://adportal.example/offer", opened.getDataString());
        banner.stopShowingAds();
    }

    // A failed request is tried again; a banner out of its window stops and starts when back in.
    @Test
    public void bannerRetriesAfterAFailureAndRestsWhileDetached() throws Exception {
        // Only the initialize answer is served, so every banner fetch fails.
        copy(new File("stubs/adserver/initialize.json"), tmp.getRoot());
        serve(tmp.getRoot());
        Banner banner = startBanner();
        waitFor(() -> events.contains("fail"));
        // The retry comes after a delay, so the test sleeps before waiting for the second failure.
        Thread.sleep(4000);
        waitFor(() -> Collections.frequency(events, "fail") == 2);
        TimerTask retry = ReflectionHelpers.getField(ReflectionHelpers.getField(banner, "rolloverTask"), "timerTask");
        layout.removeView(banner);
        // cancel() returning false shows the task is no longer pending after the banner left its
        // window; a waiting one-shot task would give true.
        assertFalse(retry.cancel());
        layout.addView(banner);
        // Back in the window the banner fetches again, the third ad/banner request.
        waitFor(() -> Collections.frequency(paths(), "ad/banner") == 3);
        banner.stopShowingAds();
    }

    // A3: the MRAID URLs of an HTML ad reach MRAIDController through the banner's WebViewClient.
    @Test
    @Config(qualifiers = "xhdpi")
    public void mraidActionsOfABannerAdWork() throws Exception {
        serve(new File("stubs/adserver"));
        Banner banner = showBanner();
        BannerAd ad = (BannerAd) banner.getChildAt(1);
        WebViewClient client = shadowOf(ad).getWebViewClient();

        // Expanding without a URL moves the ad out of the banner into the layout and tells its
        // page the new size.
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/expandWithoutURL");
        assertSame(layout, ad.getParent());
        assertTrue(shadowOf(ad).getLastLoadedUrl().contains("mraid._sendSizeChangeEvent"));
        // Closing puts the ad back in the banner as the shown child, with the banner still holding
        // two children.
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/close");
        assertSame(banner, ad.getParent());
        assertSame(ad, banner.getCurrentView());
        assertEquals(2, banner.getChildCount());
        // The resize parameters come URL-encoded in the path; the resized ad sits in a container
        // inside the layout.
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/resize/" + URLEncoder.encode(
                "{\"width\":300,\"height\":200,\"offsetX\":0,\"offsetY\":0}", "utf-8"));
        assertSame(layout, ad.getParent().getParent());
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/close");
        assertSame(banner, ad.getParent());
        assertFalse(ad.isExpanded());

        // An expand to another page tells it the screen's size in dp once it has loaded; that
        // page, the one closing goes back to and a failed load report no new ad.
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/expandWithURL/http://localhost/big");
        // Calling scriptLoaded plays the page's script announcing itself; idling runs what that
        // posts.
        ReflectionHelpers.callInstanceMethod(shadowOf(ad).getJavascriptInterface("signaller"), "scriptLoaded");
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageFinished(ad, "http://localhost/big");
        android.graphics.Point size = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are pixels divided by the density, 2 under xhdpi, so 640 pixels would be reported
        // as 320.
        assertTrue(shadowOf(ad).getLastLoadedUrl().contains(
                "mraid._sendSizeChangeEvent(" + size.x / density + "," + size.y / density + ");"));
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/close");
        assertSame(ad, banner.getCurrentView());
        assertEquals(2, banner.getChildCount());
        client.onPageFinished(ad, "fake://not/needed");
        client.onReceivedError(ad, -2, "unreachable", "fake://not/needed");
        client.onPageFinished(ad, "fake://not/needed");
        // The load error is reported as a failure while receive was counted only once, for the
        // first ad.
        waitFor(() -> events.contains("fail"));
        assertEquals(1, Collections.frequency(events, "receive"));

        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/useCustomClose/false");
        // With useCustomClose false the ad gets a close ImageView as its last child; true leaves
        // it no children.
        assertTrue(ad.getChildAt(ad.getChildCount() - 1) instanceof ImageView);
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/useCustomClose/true");
        assertEquals(0, ad.getChildCount());

        // open starts ACTION_VIEW on the URL after the prefix.
        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/open/https://adportal.example/offer");
        assertEquals("https://adportal.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        // The event's description becomes the calendar intent's title.
        client.shouldOverrideUrlLoading(ad,
                "tapfortap://mraid/createCalendarEvent/description=Sale&start=2030-01-02T10:00+0100");
        assertEquals("Sale", shadowOf(activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));

        client.shouldOverrideUrlLoading(ad, "tapfortap://mraid/playVideo/http://localhost/ad.mp4");
        // playVideo adds a black layer as the layout's last child and starts VideoAdActivity.
        View blackLayer = layout.getChildAt(layout.getChildCount() - 1);
        VideoAdActivity player = Robolectric.buildActivity(VideoAdActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Completion makes the player send its clear broadcast and finish; idling delivers the
        // broadcast that removes the layer.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertNull(blackLayer.getParent());
        banner.stopShowingAds();
    }

    @Test
    public void anEnvironmentFileSwitchesToTheDevelopmentServer() throws Exception {
        // A file in external storage whose content is development picks the server for the next
        // initialize.
        File file = new File(Environment.getExternalStorageDirectory(), "tapfortap_environment");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "development\n".getBytes("UTF-8"));
        // Production is chosen here, yet the file still wins.
        TapForTap.setEnvironment("production");
        TapForTap.initialize(activity, "key", initListener());
        assertEquals("http://localhost:" + StubAdServer.PORT + "/", URIUtils.getBaseUrl());
        // The wait lets the request end before the next test runs.
        waitFor(() -> events.size() == 1);
    }

    @Test
    public void adGettersGiveNullOrThrowWhereTheKeyIsMissing() throws Exception {
        Ad html = new Ad(new JSONObject("{\"html\":\"<p>\",\"impression_ids\":[\"i\"],\"urls\":[\"u\"],\"refresh_rate\":5}"));
        // getAdAsString gives JSON that parses back to the same HTML.
        assertEquals("<p>", new Ad(new JSONObject(html.getAdAsString())).getHTML());
        assertNull(html.getFirstFileUrl());
        assertEquals("i", html.getFirstImpressionId());
        assertEquals("u", html.getFirstUrl());
        assertEquals(5, html.getRefreshRate());
        Ad file = new Ad(new JSONObject("{\"file_urls\":[\"f\"]}"));
        assertNull(file.getHTML());
        assertEquals("f", file.getFirstFileUrl());
        // A missing refresh_rate reads as 60.
        assertEquals(60, file.getRefreshRate());
        // These three throw JSONException for a missing key, where getHTML and getFirstFileUrl
        // give null.
        assertThrows(JSONException.class, file::getFirstImageFileUrl);
        assertThrows(JSONException.class, file::getImpressionIds);
        assertThrows(JSONException.class, file::getFirstUrl);
        assertEquals("img", new Ad(new JSONObject(IMAGE_AD.replace("http://localhost/ad.png", "img")))
                .getFirstImageFileUrl());
    }

    @Test
    public void requestFailuresReachTheFailureCallback() throws Exception {
        // The banner answer is not JSON and the initialize answer is an empty object.
        Files.write(new File(tmp.getRoot(), "ad_banner.json").toPath(), "<html>".getBytes("UTF-8"));
        Files.write(new File(tmp.getRoot(), "initialize.json").toPath(), "{}".getBytes("UTF-8"));
        serve(tmp.getRoot());
        AdRequest.ResponseListener listener = new AdRequest.ResponseListener() {
            public void onSuccess(Ad ad) {
                events.add("success");
            }

            public void onFailure(String message, Throwable e) {
                // The exception's class name is recorded when a message comes with it.
                events.add(message != null ? e.getClass().getSimpleName() : "no message");
            }
        };
        // The unparsable body reaches onFailure as a JSONException.
        AdRequest.start("ad/banner", new HashMap<String, Object>(), listener);
        waitFor(() -> events.size() == 1);
        // The empty object fails initialization with both a message and an exception.
        InitializationRequest.start(activity, initListener());
        waitFor(() -> events.size() == 2);
        // A path with no answer in the folder fails with an IOException.
        AdRequest.start("ad/none", new HashMap<String, Object>(), listener);
        waitFor(() -> events.size() == 3);
        // With the server stopped, the connection itself is refused.
        server.stop();
        AdRequest.start("ad/banner", new HashMap<String, Object>(), listener);
        waitFor(() -> events.size() == 4);
        assertEquals(List.of("JSONException", "fail", "IOException", "ConnectException"), events);
    }

    @Test
    public void calendarEventsGetTheirRecurrenceRule() throws Exception {
        MRAIDController controller = new MRAIDController(activity);
        // Days in week count from Sunday as 0, so 0 and 3 become SU and WE.
        controller.createCalendarEvent("recurrence.frequency=weekly&recurrence.daysInWeek=[0,3]&description=Sale");
        assertEquals("FREQ=WEEKLY;BYDAY=SU,WE", nextRule());
        // Month days may come without brackets; the end time becomes UNTIL, written in UTC.
        controller.createCalendarEvent("recurrence.frequency=monthly&recurrence.daysInMonth=1,15"
                + "&recurrence.monthsInYear=[6]&end=2030-06-30T10:00+0000");
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=1,15;BYMONTH=6;UNTIL=20300630T100000Z", nextRule());
        // A frequency with no days, months or end gives no RRULE extra at all.
        controller.createCalendarEvent("recurrence.frequency=daily");
        assertNull(nextRule());
    }

    public static class PlainActivity extends android.app.Activity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme is set before super.onCreate so the window is built without an action bar.
            setTheme(android.R.style.Theme_Material_NoActionBar);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void resizeAndExpandPutTheAdWhereAskedAndBack() throws Exception {
        Banner banner = Banner.create(activity);
        layout.addView(banner);
        // A banner created without a listener already holds its ad as child 0.
        BannerAd ad = (BannerAd) banner.getChildAt(0);
        MRAIDController controller = new MRAIDController(activity);
        android.graphics.Rect frame = new android.graphics.Rect();
        // The visible frame is the area the resize is kept within below.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        float density = activity.getResources().getDisplayMetrics().density;

        // The ad goes to the banner's corner plus the offset, told in dp as the sizes are, with
        // or without a close button, and a second resize moves it on.
        controller.removeCloseButton();
        controller.resizeBanner(banner, ad, new JSONObject("{\"width\":50,\"height\":40,\"offsetX\":10,\"offsetY\":20}"));
        shadowOf(Looper.getMainLooper()).idle();
        // A WebView here keeps no frame of its own, so the space above it and its margin tell.
        assertEquals(40, ((ViewGroup) ad.getParent()).getChildAt(0).getBottom());
        assertEquals(20, ((android.widget.LinearLayout.LayoutParams) ad.getLayoutParams()).leftMargin);
        // The page is told its position back in dp.
        assertTrue(shadowOf(ad).getLastLoadedUrl().contains("mraid._currentX = 10.0;mraid._currentY = 20.0;"));
        // A negative x is held at 0 and a huge y at the frame's height less the ad's 80 pixel
        // height, both turned back into dp.
        controller.resizeBanner(banner, ad, new JSONObject("{\"width\":50,\"height\":40,\"offsetX\":-10,\"offsetY\":9999}"));
        String js = shadowOf(ad).getLastLoadedUrl();
        assertTrue(js, js.contains("mraid._currentX = 0.0;mraid._currentY = " + (frame.height() - (int) (40 * density)) / density + ";"));
        // Closing returns the ad to the banner and leaves only the banner in the layout.
        controller.closeFromResized();
        assertSame(banner, ad.getParent());
        assertEquals(1, layout.getChildCount());
        // 9999 dp cannot fit, so the page gets an error and an x that centres the ad: half the
        // overflow in pixels, cut to an int, then in dp and negated.
        controller.resizeBanner(banner, ad, new JSONObject("{\"width\":9999,\"height\":40,\"offsetX\":0,\"offsetY\":0}"));
        js = shadowOf(ad).getLastLoadedUrl();
        assertTrue(js, js.contains("can\\'t fit onscreen"));
        assertTrue(js, js.contains("mraid._currentX = " + -(int) ((9999 * density - frame.width()) / 2) / density + ";"));
        controller.closeFromResized();
        // Without height and offsets the resize is rejected as invalid.
        controller.resizeBanner(banner, ad, new JSONObject("{\"width\":50}"));
        assertTrue(shadowOf(ad).getLastLoadedUrl().contains("Invalid resize parameters"));

        // An activity with no action bar of either kind expands an ad and takes it back.
        android.app.Activity plain = Robolectric.buildActivity(PlainActivity.class).setup().get();
        FrameLayout content = new FrameLayout(plain);
        plain.setContentView(content);
        Banner other = Banner.create(plain);
        content.addView(other);
        BannerAd otherAd = (BannerAd) other.getChildAt(0);
        MRAIDController plainController = new MRAIDController(plain);
        // expandBanner moves the ad into the plain activity's content, and closeFromExpanded puts
        // it back.
        plainController.expandBanner(other, otherAd, true);
        assertSame(content, otherAd.getParent());
        plainController.closeFromExpanded();
        assertSame(other, otherAd.getParent());
    }

    // Store picture: the image is saved under Rewards with no character that storage refuses; a
    // URL that is no URI reaches the listener.
    @Test
    public void storePictureSavesTheImageOrTellsWhyNot() throws Exception {
        serveFiles();
        MRAIDController controller = new MRAIDController(activity);
        MRAIDController.DownloadImageListener listener = new MRAIDController.DownloadImageListener() {
            public void downloadSuccessful() {
                events.add("saved");
            }

            public void downloadFailed(Exception e) {
                events.add(e.getClass().getSimpleName());
            }
        };
        // The second URL has a space, so it is no valid URI.
        for (String url : new String[] {filesUrl + "pic.png", "http://localhost/a b.png"}) {
            controller.storePicture(url, listener);
            // Each store waits for the user's yes in a dialog; the positive button gives it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each round waits for exactly one more event.
            final int answered = events.size() + 1;
            waitFor(() -> events.size() == answered);
        }
        assertEquals(List.of("saved", "URISyntaxException"), events);
        String saved = new File(Environment.getExternalStorageDirectory(), "Rewards").list()[0];
        // The name is digits joined by hyphens and an underscore, ending in .png.
        assertTrue(saved, saved.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.png"));
    }

    // The ad file cache keeps whole files within its limit, and nothing without its folder.
    @Test
    public void diskCacheKeepsWholeFilesWithinItsLimit() throws Exception {
        serveFiles();
        File dir = tmp.newFolder("cache");
        // DiskCache counts its size in a static field, reset so files of earlier tests do not
        // count.
        ReflectionHelpers.setStaticField(DiskCache.class, "size", 0L);
        DiskCache.initialize(dir, 150);
        for (int i = 0; i < 4; i++) {
            // Each download is 100 bytes, so two never fit in 150; the growing modification times
            // give the files a clear order by age.
            new File(DiskCache.get(filesUrl + "ad" + i)).setLastModified(1000000L * (i + 1));
        }
        assertEquals(1, dir.list().length);
        // The cut-off body throws IOException and leaves no partial file behind.
        assertThrows(IOException.class, () -> DiskCache.get(filesUrl + "cut"));
        assertEquals(1, dir.list().length);

        // The folder would sit under a plain file and cannot be made, so get gives null.
        DiskCache.initialize(new File(tmp.newFile(), "cache"), 150);
        assertNull(DiskCache.get(filesUrl + "ad0"));
        // hasCacheDir is set back so later tests use the cache again.
        ReflectionHelpers.setStaticField(DiskCache.class, "hasCacheDir", true);
    }

    private Interstitial.InterstitialListener interstitialListener() {
        return new Interstitial.InterstitialListener() {
            public void interstitialOnReceive(Interstitial interstitial) {
                events.add("receive");
            }

            public void interstitialOnFail(Interstitial interstitial, String reason, Throwable t) {
                events.add("fail " + reason);
            }

            public void interstitialOnShow(Interstitial interstitial) {
                events.add("show");
            }

            public void interstitialOnReward(Interstitial interstitial) {
                events.add("reward");
            }

            public void interstitialOnDismiss(Interstitial interstitial) {
                events.add("dismiss");
            }
        };
    }

    /**
     * Robolectric records the intent show() starts, so the test builds the activity from it, first
     * putting in the given ad text when one is passed.
     */
    private FreeformFullScreenAdActivity showInterstitial(Interstitial interstitial, String ad) {
        interstitial.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FreeformFullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        if (ad != null) {
            intent.putExtra("com.tapfortap.full_screen_ad", ad);
        }
        return Robolectric.buildActivity(FreeformFullScreenAdActivity.class, intent).setup().get();
    }

    // A4: an interstitial's ad opens full screen, its page's load places the close button and Back
    // dismisses it; an ad that fails to parse or to load reaches the listener as a failure.
    @Test
    public void interstitialShowsAFullScreenAdUntilDismissed() throws Exception {
        serve(new File("stubs/adserver"));
        TapForTap.initialize(activity, "key");
        Interstitial interstitial = Interstitial.create(activity, interstitialListener());
        waitFor(() -> events.contains("receive"));
        // The interstitial's fetch is the second request, after initialize.
        assertEquals("ad/interstitial", paths().get(1));
        FreeformFullScreenAdActivity adActivity = showInterstitial(interstitial, null);
        assertTrue(shadowOf(adActivity.webView).getLastLoadDataWithBaseURL().data.contains("Stand-in full-screen ad"));
        // The page's load adds a close ImageView as the WebView's first child.
        shadowOf(adActivity.webView).getWebViewClient().onPageFinished(adActivity.webView, "fake://not/needed");
        assertTrue(adActivity.webView.getChildAt(0) instanceof ImageView);
        // The page's script announcing itself makes the ad learn its placement type.
        ReflectionHelpers.callInstanceMethod(shadowOf(adActivity.webView).getJavascriptInterface("signaller"), "scriptLoaded");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adActivity.webView).getLastLoadedUrl().contains("mraid._placementType = 'interstitial';"));
        adActivity.onBackPressed();
        waitFor(() -> events.contains("dismiss"));
        assertTrue(adActivity.isFinishing());
        assertEquals(Arrays.asList("receive", "show", "dismiss"), events);

        // Ad text that is not JSON makes the activity finish at once and report a parse failure.
        assertTrue(showInterstitial(interstitial, "{not json").isFinishing());
        waitFor(() -> events.contains("fail Failed to parse ad."));
        adActivity = showInterstitial(interstitial, null);
        // A load error is reported as the description and URL joined by a colon, and the activity
        // finishes.
        shadowOf(adActivity.webView).getWebViewClient().onReceivedError(adActivity.webView, -2, "unreachable", "http://localhost/ad");
        waitFor(() -> events.contains("fail unreachable: http://localhost/ad"));
        assertTrue(adActivity.isFinishing());
    }

    // A5: a rescue interstitial runs through MediaBrixActivity: ready, shown, rewarded, closed.
    @Test
    public void mediaBrixInterstitialIsReceivedShownRewardedAndDismissed() throws Exception {
        serve(new File("stubs/adserver"));
        TapForTap.initialize(activity, "key");
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The rescue context sends the interstitial through MediaBrixActivity instead.
        params.put("adContext", "rescue");
        Interstitial interstitial = Interstitial.create(activity, params, interstitialListener());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The params reach that activity unchanged as a serializable extra.
        assertEquals(params, intent.getSerializableExtra("params"));
        MediaBrixActivity mediaBrixActivity = Robolectric.buildActivity(MediaBrixActivity.class, intent).setup().get();
        waitFor(() -> events.contains("receive"));
        interstitial.show();
        waitFor(() -> events.contains("dismiss"));
        assertEquals(Arrays.asList("receive", "show", "reward", "dismiss"), events);
        assertTrue(mediaBrixActivity.isFinishing());
    }

    /**
     * Swaps MediabrixAPI's static instance for a recorder of load's vars and target, then runs
     * MediaBrixActivity with the params and idles so the load call happens.
     */
    private Map<String, String> mediaBrixVars(HashMap<String, Object> params) {
        final Map<String, String> loaded = new HashMap<String, String>();
        MediabrixAPI recorder = new MediabrixAPI() {
            @Override
            public void load(Context context, String target, Map<String, String> vars) {
                loaded.putAll(vars);
                loaded.put("target", target);
            }
        };
        ReflectionHelpers.setStaticField(MediabrixAPI.class, "instance", recorder);
        Robolectric.buildActivity(MediaBrixActivity.class,
                new Intent(activity, MediaBrixActivity.class).putExtra("params", params)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    @Test
    public void mediaBrixLoadSendsTheVariablesOfItsContext() throws Exception {
        MediabrixAPI real = MediabrixAPI.getInstance();
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("adContext", "break");
            params.put("rescueTitle", "ignored");
            // A TreeMap sorts the keys so the printed map has a fixed order; with no location set
            // allowGeo is NO, and break ignores the rescue title.
            assertEquals("{allowGeo=NO, target=Android_Rally}", new TreeMap<String, String>(mediaBrixVars(params)).toString());

            params.put("adContext", "rescue");
            params.put("rescueBranding", "b");
            params.put("rescueRewardDescription", "r");
            params.put("rescueRewardIconUrl", "i");
            params.put("rescueOptInText", "o");
            TapForTap.setUserAccountId("u1");
            TapForTap.setLocation(new Location("gps"));
            // A set location gives YES, the account id becomes uid, and each rescue param is sent
            // under its own key.
            assertEquals("{allowGeo=YES, optinbuttonText=o, rescueText=b, rescueTitle=ignored,"
                    + " rewardIcon=i, rewardText=r, target=Android_Rescue, uid=u1}",
                    new TreeMap<String, String>(mediaBrixVars(params)).toString());

            params.put("adContext", "achievement");
            params.put("achievementDescription", "a");
            params.put("achievementRewardDescription", "ar");
            // The achievement context sends rewardIcon as null though a rescue icon URL is set,
            // and drops the rescue keys.
            assertEquals("{achievementText=a, allowGeo=YES, rewardIcon=null, rewardText=ar, target=Android_Rewards, uid=u1}",
                    new TreeMap<String, String>(mediaBrixVars(params)).toString());
        } finally {
            // MediabrixAPI's instance and the user details are static, so they are put back for
            // later tests.
            ReflectionHelpers.setStaticField(MediabrixAPI.class, "instance", real);
            TapForTap.setUserAccountId(null);
            TapForTap.setLocation(null);
        }
    }

    @Test
    public void showFailsWithoutFullScreenAdActivityInTheManifest() throws Exception {
        serve(new File("stubs/adserver"));
        TapForTap.initialize(activity, "key");
        Interstitial interstitial = Interstitial.create(activity, interstitialListener());
        waitFor(() -> events.contains("receive"));
        // With FullScreenAdActivity unknown to the package manager, show fails through the
        // listener and starts nothing.
        shadowOf(activity.getPackageManager()).removeActivity(
                new ComponentName(activity, FullScreenAdActivity.class));
        interstitial.show();
        waitFor(() -> events.size() == 2);
        assertTrue(events.get(1), events.get(1).startsWith("fail "));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Serves a PNG at /pic.png, a body cut off midway at /cut and 100 bytes at any other path. */
    private void serveFiles() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 on the loopback address lets the system pick a free port.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/pic.png") ? png.toByteArray() : new byte[100];
            // A length of 0 makes the server send the body in chunks of unknown length, so the 10
            // bytes of /cut go out and the handler's exception breaks off the rest.
            exchange.sendResponseHeaders(200, path.equals("/cut") ? 0 : body.length);
            exchange.getResponseBody().write(body, 0, path.equals("/cut") ? 10 : body.length);
            exchange.getResponseBody().flush();
            if (path.equals("/cut")) {
                throw new IOException("cut off");
            }
            exchange.close();
        });
        files.start();
        filesUrl = "http://localhost:" + files.getAddress().getPort() + "/";
    }

    private void serve(File dir) throws Exception {
        // StubAdServer.start is given port 0 and serves the JSON files of dir.
        server = StubAdServer.start(0, dir);
        TapForTap.setEnvironment("development");
        // URIUtils' development address has a fixed port, so the server's actual one is written in
        // its place.
        ReflectionHelpers.setStaticField(URIUtils.class, "baseUrl", "http://localhost:" + server.getPort() + "/");
    }

    private TapForTap.InitializationListener initListener() {
        return new TapForTap.InitializationListener() {
            public void onSuccess(boolean isNewApp) {
                events.add("success " + isNewApp);
            }

            public void onFail(String message, Throwable e) {
                // "fail" needs both a message and an exception; anything less is recorded as fail
                // without reason.
                events.add(message != null && e != null ? "fail" : "fail without reason");
            }
        };
    }

    /**
     * Initializes the SDK, then creates a banner in the layout as an app does and finishes the
     * page of its first ad.
     */
    private Banner showBanner() throws Exception {
        Banner banner = startBanner();
        // The first ad loads into child 1 while child 0 stays shown until the page has finished.
        BannerAd hidden = (BannerAd) banner.getChildAt(1);
        waitFor(() -> shadowOf(hidden).getLastLoadDataWithBaseURL() != null);
        assertEquals(0, banner.getDisplayedChild());
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "fake://not/needed");
        waitFor(() -> events.contains("receive"));
        assertEquals(1, banner.getDisplayedChild());
        return banner;
    }

    private Banner startBanner() throws Exception {
        TapForTap.initialize(activity, "key", initListener());
        // Waiting for "success true" needs an initialize answer that marks the app as new.
        waitFor(() -> events.contains("success true"));
        Banner banner = Banner.create(activity, new Banner.BannerListener() {
            public void bannerOnReceive(Banner banner) {
                events.add("receive");
            }

            public void bannerOnFail(Banner banner, String reason, Throwable t) {
                events.add("fail");
            }

            public void bannerOnTap(Banner banner) {
                events.add("tap");
            }
        });
        // The banner is in the window before it starts showing ads.
        layout.addView(banner);
        banner.startShowingAds();
        return banner;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<String>();
        // The requests are copied first, as the server adds to them from its own threads.
        for (StubAdServer.Request request : new ArrayList<StubAdServer.Request>(server.requests)) {
            paths.add(request.path());
        }
        return paths;
    }

    private JSONObject body(String path) throws JSONException {
        // The body of the last request to that path; with none, get(-1) throws.
        return new JSONObject(server.requests.get(paths().lastIndexOf(path)).body());
    }

    private String nextRule() {
        // Each call takes the next started activity off the queue.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.RRULE);
    }

    private static void copy(File file, File dir) throws Exception {
        // Files.copy without REPLACE_EXISTING throws if the name is already in dir.
        Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 5 seconds, sleeping 10 ms and idling the main looper between checks;
        // past the deadline the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
