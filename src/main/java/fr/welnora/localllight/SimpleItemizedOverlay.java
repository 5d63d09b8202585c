/*
 * Paints rounded first-name labels over a balloon map overlay, and keeps the marker items that the
 * base class shows. Each draw first lets the base class paint its markers. It then puts one label
 * above the user's own position and one above every row of the shared user list, both read from
 * the global app state. Items live in a private list that is re-published through populate() after
 * every change, so the base class can read them back through createItem and size. getCenter
 * returns the middle of the items' bounding box.
 */
package fr.welnora.localllight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class SimpleItemizedOverlay extends BalloonItemizedOverlay<MyOverlayItem> {
	
	/**
	 * Backing store read by createItem and size, so each change to it is followed by populate().
	 */
	private ArrayList<MyOverlayItem> m_overlays = new ArrayList<MyOverlayItem>();
	private MapView mapView;
	/**
	 * Computed once in the constructor and shared by every label; the horizontal offset is
	 * recomputed for each label.
	 */
	int offsetverticalprenom=0;
	int offsethorizontalprenom=0;
	/**
	 * Display density, used to turn dp sizes into pixels.
	 */
	float SCALE ;
	Rect markerrec;
	Global appState;
	Context ct;

	public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView,
			int offsetvertical,Global appStatepass,Context context) {
		super(boundCenterBottom(defaultMarker), mapView,offsetvertical,appStatepass);
		
		
		    // Defining the SCALE 
		    SCALE = context.getResources().getDisplayMetrics().density;
			// boundCenterBottom has already set the marker bounds in place, so their height is the
			// marker's pixel height; for example a 40 px marker at density 1.5 gives (int)(-40 -
			// 18 + 0.5) = -57.
			markerrec=defaultMarker.getBounds();
			// first name label sits above the marker
			offsetverticalprenom=(int) (-Math.abs((markerrec.top-markerrec.bottom))-12*SCALE+0.5f);
		    
			appState=appStatepass;
			ct=context;
			this.mapView=mapView;
		 
		// Publishes the still-empty list so the base class starts with zero items.
		populate();
	}
	
	@Override
    public void draw(Canvas c, MapView mapView, boolean shadow) 

    {
        // Markers are painted first so the labels land on top of them.
        super.draw(c, mapView, shadow);
        
        //classic prenom
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setAntiAlias(true);
        // 16 dp in pixels, for example 24.5 at density 1.5.
        paint.setTextSize((16*SCALE+0.5f));
        //dessin de notre position
        if(appState.getMyPositionOverlayItem() !=null) {
        	GeoPoint geoPoint=appState.getMyPositionOverlayItem().getPoint();
        
        Projection projection = mapView.getProjection();
        Point pt = new Point();
        projection.toPixels(geoPoint, pt);
       
		String temptext=appState.getmyuserprenom(); //prenom 
		
		Rect rect = new Rect();
		// The bounds are measured from the baseline origin, so top is negative and drawing at
		// (0,0) after the translate puts the baseline at the anchor.
		paint.getTextBounds(temptext, 0, temptext.length(), rect);
        // Centres the label on the point; a 60 px wide name moves left by 30.
        offsethorizontalprenom=-rect.width()/2;
        c.translate(pt.x+offsethorizontalprenom, pt.y+offsetverticalprenom);
        paint.setColor(Color.rgb(111, 187, 91));
        paint.setStyle(android.graphics.Paint.Style.FILL); 
        // The text bounds padded by 7 px on each side form the label background.
        RectF rectfAddMargin= new RectF(rect.left-7, rect.top-7, rect.right+7, rect.bottom+7);
        // A green filled box, then a white outline of the same box two pixels wide, then black
        // text.
        c.drawRoundRect(rectfAddMargin, 5, 5, paint);
    	paint.setColor(Color.WHITE);
    	paint.setStyle(android.graphics.Paint.Style.STROKE); 
    	c.drawRoundRect(rectfAddMargin, 5, 5, paint);
    	paint.setColor(Color.BLACK);
    	paint.setStyle(android.graphics.Paint.Style.FILL); 
    	c.drawText(temptext,0, 0, paint);
    	// Undoes the translate so the next label and later drawing use unshifted coordinates.
    	c.translate(-(pt.x+offsethorizontalprenom), -(pt.y+offsetverticalprenom));
        
        	}//fin de gestion de ma position
        
      //dessin des autres positions
        if(appState.getUserlist()!=null){
           ArrayList<String[]> tempuserlist=appState.getUserlist(); 
           for(int i=0;i<tempuserlist.size();i++) {
            
            GeoPoint geoPoint;
            Point pt;
          //recuperation et dessin de la geoposition
            float lat = Float.parseFloat(tempuserlist.get(i)[4]);
        	float lon  = Float.parseFloat(tempuserlist.get(i)[3]);
            // GeoPoint takes microdegrees, so the degrees are scaled by 1e6 and truncated.
            geoPoint=new GeoPoint((int)(lat*1e6),(int)(lon*1e6) );
            
            Projection projection = mapView.getProjection();
            pt = new Point();
            projection.toPixels(geoPoint, pt);
           
    		String temptext=tempuserlist.get(i)[2]; //prenom 
    		
    		Rect rect = new Rect();
    		paint.getTextBounds(temptext, 0, temptext.length(), rect);
            offsethorizontalprenom=-rect.width()/2;
            c.translate(pt.x+offsethorizontalprenom, pt.y+offsetverticalprenom);
            paint.setColor(Color.rgb(111, 187, 91));
            paint.setStyle(android.graphics.Paint.Style.FILL); 
            RectF rectfAddMargin= new RectF(rect.left-7, rect.top-7, rect.right+7, rect.bottom+7);
            c.drawRoundRect(rectfAddMargin, 5, 5, paint);
        	paint.setColor(Color.WHITE);
        	paint.setStyle(android.graphics.Paint.Style.STROKE); 
        	c.drawRoundRect(rectfAddMargin, 5, 5, paint);
        	paint.setColor(Color.BLACK);
        	paint.setStyle(android.graphics.Paint.Style.FILL); 
        	c.drawText(temptext,0, 0, paint);
        	c.translate(-(pt.x+offsethorizontalprenom), -(pt.y+offsetverticalprenom));
           
    		}
        }//fin de dessin des autres positions

    }//fin de draw 

	/**
	 * Decodes a nine-patch resource and stretches it onto a new x by y bitmap using its patch
	 * chunk; ARGB_8888 keeps the transparent areas.
	 */
	public static Bitmap get_ninepatch(int id,int x, int y, Context context) {             // Generate the 9 patch line 
		Bitmap bitmap = BitmapFactory.decodeResource( context.getResources(), id);
		byte[] chunk = bitmap.getNinePatchChunk();
		NinePatchDrawable np_drawable = new NinePatchDrawable(bitmap,chunk ,new Rect(), null);
		// The nine-patch is stretched to the x by y bitmap it is drawn into.
		np_drawable.setBounds(0, 0, x,y) ; 
		Bitmap output_bitmap = Bitmap.createBitmap( x, y, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( output_bitmap ); np_drawable.draw( canvas );
		return output_bitmap; 
		}
	 
	
    
	/**
	 * Adds one item and re-publishes the list so it shows on the next draw.
	 */
	public void addOverlay(MyOverlayItem overlay) {
	    m_overlays.add(overlay);
	    this.populate();
	}
	
	public void removeOverlayAt(int overlays_number){
		// An index out of range throws before populate() runs.
		m_overlays.remove(overlays_number);
		this.populate();
	}
	
	
	/**
	 * Empties the list and re-publishes it, leaving the overlay with no items.
	 */
	public void removeOverlayAll(){
		m_overlays.removeAll(m_overlays);
		this.populate();
	}

	@Override
	protected MyOverlayItem createItem(int i) {
	  return m_overlays.get(i);
	}
	
	public int size() {
	  return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, int x, int y) {
		// Reports the tap as handled without any other action.
		return true;
	}

    /**
     * Midpoint of the items' latitude and longitude extremes; with latitudes 10e6 and 20e6 the
     * centre latitude is 15e6, and an empty list gives (0,0).
     */
    public GeoPoint getCenter()
    {
        int minLatitude = 0;
        int minLongitude = 0;

        if(m_overlays.size() != 0){
                       // The minimums are seeded at MAX_VALUE so that the first item replaces
                       // them.
                       minLatitude = Integer.MAX_VALUE;
                        int maxLatitude = Integer.MIN_VALUE;
                        minLongitude = Integer.MAX_VALUE;
                        int maxLongitude = Integer.MIN_VALUE;
                        
                        for (MyOverlayItem item : m_overlays)
                        {
                            int lat = item.getPoint().getLatitudeE6();
                            int lon = item.getPoint().getLongitudeE6();

                            maxLatitude = Math.max(lat, maxLatitude);
                            maxLongitude = Math.max(lon, maxLongitude);
                            minLatitude = Math.min(lat, minLatitude);
                            minLongitude = Math.min(lon, minLongitude);
                        }

                        // Integer division truncates odd sums toward zero.
                        return  new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2);
               
         }
        else
        {
            return  new GeoPoint(0, 0);
        }
        
    }
    /**
     * Exposes the base class's closeRegion view.
     */
    public View donnecloseregion(){
    	return closeRegion;
    	
    }
}
