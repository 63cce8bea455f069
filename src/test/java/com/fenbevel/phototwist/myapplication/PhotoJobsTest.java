/*
 * Drives the photo app's four activities under Robolectric in the order the app chains them:
 * background capture, template choice, selfie capture with gestures, and the result. Pictures are
 * built in memory as solid-colour JPEGs or written to the app's cache folder. Each test checks the
 * extras one activity hands to the next. startPreview plays the device's part for the preview
 * surface and returns the camera that capture then feeds the picture bytes to, so it must run
 * before capture. Aplicacion's static paths carry state between activities, and tearDown resets
 * them after every test.
 */
package com.fenbevel.phototwist.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenbevel.phototwist.myapplication.activity.CapturarFondoActivity;
import com.fenbevel.phototwist.myapplication.activity.CapturarSelfieActivity;
import com.fenbevel.phototwist.myapplication.activity.ElegirPlantillaActivity;
import com.fenbevel.phototwist.myapplication.activity.MostrarResultadoActivity;
import com.fenbevel.phototwist.myapplication.view.CameraView;
import com.fenbevel.phototwist.myapplication.view.MaskedView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The four jobs of the photo app, each through its activity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

	/**
	 * Aplicacion's fields are static and outlive any activity, so without this reset a path set by
	 * one test would be seen by the next.
	 */
	@After
	public void tearDown() {
		Aplicacion.reset();
	}

	/**
	 * The tests later compare these bytes one for one with the file the app saved, which holds
	 * only if the app writes the camera's bytes unchanged.
	 */
	static byte[] jpeg(int color, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static String jpegFile(String name, int color, int width, int height) throws Exception {
		// The file goes in the application's cache folder; reusing a name overwrites the earlier
		// file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(jpeg(color, width, height));
		}
		return file.getPath();
	}

	/** Does what the device does for the preview surface, then returns the opened camera. */
	static Camera startPreview(Activity activity) {
		// The CameraView is the first child of cameraLayout; in the selfie screen a MaskedView
		// follows it.
		CameraView cv = (CameraView) ((ViewGroup) activity.findViewById(R.id.cameraLayout)).getChildAt(0);
		SurfaceHolder holder = cv.getHolder();
		// Each callback registered on the fake holder gets surfaceCreated, then surfaceChanged
		// with format 0 and a 320x470 surface, the size the picture-size check in
		// capturesTheBackground is measured against.
		for (SurfaceHolder.Callback callback : shadowOf(cv).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 320, 470);
		}
		// The private mCamera field is returned as it stands; the no-preview-display test expects
		// it to be null.
		return ReflectionHelpers.getField(cv, "mCamera");
	}

	/** Taps the button with that text, then does the camera's part with the given bytes. */
	static void capture(Activity activity, Camera camera, byte[] bytes) {
		click(activity, activity.getString(R.string.capturar));
		// Reads the JPEG callback that the tap left on the camera and calls it with the given
		// bytes, which is what the hardware does once a picture is taken.
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
		jpeg.onPictureTaken(bytes, camera);
	}

	static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches any view whose text contains the searched text, ignoring
		// case, so several views can match.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// The last match in traversal order is clicked; with no match, get(-1) throws
		// IndexOutOfBoundsException.
		found.get(found.size() - 1).performClick();
	}

	@Test
	public void capturesTheBackground() throws Exception {
		// setup() takes the activity through create, start, resume and visible, as a launch would.
		CapturarFondoActivity activity = Robolectric.buildActivity(CapturarFondoActivity.class).setup().get();
		View tutorial = activity.findViewById(R.id.tutorialLayout);
		// On the first start the tutorial covers the screen until entendido is tapped.
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		click(activity, activity.getString(R.string.entendido));
		assertEquals(View.GONE, tutorial.getVisibility());

		byte[] bytes = jpeg(Color.GREEN, 64, 48);
		Camera camera = startPreview(activity);
		// Of the camera's 320x240, 640x480 and 800x600, the smallest that covers the 320x470 surface.
		assertEquals(640, camera.getParameters().getPictureSize().width);
		assertEquals(480, camera.getParameters().getPictureSize().height);
		capture(activity, camera, bytes);

		// Robolectric records the started intent instead of launching the next screen, so the test
		// reads it here.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ElegirPlantillaActivity.class.getName(), next.getComponent().getClassName());
		File picture = new File(next.getStringExtra("imagen-fondo"));
		assertArrayEquals(bytes, Files.readAllBytes(picture.toPath()));
		assertEquals("Photo & Twist", picture.getParentFile().getName());
		// The same path is also kept in the static Aplicacion.pathBackground for the later
		// screens.
		assertEquals(picture.getPath(), Aplicacion.pathBackground);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, next.getIntExtra("orientation", -1));
		// The first broadcast asks the media scanner to index the new file by its file Uri.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(picture), scan.getData());
		assertTrue(activity.isFinishing());

		// A second start shows no tutorial, so dismissing it once is remembered beyond the first
		// activity instance.
		CapturarFondoActivity again = Robolectric.buildActivity(CapturarFondoActivity.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.tutorialLayout).getVisibility());
	}

	/** The device's camera when its preview display cannot be set. */
	@Implements(Camera.class)
	public static class NoPreviewDisplay extends ShadowCamera {
		/**
		 * Every call to setPreviewDisplay on this shadow throws the IOException that
		 * Camera.setPreviewDisplay declares.
		 */
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// The type argument RuntimeException lets this checked exception leave a method that
			// declares none.
			PhotoJobsTest.<RuntimeException>raise(new IOException("no preview display"));
		}
	}

	/** Throws the checked exception that ShadowCamera's setPreviewDisplay does not declare. */
	@SuppressWarnings("unchecked")
	static <E extends Exception> void raise(Exception e) throws E {
		// The cast is erased and does nothing at run time, so the exception is thrown as given
		// while the compiler sees only the unchecked E.
		throw (E) e;
	}

	@Test
	@Config(shadows = NoPreviewDisplay.class)
	public void aCameraWithoutPreviewDisplayDoesNotCrashTheScreen() {
		CapturarFondoActivity activity = Robolectric.buildActivity(CapturarFondoActivity.class).setup().get();
		// With the preview display failing, the view is expected to hold no camera.
		assertNull(startPreview(activity));
		click(activity, activity.getString(R.string.entendido));
		// Tapping capture with no camera must not throw; the test fails only if it does.
		click(activity, activity.getString(R.string.capturar));
		CameraView cv = (CameraView) ((ViewGroup) activity.findViewById(R.id.cameraLayout)).getChildAt(0);
		// surfaceDestroyed reaches the first registered callback while no camera is held, again
		// without throwing.
		shadowOf(cv).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceDestroyed(cv.getHolder());
		// No picture was taken, so no next screen may start.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void picksATemplate() throws Exception {
		String fondo = jpegFile("fondo.jpg", Color.RED, 64, 48);
		Aplicacion.pathBackground = fondo;
		// These are the extras the background screen's intent carries in capturesTheBackground.
		Intent intent = new Intent().putExtra("imagen-fondo", fondo)
				.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		ElegirPlantillaActivity activity = Robolectric.buildActivity(ElegirPlantillaActivity.class, intent).setup().get();
		// The background is shown as the single child of fondoLayout.
		assertEquals(1, ((FrameLayout) activity.findViewById(R.id.fondoLayout)).getChildCount());

		String[] names = {"postcard", "zigzag", "hband", "vband", "circle", "star", "diagonal", "triangle"};
		Set<Object> tags = new HashSet<>();
		for (String name : names) {
			ArrayList<View> found = new ArrayList<>();
			activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
			tags.add(found.get(0).getTag());
		}
		// Comparing sets catches a button whose tag differs from its text: a wrong or repeated tag
		// leaves the set unequal to the names.
		assertEquals(new HashSet<Object>(Arrays.asList(names)), tags);

		// Tapping star starts the selfie screen with the template's name and the forwarded
		// background path and orientation.
		click(activity, "star");
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CapturarSelfieActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("star", next.getStringExtra("template"));
		assertEquals(fondo, next.getStringExtra("imagen-fondo"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, next.getIntExtra("orientation", -1));
	}

	/**
	 * Builds one pointer per (x, y) pair with ids 0, 1 and on: event(ACTION_MOVE, 10, 10, 110, 30)
	 * gives pointers at (10, 10) and (110, 30); a trailing odd value is dropped by the integer
	 * division.
	 */
	static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state, buttons, device, edge flags, source
		// and flags are zero and both precisions are 1.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void touch(View view, int action, float... xy) {
		view.dispatchTouchEvent(event(action, xy));
	}

	@Test
	public void takesTheSelfieAfterMovingPinchingAndTwisting() throws Exception {
		String fondo = jpegFile("fondo.jpg", Color.RED, 64, 48);
		// The EXIF tag marks the stored 64x48 picture as needing a quarter turn, which the shown
		// bitmap is checked against below.
		ExifInterface exif = new ExifInterface(fondo);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Aplicacion.pathBackground = fondo;
		Intent intent = new Intent().putExtra("imagen-fondo", fondo).putExtra("template", "postcard")
				.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		CapturarSelfieActivity activity = Robolectric.buildActivity(CapturarSelfieActivity.class, intent).setup().get();
		// The second tutorial stays hidden until the first is dismissed; each entendido tap moves
		// one step.
		assertEquals(View.GONE, activity.findViewById(R.id.tutorialLayout2).getVisibility());
		click(activity, activity.getString(R.string.entendido));
		assertEquals(View.GONE, activity.findViewById(R.id.tutorialLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialLayout2).getVisibility());
		click(activity, activity.getString(R.string.entendido));
		assertEquals(View.GONE, activity.findViewById(R.id.tutorialLayout2).getVisibility());
		Camera camera = startPreview(activity);

		MaskedView mask = (MaskedView) ((ViewGroup) activity.findViewById(R.id.cameraLayout)).getChildAt(1);
		// The first view of the background shows it turned upright, as its EXIF says.
		Bitmap shown = ((BitmapDrawable) mask.getDrawable()).getBitmap();
		assertEquals(48, shown.getWidth());
		assertEquals(64, shown.getHeight());
		// ACTION_POINTER_DOWN with pointer index 1 shifted into the index bits means the second
		// finger went down; pointerUp is the same for lifting it.
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// Drag by (30, 40).
		touch(mask, MotionEvent.ACTION_DOWN, 100, 100);
		// The finger goes from (100, 100) to (130, 140), the (30, 40) that comes back as
		// template-x and template-y.
		touch(mask, MotionEvent.ACTION_MOVE, 130, 140);
		touch(mask, MotionEvent.ACTION_UP, 130, 140);
		// Pinch about (300, 300): the span goes 200, 300, 600, and scaling starts at 300.
		touch(mask, MotionEvent.ACTION_DOWN, 200, 300);
		// The second finger lands at (400, 300), so the focus, the mean of both, is (300, 300) and
		// stays there through every move of the pinch, adding no drag.
		touch(mask, pointerDown, 200, 300, 400, 300);
		touch(mask, MotionEvent.ACTION_MOVE, 150, 300, 450, 300);
		// From 300 to 600 the span doubles, 600 / 300 = 2, the template-size asserted at the end.
		touch(mask, MotionEvent.ACTION_MOVE, 0, 300, 600, 300);
		touch(mask, pointerUp, 0, 300, 600, 300);
		touch(mask, MotionEvent.ACTION_UP, 0, 300);
		// Twist the two fingers a quarter turn clockwise about (300, 300).
		touch(mask, MotionEvent.ACTION_DOWN, 200, 300);
		touch(mask, pointerDown, 200, 300, 400, 300);
		// 229.29 and 370.71 are 300 minus and plus 100 divided by the square root of two: the line
		// is turned 45 degrees with the focus still at (300, 300).
		touch(mask, MotionEvent.ACTION_MOVE, 229.29f, 229.29f, 370.71f, 370.71f);
		// The line is now vertical, two 45-degree steps for the 90 of template-angle, checked
		// within 0.05 since the middle step's coordinates are rounded.
		touch(mask, MotionEvent.ACTION_MOVE, 300, 200, 300, 400);
		touch(mask, pointerUp, 300, 200, 300, 400);
		touch(mask, MotionEvent.ACTION_UP, 300, 200);

		byte[] bytes = jpeg(Color.BLUE, 64, 48);
		capture(activity, camera, bytes);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MostrarResultadoActivity.class.getName(), next.getComponent().getClassName());
		assertArrayEquals(bytes, Files.readAllBytes(new File(next.getStringExtra("imagen-selfie")).toPath()));
		assertEquals("postcard", next.getStringExtra("template"));
		// 30 and 40 come from the drag alone, as the pinch and the twist kept their focus at (300,
		// 300).
		assertEquals(30, next.getIntExtra("template-x", 0));
		assertEquals(40, next.getIntExtra("template-y", 0));
		assertEquals(90, next.getFloatExtra("template-angle", 0), 0.05);
		assertEquals(2, next.getFloatExtra("template-size", 0), 0.001);
	}

	@Test
	public void showsTheSelfieThroughTheShapeAndStartsOver() throws Exception {
		// Both pictures have the 320x470 size of the surface used in the other tests.
		Aplicacion.pathBackground = jpegFile("fondo.jpg", Color.RED, 320, 470);
		Aplicacion.pathSelfie = jpegFile("selfie.jpg", Color.BLUE, 320, 470);
		// The extras place the postcard moved by (40, 60), unturned and at its own size.
		Intent intent = new Intent().putExtra("imagen-fondo", Aplicacion.pathBackground)
				.putExtra("imagen-selfie", Aplicacion.pathSelfie).putExtra("template", "postcard")
				.putExtra("template-x", 40).putExtra("template-y", 60)
				.putExtra("template-angle", 0f).putExtra("template-size", 1f)
				.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		MostrarResultadoActivity activity = Robolectric.buildActivity(MostrarResultadoActivity.class, intent).setup().get();
		// Idling runs the work the activity posted to the main thread, so the screenshot shows the
		// finished drawing.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap shot = screenshot(activity);

		// The postcard is the top-left quarter, moved by (40, 60).
		int w = shot.getWidth(), h = shot.getHeight();
		// A quarter of the way in on each axis plus the (40, 60) move lies inside the card, where
		// the blue selfie shows.
		assertEquals(Color.BLUE, nearest(shot.getPixel(w / 4 + 40, h / 4 + 60)));
		// (20, 20) lies above and left of the card's moved corner at (40, 60), so the red
		// background shows there.
		assertEquals(Color.RED, nearest(shot.getPixel(20, 20)));
		// Twenty pixels from the right edge is past the card, which ends at half the width plus
		// 40.
		assertEquals(Color.RED, nearest(shot.getPixel(w - 20, h / 4)));

		// Restarting clears the static paths and selfie and returns to the background screen.
		click(activity, activity.getString(R.string.reiniciar));
		assertNull(Aplicacion.pathBackground);
		assertNull(Aplicacion.selfie);
		assertEquals(CapturarFondoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** What the activity's window shows. */
	static Bitmap screenshot(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		// The decor view must already be laid out, as setup() does; a zero width or height makes
		// createBitmap throw IllegalArgumentException.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		return shot;
	}

	/** The pure colour nearest to a JPEG pixel. */
	static int nearest(int pixel) {
		// Each channel becomes 255 above 127 and 0 otherwise, with full alpha: a JPEG pixel of
		// (250, 4, 8) becomes Color.RED.
		return Color.rgb(Color.red(pixel) > 127 ? 255 : 0, Color.green(pixel) > 127 ? 255 : 0, Color.blue(pixel) > 127 ? 255 : 0);
	}
}
