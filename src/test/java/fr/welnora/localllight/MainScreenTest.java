/*
 * Checks MainActivity: the status indicators and message as network and GPS availability change,
 * the account button colour as set by a saved identity, release of the wake and Wi-Fi locks, the
 * help screen chosen by locale, the settings intents, and the restoring of my identity and photo
 * URI on a restart. Tests read MainActivity's view fields directly and compare drawables by the
 * resource id they were created from.
 */
package fr.welnora.localllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppTestBase {

	private static int res(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static int res(ImageView v) {
		return res(v.getDrawable());
	}

	private String etat(MainActivity a) {
		return a.textViewInfoEtat.getText().toString();
	}

	@Test
	public void indicateursRafraichisChaqueSecondeEtBoutonCompte() {
		// On a fresh start with Robolectric's default network and GPS, both indicators are green
		// and the service indicator warns because no service runs. The account button is orange
		// because no identity is saved.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		waitFor(() -> etat(a).equals(app.getString(R.string.systemeok)));
		assertEquals(R.drawable.star_green, res(a.ImageViewEtatReseau));
		assertEquals(R.drawable.star_green, res(a.ImageViewEtatGPS));
		assertEquals(R.drawable.warning, res(a.ImageViewEtatService));
		assertEquals(R.drawable.button_my_account_orange, res(a.Buttonmoncompte.getCompoundDrawables()[1]));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo reseau = cm.getActiveNetworkInfo();
		// Removing the active network switches the message to the internet problem. Disabling GPS
		// then gives the combined message, and restoring the network leaves only the GPS message,
		// so the message follows both states together.
		shadowOf(cm).setActiveNetworkInfo(null);
		waitFor(() -> etat(a).equals(app.getString(R.string.pbconnexioninternet)));
		assertEquals(R.drawable.warning, res(a.ImageViewEtatReseau));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		waitFor(() -> etat(a).equals(app.getString(R.string.pbconnexioninternetetgps)));
		assertEquals(R.drawable.warning, res(a.ImageViewEtatGPS));
		shadowOf(cm).setActiveNetworkInfo(reseau);
		waitFor(() -> etat(a).equals(app.getString(R.string.pbconnexiongps)));
		assertEquals(R.drawable.star_green, res(a.ImageViewEtatReseau));
		// The first screen is fully torn down before a second one is built.
		c.pause().stop().destroy();

		// With a saved identity, the account button turns green at setup.
		MainActivity.saveArrayiduser(app, "482913", "lea@example.org", "Moreau", "Léa", null);
		ActivityController<MainActivity> c2 = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(R.drawable.button_my_account_green, res(c2.get().Buttonmoncompte.getCompoundDrawables()[1]));
		c2.pause();
	}

	@Test
	public void verrousRendusALArretApresUnePause() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The locks are read by reflection from private fields so their held state can be checked.
		PowerManager.WakeLock cpu = ReflectionHelpers.getField(c.get(), "partial_wake_lock");
		WifiManager.WifiLock wifi = ReflectionHelpers.getField(c.get(), "wifilock");
		// The extra pause and resume before stop checks that taking the locks again on resume
		// leaves neither one held once the activity stops.
		c.pause().resume().pause().stop();
		assertFalse(cpu.isHeld());
		assertFalse(wifi.isHeld());
		c.destroy();
	}

	@Test
	public void aideDansLaLangueDuTelephone() {
		// Each case gives the locale, the expected help activity and its asset page; German has no
		// page of its own and gets the English one.
		Object[][] cas = { { "fr", help.class, "aide_fr.html" }, { "es", helpes.class, "ayuda_es.html" },
				{ "en", helpeng.class, "help_en.html" }, { "de", helpeng.class, "help_en.html" } };
		for (Object[] l : cas) {
			RuntimeEnvironment.setQualifiers((String) l[0]);
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			c.get().findViewById(R.id.buttonaide).performClick();
			Intent i = shadowOf(c.get()).getNextStartedActivity();
			assertEquals(((Class<?>) l[1]).getName(), i.getComponent().getClassName());
			// The cast holds because each expected class is a help activity, and the WebView id is
			// shared by all of them.
			help h = (help) Robolectric.buildActivity((Class<? extends help>) l[1], i).setup().get();
			assertEquals("file:///android_asset/" + l[2],
					shadowOf((WebView) h.findViewById(R.id.webView1)).getLastLoadedUrl());
			c.pause();
		}
	}

	@Test
	public void parametresReseauEtLocalisation() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.Buttonparametrereseau).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
		c.get().findViewById(R.id.buttonparametregps).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
		c.pause();
	}

	@Test
	public void identiteGardeeAuRedemarrage() {
		Uri photo = Uri.parse("content://com.android.contacts/contacts/12");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The identity and photo are set on the running screen, then the in-memory values are
		// cleared after teardown.
		app.setmyiduser("731045", "lea@example.org", "Moreau", "Léa");
		app.setmyuserphotoUri(photo);
		c.pause().stop().destroy();
		app.setmyiduser("", "", "", "");
		app.setmyuserphotoUri(null);

		c = Robolectric.buildActivity(MainActivity.class).setup();
		// The next setup restores the values held at teardown.
		assertEquals("731045", app.getmycodeuser());
		assertEquals("lea@example.org", app.getmyiduser());
		assertEquals("Moreau", app.getmyusernom());
		assertEquals("Léa", app.getmyuserprenom());
		assertEquals(photo, app.getmyuserphotoUri());
		// The photo is cleared before teardown and set again after it. The restart brings back
		// null, so what counts is the value at teardown, not the one set later.
		app.setmyuserphotoUri(null);
		c.pause().stop().destroy();
		app.setmyuserphotoUri(photo);
		c = Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(app.getmyuserphotoUri());
		c.pause();
	}
}
