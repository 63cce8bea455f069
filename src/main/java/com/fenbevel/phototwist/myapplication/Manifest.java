/*
 * Declares a single permission-name string constant, nested under Manifest.permission.
 */
package com.fenbevel.phototwist.myapplication;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.tapfortap.sdk.permission.C2D_MESSAGE";
	}
}
