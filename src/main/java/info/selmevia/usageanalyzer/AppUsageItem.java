/*
 * Plain data holder with public fields, filled by the usage screens. Text fields start empty,
 * counters start at zero, both app-type flags start false and hasAppInfo starts true.
 */
package info.selmevia.usageanalyzer;

/**
 * One app of the usage lists, also handed to the app summary through App.summaryItem. Times are
 * milliseconds except usageSeconds.
 */
public class AppUsageItem {

    public String packageName = "";
    public String appName = "";
    public String sortName = "";
    /** foreground time in ms */
    public long usageTime = 0;
    /** foreground time in whole seconds, unscaled */
    public long usageSeconds = 0;
    public long lastTimeUsed = 0;
    public long firstTimeStamp = 0;
    public long lastTimeStamp = 0;
    public String usageTimeText = "";
    public String lastUsedText = "";
    public boolean userApp = false;
    public boolean systemApp = false;
    public boolean hasAppInfo = true;

    public AppUsageItem() {
    }
}
