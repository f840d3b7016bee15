/*
 * Plain holder pairing a time window and label with a stats bucket.
 */
package info.selmevia.usageanalyzer;

import android.app.usage.NetworkStats;

import java.util.Calendar;

public class NetworkUsageRecord {
    long startTime, endTime;
    String label = "";
    NetworkStats.Bucket bucket;
    Calendar calendar;

}
