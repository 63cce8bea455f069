package com.fenbevel.phototwist.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app's launcher activity under Robolectric as a device would, starts its
 * camera preview and saves a PNG of what the window shows. Run by the README's start command only
 * (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The launcher activity is read from the manifest, so this follows whichever activity is
		// marked as the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Starts the camera preview the way the tests do, so the camera area draws.
		PhotoJobsTest.startPreview(activity);
		// Runs posted work so the window is complete before the screenshot.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		Bitmap shot = PhotoJobsTest.screenshot(activity);
		// Relative to the working directory; made absolute so the printed path is usable.
		File png = new File("target/start/screen.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + launcher.getSimpleName() + " saved to " + png);
	}
}
