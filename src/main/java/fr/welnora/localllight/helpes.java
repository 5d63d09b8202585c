/*
 * Help screen of help, showing the Spanish page of the assets.
 */
package fr.welnora.localllight;

public class helpes extends help {

	@Override
	protected String page() {
		return "ayuda_es.html";
	}
}
