/*
 * Plain holder for one app's names, class, label and last-used time.
 */
package info.selmevia.usageanalyzer;

public class UsageInfo {
    String appName = "";
    String packageName = "";
    long lastTimeUsed = 0L;
    String className = "";
    String label = "";
}
