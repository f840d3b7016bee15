/*
 * Holds one package's total time, launch count and first and last timestamps.
 */
package info.selmevia.usageanalyzer;

public class UsageStats2 {
    public String packageName;
    public long totalTime = 0L;
    public long launchCount = 0L;
    public String appName;
    public long firstTimeStamp;
    public long lastTimeStamp;
}
