/*
 * Holds one app's display name, usage time and package information.
 */
package info.selmevia.usageanalyzer;

import android.content.pm.ApplicationInfo;

public class AppUsageEntry {
    String appName = ""; 
    int    usageTime = -99999;
    
    ApplicationInfo applicationInfo;
}
