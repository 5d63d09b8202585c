package fr.welnora.localllight;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Help screen: the WebView shows the help page of the assets; helpeng and helpes only name
 * their own page.
 */
public class help extends Activity {

	// page d'aide en français
	protected String page() {
		return "aide_fr.html";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		WebView webView1 = (WebView) findViewById(R.id.webView1);
		// page() is resolved in the subclass, so helpeng and helpes reuse this layout and only
		// change the asset file.
		webView1.loadUrl("file:///android_asset/" + page());
	}
}
