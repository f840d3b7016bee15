/*
 * Holds three string fields for an app, each starting as an empty string.
 */
package info.selmevia.usageanalyzer;

public class AppInfo {
    public String label = "";
    public String packageName = "";
    public String category = "";
}
