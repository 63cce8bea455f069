package com.fenbevel.phototwist.myapplication.gestures;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the line through the first two pointers down and reports how far, in degrees, it turned
 * since the last event: positive when it turned counterclockwise on the screen.
 */
public class RotateGestureDetector {

	public static class SimpleOnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnRotateGestureListener mListener;
	private float mRotationDegreesDelta;
	private Float mPrevAngle;

	public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// The pointer going up is still in its own event, so the line is taken without it.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		// These are the two lowest indices other than the one going up: with skip 0 they are 1 and
		// 2, with skip 1 they are 0 and 2.
		int first = skip == 0 ? 1 : 0;
		int second = first + 1 == skip ? first + 2 : first + 1;
		// With fewer than two pointers left the angle is forgotten, so the next pair starts
		// without a jump.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| second >= event.getPointerCount()) {
			mPrevAngle = null;
			return true;
		}
		float angle = (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
				event.getX(second) - event.getX(first)));
		if (action == MotionEvent.ACTION_MOVE && mPrevAngle != null) {
			// Screen y grows downwards, so a counterclockwise turn lowers the angle; the delta is
			// kept within -180 to 180 degrees.
			float delta = mPrevAngle - angle;
			// For example, from 170 to -170 degrees the raw delta is 340, which becomes -20.
			mRotationDegreesDelta = delta > 180 ? delta - 360 : delta < -180 ? delta + 360 : delta;
			mListener.onRotate(this);
		}
		mPrevAngle = angle;
		return true;
	}

	public float getRotationDegreesDelta() {
		return mRotationDegreesDelta;
	}
}
