/*
 * Mutable record for one usage entry: the source UsageEvents.Event plus package, times, duration,
 * configuration and a count starting at 1.
 */
package info.selmevia.usageanalyzer;

import android.app.usage.UsageEvents;
import android.content.res.Configuration;

public class UsageEntry {
    public UsageEvents.Event event;


    long duration = 0;
    String packageName = "";
    String className = "";
    String label = "";
    String title = "";
    long endTime = 0;
    long startTime = 0;
    Configuration configuration = null;
    int count = 1;
}
