/*
 * Static entry point of the SDK: it checks the host app's manifest permissions and API key, sets
 * up device info, disk and asset caches, and then runs a single asynchronous initialization
 * request. The outcome of that request goes to every listener that called initialize while it was
 * pending. Shared static state is read by the rest of the package through getters: apiKey,
 * disabled, testMode, environment, and the isInitializing/isInitialized pair guarded by
 * initializationLock. The package-private initialize(Context, listener) first fills the API key
 * and test mode from manifest meta-data, then delegates to the public one. The Tutela SDK is set
 * up alongside and is started only when a local broadcast reports its deployment key check passed;
 * enable and disable start and stop it.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tutelatechnologies.nat.sdk.TNAT_SDK;
import com.tutelatechnologies.sdk.framework.TutelaSDK;
import com.tutelatechnologies.sdk.framework.TutelaSDKFactory;
import com.tutelatechnologies.utilities.TUException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public final class TapForTap {
    private static final String TAG = TapForTap.class.getName();

    /**
     * Each constant carries a lowercase name string, returned by getName, and an integer: -1 for
     * NONE, 0 for MALE, 1 for FEMALE.
     */
    public enum Gender {
        NONE("none", -1), MALE("male", 0), FEMALE("female", 1);

        private final String name;
        private final Integer value;

        Gender(String name, Integer value) {
            this.name = name;
            this.value = value;
        }

        String getName() {
            return name;
        }

    }

    /**
     * Stays null until setEnvironment runs, which sets it to either "development" or "production".
     */
    private static String environment;
    public static String PLUGIN = "android";
    public static String PLUGIN_VERSION = "4.0.3";
    /**
     * Null until the public initialize accepts a key, or until the meta-data path fills it.
     */
    private static String apiKey = null;
    private static Boolean testMode = false;
    /**
     * Set to true when the manifest or key check fails in initialize, and by disableTapForTap;
     * only enableTapForTap clears it.
     */
    private static boolean disabled = false;

    private static final String TAP_FOR_TAP_PREFERENCES = "com.tapfortap.PREFERENCES";
    private static final String SDK_VERSION_PREFERENCE = "com.tapfortap.SDK_VERSION";
    /**
     * Together with isInitialized, forms a three-state flag that initialize reads and writes under
     * initializationLock. Neither set means idle, isInitializing means a request is in flight, and
     * isInitialized means the last request succeeded.
     */
    private static boolean isInitializing = false;
    private static boolean isInitialized = false;
    private static final Object initializationLock = new Object();

    private static final String API_KEY_META_DATA = "com.tapfortap.API_KEY";
    private static final String TEST_MODE_META_DATA = "com.tapfortap.TEST_MODE";

    private static final String DEVELOPMENT = "development";
    private static final String PRODUCTION = "production";

    /**
     * Holds listeners waiting on the in-flight request; it is emptied once they have been told of
     * success or failure.
     */
    private static final ArrayList<InitializationListener> responseListeners = new ArrayList<InitializationListener>();
    /**
     * Used by the two-argument initialize; it only logs the outcome.
     */
    private static final InitializationListener DEFAULT_RESPONSE_LISTENER = new InitializationListener() {
        public void onSuccess(boolean newApp) {
            TapForTapLog.d(TAG, "onSuccess");
        }

        public void onFail(String message, Throwable e) {
            TapForTapLog.d(TAG, "onFail: " + message, e);
        }
    };

    static final String PLATFORM_ID = "android";
    static final String SDK_VERSION = "4.0.3";

    public interface InitializationListener {
        void onSuccess(boolean isNewApp);

        void onFail(String message, Throwable e);
    }

    public static void initialize(Context context, String apiKey) {
        initialize(context, apiKey, DEFAULT_RESPONSE_LISTENER);
    }

    /**
     * Both validation failures set disabled and return without calling responseListener, so a
     * caller gets no callback in those cases. Only a caller that passes validation reaches the
     * lock below.
     */
    public static void initialize(final Context context, String apiKey,
            final InitializationListener responseListener) {

        if (androidManifestIsNotConfiguredProperly(context)) {
            TapForTapLog.e(TAG,
                    "The AndroidManifest.xml is not configured properly. Please add the missing elements in order to continue.");
            disabled = true;
        } else if (apiKey == null || apiKey.equals("YOUR API KEY")) {
            TapForTapLog.e(TAG, "Please enter a valid API key");
            disabled = true;
        } else {
            // This synchronized block will prevent two calls to TapForTap.initialize(...)
            // from adding more than one object to responseListeners at the same time.
            // If initialization has not been performed, this thread will be the initializer.
            // If initialization is being performed, the thread will add its
            // responseListener to the end of the list of other threads adding their listeners.
            // If initialization has been performed, run the listener as you would on onSuccess().
            synchronized (initializationLock) {
                // Success is reported at once, on the calling thread, with isNewApp false, and all
                // setup below is skipped.
                if (isInitialized) {
                    responseListener.onSuccess(false);
                    return;
                } else if (isInitializing) {
                    responseListeners.add(responseListener);
                    return;
                }
                // This caller becomes the initializer. Its listener goes first in the list, so
                // listeners are later notified in the order they called.
                isInitializing = true;
                responseListeners.add(responseListener);
            }

            // A Kiip failure is only logged; initialization carries on without it.
            try {
                KiipWrapper.initialize(context);
            } catch (Exception e) {
                TapForTapLog.w(TAG, "Failed to initialize Kiip SDK: " + e.getMessage());
            }

            DeviceInfo.initialize(context);

            // AssetManager must be initialized before invalidateAssets, because that method writes
            // the asset version through AssetManager.
            DiskCache.initialize(Utils.getCacheDir(context), Utils.cacheSize());
            File assetCache = new File(context.getCacheDir(), "tft-assets");
            assetCache.mkdirs();
            AssetManager.initialize(assetCache);
            invalidateAssets(context);

            // The key is stored, and the environment file is read, before the request starts.
            // getEnvironmentFromFile may switch URIUtils to development first.
            TapForTap.apiKey = apiKey;
            getEnvironmentFromFile();
            InitializationRequest.start(context, new InitializationListener() {
                public void onSuccess(boolean isNewApp) {
                    // The flags are flipped under the lock, so an initialize call arriving after
                    // this point takes the isInitialized branch instead of queueing.
                    synchronized (initializationLock) {
                        isInitializing = false;
                        isInitialized = true;
                    }

                    // Call all responseListeners with onSuccess
                    Iterator<InitializationListener> it = responseListeners.iterator();
                    while (it.hasNext()) {
                        it.next().onSuccess(isNewApp);
                    }
                    // Clearing the list keeps these listeners from being called again by a later
                    // attempt.
                    responseListeners.clear();

                    // For a new app, an Activity context gets a dialog posted to the main looper,
                    // since dialogs must be shown from the UI thread. Other contexts get only a
                    // log line.
                    if (isNewApp) {
                        if (context instanceof Activity) {
                            Utils.postToMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    // The Activity itself is passed to the builder, because a
                                    // dialog window needs an Activity context.
                                    new AlertDialog.Builder(context).setTitle("New App")
                                            .setMessage(
                                                    "Alright, we created your app! You can manage it at adportal.example/manage.")
                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Dismiss dialog.
                                                }
                                            }).show();
                                }
                            });
                        } else {
                            Log.d("Tap for Tap",
                                    "Alright, we created your app! You can manage it at adportal.example/manage.");
                        }
                    }
                }

                public void onFail(String message, Throwable e) {
                    synchronized (initializationLock) {
                        // The listeners are taken off the list before they run, so one that
                        // calls initialize again starts that attempt on an empty list.
                        ArrayList<InitializationListener> failed =
                                new ArrayList<InitializationListener>(responseListeners);
                        responseListeners.clear();

                        // Resetting both flags lets a later initialize call start a fresh attempt
                        // instead of queueing behind the failed one.
                        isInitializing = false;
                        isInitialized = false;

                        // Call all responseListeners with onFail
                        Iterator<InitializationListener> it = failed.iterator();
                        // These listeners run while initializationLock is still held. Java
                        // monitors are reentrant, so a listener that calls initialize on this
                        // thread can enter the lock again.
                        while (it.hasNext()) {
                            it.next().onFail(message, e);
                        }
                    }
                }
            });

            // Initialize Tutela SDK
            IntentFilter deploymentKeyIntentFilter =
                    new IntentFilter("tutelSdkDeploymentKeyBroadcast");
            // The receiver is registered on the application context's LocalBroadcastManager before
            // Tutela initialization begins. It unregisters itself after a successful check.
            LocalBroadcastManager lbm =
                    LocalBroadcastManager.getInstance(context.getApplicationContext());
            lbm.registerReceiver(initializationReceiver, deploymentKeyIntentFilter);

            TutelaSDK api = TutelaSDKFactory.getTheSDK();
            try {
                // Only an Activity can supply the Application that Tutela needs. With any other
                // context, Tutela is skipped with a warning, but the rest of initialization has
                // already run.
                if (context instanceof Activity) {
                    api.initializeWithApiKeyRunningInForeground(apiKey, "tapfortap",
                            ((Activity) context).getApplication());
                } else {
                    Log.w(TAG,
                            "TapForTap.initialize should be called with an instance of android.app.Activity. Cannot initialize Tutela SDK.");
                }
            } catch (TUException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These user setters forward straight to UserInfo, and none of them depends on initialization
     * state.
     */
    public static void setYearOfBirth(int yearOfBirth) {
        UserInfo.setYearOfBirth(yearOfBirth);
    }

    public static void setGender(Gender gender) {
        UserInfo.setGender(gender);
    }

    public static void setLocation(Location location) {
        UserInfo.setLocation(location);
    }

    public static void setUserAccountId(String userAccountId) {
        UserInfo.setUserAccountId(userAccountId);
    }

    /**
     * Clears the disabled flag, then starts the Tutela network SDK if it is not already running.
     */
    public static void enableTapForTap() {
        disabled = false;
        startTutelaSdk();
    }

    public static void disableTapForTap() {
        disabled = true;
        stopTutelaSdk();
    }

    /**
     * The isRunning check keeps start from being called on an SDK that is already running; errors
     * are only printed.
     */
    private static void startTutelaSdk() {
        try {
            if (!TNAT_SDK.isRunning()) {
                TNAT_SDK.start();
            }
        } catch (TUException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors startTutelaSdk, calling stop only when the SDK reports it is running.
     */
    private static void stopTutelaSdk() {
        try {
            if (TNAT_SDK.isRunning()) {
                TNAT_SDK.stop();
            }
        } catch (TUException e) {
            e.printStackTrace();
        }
    }

    /**
     * Simply the negation of disabled, so a failed manifest or key check also reads as not
     * enabled.
     */
    public static boolean isEnabled() {
        return disabled == false;
    }

    public static void enableTestMode() {
        testMode = true;
    }

    public static void disableTestMode() {
        testMode = false;
    }

    public static boolean isInTestMode() {
        return testMode;
    }

    /**
     * Any value other than exactly "development" selects production; for example, "staging"
     * configures production URIs. Clearing isInitialized makes the next initialize call, if none
     * is in progress, run the full request again against the newly configured URIs.
     */
    public static void setEnvironment(String environment) {
        if (environment.equals(DEVELOPMENT)) {
            TapForTap.environment = DEVELOPMENT;
            URIUtils.configureForDevelopment();
            isInitialized = false;
        } else {
            TapForTap.environment = PRODUCTION;
            URIUtils.configureForProduction();
            isInitialized = false;
        }
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static String getVersion() {
        return SDK_VERSION;
    }

    static Boolean isDisabled() {
        return disabled;
    }

    /**
     * Meta-data is read only when no key is set yet and the SDK is not disabled. A missing
     * meta-data bundle reports onFail and returns. A bundle without the key yields a null apiKey,
     * which the public initialize then rejects by logging and disabling, without calling the
     * listener.
     */
    static void initialize(Context context, InitializationListener responseListener) {
        if (apiKey == null && !TapForTap.isDisabled()) {
            try {
                apiKey = getApiKeyFromMetaData(context);
                getTestModeFromMetaData(context);
            } catch (NameNotFoundException e) {
                responseListener.onFail(e.getMessage(), e);
                return;
            }
        }

        initialize(context, apiKey, responseListener);
    }

    /**
     * getActivityInfo throws NameNotFoundException when FullScreenAdActivity is not declared, and
     * that case is turned into a logged error and a true result.
     */
    static boolean androidManifestIsMissingFullScreenActivity(Context context) {
        boolean failed = false;

        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                    FullScreenAdActivity.class.getName()), 0);
        } catch (NameNotFoundException e) {
            TapForTapLog
                    .e(TAG,
                            "Tap for Tap could not find the activity \"com.tapfortap.FullScreenAdActivity\" in the AndroidManifest.xml.");
            failed = true;
        }

        return failed;
    }

    private static String getApiKeyFromMetaData(Context context) throws NameNotFoundException {
        Bundle metaData = getMetaData(context);
        return metaData.getString(API_KEY_META_DATA);
    }

    /**
     * testMode is overwritten only when the key is present; if the key or the whole bundle is
     * missing, the current value stays.
     */
    private static void getTestModeFromMetaData(Context context) {
        try {
            Bundle metaData = getMetaData(context);
            if (metaData.containsKey(TEST_MODE_META_DATA)) {
                testMode = metaData.getBoolean(TEST_MODE_META_DATA);
            }
        } catch (NameNotFoundException e) {
            // do nothing
        }
    }

    /**
     * Reads only the first line of tapfortap_environment at the external storage root, and
     * switches only on an exact "development". An empty file gives a null line, which does not
     * match. A missing or unreadable file leaves the environment as it was.
     */
    private static void getEnvironmentFromFile() {
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(sdcardPath, "tapfortap_environment");
        try {
            BufferedReader buf =
                    new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = buf.readLine();
            if (DEVELOPMENT.equals(line)) {
                setEnvironment(DEVELOPMENT);
            }
        } catch (FileNotFoundException e) {
            // do nothing
        } catch (IOException e) {
            // do nothing
        }
    }

    /**
     * Every permission is checked and logged independently, without stopping at the first miss.
     * For example, lacking INTERNET and READ_PHONE_STATE logs two errors and returns true.
     */
    private static boolean androidManifestIsNotConfiguredProperly(Context context) {
        boolean failed = false;
        if (Utils.doNotHavePermission(context, "android.permission.INTERNET")) {
            TapForTapLog
                    .e(TAG,
                            "Tap for Tap requires the INTERNET permission. Please add it to the AndroidManifest.xml");
            failed = true;
        }
        if (Utils.doNotHavePermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            TapForTapLog
                    .e(TAG,
                            "Tap for Tap requires the ACCESS_NETWORK_STATE permission. Please add it to the AndroidManifest.xml");
            failed = true;
        }
        if (Utils.doNotHavePermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            TapForTapLog
                    .e(TAG,
                            "Tap for Tap requires the ACCESS_WIFI_STATE permission. Please add it to the AndroidManifest.xml");
            failed = true;
        }
        if (Utils.doNotHavePermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            TapForTapLog
                    .e(TAG,
                            "Tap for Tap requires the WRITE_EXTERNAL_STORAGE permission. Please add it to the AndroidManifest.xml");
            failed = true;
        }
        if (Utils.doNotHavePermission(context, "android.permission.READ_PHONE_STATE")) {
            TapForTapLog
                    .e(TAG,
                            "Tap for Tap requires the READ_PHONE_STATE permission. Please add it to the AndroidManifest.xml");
            failed = true;
        }
        return failed;
    }

    /**
     * A null metaData bundle is turned into NameNotFoundException, so callers handle a single
     * exception type for both failures.
     */
    protected static Bundle getMetaData(Context context) throws NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo =
                packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
        if (appInfo.metaData == null) {
            throw new NameNotFoundException(
                    "No meta data found. Cannot configure the TapForTap API key. Please add your API key to the meta-data or call TapForTap.initialize.");
        }
        return appInfo.metaData;
    }

    /**
     * On first run the stored version defaults to "0.0.0", which differs from "4.0.3". So the new
     * version is recorded and the asset version is written as "0". If that write fails, the stored
     * version is set back to "0.0.0", so the next initialize sees a mismatch and tries again.
     */
    private static void invalidateAssets(Context context) {
        if (!getSdkVersion(context).equals(SDK_VERSION)) {
            setSdkVersion(context, SDK_VERSION);
            try {
                AssetManager.writeVersion("0");
            } catch (IOException e) {
                setSdkVersion(context, "0.0.0");
            }
        }
    }

    /**
     * Uses the application context, so the same preferences file is read whatever context the
     * caller passed.
     */
    private static String getSdkVersion(Context context) {
        return context
                .getApplicationContext()
                .getSharedPreferences(TAP_FOR_TAP_PREFERENCES, Context.MODE_PRIVATE)
                .getString(SDK_VERSION_PREFERENCE, "0.0.0");
    }

    private static void setSdkVersion(Context context, String sdkVersion) {
        SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(TAP_FOR_TAP_PREFERENCES,
                        Context.MODE_PRIVATE);
        // commit writes synchronously, so the stored version is on disk before invalidateAssets
        // goes on.
        prefs.edit().putString(SDK_VERSION_PREFERENCE, sdkVersion).commit();
    }
    
    /**
     * When the status extra is true, the receiver unregisters itself so the Tutela SDK is started
     * once. A false or missing extra only logs, and the receiver stays registered for a later
     * broadcast.
     */
    private static final BroadcastReceiver initializationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean success =
                        intent.getBooleanExtra("tutelSdkDeploymentKeyStatusExtra",
                                false);
                if (success) {
                    Log.d(TAG, "Deployment Key check pass");
                    LocalBroadcastManager lbm =
                    LocalBroadcastManager.getInstance(context);
                    lbm.unregisterReceiver(initializationReceiver);
                    
                    TNAT_SDK.start();
                } else {
                    Log.d(TAG, "Deployment Key check fail");
                }
            } catch (TUException e) {
                e.printStackTrace();
            }
        }
    };
}
