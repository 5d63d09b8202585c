package fr.welnora.localllight;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Host side of the tests: the app-server stand-in on 127.0.0.1 with Global.APP_SERVER_URL
 * pointed at it, waits for the screens' background requests, and the other members' phones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AppServer server;
	protected Global app;

	/**
	 * A new server for each test, with the URL set on Global before any screen is built.
	 */
	@Before
	public void startServer() {
		server = AppServer.start(0);
		app = (Global) RuntimeEnvironment.getApplication();
		app.APP_SERVER_URL = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background requests post to it). */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after 10 seconds, polling every 20 ms; each idle() runs whatever background
		// threads have posted since the last pass.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a new alert dialog after the given one and returns it. */
	protected static AlertDialog nextDialog(AlertDialog previous) {
		// Compared by identity with previous; with previous null, any dialog counts.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		// String.valueOf turns a null message into "null", so assertions compare strings.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click lets the listener's effects, such as finish or startActivity, run
		// before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another member's phone: posts a form to the server and returns its answer. */
	protected String post(String uri, String... fields) throws Exception {
		// Fields alternate name and value: post(uri, "mon_code", "12") sends mon_code=12. Only
		// values are encoded, and an odd count throws on the last name.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + uri).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// trim drops surrounding whitespace, so answers compare as plain strings.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Creates an account on the server, as another phone would, and returns its code. */
	protected String account(String nom, String prenom, String mail) throws Exception {
		// The code is the register answer without its first three characters.
		return post(app.REGISTER_URI, "mon_nom", nom, "mon_prenom", prenom, "mon_mail", mail).substring(3);
	}

	/** Sends a position for that code, as that member's service would. */
	protected void position(String code, String latitude, String longitude) throws Exception {
		// Altitude and precision are fixed; only the code and position vary.
		post(app.UPDATE_URI, "mon_code", code, "latitude", latitude, "longitude", longitude,
				"altitude", "35", "precision", "5");
	}

	/** The phone's contacts: every contact has photo row 7, whose data row holds the PNG photo. */
	public static class Contacts extends ContentProvider {
		static byte[] photo;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Paths under /data answer the PNG bytes, all others photo row 7; the single value per row
		 * means callers must ask for exactly one column.
		 */
		public Cursor query(Uri uri, String[] colonnes, String selection, String[] args, String ordre) {
			MatrixCursor c = new MatrixCursor(colonnes);
			c.addRow(new Object[] { uri.getPath().startsWith("/data") ? photo : "7" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Gives every contact of the phone a photo of that size and colour. */
	protected static void contactPhoto(int width, int height, int color) {
		// Set before registering, so the provider created by setupContentProvider answers with
		// this photo.
		Contacts.photo = png(width, height, color);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	protected static byte[] png(int width, int height, int color) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A red 300x200 image of the phone's gallery. */
	protected Uri galleryImage() throws Exception {
		// A file URI, so the tests can read it back with BitmapFactory.decodeFile(uri.getPath()).
		File f = new File(app.getFilesDir(), "plage.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(png(300, 200, Color.RED));
		}
		return Uri.fromFile(f);
	}

	/**
	 * Robolectric does not create a bound service itself: the service is built here and its
	 * binder handed to bindService, as the system would. It is created when a screen starts it.
	 */
	protected ServiceController<MyService> serviceForBind() {
		ServiceController<MyService> sc = Robolectric.buildService(MyService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MyService.class), sc.get().onBind(new Intent(app, MyService.class)));
		return sc;
	}
}
