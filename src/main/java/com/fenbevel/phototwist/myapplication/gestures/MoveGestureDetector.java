package com.fenbevel.phototwist.myapplication.gestures;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Follows the focus point, the mean of the pointers down, and reports how far it moved since the
 * last event. A pointer going down or up moves the focus without reporting a move.
 */
public class MoveGestureDetector {

	public static class SimpleOnMoveGestureListener {
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnMoveGestureListener mListener;
	private final PointF mFocusDelta = new PointF();
	private PointF mPrevFocus;

	public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
		mListener = listener;
	}

	/**
	 * Down and pointer changes only move the stored focus; only ACTION_MOVE with a known focus
	 * calls the listener.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Forgetting the focus here keeps the next gesture's first move from jumping from this
		// one's last point.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mPrevFocus = null;
			return true;
		}
		// The pointer going up is still in its own event, so it is left out of the focus.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i != skip) {
				x += event.getX(i);
				y += event.getY(i);
				count++;
			}
		}
		// count is at least 1, since ACTION_POINTER_UP only comes while another pointer stays
		// down.
		PointF focus = new PointF(x / count, y / count);
		if (action == MotionEvent.ACTION_MOVE && mPrevFocus != null) {
			mFocusDelta.set(focus.x - mPrevFocus.x, focus.y - mPrevFocus.y);
			mListener.onMove(this);
		}
		mPrevFocus = focus;
		return true;
	}

	/**
	 * The same PointF is overwritten by each move; copy it to keep a value.
	 */
	public PointF getFocusDelta() {
		return mFocusDelta;
	}
}
