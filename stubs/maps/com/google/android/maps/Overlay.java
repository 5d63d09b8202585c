// Stand-in for the Google Maps add-on for Android (com.google.android.maps), written from this
// app's calls only. Overlay: something a MapView draws over the map (shadow pass, then normal
// pass) and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * In the add-on an overlay takes a tap as a GeoPoint and the MapView; here it comes as view
 * pixels.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at view pixel (x, y); true when this overlay takes it. */
	public boolean onTap(int x, int y, MapView mapView) {
		return false;
	}
}
