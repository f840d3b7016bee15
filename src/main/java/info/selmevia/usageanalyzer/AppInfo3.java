/*
 * Mutable per-app record: label, package, version, installer, data and cache sizes, directories
 * and uid.
 */
package info.selmevia.usageanalyzer;

public class AppInfo3 {
	public AppInfo3() {

	}

	String label = "";
	String packageName = "";
	String versionName = "";
	String installer = "";
	long dataSize = 0;
	long cacheSize = 0;
	String sourceDir = "";
	String dataDir = "";
	public int uid = 0;
}
