/*
 * Drives MyService from the main screen. The on/off toggle asks for the service, and a
 * ServiceController from serviceForBind really creates it so MainActivity can bind. A simulated
 * GPS fix then updates the status text and reaches the server. A second main screen also binds and
 * receives fixes, Back asks before closing while the service runs, and toggling off stops it. A
 * separate test checks that the toggle is refused when no account is saved.
 */
package fr.welnora.localllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest extends AppTestBase {

	private static int icon(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void serviceOnOffSendsFixesAndBackAsks() throws Exception {
		String code = account("Durand", "Paul", "paul@exemple.fr");
		// A saved identity is required; without it the toggle is refused, as the second test
		// shows.
		MainActivity.saveArrayiduser(app, code, "paul@exemple.fr", "Durand", "Paul", null);
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ServiceController<MyService> sc = serviceForBind();
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ac.get();
		ToggleButton onOff = main.findViewById(R.id.ButtonOnOffService);
		ImageView etat = main.findViewById(R.id.ImageViewEtatService);
		TextView info = main.findViewById(R.id.textViewInfoEtat);
		String ok = main.getString(R.string.systemeok);
		try {
			// The service indicator warns while no service is running.
			waitFor(() -> icon(etat) == R.drawable.warning);
			onOff.performClick();
			// Robolectric only records the start request; sc.create() actually runs the service so
			// the activity's bind can connect.
			Intent started = shadowOf(main).getNextStartedService();
			assertEquals(MyService.class.getName(), started.getComponent().getClassName());
			sc.create();
			// Until a fix arrives, the status line adds the GPS-searching text after the OK
			// message.
			waitFor(() -> icon(etat) == R.drawable.star_green
					&& info.getText().toString().equals(ok + " - " + main.getString(R.string.gpsenrecherche)));

			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(48.85);
			fix.setLongitude(2.35);
			fix.setAccuracy(5);
			// The fix is stamped with the current time so it counts as fresh.
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			waitFor(() -> info.getText().toString().equals(ok));
			// The server's record for the code holds the state, then longitude, then latitude,
			// each joined by "><".
			waitFor(() -> infoServeur(code).equals(code + "><actif><2.35><48.85"));

			// a main screen opened while the service runs binds to it and gets the fixes too
			ActivityController<MainActivity> ac2 = Robolectric.buildActivity(MainActivity.class).setup();
			TextView info2 = ac2.get().findViewById(R.id.textViewInfoEtat);
			// A new timestamp makes the repeated fix count as a new one for the second screen.
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			waitFor(() -> info2.getText().toString().equals(ok));
			ac2.pause().stop().destroy();

			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.fermeappsiservicerunning), message(d));
			// The negative button keeps the main screen open.
			click(d, DialogInterface.BUTTON_NEGATIVE);
			assertFalse(main.isFinishing());

			onOff.performClick();
			// The toggle only records a stop request; sc.destroy() is what ends the service.
			assertEquals(MyService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
			sc.destroy();
			waitFor(() -> icon(etat) == R.drawable.warning);
		} finally {
			// If an assertion failed first, the service is destroyed here so it does not leak into
			// the next test.
			if (MyService.isRunning())
				sc.destroy();
			ac.pause();
		}
	}

	private String infoServeur(String code) {
		try {
			return post(app.INFOUSER_URI, "mon_code", code);
		} catch (Exception e) {
			// Checked exceptions are wrapped so the call can be used inside a waitFor lambda.
			throw new AssertionError(e);
		}
	}

	@Test
	public void serviceRefusedWithoutAccount() {
		ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ac.get();
		ToggleButton onOff = main.findViewById(R.id.ButtonOnOffService);
		onOff.performClick();
		assertEquals(main.getString(R.string.vousdevezcreeruncompte), message(ShadowAlertDialog.getLatestAlertDialog()));
		// The toggle goes back to unchecked and no service start is recorded.
		assertFalse(onOff.isChecked());
		assertNull(shadowOf(main).getNextStartedService());
		ac.pause();
	}
}
