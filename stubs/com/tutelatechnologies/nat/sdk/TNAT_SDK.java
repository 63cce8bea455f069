// Stand-in for Tutela's network SDK (not served): it only keeps a running flag through start and stop.
package com.tutelatechnologies.nat.sdk;

import com.tutelatechnologies.utilities.TUException;

public final class TNAT_SDK {
    private static volatile boolean running = false;

    private TNAT_SDK() {
    }

    public static boolean isRunning() {
        return running;
    }

    public static void start() throws TUException {
        running = true;
    }

    public static void stop() throws TUException {
        running = false;
    }
}
