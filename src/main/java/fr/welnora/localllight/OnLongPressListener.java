package fr.welnora.localllight;

import android.view.MotionEvent;

/**
 * Callback that receives the MotionEvent of a long press and returns a boolean.
 */
public interface OnLongPressListener {
	boolean onLongPress(MotionEvent e);
}
