/*
 * Keeps downloaded ad files on disk, keyed by URL, in a size-bounded cache with all-static state.
 * initialize sets the directory and byte limit, totals the existing files and prunes. get returns
 * a local path: on a hit it touches the file's modification time, and on a miss it downloads
 * through put. put copies the stream to a file and prunes least-recently-modified files until the
 * total plus the new bytes is under the limit. If no directory is usable, get returns null.
 */
package com.tapfortap.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

class DiskCache {
    private final static String TAG = DiskCache.class.getName();
    /**
     * Running byte total, raised by put and lowered only for files prune actually deletes.
     */
    private static long size = 0;
    private static long cacheSize;
    private static File rootDirectory;
    /**
     * Cleared when the directory is null or cannot be created; get then returns null.
     */
    private static boolean hasCacheDir = true;

    static void initialize(File directory, long maxBytes) {
        if (directory == null) {
            hasCacheDir = false;
            return;
        }

        rootDirectory = directory;
        cacheSize = maxBytes;

        if (!rootDirectory.exists()) {
            if (! rootDirectory.mkdirs()) {
                TapForTapLog.e(TAG, "Unable to create cache dir " + rootDirectory.getAbsolutePath());
                hasCacheDir = false;
                return;
            }
        }
        for (File file : directory.listFiles()) {
            size += file.length();
        }
        // Trims the existing content to the limit before any use.
        prune(0);
    }

    static String get(String url) throws IOException {
        if (!hasCacheDir) {
            return null;
        }

        File file = getFileForUrl(url);
        if (file.exists()) {
            // Touching the file on a hit makes lastModified act as last-used time for pruning.
            file.setLastModified(System.currentTimeMillis());
            return file.getAbsolutePath();
        } else {
            return fetch(url);
        }
    }

    private static String fetch(final String url) throws IOException {
        TapForTapLog.d(TAG, "Fetching ad from url: " + url);
        final URL urlObject = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.connect();
        put(url, urlConnection.getInputStream());

        return getFileForUrl(url).getAbsolutePath();
    }

    private static void put(String key, InputStream inputStream) throws IOException {
        final File file = getFileForUrl(key);
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);
        final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        long copied;
        try {
            copied = Utils.copyStream(bufferedInputStream, out);
        } catch (IOException e) {
            // A download cut short leaves no partial file to be taken for the whole one.
            file.delete();
            throw e;
        }
        // The new bytes are passed as pending, so older files are removed to make room for them.
        prune(copied);
        size += copied;
    }

    private static void prune(long pendingBytes) {
        // The comparison is strict, so a total equal to the limit still prunes. Example: limit
        // 1000, size 900, pending 100 gives 1000, which is not below 1000.
        if (size + pendingBytes < cacheSize) {
            // not over limit
            return;
        }

        File[] files = rootDirectory.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Sorts ascending by lastModified, so the least recently used files are deleted
                // first.
                double diff = lhs.lastModified() - rhs.lastModified();
                return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
            }
        });

        // prune oldest first until under limit
        for (File file : files) {
            if (size + pendingBytes < cacheSize) {
                return;
            }
            final long length = file.length();
            if (file.delete()) {
                size -= length;
            }
        }
    }

    private static File getFileForUrl(String url) {
        // Strips slashes, backslashes, colons and the other listed characters to form a flat file
        // name; "a/b:c" becomes "abc".
        return new File(rootDirectory, url.replaceAll("[\\\\/:\"*?<>|]+", ""));
    }
}
