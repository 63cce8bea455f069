/*
 * Checks the rules beneath the photo jobs one at a time: the clip path a template builds for a
 * 300x600 box under a move, turn and scale; the move and rotate gesture detectors fed events from
 * PhotoJobsTest.event; EXIF-driven rotation; sampled decoding; and the time-based picture name.
 * Each template check gets its shape from TemplateFactory by name and reads the bounds of the path
 * apply() returns.
 */
package com.fenbevel.phototwist.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.MotionEvent;

import com.fenbevel.phototwist.myapplication.gestures.MoveGestureDetector;
import com.fenbevel.phototwist.myapplication.gestures.RotateGestureDetector;
import com.fenbevel.phototwist.myapplication.template.AbstractTemplate;
import com.fenbevel.phototwist.myapplication.template.TemplateFactory;
import com.fenbevel.phototwist.myapplication.util.ExifUtil;
import com.fenbevel.phototwist.myapplication.util.FileHelper;
import com.fenbevel.phototwist.myapplication.util.bitmap.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the photo jobs rest on: template shapes, gestures, EXIF rotation, sampling and names.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private static RectF bounds(String name, float dx, float dy, float angle, float scale) {
		AbstractTemplate template = TemplateFactory.getTemplate(name);
		// Every shape here is measured in a 300x600 box, so the centre it turns and scales about
		// is (150, 300).
		template.setWidth(300);
		template.setHeight(600);
		template.setPosition(dx, dy);
		template.setAngle(angle);
		template.setScale(scale);
		RectF bounds = new RectF();
		template.apply().computeBounds(bounds, true);
		return bounds;
	}

	private static void assertRect(float l, float t, float r, float b, RectF actual) {
		// The strings print every float in full, so the match stays exact and a result carrying
		// float error must be rounded first, as roundOut does.
		assertEquals(new RectF(l, t, r, b).toShortString(), actual.toShortString());
	}

	@Test
	public void templateShapesFollowTheirSizeAndMoves() {
		// Unmoved, the postcard is the top-left quarter; doubled about (150, 300) its corners go
		// to (-150, -300) and (150, 300), and the (10, 20) move gives (-140, -280, 160, 320). The
		// quarter turn takes (0, 300) to (150, 150) and (150, 0) to (450, 300).
		assertRect(0, 0, 150, 300, bounds("postcard", 0, 0, 0, 1));
		// Scaled about the box centre (150, 300), then moved.
		assertRect(-140, -280, 160, 320, bounds("postcard", 10, 20, 0, 2));
		// A quarter turn clockwise about the centre swaps the sides of the 150x300 card.
		assertRect(150, 150, 450, 300, roundOut(bounds("postcard", 0, 0, 90, 1)));
		// The circle spans (150, 300) plus and minus 100, so a turn leaves its bounds alone.
		assertRect(50, 200, 250, 400, bounds("circle", 0, 0, 45, 1));
		// The band keeps the box's full width and is 200 high about y = 320: only the y offset of
		// 20 moves it, while the x offset, the turn and the triple scale leave its bounds as they
		// are.
		assertRect(0, 220, 300, 420, bounds("hband", 50, 20, 45, 3));
		// The vertical band is likewise 100 wide about x = 200, moved only by its x offset of 50.
		assertRect(150, 0, 250, 600, bounds("vband", 50, 20, 45, 3));
		assertRect(0, 0, 300, 600, bounds("triangle", 0, 0, 0, 1));
		assertRect(0, 0, 300, 600, bounds("diagonal", 0, 0, 0, 1));
		assertRect(0, 0, 180, 600, bounds("zigzag", 0, 0, 0, 1));
		// The star's points are computed, so only its sides are checked, within 0.01: half the
		// width, centred on x = 150.
		RectF star = bounds("star", 0, 0, 0, 1);
		assertEquals(75, star.left, 0.01);
		assertEquals(225, star.right, 0.01);

		// Bands and slants keep their own offset along their one free axis.
		AbstractTemplate diagonal = TemplateFactory.getTemplate("diagonal");
		diagonal.setPosition(-25, 40);
		assertEquals(new Point(-25, 0), diagonal.getPosicion());
		AbstractTemplate hband = TemplateFactory.getTemplate("hband");
		hband.setPosition(25, 40);
		// The horizontal band drops x and adds each y: 40 then 10 give 50.
		hband.setPosition(0, 10);
		assertEquals(new Point(0, 50), hband.getPosicion());
	}

	private static RectF roundOut(RectF r) {
		// Math.round takes each edge to the nearest whole number, so the turn's sine and cosine
		// error does not break the exact match.
		return new RectF(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	/**
	 * The pointer index 1 in the index bits makes this the second finger going down; FIRST_UP
	 * carries index 0.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int FIRST_UP = MotionEvent.ACTION_POINTER_UP;

	@Test
	public void moveFollowsTheMeanOfThePointersWithoutJumpsWhenTheyChange() {
		final List<PointF> moves = new ArrayList<>();
		// The detector is given a null context, which these calls must not need.
		MoveGestureDetector detector = new MoveGestureDetector(null, new MoveGestureDetector.SimpleOnMoveGestureListener() {
			@Override
			public boolean onMove(MoveGestureDetector d) {
				moves.add(new PointF(d.getFocusDelta().x, d.getFocusDelta().y));
				return true;
			}
		});
		detector.onTouchEvent(PhotoJobsTest.event(MotionEvent.ACTION_DOWN, 0, 0));
		detector.onTouchEvent(PhotoJobsTest.event(SECOND_DOWN, 0, 0, 100, 0));
		// The focus goes from (50, 0), the mean of (0, 0) and (100, 0), to (60, 20), the mean of
		// (10, 10) and (110, 30): the first delta, (10, 20).
		detector.onTouchEvent(PhotoJobsTest.event(MotionEvent.ACTION_MOVE, 10, 10, 110, 30));
		// The first finger lifts: the focus becomes the second one alone, with no move reported.
		detector.onTouchEvent(PhotoJobsTest.event(FIRST_UP, 10, 10, 110, 30));
		// From the second finger alone at (110, 30) to (115, 25) is (5, -5).
		detector.onTouchEvent(PhotoJobsTest.event(MotionEvent.ACTION_MOVE, 115, 25));
		assertEquals(2, moves.size());
		assertEquals(new PointF(10, 20), moves.get(0));
		assertEquals(new PointF(5, -5), moves.get(1));
	}

	@Test
	public void rotationIsTheTurnOfTheFirstTwoPointersAcrossTheHalfTurn() {
		final List<Float> turns = new ArrayList<>();
		RotateGestureDetector detector = new RotateGestureDetector(null, new RotateGestureDetector.SimpleOnRotateGestureListener() {
			@Override
			public boolean onRotate(RotateGestureDetector d) {
				turns.add(d.getRotationDegreesDelta());
				return true;
			}
		});
		detector.onTouchEvent(PhotoJobsTest.event(MotionEvent.ACTION_DOWN, 0, 0));
		// A move with one finger reports no turn.
		detector.onTouchEvent(PhotoJobsTest.event(MotionEvent.ACTION_MOVE, 5, 5));
		detector.onTouchEvent(PhotoJobsTest.event(SECOND_DOWN, 0, 0, -100, 10));
		// From just below the half turn to just above it on screen is a 20 degree turn, not 340.
		detector.onTouchEvent(PhotoJobsTest.event(MotionEvent.ACTION_MOVE, 0, 0, -100, -10));
		// By atan2 of the line from the first pointer to the second, the angle goes 174.29,
		// -174.29, 90; the expected deltas are the old angle minus the new one brought into the
		// half-turn range: 348.58 - 360 = -11.42 and -264.29 + 360 = 95.71.
		detector.onTouchEvent(PhotoJobsTest.event(MotionEvent.ACTION_MOVE, 0, 0, 0, 100));
		assertEquals(2, turns.size());
		assertEquals(-11.42, turns.get(0), 0.01);
		assertEquals(95.71, turns.get(1), 0.01);
	}

	@Test
	public void exifOrientationTurnsThePictureUpright() throws Exception {
		String path = PhotoJobsTest.jpegFile("turned.jpg", Color.RED, 40, 20);
		Bitmap plain = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// A file with no orientation tag gives back the very same bitmap object.
		assertSame(plain, ExifUtil.rotateBitmap(path, plain));

		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Bitmap marked = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		marked.setPixel(0, 0, Color.BLUE);
		Bitmap upright = ExifUtil.rotateBitmap(path, marked);
		// A quarter turn swaps the sides: 40x20 becomes 20x40.
		assertEquals(20, upright.getWidth());
		assertEquals(40, upright.getHeight());
		// A quarter turn clockwise takes the top-left corner to the top-right.
		assertEquals(Color.BLUE, upright.getPixel(19, 0));
	}

	@Test
	public void samplingKeepsBothSidesAtLeastAsLargeAsAsked() throws Exception {
		String path = PhotoJobsTest.jpegFile("big.jpg", Color.RED, 400, 300);
		// Halving 400x300 once gives exactly the asked 200x150.
		Bitmap half = BitmapUtils.decodeSampledBitmapFromFile(path, 200, 150);
		assertEquals(200, half.getWidth());
		assertEquals(150, half.getHeight());
		// For 10x75 halving stops at 100x75, the last size whose height still reaches 75.
		assertEquals(100, BitmapUtils.decodeSampledBitmapFromFile(path, 10, 75).getWidth());
		// 201 is more than half of 400, so nothing is halved and the full width comes back.
		assertEquals(400, BitmapUtils.decodeSampledBitmapFromFile(path, 201, 10).getWidth());
	}

	@Test
	public void picturesAreNamedByTheTimeTheyWereTaken() throws Exception {
		final File[] created = new File[1];
		// The name has second precision, so the start time is cut to its whole second before
		// comparing.
		long before = System.currentTimeMillis() / 1000 * 1000;
		FileHelper.createPicture().call(new FileHelper.IFileCreatedCallback() {
			@Override
			public void call(File file) {
				created[0] = file;
			}
		});
		String name = created[0].getName();
		assertTrue(name, name.matches("Picture_\\d{14}\\.jpg"));
		// Characters 8 to 22 are the 14 digits after "Picture_", parsed in the default time zone.
		long taken = new SimpleDateFormat("yyyyMMddHHmmss").parse(name.substring(8, 22)).getTime();
		assertTrue(name, taken >= before && taken <= System.currentTimeMillis());
	}
}
