/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.tapfortap.sdk;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.tapfortap.sdk.permission.C2D_MESSAGE";
    }
}
