/*
 * Tests the TrackMap screen with a running MyService and simulated GPS fixes. The group has two
 * members with positions and one without. Tests cover the markers, the info balloon, the centering
 * and zoom toggles, the map type, the radar grid and the screen wake lock, and check that those
 * settings carry over to a new screen. Further tests cover the distance alert with its sound and
 * circle colour, Back while the service runs, and an empty server answer. The fields sc and
 * ouverts are filled by the helpers and emptied by the @After teardown.
 */
package fr.welnora.localllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fixed screen size gives the map a known, non-zero layout for the pixel checks.
 */
@Config(qualifiers = "w320dp-h470dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackMapTest extends AppTestBase {
	private ServiceController<MyService> sc;
	/**
	 * Every opened map screen is recorded here so fermer can destroy it even after a failed
	 * assertion.
	 */
	private final ArrayList<ActivityController<TrackMap>> ouverts = new ArrayList<>();
	private String moi;
	private ArrayList<String> groupe;

	@After
	public void fermer() {
		// Screens are closed before the service is destroyed.
		for (ActivityController<TrackMap> c : ouverts) c.pause().stop().destroy();
		if (sc != null) sc.destroy();
	}

	/** Me (Paul) and a group of Alice (~690 m away), Bruno (~1160 m) and Chloe (no position). */
	private void membres(boolean complet) throws Exception {
		moi = account("Martin", "Paul", "paul@test.fr");
		// My account code is also set as my own identity, so the map treats it as me.
		app.setmyiduser(moi, "paul@test.fr", "Martin", "Paul");
		String alice = account("Durand", "Alice", "alice@test.fr");
		position(alice, "48.86", "2.36");
		groupe = new ArrayList<>(Arrays.asList("Alice Durand\n" + alice + "\nUri="));
		if (complet) {
			String bruno = account("Petit", "Bruno", "bruno@test.fr");
			position(bruno, "48.85", "2.34");
			groupe.add("Bruno Petit\n" + bruno + "\nUri=");
			// The third member gets an account but no position.
			groupe.add("Chloe Roux\n" + account("Roux", "Chloe", "chloe@test.fr") + "\nUri=");
		}
		// The service controller is prepared but not created; callers create it after the map is
		// open.
		sc = serviceForBind();
	}

	private TrackMap ouvrir() {
		// The intent carries the same extras the group screens pass: my code and the member lines.
		Intent i = new Intent(app, TrackMap.class).putExtra("mon_code", moi).putStringArrayListExtra("listeuser", groupe);
		ActivityController<TrackMap> c = Robolectric.buildActivity(TrackMap.class, i).setup();
		ouverts.add(c);
		return c.get();
	}

	/** The map of the full group, the service started, my fix in and the first poll shown. */
	private TrackMap carte() throws Exception {
		membres(true);
		TrackMap t = ouvrir();
		sc.create();
		fix(48.8566, 2.3522);
		// Two member markers are expected because the third member has no position, plus one
		// marker for me.
		waitFor(() -> t.itemizedOverlay_userposition.size() == 2 && t.itemizedOverlay_myposition.size() == 1);
		assertTrue(t.mapView.getWidth() > 0);
		return t;
	}

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		// Both wall-clock and elapsed-realtime stamps are current, so the fix is the newest one.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		// Idling the main looper delivers the location callback before fix returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Point pixel(MapView map, GeoPoint p) {
		return map.getProjection().toPixels(p, null);
	}

	private static void tape(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The looper is advanced by 500 ms so any delayed tap handling runs before the test checks
		// the balloon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Renders the map at its current size, so the map must already be laid out with a width above
	 * 0.
	 */
	private static Bitmap dessine(MapView map) {
		Bitmap b = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(b));
		return b;
	}

	private static String texte(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void distance(TrackMap t, String metres) {
		t.editTextdistance.setText(metres);
		// IME_ACTION_DONE fires the editor action the screen listens for, as pressing Done on the
		// keyboard would.
		t.editTextdistance.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void carteDuGroupe() throws Exception {
		TrackMap t = carte();
		MapView map = t.mapView;
		SimpleItemizedOverlay membres = t.itemizedOverlay_userposition;
		assertEquals("Durand Alice", membres.getItem(0).getTitle());
		assertEquals("Petit Bruno", membres.getItem(1).getTitle());
		// My latitude in microdegrees: 48.8566 becomes 48856600, within 1.
		assertEquals(48856600, app.getMyPositionOverlayItem().getPoint().getLatitudeE6(), 1);
		// Index 2 of each user entry holds the first name.
		assertEquals("Alice", app.getUserlist().get(0)[2]);
		assertEquals("Bruno", app.getUserlist().get(1)[2]);
		// The member with no position is listed as inactive.
		assertEquals("Chloe Roux : inactif", t.TextViewInfouseractif.getText().toString());
		for (GeoPoint g : new GeoPoint[] { membres.getItem(0).getPoint(), membres.getItem(1).getPoint(),
				app.getMyPositionOverlayItem().getPoint() }) {
			Point p = pixel(map, g);
			assertTrue(p.x >= 0 && p.x < map.getWidth() && p.y >= 0 && p.y < map.getHeight());
		}

		// the distance is known from the first poll after my fix
		waitFor(() -> !membres.getItem(0).getDistance().endsWith(" -"));
		Point p = pixel(map, membres.getItem(0).getPoint());
		// The tap lands 16 px above the marker's anchor pixel.
		tape(map, p.x, p.y - 16);
		View bulle = map.findViewById(R.id.balloon_main_layout);
		assertTrue(app.getAffichageInfoEnCours());
		assertEquals("Durand Alice", texte(bulle, R.id.balloon_item_title));
		// substring(7) and substring(6) skip the label before the number on the longitude and
		// latitude lines.
		assertEquals(2.36, Double.parseDouble(texte(bulle, R.id.balloon_item_longitude).substring(7)), 1e-5);
		assertEquals(48.86, Double.parseDouble(texte(bulle, R.id.balloon_item_latitude).substring(6)), 1e-5);
		assertEquals("Précision : 5 m", texte(bulle, R.id.balloon_item_precision));
		float[] d = new float[1];
		Location.distanceBetween(48.8566, 2.3522, 48.86, 2.36, d);
		String[] mots = texte(bulle, R.id.balloon_item_distance).split(" ");
		// The second-to-last word holds the distance in metres, which must match
		// Location.distanceBetween within 1 m (about 690 m here).
		assertEquals(d[0], Float.parseFloat(mots[mots.length - 2]), 1);
		// A tap on an empty corner closes the balloon and clears the display flag.
		tape(map, 5, map.getHeight() - 5);
		assertNull(map.findViewById(R.id.balloon_main_layout));
		assertFalse(app.getAffichageInfoEnCours());

		t.toggleButtoncentertome.performClick();
		// Centering and zoom-to-all exclude each other, so checking one unchecks the other.
		assertFalse(t.toggleButtonzoomtoall.isChecked());
		fix(48.8580, 2.3500);
		p = pixel(map, app.getMyPositionOverlayItem().getPoint());
		// With centering on, a new fix puts my position at the map centre, within 1 px.
		assertEquals(map.getWidth() / 2.0, p.x, 1);
		assertEquals(map.getHeight() / 2.0, p.y, 1);
		t.toggleButtonzoomtoall.performClick();
		assertFalse(t.toggleButtoncentertome.isChecked());

		// Pixel (1,1) differs between satellite and plan rendering, and switching back gives the
		// same colour again.
		int satellite = dessine(map).getPixel(1, 1);
		t.ToggleButtoncarteplan.performClick();
		assertFalse(t.ToggleButtoncartesatelite.isChecked());
		int plan = dessine(map).getPixel(1, 1);
		assertNotEquals(satellite, plan);
		t.ToggleButtoncartesatelite.performClick();
		assertFalse(t.ToggleButtoncarteplan.isChecked());
		assertEquals(satellite, dessine(map).getPixel(1, 1));
		// Plan is left selected so the next screen can be checked for it.
		t.ToggleButtoncarteplan.performClick();

		FrameLayout radar = t.findViewById(R.id.radar);
		t.ToggleButtoncartegrille.performClick();
		assertEquals(View.VISIBLE, radar.getVisibility());
		// The grid toggle shows the radar frame, whose first child is the radar overlay.
		assertTrue(radar.getChildAt(0) instanceof SimpleItemizedOverlayradar);

		PowerManager.WakeLock ecran = ReflectionHelpers.getField(t, "screenWakeLock");
		// The screen wake lock is held by default, and the toggle releases it.
		assertTrue(ecran.isHeld());
		t.ToggleButtonWakeLock.performClick();
		assertFalse(ecran.isHeld());
		// Centering is turned back on before the screen is closed, so the new screen should find
		// it checked.
		t.toggleButtoncentertome.performClick();

		// a new map screen finds the settings as left
		ouverts.remove(0).pause().stop().destroy();
		TrackMap t2 = ouvrir();
		assertTrue(t2.toggleButtoncentertome.isChecked());
		assertFalse(t2.toggleButtonzoomtoall.isChecked());
		assertTrue(t2.ToggleButtoncarteplan.isChecked());
		assertEquals(plan, dessine(t2.mapView).getPixel(1, 1));
		assertEquals(View.VISIBLE, t2.findViewById(R.id.radar).getVisibility());
		assertFalse(t2.ToggleButtonWakeLock.isChecked());
		assertFalse(((PowerManager.WakeLock) ReflectionHelpers.getField(t2, "screenWakeLock")).isHeld());
	}

	@Test
	public void alerteDistance() throws Exception {
		// Every media source reports a duration of 1000 ms, which lets ShadowMediaPlayer prepare
		// and play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		TrackMap t = carte();
		t.findViewById(R.id.ButtonParametres).performClick();
		assertEquals(View.VISIBLE, t.layoutparametrestrackmap.getVisibility());
		t.ToggleButtonalertedistance.performClick();
		// Only the second member (about 1160 m) is beyond the 800 m limit, so the alert fires.
		distance(t, "800");
		assertEquals(800, app.getdistance_alerte());
		// A draw pass comes before the fix; in these tests the alert state is read after drawing.
		dessine(t.mapView);
		fix(48.8566, 2.3522);
		waitFor(() -> t.button_alerte.getVisibility() == View.VISIBLE);
		MediaPlayer alarme = t.mp;
		assertTrue(alarme.isPlaying());
		assertTrue(alarme.isLooping());
		assertEquals(R.raw.alarme1, shadowOf(alarme).getSourceResId());
		assertEquals(View.VISIBLE, t.buttonstopalerte.getVisibility());
		t.buttonstopalerte.performClick();
		// Stopping the alert releases the player, which ends in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarme).getState());
		assertEquals(View.GONE, t.buttonstopalerte.getVisibility());

		View essai = t.findViewById(R.id.buttonPlaySon);
		t.spinner_choix_son.setSelection(0);
		essai.performClick();
		// Sound choice 0 plays nothing, so no player is created.
		assertNull(t.mp);
		t.spinner_choix_son.setSelection(3);
		essai.performClick();
		assertTrue(t.mp.isPlaying());
		assertFalse(t.mp.isLooping());
		// Choice 3 plays alarme3 once, without looping.
		assertEquals(R.raw.alarme3, shadowOf(t.mp).getSourceResId());
	}

	/** True when the circle's edge right of my position has that colour's tone. */
	private boolean bord(TrackMap t, Bitmap b, boolean rouge) {
		GeoPoint moi = app.getMyPositionOverlayItem().getPoint();
		Point p = pixel(t.mapView, moi);
		// The alert radius in pixels at my latitude. The edge is searched within 2 px either side
		// of my position plus that radius, on the same row.
		int r = SimpleItemizedOverlaycercle.metersToRadius(app.getdistance_alerte(), t.mapView, moi.getLatitudeE6() / 1e6);
		for (int x = p.x + r - 2; x <= p.x + r + 2; x++) {
			int c = b.getPixel(x, p.y);
			// A colour counts as red (or green) when that channel exceeds the other by more than
			// 60.
			int ecart = rouge ? Color.red(c) - Color.green(c) : Color.green(c) - Color.red(c);
			if (ecart > 60) return true;
		}
		return false;
	}

	@Test
	public void alerteSelonLaDistanceDesMembres() throws Exception {
		TrackMap t = carte();
		t.ToggleButtonalertedistance.performClick();
		distance(t, "800");
		Bitmap b = dessine(t.mapView);
		assertTrue(app.getEnAlerte());
		// At 800 m only member index 1 (about 1160 m) is beyond the limit, so the circle edge is
		// red.
		assertEquals(Arrays.asList(1), app.getEnAlerteArray());
		assertTrue(bord(t, b, true));
		// At 1500 m no member is beyond the limit, so the alert clears and the edge turns green.
		distance(t, "1500");
		b = dessine(t.mapView);
		assertFalse(app.getEnAlerte());
		assertTrue(bord(t, b, false));
	}

	@Test
	public void retourServiceEnMarche() throws Exception {
		membres(false);
		TrackMap t = ouvrir();
		sc.create();
		KeyEvent retour = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		t.findViewById(R.id.ButtonParametres).performClick();
		// With the settings panel open, the first Back only closes the panel and shows no dialog.
		t.dispatchKeyEvent(retour);
		assertEquals(View.GONE, t.layoutparametrestrackmap.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		t.dispatchKeyEvent(retour);
		// A full Back press, down then up, raises the dialog about leaving while the service runs.
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog d = nextDialog(null);
		assertEquals(t.getString(R.string.fermetracksiservicerunning), message(d));
		assertFalse(t.isFinishing());
		assertTrue(d.isShowing());
		// The negative button finishes the screen and unbinds, but records no service stop.
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(t.isFinishing());
		assertFalse(t.mIsBound);
		assertNull(shadowOf(t).getNextStoppedService());

		// the CPU and Wi-Fi locks taken before a pause are the ones Yes releases
		TrackMap t2 = ouvrir();
		PowerManager.WakeLock cpu = ReflectionHelpers.getField(t2, "partial_wake_lock");
		WifiManager.WifiLock wifi = ReflectionHelpers.getField(t2, "wifilock");
		// A pause and resume happen before Back, so the locks taken on resume are the ones that
		// must end up released.
		ouverts.get(1).pause().resume();
		t2.dispatchKeyEvent(retour);
		d = nextDialog(d);
		// Yes finishes the screen, unbinds, stops the service and releases both locks.
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(t2.isFinishing());
		assertFalse(t2.mIsBound);
		assertEquals(MyService.class.getName(), shadowOf(t2).getNextStoppedService().getComponent().getClassName());
		assertFalse(cpu.isHeld());
		assertFalse(wifi.isHeld());
	}

	@Test
	public void reponseVideDuServeur() throws Exception {
		membres(false);
		app.LOCATIONUSER_URI = "/dev/loc_all_code/absent.php"; // answered with an empty body
		TrackMap t = ouvrir();
		sc.create();
		// With no location data in the answer, the member that has a server position is still
		// shown as inactive, using the name as stored in the group line.
		waitFor(() -> t.TextViewInfouseractif.getText().toString().equals("Alice Durand : inactif"));
	}
}
