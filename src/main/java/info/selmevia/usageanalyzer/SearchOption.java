/*
 * Holds search text, a count, and system-inclusion and enabled switches.
 */
package info.selmevia.usageanalyzer;

class SearchOption {
	String text = "";
	int count = 0;
	boolean includeSystem = false;
	boolean enabled = true;
}
