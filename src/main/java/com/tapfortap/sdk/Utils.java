package com.tapfortap.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers shared by the SDK's classes.
 */
class Utils {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Asks the context whether the app holds the permission.
     */
    static boolean doNotHavePermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    static void postToMainLooper(Runnable runnable) {
        // The runnable always goes through the main queue and runs later, even when this is called
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The folder of the ad file cache, inside the app's cache folder.
     */
    static File getCacheDir(Context context) {
        // Inside context.getCacheDir(), so the system may delete these files when storage runs
        // low.
        return new File(context.getCacheDir(), "tft-cache");
    }

    /**
     * The most bytes the ad file cache keeps.
     */
    static long cacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Copies all of in to out and closes both, so the copy is complete on disk when this returns.
     * Returns the number of bytes copied.
     */
    static long copyStream(InputStream in, OutputStream out) throws IOException {
        long copied = 0;
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Writes only the read count. The last read is usually shorter than the 8192-byte
                // buffer.
                out.write(buffer, 0, read);
                copied += read;
            }
        } finally {
            // The finally block closes both streams even when a read or write throws. Neither
            // stream can be used after this returns.
            in.close();
            out.close();
        }
        return copied;
    }

    static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
