/*
 * Holds one app's foreground totals per day, week and month; rank starts at -1.
 */
package info.selmevia.usageanalyzer;

public class UsageRecord3 {
    public int rank = -1;
    public String appName = "";
    public String packageName;
    public long totalForeground;
    public long dailyTime;
    public long weeklyTime;
    public long monthlyTime;
    public long lastUsed;
    public String category = "";
}
