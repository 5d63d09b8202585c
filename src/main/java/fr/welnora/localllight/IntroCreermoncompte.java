package fr.welnora.localllight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shown when the account button is pressed without an account: create a new account or activate
 * an existing one by its code. The intro closes itself so the account flow ends on Moncompte.
 */
public class IntroCreermoncompte extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introcreeruncompte);

		Button Buttongocreercompte = (Button) findViewById(R.id.Buttongocreercompte);
		Buttongocreercompte.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// finish() right after startActivity takes the intro off the back stack, so going
				// back from the account screen does not return here.
				startActivity(new Intent(v.getContext(), Creermoncompte.class));
				finish();
			}
		});

		Button buttongoactivercompte = (Button) findViewById(R.id.buttongoactivercompte);
		buttongoactivercompte.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), activeruncompte.class));
				finish();
			}
		});

		Button ButtonHome = (Button) findViewById(R.id.buttonHome);
		ButtonHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Home only closes this screen; nothing about the account changes.
				finish();
			}
		});
	}
}
