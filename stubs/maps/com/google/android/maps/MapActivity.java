// Stand-in for the Google Maps add-on for Android (com.google.android.maps), written from this
// app's calls only. MapActivity: the Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
