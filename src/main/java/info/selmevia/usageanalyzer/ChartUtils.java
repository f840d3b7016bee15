/*
 * Sums app usage durations by hour of day or day of week and draws the sums as a bar chart with
 * MPAndroidChart. hourlyTotals and hourWeekdayTotals read the week's usage events through
 * UsageStatsHelper. They read them only while BGService.mainActivityShown is set; otherwise they
 * return empty tables. buildBarData turns an hour or weekday table into ordered bar entries and
 * stores each bar's text label in the entry's data. showChart feeds that data set to a BarChart.
 * Its x-axis formatter then finds each label again by matching the axis value to an entry's x.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class ChartUtils {
    /**
     * Returns null when totals is null. Type 0 yields 24 bars and type 1 yields 7 bars; any other
     * type yields a set with no entries. Each bar's x is its position j, counting from 0, not its
     * hour or day, so showChart's x-axis formatter must read the label from the entry data. A key
     * missing from totals still gets a bar, with height 0.
     */
    public static BarDataSet buildBarData(Context context, int color, int valueTextSize, Hashtable<Integer, Long> totals, int type){
        if(totals!=null) {
            ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
            int startHour = 0;
            int endHour = 24;
            // For type 0 the first loop runs i from 4 to 23 at x 0..19 and the second runs i from
            // 0 to 3 at x 20..23. The endHour of 8 set for type 1 is not read by the weekday loop.
            if (type == 0) {
                startHour = 4;
            } else if (type == 1) {
                startHour = 1;
                endHour = 8;
            }
            int j = 0;
            if (type == 0) {
                // hours from 4:00 up to 23:00, then 0:00 up to 3:00
                for (int i = startHour; i != endHour; i++, j++) {
                    if (totals.containsKey(i)) {
                        long l = totals.get(i);
                        // The label is the hour followed by ":00", so hour 13 becomes a bar at x 9
                        // labelled "13:00".
                        entries.add(new BarEntry(j, l, i + ":00"));
                    } else {
                        entries.add(new BarEntry(j, 0, i + ":00"));
                    }
                }
                for (int i = 0; i != startHour; i++, j++) {
                    if (totals.containsKey(i)) {
                        long l = totals.get(i);
                        entries.add(new BarEntry(j, l, i + ":00"));
                    } else {
                        entries.add(new BarEntry(j, 0, i + ":00"));
                    }
                }
            } else if (type == 1) {
                // days of week, keyed by Calendar.DAY_OF_WEEK (1..7)
                for (int i = 0; i != 7; i++, j++) {
                    int day = i + 1;
                    if (totals.containsKey(day)) {
                        long l = totals.get(day);
                        // Sunday (DAY_OF_WEEK 1) lands at x 0 and Saturday (7) at x 6, each
                        // labelled with weekdayLabel's localized name.
                        entries.add(new BarEntry(j, l, ChartUtils.weekdayLabel(context, day)));
                    } else {
                        entries.add(new BarEntry(j, 0, ChartUtils.weekdayLabel(context, day)));
                    }
                }
            }

            BarDataSet ds = new BarDataSet(entries, "");
            ds.setColor(color);
            ds.setValueTextSize(valueTextSize);
            ds.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter());

            // maxVal is the largest value over every key in totals, whether or not that key got a
            // bar above.
            long maxVal = 0L;
            for (Integer key : totals.keySet()) {
                long val = totals.get(key);
                if (val > maxVal) maxVal = val;
            }
            // This later setValueFormatter call is the one in effect. BlankValueFormatter returns
            // an empty string for every value, so the bars carry no value text.
            ds.setValueFormatter(new ChartUtils.BlankValueFormatter(maxVal));
            return ds;
        }
        return null;
    }

    /**
     * Maps Calendar.SUNDAY..SATURDAY (1..7) to string resources. Any other number, or an exception
     * from the resource lookup, gives an empty string.
     */
    private static String weekdayLabel(Context context, int calendarDayOfWeek) {
        try {
            switch (calendarDayOfWeek) {
                case Calendar.MONDAY:
                    return context.getString(R.string.mon);
                case Calendar.TUESDAY:
                    return context.getString(R.string.tue);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.wed);
                case Calendar.THURSDAY:
                    return context.getString(R.string.thu);
                case Calendar.FRIDAY:
                    return context.getString(R.string.fri);
                case Calendar.SATURDAY:
                    return context.getString(R.string.sat);
                case Calendar.SUNDAY:
                    return context.getString(R.string.sun);
            }
        } catch (Exception ex) {
            return "";
        }
        return "";
    }

    /**
     * Adds up ue.duration for each bucket of the event timestamp. Type 0 buckets by hour of day
     * (0..23); every other type buckets by DAY_OF_WEEK (1..7).
     */
    public static Hashtable<Integer, Long> hourlyTotals(Context context, String packageName, int type){
        Hashtable<Integer, Long> totals = new Hashtable<Integer, Long>();

        List<UsageEntry> events;
        // While the main activity is not marked shown, no events are read and the method returns
        // an empty table.
        if(BGService.mainActivityShown) {
            events = UsageStatsHelper.getAppsEventsWeek(context, packageName, false, AppSettings.includeUninstalledAppsDefault, AppSettings.includeSystemAppsDefault);
        }else{
            events = new ArrayList<UsageEntry>();
        }

        totals.clear();
        for (int i = 0; i != events.size(); i++) {
            UsageEntry ue = events.get(i);
            long eventTime = ue.event.getTimeStamp();
            Calendar c = Calendar.getInstance();
            // Calendar.getInstance uses the default time zone and locale, so the hour and day
            // buckets follow the device's local time.
            c.setTimeInMillis(eventTime);

            if (type == 0) {
                // An event at 14:35 with a duration of 60000 adds 60000 to key 14. Later events in
                // the same hour add to that sum.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                if (!totals.containsKey(hour)) {
                    // no key
                    totals.put(hour, ue.duration);
                } else {
                    // has key
                    long l = totals.get(hour);
                    l += ue.duration;
                    totals.put(hour, l);
                }
            } else {
                // Here the key is the raw DAY_OF_WEEK, with Sunday as 1 and Saturday as 7, which
                // matches the keys buildBarData looks up for type 1.
                int day = c.get(Calendar.DAY_OF_WEEK);
                if (!totals.containsKey(day)) {
                    // no key
                    totals.put(day, ue.duration);
                } else {
                    // has key
                    long l = totals.get(day);
                    l += ue.duration;
                    totals.put(day, l);
                }
            }
        }

        return totals;
    }

    /**
     * Same bucketing as hourlyTotals, but the key is "day-hour", with the day counted from Monday
     * (0) as the distribution grid's rows are. An event on Monday at 9:xx goes to "0-9".
     */
    public static Hashtable<String, Long> hourWeekdayTotals(Context context, String packageName, int type){
        Hashtable<String, Long> totals = new Hashtable<String, Long>();

        List<UsageEntry> events;
        if(BGService.mainActivityShown) {
            events = UsageStatsHelper.getAppsEventsWeek(context, packageName, false, AppSettings.includeUninstalledAppsDefault, AppSettings.includeSystemAppsDefault);
        }else{
            events = new ArrayList<UsageEntry>();
        }

        totals.clear();
        for (int i = 0; i != events.size(); i++) {
            UsageEntry ue = events.get(i);
            long eventTime = ue.event.getTimeStamp();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(eventTime);

            // Shifts DAY_OF_WEEK so Monday is 0. Monday (2) gives (2+5)%7 = 0, Saturday (7) gives
            // 12%7 = 5 and Sunday (1) gives 6%7 = 6.
            int day = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int hour = c.get(Calendar.HOUR_OF_DAY);
            String dayHour = day + "-" + hour;
            if (!totals.containsKey(dayHour)) {
                // no key
                totals.put(dayHour, ue.duration);
            } else {
                // has key
                long l = totals.get(dayHour);
                l += ue.duration;
                totals.put(dayHour, l);
            }

        }

        return totals;
    }

    /**
     * Does nothing if chart, totals or context is null. For type 0, x labels are rotated 45
     * degrees. Only the right y axis is shown.
     */
    public static void showChart(final Context context, final BarChart chart, int color, int valueTextSize, Hashtable<Integer, Long> totals, final int type){
        if(chart==null) return;
        if(totals==null) return;
        if(context==null) return;

        // barData is final because the x-axis formatter below keeps a reference to it to look up
        // labels.
        final BarDataSet barData = buildBarData(context, color, valueTextSize, totals, type);
        chart.setData(new BarData(barData));

        Description d = new Description();
        d.setText("");
        chart.setDescription(d);

        Legend localLegend = chart.getLegend();
        localLegend.setEnabled(false);
        chart.setDrawValueAboveBar(true);
        chart.setScaleEnabled(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        if(type==0){
            xAxis.setLabelRotationAngle(45);
        }else{
            xAxis.setLabelRotationAngle(0);
        }
        xAxis.setTextSize(valueTextSize);

        YAxis axisLeft = chart.getAxisLeft();
        axisLeft.setDrawAxisLine(true);
        axisLeft.setDrawGridLines(false);
        axisLeft.setAxisMinimum(0);
        // The left axis is set up but disabled, so the right axis carries the duration labels.
        axisLeft.setEnabled(false);


        YAxis axisRight = chart.getAxisRight();
        axisRight.setDrawAxisLine(true);
        axisRight.setDrawGridLines(false);
        axisRight.setAxisMinimum(0);
        axisRight.setEnabled(true);
        // Asks for about three ticks on the right axis, each formatted as a duration by the
        // formatter below.
        axisRight.setLabelCount(3);
        axisRight.setTextSize(12);
        axisRight.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // A zero tick gets no label. Bar values are milliseconds, as the formatter takes.
                if(value==0){
                    return "";
                }else{
                    return AppUtils.formatDuration(context, (long)value);
                }
            }
        });

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Each label request scans every entry for one whose x equals the axis value
                // exactly. For type 0 the bar at x 0 holds "4:00" and gets no label, so that
                // request falls through to the empty string.
                for (int i = 0; i != barData.getEntryCount(); i++) {
                    BarEntry be = barData.getEntryForIndex(i);
                    if(type==0) {
                        // hour
                        if (value == be.getX() && be.getData() != null){
                            String label = be.getData().toString();
                            if(label.equals("4:00")){
                                // the 4:00 label is not shown
                            }else {
                                return be.getData().toString();
                            }
                        }
                    }else{
                        if (value == be.getX() && be.getData() != null) return be.getData().toString();
                    }
                }

                return "";
            }
        });

        chart.setScaleEnabled(false);
        // Redraws the chart with the new data and axis settings.
        chart.invalidate();
    }

    /**
     * Labels a bar only when its value equals timeValue exactly. A zero value or a zero timeValue
     * gives no text. If the formatted time begins with "00:", those three characters are dropped,
     * so "00:12:30" becomes "12:30".
     */
    public static class TimeLabelFormatter implements IValueFormatter {
        long timeValue = 0;
        public TimeLabelFormatter(long timeValue){
            this.timeValue = timeValue;
        }
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if(value == 0 || this.timeValue==0) return "";
            if (value == this.timeValue) {
                String s = AppUtils.formatTimeLabel(this.timeValue);
                s = s.startsWith("00:") == true ? s.substring(3) : s;
                return s;
            } else {
                return "";
            }
        }
    }

    /**
     * Returns an empty string for every value, whatever maxValue the constructor stored.
     */
    public static class BlankValueFormatter implements IValueFormatter {
        long maxValue = 0;
        public BlankValueFormatter(long maxValue){
            this.maxValue = maxValue;
        }
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }

}
