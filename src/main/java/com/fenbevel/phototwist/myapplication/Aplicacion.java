/*
 * Holds static state shared by the capture screens: the file paths of the captured background and
 * selfie, and their decoded bitmaps, which reset clears.
 */
package com.fenbevel.phototwist.myapplication;

import android.graphics.Bitmap;

public final class Aplicacion {
	public static final String NOMBRE = "Photo & Twist";
	public static final String TAG = "phototwist";

	public static String pathBackground = null;
	public static String pathSelfie = null;

	public static Bitmap background;
	public static Bitmap selfie;

	// no-op
	private Aplicacion() {
	}

	/**
	 * Clears both paths and recycles each bitmap only if it is not already recycled, so a bitmap
	 * recycled elsewhere is not recycled twice.
	 */
	public static void reset() {
		pathBackground = null;
		pathSelfie = null;
		if (background != null) {
			if (!background.isRecycled()) {
				background.recycle();
			}
			background = null;
		}
		if (selfie != null) {
			if (!selfie.isRecycled()) {
				selfie.recycle();
			}
			selfie = null;
		}
	}
}
