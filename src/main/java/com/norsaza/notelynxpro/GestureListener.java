/*
 * Turns flings and double taps into one of five direction codes. Each result is written to a
 * static field that other code reads after the detector has handled an event.
 */
package com.norsaza.notelynxpro;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    /**
     * The field is static, so all instances share it. It keeps the last recognised gesture and is
     * not reset when a fling is rejected.
     */
    public static int direction;

    public static final int LEFT_TO_RIGHT = 0;
    public static final int RIGHT_TO_LEFT = 1;
    public static final int TOP_TO_BOTTOM = 2;
    public static final int BOTTOM_TO_TOP = 3;
    public static final int DOUBLE_TAP = 4;

    static final int SWIPE_MIN_DISTANCE = 120;
    static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, 
			float velocityX, float velocityY)
	{
		// Start minus end, so a positive x means the finger moved left: 400 → 200 gives x = 200 >
		// 120.
		final float x = e1.getX() - e2.getX();		//order of fling
		final float y = e1.getY() - e2.getY();
		
		// A horizontal swipe is tried only when horizontal movement dominates. If that swipe is
		// too short or too slow, the vertical checks still run.
		if (Math.abs(x)>Math.abs(y))
		{
			if (x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				direction = RIGHT_TO_LEFT;
				return true;
			}
			else if (-x > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
			{
				direction = LEFT_TO_RIGHT;
				return true;
			}
		}

		if (y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
		{
			direction = BOTTOM_TO_TOP;
			return true;
		}  
		else if (-y > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
		{
			direction = TOP_TO_BOTTOM;
			return true;
		}
		// Returning false leaves direction at its previous value.
		return false;
	}


	@Override
	public boolean onDoubleTapEvent(MotionEvent ev)
	{
		direction = DOUBLE_TAP;
		return true;
	}
}
