package com.tapfortap.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the folder of the SDK's cached assets and the version of the assets it holds.
 */
class AssetManager {
    private static File directory;

    /**
     * Must run before writeVersion; with the folder still null the file resolves against the
     * working directory.
     */
    static void initialize(File directory) {
        AssetManager.directory = directory;
    }

    /**
     * Writes the asset version into the file "version" of the folder.
     */
    static void writeVersion(String version) throws IOException {
        // Replaces any earlier version file; the stream is closed even when the write fails.
        FileOutputStream out = new FileOutputStream(new File(directory, "version"));
        try {
            out.write(version.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
