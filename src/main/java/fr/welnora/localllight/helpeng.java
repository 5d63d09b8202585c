/*
 * Help screen of help, showing the English page of the assets.
 */
package fr.welnora.localllight;

public class helpeng extends help {

	@Override
	protected String page() {
		return "help_en.html";
	}
}
