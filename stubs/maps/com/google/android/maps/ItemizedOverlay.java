// Stand-in for the Google Maps add-on for Android (com.google.android.maps), written from this
// app's calls only. ItemizedOverlay: a list of items read by populate() from size() and
// createItem(i), each drawn with the default marker at its projected point; a tap on a marker
// goes to onTap(index); one item may hold the focus.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private int focus = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** Bounds the drawable so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Re-reads the items; the focus stays on its item if that item is still there. */
	protected void populate() {
		Item focused = focus >= 0 ? items.get(focus) : null;
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		focus = items.indexOf(focused);
	}

	public final Item getItem(int i) {
		return items.get(i);
	}

	public void setFocus(Item item) {
		focus = items.indexOf(item);
	}

	public int getLastFocusedIndex() {
		return focus;
	}

	public int getLatSpanE6() {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : items) {
			min = Math.min(min, item.getPoint().getLatitudeE6());
			max = Math.max(max, item.getPoint().getLatitudeE6());
		}
		return items.isEmpty() ? 0 : max - min;
	}

	public int getLonSpanE6() {
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (Item item : items) {
			min = Math.min(min, item.getPoint().getLongitudeE6());
			max = Math.max(max, item.getPoint().getLongitudeE6());
		}
		return items.isEmpty() ? 0 : max - min;
	}

	/** Markers cast no shadow here: they are drawn in the normal pass only, in item order. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		Point pt = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			// Every item gets the default marker here; the add-on draws an item's own marker when
			// it has one.
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** The tap goes to the topmost (last drawn) item whose marker holds it. */
	@Override
	public boolean onTap(int x, int y, MapView mapView) {
		Rect r = marker.getBounds();
		Point pt = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), pt);
			int dx = x - pt.x;
			int dy = y - pt.y;
			if (dx >= r.left && dx <= r.right && dy >= r.top && dy <= r.bottom) {
				return onTap(i);
			}
		}
		return false;
	}

	/** A tap on item index: it takes the focus. */
	protected boolean onTap(int index) {
		setFocus(items.get(index));
		return true;
	}
}
