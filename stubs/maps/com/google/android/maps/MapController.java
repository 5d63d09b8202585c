// Stand-in for the Google Maps add-on for Android (com.google.android.maps), written from this
// app's calls only. MapController: moves a MapView's centre and picks its zoom level for a span.
package com.google.android.maps;

public class MapController {
	private final MapView map;
	private int[] spanEnAttente;

	MapController(MapView map) {
		this.map = map;
	}

	/** Centres the map on the point, at once (no animation here). */
	public void animateTo(GeoPoint point) {
		map.centre = point;
		map.vueChangee();
	}

	/**
	 * Sets the highest zoom level at which the spans fit in the view, measured around the current
	 * centre's latitude; the lowest level when none fits. While the view has no size yet, the
	 * spans wait for it.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		spanEnAttente = new int[] { latSpanE6, lonSpanE6 };
		if (ajusteZoom()) map.vueChangee();
	}

	/** Called once the view has its size. */
	void tailleConnue() {
		ajusteZoom();
	}

	private boolean ajusteZoom() {
		int largeur = map.getWidth();
		int hauteur = map.getHeight();
		if (spanEnAttente == null || largeur == 0 || hauteur == 0) return false;
		int lat = map.centre.getLatitudeE6();
		double spanX = spanEnAttente[1] / 360e6;
		double spanY = Projection.y(lat - spanEnAttente[0] / 2) - Projection.y(lat + spanEnAttente[0] / 2);
		spanEnAttente = null;
		int zoom = MapView.ZOOM_MAX;
		while (zoom > MapView.ZOOM_MIN
				&& (spanX * Projection.worldSize(zoom) > largeur || spanY * Projection.worldSize(zoom) > hauteur)) {
			zoom--;
		}
		map.zoom = zoom;
		return true;
	}
}
