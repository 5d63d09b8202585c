/*
 * A map overlay item that carries, besides the point, title and snippet passed to OverlayItem, a
 * contact badge Uri and bitmap plus longitude, latitude, precision, altitude and distance as
 * strings. All of these are set once in the constructor and read back through getters.
 */
package fr.welnora.localllight;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MyOverlayItem extends OverlayItem{
	private Uri Uribadge;
	private Bitmap BadgeBitmap;
	private String Longitude;
	private String Latitude;
	private String Precision;
	private String Altitude;
	private String Distance;
	

/**
 * The coordinate strings are stored as given and are not derived from point, so nothing here keeps
 * them equal.
 */
public MyOverlayItem(GeoPoint point, String title, String snippet,String longitude,String latitude,final String precision,final String altitude,final String distance,Uri uribadge,Bitmap badgeBitmap) {
	super(point, title, snippet);
	Uribadge=uribadge;
	BadgeBitmap=badgeBitmap;
	Precision=precision;
	Altitude=altitude;
	Longitude=longitude;
	Latitude=latitude;
	Distance=distance;
  }

public Uri getUriBadge()
{
	return Uribadge;
}

public Bitmap getBitmapBadge()
{
	return BadgeBitmap;
}

public String getLongitude()
{
	return Longitude;
}
public String getLatitude()
{
	return Latitude;
}
public String getPrecision()
{
	return Precision;
}
public String getAltitude()
{
	return Altitude;
}
public String getDistance()
{
	return Distance;
}
}
