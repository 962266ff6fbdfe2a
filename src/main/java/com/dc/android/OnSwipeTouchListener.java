/*
 * Sends every touch on the view through a GestureDetector, whose listener turns a qualifying fling
 * into a call to onSwipeLeft or onSwipeRight. Both hooks do nothing here, so subclasses override
 * them.
 */
package com.dc.android;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into onSwipeLeft or onSwipeRight.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * A fling must travel more than this many pixels sideways, so exactly 100 does not count.
	 */
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// the detector only reports a fling for a gesture whose down event was taken
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The detector may pass a null start event, and then no swipe can be measured.
			if (e1 == null) {
				return false;
			}
			float dx = e2.getX() - e1.getX();
			float dy = e2.getY() - e1.getY();
			// The move must be mostly sideways, so a dx of -150 with a dy of 40 and a velocityX of
			// -900 calls onSwipeLeft.
			if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE
					&& Math.abs(velocityX) > SWIPE_VELOCITY) {
				if (dx > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
				return true;
			}
			return false;
		}
	}
}
