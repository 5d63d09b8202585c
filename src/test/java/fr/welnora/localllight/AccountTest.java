package fr.welnora.localllight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics give bitmaps real pixels, which the width, getPixel and sameAs checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {

	/**
	 * The Contacts provider ignores the contact id, so any id yields the blue photo.
	 */
	private final Uri contact = Uri.parse("content://com.android.contacts/contacts/3");
	private Uri galerie;

	@Before
	public void photos() throws Exception {
		// The gallery image is 300 wide, yet estGalerie expects 150: the screens are expected to
		// show it at half width, while the 40-wide contact photo keeps its size.
		galerie = galleryImage();
		contactPhoto(40, 40, Color.BLUE);
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each call sees the next start;
	 * with none it returns null and the test fails on getComponent. The same intent is passed on
	 * so its extras reach the new screen.
	 */
	private static <T extends Activity> ActivityController<T> lance(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/**
	 * Returns just the activity; lance is kept where the controller is needed for pause and
	 * resume.
	 */
	private static <T extends Activity> T suivant(Activity from, Class<T> cls) {
		return lance(from, cls).get();
	}

	/**
	 * Creermoncompte and modifiercompte use the same field ids, so this serves both.
	 */
	private static void remplir(Activity a, String nom, String prenom, String mail) {
		((EditText) a.findViewById(R.id.editTextmonnom)).setText(nom);
		((EditText) a.findViewById(R.id.editTextmonprenom)).setText(prenom);
		((EditText) a.findViewById(R.id.editTextmonadressemail)).setText(mail);
	}

	/** Clicks the view and returns the dialog that follows. */
	private static AlertDialog clique(Activity a, int id) {
		// Taking the current dialog first makes nextDialog wait for a new one instead of returning
		// one shown by an earlier step.
		AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(id).performClick();
		return nextDialog(avant);
	}

	/** Clicks the button showing that text (bound by android:onClick). */
	private static void bouton(Activity a, int texte) {
		ArrayList<View> v = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(v, a.getString(texte), View.FIND_VIEWS_WITH_TEXT);
		// The first view showing that text is clicked; with none, get(0) throws.
		v.get(0).performClick();
	}

	private static Bitmap badge(Activity a, int id) {
		// Assumes the badge holds a BitmapDrawable; any other drawable throws ClassCastException.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	private static void estGalerie(Bitmap b) {
		assertEquals(150, b.getWidth());
		// Pixel (10, 10) lies inside both the 150-wide gallery image and the 40x40 contact photo.
		assertEquals(Color.RED, b.getPixel(10, 10));
	}

	private static void estContact(Bitmap b) {
		assertEquals(40, b.getWidth());
		assertEquals(Color.BLUE, b.getPixel(10, 10));
	}

	private static String texte(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void identite(String code, String mail, String nom, String prenom) {
		// The four values Global keeps for the account: code, mail, surname and first name.
		assertEquals(code, app.getmycodeuser());
		assertEquals(mail, app.getmyiduser());
		assertEquals(nom, app.getmyusernom());
		assertEquals(prenom, app.getmyuserprenom());
	}

	@Test
	public void creerUnCompte() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// With no account stored, the account button opens the intro.
		main.get().findViewById(R.id.imageButtonmoncompte).performClick();
		IntroCreermoncompte intro = suivant(main.get(), IntroCreermoncompte.class);
		intro.findViewById(R.id.Buttongocreercompte).performClick();
		assertTrue(intro.isFinishing());
		Creermoncompte cr = suivant(intro, Creermoncompte.class);

		bouton(cr, R.string.Ajouterlaphotocarnetadresse);
		Intent pick = shadowOf(cr).getNextStartedActivity();
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// Hands the picker back the contact URI, which makes the screen read the photo from the
		// Contacts provider.
		shadowOf(cr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		estContact(badge(cr, R.id.quickContactBadge1));

		remplir(cr, "Durand", "Paul", "paul@example.org");
		AlertDialog d = clique(cr, R.id.buttonOk);
		// The code only exists once the server has answered, so it is read after the dialog
		// appears.
		String code = app.getmycodeuser();
		assertEquals(cr.getString(R.string.creationcompteok) + "\n" + cr.getString(R.string.moncode) + " : " + code,
				message(d));
		identite(code, "paul@example.org", "Durand", "Paul");
		assertEquals(contact, app.getmyuserphotoUri());
		// The server lists mail, surname and first name one per line for that code.
		assertEquals("paul@example.org\nDurand\nPaul", post(app.FINDUSER_URI, "mon_code", code));
		// The positive button closes the form and opens Moncompte.
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(cr.isFinishing());
		suivant(cr, Moncompte.class);
		main.pause();
	}

	@Test
	public void activerUnCompteParSonCode() throws Exception {
		String code = account("Petit", "Luc", "luc@example.org");
		IntroCreermoncompte intro = Robolectric.buildActivity(IntroCreermoncompte.class).setup().get();
		intro.findViewById(R.id.buttongoactivercompte).performClick();
		assertTrue(intro.isFinishing());
		activeruncompte ac = suivant(intro, activeruncompte.class);
		((EditText) ac.findViewById(R.id.editTextmonadressemailaactiver)).setText(code);
		AlertDialog d = clique(ac, R.id.ButtonActiver);
		assertEquals(ac.getString(R.string.compteactiver), message(d));
		identite(code, "luc@example.org", "Petit", "Luc");
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(ac.isFinishing());
		suivant(ac, Moncompte.class);
	}

	@Test
	public void monCompteAvecSonBadge() {
		// Storing the identity before MainActivity starts makes the account button open Moncompte
		// instead of the intro.
		MainActivity.saveArrayiduser(app, "530271", "ines@example.org", "Garnier", "Inès", galerie);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.imageButtonmoncompte).performClick();
		ActivityController<Moncompte> mc = lance(main.get(), Moncompte.class);
		Moncompte m = mc.get();
		assertEquals("Garnier", texte(m, R.id.textnom));
		assertEquals("Inès", texte(m, R.id.textprenom));
		assertEquals("ines@example.org", texte(m, R.id.textmail));
		assertEquals(m.getString(R.string.moncode) + " : 530271", texte(m, R.id.TextViewmoncode));
		estGalerie(badge(m, R.id.quickContactBadge2));
		main.pause();

		app.setmyuserphotoUri(contact);
		// The badge is expected to be read again on resume, so pause then resume shows the new
		// photo URI.
		mc.pause().resume();
		estContact(badge(m, R.id.quickContactBadge2));
		// With no photo URI the badge falls back to the defaut_badge drawable, compared pixel by
		// pixel.
		app.setmyuserphotoUri(null);
		mc.pause().resume();
		assertTrue(BitmapFactory.decodeResource(m.getResources(), R.drawable.defaut_badge)
				.sameAs(badge(m, R.id.quickContactBadge2)));
	}

	@Test
	public void modifierMonCompte() throws Exception {
		String code = account("Roux", "Anne", "anne@example.org");
		// Puts the server account on this phone so modifiercompte opens prefilled.
		app.setmyiduser(code, "anne@example.org", "Roux", "Anne");
		ActivityController<Moncompte> mc = Robolectric.buildActivity(Moncompte.class).setup();
		mc.get().findViewById(R.id.ButtonModifier).performClick();
		modifiercompte mod = suivant(mc.get(), modifiercompte.class);
		assertEquals("Roux", ((EditText) mod.findViewById(R.id.editTextmonnom)).getText().toString());

		bouton(mod, R.string.Ajouterlaphotogalerie);
		Intent pick = shadowOf(mod).getNextStartedActivity();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(mod).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galerie));
		estGalerie(badge(mod, R.id.quickContactBadge1));
		// Each picked photo is stored in Global at once, before OK is pressed.
		assertEquals(galerie, app.getmyuserphotoUri());
		bouton(mod, R.string.Ajouterlaphotocarnetadresse);
		pick = shadowOf(mod).getNextStartedActivity();
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		shadowOf(mod).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		estContact(badge(mod, R.id.quickContactBadge1));
		assertEquals(contact, app.getmyuserphotoUri());

		remplir(mod, "Roux-Blanc", "Anne", "anne.roux@example.org");
		AlertDialog d = clique(mod, R.id.buttonOk);
		assertEquals(mod.getString(R.string.majcompteok), message(d));
		identite(code, "anne.roux@example.org", "Roux-Blanc", "Anne");
		assertEquals("anne.roux@example.org\nRoux-Blanc\nAnne", post(app.FINDUSER_URI, "mon_code", code));
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(mod.isFinishing());
		// Moncompte shows the new surname after resuming.
		mc.pause().resume();
		assertEquals("Roux-Blanc", texte(mc.get(), R.id.textnom));
	}

	@Test
	public void supprimerApresOuiNon() throws Exception {
		String code = account("Blanc", "Eva", "eva@example.org");
		app.setmyiduser(code, "eva@example.org", "Blanc", "Eva");
		Moncompte m = Robolectric.buildActivity(Moncompte.class).setup().get();
		AlertDialog q = clique(m, R.id.buttonsupprimercompte);
		assertEquals(m.getString(R.string.confirmesupprimercompte), message(q));
		// No keeps the account both on the phone and on the server.
		click(q, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(code, app.getmycodeuser());
		assertEquals("eva@example.org\nBlanc\nEva", post(app.FINDUSER_URI, "mon_code", code));

		q = clique(m, R.id.buttonsupprimercompte);
		// Clicked directly, not through click, because the next dialog only comes after the server
		// reply, which nextDialog(q) waits for.
		q.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog d = nextDialog(q);
		assertEquals(m.getString(R.string.comptesupprimer), message(d));
		identite("", "", "", "");
		// The server answers -1 for a code it no longer knows.
		assertEquals("-1", post(app.FINDUSER_URI, "mon_code", code));
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
	}

	@Test
	public void formulairesVerifiesAvantEnvoi() {
		Creermoncompte cr = Robolectric.buildActivity(Creermoncompte.class).setup().get();
		// Set after Creermoncompte is built but before modifiercompte, which needs an account to
		// prefill.
		app.setmyiduser("604418", "noe@example.org", "Faure", "Noé");
		modifiercompte mod = Robolectric.buildActivity(modifiercompte.class).setup().get();
		for (Activity a : new Activity[] { cr, mod }) {
			remplir(a, "Faure", "Noé", "noe@example");
			assertEquals(a.getString(R.string.emailinvalide), message(clique(a, R.id.buttonOk)));
			remplir(a, "", "Noé", "noe@example.org");
			assertEquals(a.getString(R.string.toutleschamprenseignes), message(clique(a, R.id.buttonOk)));
			remplir(a, "Faure", "", "noe@example.org");
			assertEquals(a.getString(R.string.toutleschamprenseignes), message(clique(a, R.id.buttonOk)));
		}
		// None of the rejected forms reached the phone's stored identity.
		identite("604418", "noe@example.org", "Faure", "Noé");
	}

	@Test
	public void refusDuServeur() throws Exception {
		// The mail is already taken, so creating with it is refused.
		account("Faure", "Noé", "noe@example.org");
		Creermoncompte cr = Robolectric.buildActivity(Creermoncompte.class).setup().get();
		remplir(cr, "Faure", "Noé", "noe@example.org");
		assertEquals(cr.getString(R.string.creationcompteimpossiblemail), message(clique(cr, R.id.buttonOk)));
		identite("", "", "", "");

		activeruncompte ac = Robolectric.buildActivity(activeruncompte.class).setup().get();
		((EditText) ac.findViewById(R.id.editTextmonadressemailaactiver)).setText("999");
		assertEquals(ac.getString(R.string.compteinvalide), message(clique(ac, R.id.ButtonActiver)));
		identite("", "", "", "");
		((EditText) ac.findViewById(R.id.editTextmonadressemailaactiver)).setText(account("Petit", "", "luc@example.org"));
		assertEquals(ac.getString(R.string.erreurreseau), message(clique(ac, R.id.ButtonActiver)));
		identite("", "", "", "");

		String code = account("Roux", "Anne", "anne@example.org");
		app.setmyiduser(code, "anne@example.org", "Roux", "Anne");
		modifiercompte mod = Robolectric.buildActivity(modifiercompte.class).setup().get();
		// Changing to a mail already used by another account is refused and the stored identity
		// stays.
		remplir(mod, "Roux", "Anne", "noe@example.org");
		assertEquals(mod.getString(R.string.creationcompteimpossiblemail), message(clique(mod, R.id.buttonOk)));
		identite(code, "anne@example.org", "Roux", "Anne");

		// The account is deleted on the server first, so deleting it from the phone meets an
		// unknown code and keeps the local identity.
		post(app.DELETEUSER_URI, "mon_code", code);
		Moncompte m = Robolectric.buildActivity(Moncompte.class).setup().get();
		AlertDialog q = clique(m, R.id.buttonsupprimercompte);
		q.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(m.getString(R.string.compteinvalide), message(nextDialog(q)));
		identite(code, "anne@example.org", "Roux", "Anne");
	}

	/** Clicks ok, leaves by Home before the reply and checks that no dialog follows it. */
	private static void partAvantLaReponse(Activity a, View ok) {
		AlertDialog avant = ShadowAlertDialog.getLatestAlertDialog();
		// Home is pressed right after OK, before the main looper has run the reply.
		ok.performClick();
		a.findViewById(R.id.buttonHome).performClick();
		// The loading view going away marks the request as finished.
		waitFor(() -> a.findViewById(R.id.loadingview).getVisibility() == View.GONE);
		// The dialog is unchanged: a screen left before the reply shows no dialog for it.
		assertEquals(avant, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void quitteAvantLaReponse() {
		Creermoncompte cr = Robolectric.buildActivity(Creermoncompte.class).setup().get();
		remplir(cr, "Faure", "Noé", "noe@example.org");
		partAvantLaReponse(cr, cr.findViewById(R.id.buttonOk));
		// The request still took effect even though the screen was left, so the code is stored.
		String code = app.getmycodeuser();
		identite(code, "noe@example.org", "Faure", "Noé");

		modifiercompte mod = Robolectric.buildActivity(modifiercompte.class).setup().get();
		remplir(mod, "Faure", "Noé", "noe.faure@example.org");
		partAvantLaReponse(mod, mod.findViewById(R.id.buttonOk));
		identite(code, "noe.faure@example.org", "Faure", "Noé");

		// Uses the identity the two previous steps stored, and deleting it is still applied after
		// leaving.
		Moncompte m = Robolectric.buildActivity(Moncompte.class).setup().get();
		partAvantLaReponse(m, clique(m, R.id.buttonsupprimercompte).getButton(DialogInterface.BUTTON_POSITIVE));
		identite("", "", "", "");
	}

	@Test
	public void erreurReseau() {
		// With the server stopped every request of the screens fails to connect.
		server.stop();
		String reseau = app.getString(R.string.erreurreseau);
		Creermoncompte cr = Robolectric.buildActivity(Creermoncompte.class).setup().get();
		remplir(cr, "Faure", "Noé", "noe@example.org");
		assertEquals(reseau, message(clique(cr, R.id.buttonOk)));
		identite("", "", "", "");

		activeruncompte ac = Robolectric.buildActivity(activeruncompte.class).setup().get();
		((EditText) ac.findViewById(R.id.editTextmonadressemailaactiver)).setText("604418");
		assertEquals(reseau, message(clique(ac, R.id.ButtonActiver)));
		identite("", "", "", "");

		app.setmyiduser("604418", "noe@example.org", "Faure", "Noé");
		modifiercompte mod = Robolectric.buildActivity(modifiercompte.class).setup().get();
		remplir(mod, "Faure", "Noé", "noe.faure@example.org");
		assertEquals(reseau, message(clique(mod, R.id.buttonOk)));

		Moncompte m = Robolectric.buildActivity(Moncompte.class).setup().get();
		AlertDialog q = clique(m, R.id.buttonsupprimercompte);
		q.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(reseau, message(nextDialog(q)));
		// A failed deletion leaves the phone's account in place.
		identite("604418", "noe@example.org", "Faure", "Noé");
	}

	/** Contacts that keep the last cursor they answered. */
	public static class Suivis extends Contacts {
		/**
		 * Static, so the test can reach the cursor the provider instance handed out.
		 */
		static Cursor dernier;

		public Cursor query(Uri uri, String[] colonnes, String selection, String[] args, String ordre) {
			return dernier = super.query(uri, colonnes, selection, args, ordre);
		}
	}

	@Test
	public void curseurEtFichierFermes() throws Exception {
		Robolectric.setupContentProvider(Suivis.class, "images");
		app.rotatebm(BitmapFactory.decodeFile(galerie.getPath()), Uri.parse("content://images/1"));
		assertTrue(Suivis.dernier.isClosed());

		// Counts the process's open file descriptors through the Linux /proc file system.
		String[] ouverts = new File("/proc/self/fd").list();
		for (int i = 0; i < 20; i++)
			assertTrue(app.Enregistrerfichiergroupe("amis", new ArrayList<String>()));
		// Twenty saves that each left a file open would add 20, past the allowance of 10 for
		// descriptors opened elsewhere.
		assertTrue(new File("/proc/self/fd").list().length < ouverts.length + 10);
	}

	@Test
	public void tailleDEchantillonSelonLePetitCote() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Each row is width, height and the expected sample size for a 100x100 request: 3000x2000
		// and its rotation both give 20, 2000 divided by 100, so orientation does not matter;
		// 250x150 gives 2, and 100x80, below the request, gives 1.
		int[][] cas = { { 3000, 2000, 20 }, { 2000, 3000, 20 }, { 250, 150, 2 }, { 100, 80, 1 } };
		for (int[] c : cas) {
			o.outWidth = c[0];
			o.outHeight = c[1];
			assertEquals(c[2], Global.calculateInSampleSize(o, 100, 100));
		}
	}
}
