/*
 * Exercises the group screens under Robolectric: the list of saved groups (Groupe), the new-group
 * editor (NouveauGroupe) and the group detail screen (DetailGroupe). Tests seed groups through
 * app.Enregistrerfichiergroupe or by writing raw files, open screens with the "nomdufichier"
 * extra, and drive buttons and dialogs. They then check list rows, started intents and the saved
 * file text, whose format is a member-count line followed by a name, code and "Uri=" line for each
 * member. Each test that builds a DetailGroupe pauses it in a finally block.
 */
package fr.welnora.localllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives real decoded bitmaps, which largeurBadge needs in order to measure
 * badge widths.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupTest extends AppTestBase {

	/**
	 * Child i of the ListView is the i-th laid-out row, so callers first wait for the expected
	 * child count; before layout this returns null.
	 */
	private static ViewGroup row(ListView lv, int i) {
		return (ViewGroup) lv.getChildAt(i);
	}

	private static String texte(ViewGroup row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The casts expect a BitmapDrawable; a badge showing a resource or vector drawable would throw
	 * ClassCastException here.
	 */
	private static int largeurBadge(ViewGroup vue, int id) {
		return ((BitmapDrawable) ((ImageView) vue.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Returns the resource id the row's status drawable was inflated from, so tests can compare it
	 * with R.drawable constants.
	 */
	private static int icone(ViewGroup row) {
		return shadowOf(((ImageView) row.findViewById(R.id.ImageViewInfo)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Reads the whole file from the app's private files directory with the default charset; a
	 * missing file throws.
	 */
	private String fichier(String nom) throws Exception {
		try (InputStream in = app.openFileInput(nom)) {
			return new String(in.readAllBytes());
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, with the group name passed
	 * under the "nomdufichier" key.
	 */
	private static <T extends Activity> ActivityController<T> ecran(Class<T> cls, String groupe) {
		return Robolectric.buildActivity(cls, new Intent().putExtra("nomdufichier", groupe)).setup();
	}

	/** Add-member dialog: types the code, picks a badge (0 contact, 1 gallery) if given, OK; returns the answer. */
	private static AlertDialog ajoute(Activity ecran, int bouton, String code, int picker, Uri choisi) {
		ecran.findViewById(bouton).performClick();
		// The dialog opened by the button is whichever dialog was shown most recently.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup vue = (ViewGroup) shadowOf(d).getView();
		((EditText) vue.findViewById(R.id.input)).setText(code);
		if (choisi != null) {
			((ViewGroup) ((ViewGroup) vue.getChildAt(1)).getChildAt(1)).getChildAt(picker).performClick();
			// The picker click starts an activity for result, and the test answers with RESULT_OK
			// and the chosen URI, as a contact or gallery app would.
			Intent pick = shadowOf(ecran).getNextStartedActivityForResult().intent;
			shadowOf(ecran).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(choisi));
			// The expected widths of 80 for a contact and 150 for a gallery image match what the
			// tests seed, so this proves the chosen image reached the badge.
			assertEquals(picker == 0 ? 80 : 150, largeurBadge(vue, R.id.quickContactBadgenewuser));
		}
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The outcome message comes from the dialog that follows d, not from d itself.
		return nextDialog(d);
	}

	@Test
	public void groupsListCreateOpenTrackDelete() {
		// A member entry is three lines: display name, member code, and "Uri=" followed by an
		// optional photo URI, which is empty here.
		ArrayList<String> membres = new ArrayList<String>(Arrays.asList("Durand Paul\n123456\nUri="));
		app.Enregistrerfichiergroupe("Amis", membres);
		// Saves my own code so that the tracking intent later carries it as mon_code.
		MainActivity.saveArrayiduser(app, "654321", "moi@exemple.fr", "Martin", "Luc", null);
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		mc.get().findViewById(R.id.ButtonGroupe).performClick();
		Intent i = shadowOf(mc.get()).getNextStartedActivity();
		mc.pause();
		assertEquals(Groupe.class.getName(), i.getComponent().getClassName());
		Groupe g = Robolectric.buildActivity(Groupe.class, i).setup().get();
		ListView lv = g.getListView();
		// The list fills asynchronously, so the row only exists after waiting.
		waitFor(() -> lv.getChildCount() == 1);
		ViewGroup row = row(lv, 0);
		assertEquals("Amis", texte(row, R.id.titre));
		// The description shows the member count and the creation date in dd/MM/yyyy form; the
		// date is today because the file was written at the start of the test.
		assertEquals(g.getString(R.string.nbutilisateur) + " : 1\n" + g.getString(R.string.datecreation) + " : "
				+ new SimpleDateFormat("dd/MM/yyyy").format(new Date()), texte(row, R.id.description));

		g.findViewById(R.id.buttoncreergroupe).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with an empty name only shows a toast and starts nothing.
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(g.getString(R.string.toutleschamprenseignes), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(g).getNextStartedActivity());
		g.findViewById(R.id.buttoncreergroupe).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Famille");
		click(d, DialogInterface.BUTTON_POSITIVE);
		i = shadowOf(g).getNextStartedActivity();
		assertEquals(NouveauGroupe.class.getName(), i.getComponent().getClassName());
		assertEquals("Famille", i.getStringExtra("nomdufichier"));

		lv.performItemClick(row, 0, 0);
		i = shadowOf(g).getNextStartedActivity();
		assertEquals(DetailGroupe.class.getName(), i.getComponent().getClassName());
		assertEquals("Amis", i.getStringExtra("nomdufichier"));

		// In a group row, child 1 starts tracking and child 2 asks to delete the group.
		row.getChildAt(1).performClick();
		i = shadowOf(g).getNextStartedActivity();
		assertEquals(TrackMap.class.getName(), i.getComponent().getClassName());
		assertEquals("654321", i.getStringExtra("mon_code"));
		// The member list reaches TrackMap unchanged, in file order.
		assertEquals(membres, i.getStringArrayListExtra("listeuser"));

		row.getChildAt(2).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(g.getString(R.string.groupeefface), message(d));
		click(d, DialogInterface.BUTTON_POSITIVE);
		// Once deletion is confirmed, the adapter is empty.
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void groupFileEmptyOrNotNumberShowsZero() throws Exception {
		// Two malformed groups: one with an empty body and one whose first line is not a number.
		for (String[] f : new String[][] { { "Vide", "" }, { "Texte", "deux\n" } }) {
			// An empty entry in the app's "groupe" directory makes the group listed, while the
			// content goes under the same name in the files directory, which is where fichier
			// reads from.
			new File(app.getDir("groupe", Context.MODE_PRIVATE), f[0]).createNewFile();
			try (OutputStream out = app.openFileOutput(f[0], Context.MODE_PRIVATE)) {
				out.write(f[1].getBytes());
			}
		}
		Groupe g = Robolectric.buildActivity(Groupe.class).setup().get();
		ListView lv = g.getListView();
		waitFor(() -> lv.getChildCount() == 2);
		for (int k = 0; k < 2; k++) {
			// Both malformed files show a member count of 0.
			assertTrue(texte(row(lv, k), R.id.description).startsWith(g.getString(R.string.nbutilisateur) + " : 0\n"));
			row(lv, k).getChildAt(1).performClick();
			// Tracking a group that reads as empty starts no activity.
			assertNull(shadowOf(g).getNextStartedActivity());
		}
	}

	@Test
	public void newGroupBadgesRemoveSave() throws Exception {
		// account returns a member code, and that code is typed into the add dialog.
		String a = account("Durand", "Paul", "paul@exemple.fr");
		String b = account("Petit", "Anne", "anne@exemple.fr");
		contactPhoto(80, 60, Color.TRANSPARENT);
		Uri image = galleryImage();
		NouveauGroupe n = ecran(NouveauGroupe.class, "Famille").get();
		n.findViewById(R.id.buttonenregistrergroupe).performClick();
		// Saving before any member has been added is refused with a message.
		assertEquals(n.getString(R.string.enregistrementimpossiblepasutilisateur), message(ShadowAlertDialog.getLatestAlertDialog()));

		// The first member gets the gallery image (picker 1) and the second gets contact 3 (picker
		// 0).
		assertEquals(n.getString(R.string.utilisateurajoute), message(ajoute(n, R.id.buttonAjouterUtilisateur, a, 1, image)));
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "3");
		assertEquals(n.getString(R.string.utilisateurajoute), message(ajoute(n, R.id.buttonAjouterUtilisateur, b, 0, contact)));
		ListView lv = n.getListView();
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("Durand Paul", texte(row(lv, 0), R.id.titre));
		assertEquals(a, texte(row(lv, 0), R.id.description));
		// Badge widths in the list confirm that each member kept the image chosen for it: 150 for
		// the gallery image, 80 for the contact.
		assertEquals(150, largeurBadge(row(lv, 0), R.id.quickContactBadgedetail));
		assertEquals(80, largeurBadge(row(lv, 1), R.id.quickContactBadgedetail));

		// Removes the second member, the one with the contact photo.
		row(lv, 1).findViewById(R.id.RemoveButton).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(n.getString(R.string.utilisateurefface), message(d));
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, lv.getAdapter().getCount());

		n.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(n.getString(R.string.quittezsansenregistrer), message(d));
		// Confirming Back finishes the screen, and the file still ends up holding the remaining
		// member with count 1 and the gallery URI after "Uri=".
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(n.isFinishing());
		assertEquals("1\nDurand Paul\n" + a + "\nUri=" + image + "\n", fichier("Famille"));
	}

	@Test
	public void groupDetailStatusAddRemoveTrack() throws Exception {
		String a = account("Durand", "Paul", "paul@exemple.fr");
		position(a, "48.85", "2.35");
		String b = account("Petit", "Anne", "anne@exemple.fr");
		app.Enregistrerfichiergroupe("Amis", new ArrayList<String>(Arrays.asList("Durand Paul\n" + a + "\nUri=")));
		app.setmyiduser("654321", "moi@exemple.fr", "Martin", "Luc");
		Groupe g = Robolectric.buildActivity(Groupe.class).setup().get();
		waitFor(() -> g.getListView().getChildCount() == 1);
		g.getListView().performItemClick(g.getListView().getChildAt(0), 0, 0);
		ActivityController<DetailGroupe> dc;
		synchronized (server) { // the server answers the first poll once the rows are laid out
			dc = Robolectric.buildActivity(DetailGroupe.class, shadowOf(g).getNextStartedActivity()).setup();
		}
		DetailGroupe dg = dc.get();
		ListView lv = dg.getListView();
		try {
			// A member whose position was set shows the star_green status icon.
			waitFor(() -> lv.getChildCount() == 1 && icone(row(lv, 0)) == R.drawable.star_green);
			assertEquals("Durand Paul", texte(row(lv, 0), R.id.titre));

			// Added with no picked image (null URI), so the stored line is a bare "Uri=".
			assertEquals(dg.getString(R.string.utilisateurajoute), message(ajoute(dg, R.id.buttonajouterutilisateur, b, 0, null)));
			// DetailGroupe rewrites the file at once: the count becomes 2 and the new member is
			// appended after the existing one.
			assertEquals("2\nDurand Paul\n" + a + "\nUri=\nPetit Anne\n" + b + "\nUri=\n", fichier("Amis"));
			waitFor(() -> lv.getChildCount() == 2);
			assertEquals(b, texte(row(lv, 1), R.id.description));

			row(lv, 0).findViewById(R.id.RemoveButton).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(dg.getString(R.string.utilisateurefface), message(d));
			click(d, DialogInterface.BUTTON_POSITIVE);
			// Removing row 0 rewrites the file with only the second member and a count of 1.
			assertEquals("1\nPetit Anne\n" + b + "\nUri=\n", fichier("Amis"));

			dg.findViewById(R.id.buttontraquergroupe).performClick();
			Intent i = shadowOf(dg).getNextStartedActivity();
			assertEquals(TrackMap.class.getName(), i.getComponent().getClassName());
			assertEquals("654321", i.getStringExtra("mon_code"));
			// Tracking passes only the members currently in the group.
			assertEquals(Arrays.asList("Petit Anne\n" + b + "\nUri="), i.getStringArrayListExtra("listeuser"));
		} finally {
			// The pause in finally runs whether or not an assertion fails, so the screen never
			// stays resumed into the next test.
			dc.pause();
		}
	}

	@Test
	public void groupFileReadBackWithStatusIcons() throws Exception {
		String a = account("Durand", "Paul", "paul@exemple.fr");
		// A position at 0,0 shows the warning icon, the same as the member with no position at
		// all.
		position(a, "0", "0");
		String b = account("Petit", "Anne", "anne@exemple.fr");
		Uri image = galleryImage();
		app.Enregistrerfichiergroupe("Club", new ArrayList<String>(Arrays.asList(
				"Durand Paul\n" + a + "\nUri=" + image, "Petit Anne\n" + b + "\nUri=")));
		// The saved text keeps member order and writes the image URI directly after "Uri=".
		assertEquals("2\nDurand Paul\n" + a + "\nUri=" + image + "\nPetit Anne\n" + b + "\nUri=\n", fichier("Club"));
		ActivityController<DetailGroupe> dc;
		synchronized (server) { // the server answers the first poll once the rows are laid out
			dc = ecran(DetailGroupe.class, "Club");
		}
		ListView lv = dc.get().getListView();
		try {
			waitFor(() -> lv.getChildCount() == 2 && icone(row(lv, 0)) == R.drawable.warning
					&& icone(row(lv, 1)) == R.drawable.warning);
			assertEquals("Durand Paul", texte(row(lv, 0), R.id.titre));
			assertEquals(a, texte(row(lv, 0), R.id.description));
			// A width of 150 is the gallery image, loaded back from the URI stored in the file.
			assertEquals(150, largeurBadge(row(lv, 0), R.id.quickContactBadgedetail));
			assertEquals(b, texte(row(lv, 1), R.id.description));
		} finally {
			dc.pause();
		}
	}

	@Test
	public void memberCodeRefusedOwnDuplicateUnknownNetwork() throws Exception {
		String a = account("Durand", "Paul", "paul@exemple.fr");
		String sansPrenom = account("Petit", "", "luc@exemple.fr"); // answered in two lines
		app.setmyiduser("654321", "moi@exemple.fr", "Martin", "Luc");
		// The first member is already in the group file, so DetailGroupe sees it as present.
		app.Enregistrerfichiergroupe("Amis", new ArrayList<String>(Arrays.asList("Durand Paul\n" + a + "\nUri=")));
		NouveauGroupe n = ecran(NouveauGroupe.class, "Amis").get();
		// Adding the same member to NouveauGroupe too makes the duplicate check fire on both
		// screens.
		ajoute(n, R.id.buttonAjouterUtilisateur, a, 0, null);
		ActivityController<DetailGroupe> dc = ecran(DetailGroupe.class, "Amis");
		Activity[] ecrans = { n, dc.get() };
		int[] boutons = { R.id.buttonAjouterUtilisateur, R.id.buttonajouterutilisateur };
		try {
			for (int k = 0; k < 2; k++) {
				// The same four refusals are checked on each screen: my own code, a code already
				// in the group, an unknown code "1", and a lookup answer that is treated as a
				// network error. The screens share resources, so the strings come from n.
				assertEquals(n.getString(R.string.impossibleinserersonmail), message(ajoute(ecrans[k], boutons[k], "654321", 0, null)));
				assertEquals(n.getString(R.string.utilisateurdejadansgroupe), message(ajoute(ecrans[k], boutons[k], a, 0, null)));
				assertEquals(n.getString(R.string.compteinvalide), message(ajoute(ecrans[k], boutons[k], "1", 0, null)));
				assertEquals(n.getString(R.string.erreurreseau), message(ajoute(ecrans[k], boutons[k], sansPrenom, 0, null)));
			}
			// With the server stopped, any code yields the network error on both screens.
			server.stop();
			for (int k = 0; k < 2; k++)
				assertEquals(n.getString(R.string.erreurreseau), message(ajoute(ecrans[k], boutons[k], "2", 0, null)));
			// None of the refused additions reached either list; each still holds its one member.
			assertEquals(1, n.getListView().getAdapter().getCount());
			assertEquals(1, dc.get().getListView().getAdapter().getCount());
		} finally {
			dc.pause();
		}
	}
}
