import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;
import fr.welnora.localllight.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone's launcher would, with Robolectric as the host: the app-server
 * stand-in runs on 127.0.0.1, the launcher activity of the manifest is created and shown, its
 * texts are printed and a screenshot is saved as target/main-screen.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Builds the launcher screen against a local AppServer, prints its visible texts and saves a
	 * screenshot of it.
	 */
	@Test
	public void start() throws Exception {
		AppServer server = AppServer.start(0);
		try {
			Global global = (Global) RuntimeEnvironment.getApplication();
			// Set before the activity is built, so requests made while the screen is created
			// already go to this server.
			global.APP_SERVER_URL = server.url();

			// The class is read from the manifest's launch intent, so the run follows whichever
			// activity is declared as launcher.
			Intent launch = global.getPackageManager().getLaunchIntentForPackage(global.getPackageName());
			Class<? extends Activity> launcher =
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs the activity through create, start, resume and visible, so the decor
			// view is laid out before it is drawn.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// The status indicators are refreshed by a one-second timer on the main looper.
			Thread.sleep(1500);
			// Advancing the main looper's clock is what lets a posted timer tick run under
			// Robolectric.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

			System.out.println("Screen " + launcher.getSimpleName() + ":");
			printTexts(activity.getWindow().getDecorView());

			View root = activity.getWindow().getDecorView();
			// Width and height come from layout; a zero size would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/main-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			// In finally so the server is stopped even when a step above throws.
			server.stop();
		}
	}

	/**
	 * Depth-first in child order; a view that is not VISIBLE is skipped with its whole subtree,
	 * and empty texts are not printed.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
