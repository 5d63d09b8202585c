package fr.welnora.localllight;

import android.view.MotionEvent;

/**
 * Callback that receives the MotionEvent of a single tap and returns a boolean.
 */
public interface OnSingleTapListener {
	boolean onSingleTap(MotionEvent e);
}
