/*
 * Reads the call-log rows of one number from the start of the configured range and adds their
 * durations into buckets, by hour of day or by day of week. It then hands those buckets to
 * ChartUtils in milliseconds. buildCallTotals runs first, and its result is what renderChart
 * takes.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.github.mikephil.charting.charts.BarChart;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * Call duration distribution of one number, drawn like the app usage distribution.
 */
public class CallChartHelper {

    /**
     * Sums the call seconds of number over the call log range of the list, keyed by hour 0..23
     * (mode 0) or by Calendar.DAY_OF_WEEK (any other mode).
     */
    public static Hashtable<Integer, Long> buildCallTotals(Context context, String number, int mode) {
        Hashtable<Integer, Long> totals = new Hashtable<Integer, Long>();
        int days = 0;
        // A range that matches no case leaves days at 0, so from stays 0 and every call after the
        // epoch is counted.
        switch (AppSettings.callQueryRangeDefault) {
            case CallLogFragment.RANGE_WEEK:
                days = -7;
                break;
            case CallLogFragment.RANGE_TWO_WEEKS:
                days = -14;
                break;
            case CallLogFragment.RANGE_MONTH:
                days = -30;
                break;
            case CallStatFragment.RANGE_YEAR:
                days = -365;
                break;
        }
        long from = 0;
        if (days != 0) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DAY_OF_YEAR, days);
            from = now.getTimeInMillis();
        }

        Cursor cursor = null;
        try {
            String[] columns = {CallLog.Calls.DATE, CallLog.Calls.DURATION};
            String[] args = {from + "", number};
            // The start time and the number are both bound as text, and the number has to equal
            // the stored value exactly, so a differently formatted number does not match.
            cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns, CallLog.Calls.DATE + " > ? AND number = ?", args, null);
            while (cursor != null && cursor.moveToNext()) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(cursor.getLong(0));
                // Example: a 90 s call at 14:30 adds 90 to key 14 in mode 0; in mode 1 it adds 90
                // to Calendar.TUESDAY if that day was a Tuesday.
                int key = (mode == 0) ? c.get(Calendar.HOUR_OF_DAY) : c.get(Calendar.DAY_OF_WEEK);
                Long sum = totals.get(key);
                totals.put(key, (sum == null ? 0 : sum) + cursor.getLong(1));
            }
        } catch (Exception e) {
            // A failing query is printed, and the totals gathered so far are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totals;
    }

    /**
     * Draws the totals (seconds) with ChartUtils.showChart, which takes milliseconds.
     */
    public static void renderChart(Context context, BarChart chart, int color, int textSize, Hashtable<Integer, Long> totals, String label, int mode) {
        if (totals == null) {
            return;
        }
        Hashtable<Integer, Long> millis = new Hashtable<Integer, Long>();
        for (Integer key : totals.keySet()) {
            // For example, 90 s becomes 90000 ms.
            millis.put(key, totals.get(key) * 1000L);
        }
        ChartUtils.showChart(context, chart, color, textSize, millis, mode);
    }
}
