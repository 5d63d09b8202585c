// Stand-in for the Google Maps add-on for Android (com.google.android.maps), written from this
// app's calls only. MapView: a ViewGroup showing the map at a centre and zoom level. It draws no
// tiles, only a plain background (one colour for the plan, another for satellite), then its live
// overlay list in order (shadow pass, then normal pass); a tap is offered to the overlays,
// topmost first, until one takes it. Children with MapView.LayoutParams are laid out at their
// GeoPoint (bottom centre on the point) and follow the map when it moves.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int ZOOM_MIN = 1;
	static final int ZOOM_MAX = 21;
	private static final int COULEUR_PLAN = 0xFFEEE8D8;
	private static final int COULEUR_SATELLITE = 0xFF2E3D2B;

	GeoPoint centre = new GeoPoint(0, 0);
	// no zoom controls here, so the map starts at street level
	int zoom = 15;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Projection projection = new Projection(this);
	private final MapController controller = new MapController(this);
	private final GestureDetector detecteur;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detecteur = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return MapView.this.onTap(e);
			}
		});
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/** This stand-in has no zoom controls, so there is nothing to show or hide. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Centre or zoom changed: children are placed again and the map redrawn. */
	void vueChangee() {
		requestLayout();
		invalidate();
	}

	/** Offers a tap to the overlays, topmost first; true once one takes it. */
	protected boolean onTap(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTap((int) e.getX(), (int) e.getY(), this)) return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only taps are read here: dragging does not pan the map as it does in the add-on.
		detecteur.onTouchEvent(ev);
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? COULEUR_SATELLITE : COULEUR_PLAN);
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, true);
		}
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	// a span asked before the view had its size is fitted now, before the children are placed
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		controller.tailleConnue();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (child.getLayoutParams() instanceof LayoutParams) {
				projection.toPixels(((LayoutParams) child.getLayoutParams()).point, pt);
				child.layout(pt.x - w / 2, pt.y - h, pt.x - w / 2 + w, pt.y);
			} else {
				child.layout(0, 0, w, h);
			}
		}
	}

	/** Places a child with its bottom centre on a GeoPoint. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point) {
			super(width, height);
			this.point = point;
		}
	}
}
