// Stand-in for the Google Maps add-on for Android (com.google.android.maps), written from this
// app's calls only. Projection: Web-Mercator conversion from GeoPoints to the MapView's pixels,
// for its current centre, zoom level and size.
package com.google.android.maps;

import android.graphics.Point;

/**
 * A class here; in the add-on Projection is an interface that the MapView hands out.
 */
public class Projection {
	private static final double EQUATEUR_METRES = 40075016.686;
	private static final double LAT_MAX = 85.05112878;
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		double monde = worldSize(map.zoom);
		out.x = (int) Math.round((x(in.getLongitudeE6()) - x(map.centre.getLongitudeE6())) * monde + map.getWidth() / 2.0);
		out.y = (int) Math.round((y(in.getLatitudeE6()) - y(map.centre.getLatitudeE6())) * monde + map.getHeight() / 2.0);
		return out;
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters * worldSize(map.zoom) / EQUATEUR_METRES);
	}

	/** Width of the whole world in pixels at a zoom level (256 px at level 0). */
	static double worldSize(int zoom) {
		return 256.0 * (1 << zoom);
	}

	/** Longitude as a fraction of the world's width, from its west edge. */
	static double x(int longitudeE6) {
		return longitudeE6 / 360e6 + 0.5;
	}

	/** Latitude as a fraction of the world's height, from its north edge (Mercator). */
	static double y(int latitudeE6) {
		double lat = Math.max(-LAT_MAX, Math.min(LAT_MAX, latitudeE6 / 1e6));
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}
}
