/*
 * Turns call totals into a bar data set. Weekdays are passed to ChartUtils, while hours are laid
 * out here with the night hours moved to the end.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Bar data of the call distribution chart. Totals are call seconds keyed by hour 0..23 (mode 0)
 * or by Calendar.DAY_OF_WEEK (mode 1).
 */
public class ChartHelper {

    public static BarDataSet createDistributionDataSet(Context context, int color, int textSizePx, int mode, Hashtable<Integer, Long> totals) {
        // weekdays come out the same as the app usage chart
        if (mode != 0) {
            return ChartUtils.buildBarData(context, color, textSizePx, totals, mode);
        }
        // hours from 5:00 up to 23:00, then 0:00 up to 4:00
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        for (int j = 0; j != 24; j++) {
            // Example: j 0 gives hour 5, j 18 gives 23, j 19 wraps to 0 and j 23 gives 4. Each
            // bar's x is j, its label is the hour, and an hour with no calls gets a zero bar.
            int hour = (j + 5) % 24;
            Long total = totals.get(hour);
            entries.add(new BarEntry(j, total == null ? 0 : total, hour + ":00"));
        }
        BarDataSet ds = new BarDataSet(entries, "");
        ds.setColor(color);
        ds.setValueTextSize(textSizePx);
        ds.setValueFormatter(new ChartUtils.BlankValueFormatter(0));
        return ds;
    }
}
