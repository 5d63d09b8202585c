package fr.welnora.localllight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * MapView of trackmap.xml: a tap that no overlay takes (no marker under it) goes to the single-tap
 * listener, a long press to the long-press listener.
 */
public class TapControlledMapView extends MapView {

	private OnSingleTapListener singleTapListener;
	private OnLongPressListener longPressListener;
	private GestureDetector detecteurappuilong;

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The listener field is read at press time, so it can be set after construction.
		detecteurappuilong = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				if (longPressListener != null) longPressListener.onLongPress(e);
			}
		});
	}

	public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}

	public void setOnLongPressListener(OnLongPressListener longPressListener) {
		this.longPressListener = longPressListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to the detector first and its result is ignored, so the map still pans
		// and zooms around a long press.
		detecteurappuilong.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	// a tap taken by a marker (its balloon opens) does not reach the listener
	@Override
	protected boolean onTap(MotionEvent e) {
		if (super.onTap(e)) return true;
		// With no listener set, a tap no overlay took returns false.
		return singleTapListener != null && singleTapListener.onSingleTap(e);
	}
}
