/*
 * Draws an alert circle of a set radius around the user's own position on a Google map. It also
 * marks the shared Global state as in alert whenever another tracked user lies outside that
 * radius. The overlay keeps its own list of MyOverlayItem markers, and each add or remove calls
 * populate so the base balloon overlay re-reads them through createItem and size. On each draw,
 * after the base overlay paints its markers, the position, radius, alert switch and user-position
 * overlay are read fresh from Global, so the circle follows whatever those hold at that moment.
 */
package fr.welnora.localllight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class SimpleItemizedOverlaycercle extends BalloonItemizedOverlay<MyOverlayItem> {

	Global appState;
	private ArrayList<MyOverlayItem> m_overlays = new ArrayList<MyOverlayItem>();
    private MapView mapView;
    
    public SimpleItemizedOverlaycercle(Drawable defaultMarker, MapView mapView, int offsetvertical, Global appStatepass) {
		super(boundCenterBottom(defaultMarker), mapView, offsetvertical, appStatepass);
		appState=appStatepass;
		this.mapView = mapView;
		populate();
	}

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
       
        // With no own position, or with the alert display switched off, only the markers are drawn
        // and the alert state in Global is left as it was.
        if(appState.getMyPositionOverlayItem()!=null&&appState.getAffichealertedistance())
        {
			int rayon = appState.getdistance_alerte();
			GeoPoint myposition = appState.getMyPositionOverlayItem().getPoint();
			Location locationA = new Location("point A");
			// GeoPoint stores degrees times one million, so 48856614 becomes 48.856614 degrees.
			locationA.setLatitude(Double.valueOf(appState.getMyPositionOverlayItem().getPoint().getLatitudeE6()) / 1000000);
			locationA.setLongitude(Double.valueOf(appState.getMyPositionOverlayItem().getPoint().getLongitudeE6()) / 1000000);
			SimpleItemizedOverlay userlist = appState.getitemizedOverlay_userposition();
			ArrayList<Integer> itemenalerte = new ArrayList<Integer>();
			// collect the users that are farther away than the alert radius
			for(int i=0; i<userlist.size(); i++) { 
				Location locationB = new Location("point B");
				locationB.setLatitude(Double.valueOf(userlist.getItem(i).getPoint().getLatitudeE6()) / 1000000);
		        locationB.setLongitude(Double.valueOf(userlist.getItem(i).getPoint().getLongitudeE6()) / 1000000);
		        // distanceTo returns metres, which are compared directly with the radius, so the
		        // radius is in metres here and in metersToRadius below.
		        double distance = locationA.distanceTo(locationB);
		        if (distance>rayon)
		        	itemenalerte.add(i);
		    }
			// Global receives the indexes of the out-of-range users, or false with null when every
			// user is inside the radius.
			if(itemenalerte.size()>0)
			appState.setEnAlerte(true, itemenalerte);
			else
				appState.setEnAlerte(false, null);
		    
	        Point p = new Point();
	        mapView.getProjection().toPixels(myposition, p);
	        Paint paintCircle_int = new Paint();
	        paintCircle_int.setStyle(Paint.Style.FILL);
	        paintCircle_int.setAntiAlias(true);
	        paintCircle_int.setDither(true);
	        // An alpha of 0x11 keeps the filled disc faint; it is red when any user is outside the
	        // radius and green otherwise, matching the opaque outline below.
	        if(itemenalerte.size()>0)
	        	paintCircle_int.setColor(0x11FF0000);
	        else paintCircle_int.setColor(0x1100FF00);
	        
	        
	        Paint paintCircle_ext = new Paint();
	        paintCircle_ext.setStyle(Paint.Style.STROKE);	        
	        paintCircle_ext.setAntiAlias(true);
	        if(itemenalerte.size()>0)
	        paintCircle_ext.setColor(0xffFF0000);
	        else paintCircle_ext.setColor(0xff00FF00);
	        paintCircle_ext.setDither(true);
	        paintCircle_ext.setStrokeWidth(1.0f);
	              
	            
	        // The fill is drawn first and the outline on top of it, both centred on the own
	        // position's pixel and using the same pixel radius.
	        canvas.drawCircle(  p.x,  p.y, metersToRadius(rayon, mapView, myposition.getLatitudeE6()/1000000.0) , paintCircle_int);
	        canvas.drawCircle(  p.x,  p.y, metersToRadius(rayon, mapView, myposition.getLatitudeE6()/1000000.0) , paintCircle_ext);
        }
    }
    
    /**
     * metersToEquatorPixels gives the pixel length at the equator, and dividing by cos(latitude)
     * stretches it to match the map projection; at 60 degrees (cos 0.5), 100 metres covers twice
     * as many pixels as at the equator.
     */
    public static int  metersToRadius( float meters, MapView map, double latitude) {
        return (int) (map.getProjection().metersToEquatorPixels(meters) * (1/ Math.cos(Math.toRadians(latitude))));        
      } 
	
	public void addOverlay(MyOverlayItem overlay) {
	    m_overlays.add(overlay);
	    populate();
	}
	public void removeOverlayAt(int index){
		m_overlays.remove(index);
		populate();
	}
	
	public void removeOverlayAll(){
		m_overlays.removeAll(m_overlays);
		populate();
	}
    @Override
    protected MyOverlayItem createItem(int i) {
      return m_overlays.get(i);
    }

    public int size() {
      return m_overlays.size();
    }

	/**
	 * Consumes every balloon tap without doing anything further.
	 */
	@Override
	protected boolean onBalloonTap(int index, int x, int y) {
		return true;
	}
	
    /**
     * Returns the middle of the bounding box of all items, so latitudes 10000000 and 20000000 give
     * 15000000; with no items it returns 0,0.
     */
    public GeoPoint getCenter() {
        if (m_overlays.size() != 0) {
            int latMax = Integer.MIN_VALUE, latMin = Integer.MAX_VALUE;
            int lonMax = Integer.MIN_VALUE, lonMin = Integer.MAX_VALUE;
            for (OverlayItem o : m_overlays) {
                int lat = o.getPoint().getLatitudeE6();
                int lon = o.getPoint().getLongitudeE6();
                latMax = Math.max(lat, latMax);
                lonMax = Math.max(lon, lonMax);
                latMin = Math.min(lat, latMin);
                lonMin = Math.min(lon, lonMin);
            }
            return new GeoPoint((latMax + latMin) / 2,
                    (lonMax + lonMin) / 2);
        } else {
            return new GeoPoint(0, 0);
        }
    }
    
    /**
     * Gives callers the base overlay's closeRegion view.
     */
    public View donnecloseregion(){
		return closeRegion;
	}
}
