/*
 * Runs as a sticky background service that holds app-wide state in static fields and draws
 * home-screen widget charts. onCreate stores the service as appContext and instance, loads
 * settings, records usage-access support, registers a screen on/off receiver, refreshes all
 * widgets and schedules a periodic update job; each start command can also open the main activity.
 * The static helpers build widget RemoteViews by laying out a BarChart or PieChart off-screen and
 * copying it into a bitmap. Other helpers poll for granted permissions on a background task before
 * reopening the main activity, and resolve the SIM subscriber id from settings and the telephony
 * service. The helpers that read appContext do nothing until onCreate has set it.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

public class BGService extends Service {
    private static final int WIDGET_JOB_ID = 10001;

    public static boolean isEnabled = true;
    /**
     * Id of the periodic widget job; scheduleUpdateJob cancels this id before scheduling again, so
     * repeated calls keep a single job registered under it.
     */
    public static final int UPDATE_JOB_ID = 10001;
    public static final int ALT_JOB_ID = 10002;


    /**
     * Set to the service itself in onCreate and left set by onDestroy; the permission-polling
     * helpers, recheckUsageAccess and onConfigurationChanged use it as their context and skip
     * their work while it is null.
     */
    public static Context appContext;
    /**
     * Taken from the boolean "startbyuser" extra on each start command; a null intent resets it to
     * false.
     */
    public boolean startedByUser = false;

    /**
     * Set true in onCreate and on every start command, false in onDestroy.
     */
    public static boolean serviceRunning;
    /**
     * Written only by checkUsageAccess: true when AppUtils reports usage access as supported and
     * an activity also resolves the usage-access settings intent.
     */
    public static boolean usageAccessGranted;
    public static boolean hasInterfaceStats;
    public static boolean hasAccessibleSettings;


    /**
     * When false, both chart builders skip the usage queries and draw from empty lists, which
     * yields an empty bar chart and a grey placeholder pie.
     */
    public static boolean hasUsageData;
    public static boolean isPermissionRequested;


    /**
     * Points at the live service between onCreate and onDestroy, null otherwise.
     */
    public static BGService instance;

    /**
     * One receiver object is registered under both the screen-on and screen-off filters, so a
     * single unregisterReceiver call in unregisterScreenReceiver removes both registrations.
     */
    private ScreenReceiver screenReceiver;
    private IntentFilter screenOnFilter;
    private IntentFilter screenOffFilter;

    public static boolean mainActivityShown = false;

    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("M\u6708dd\u65e5");

    /**
     * Bucket modes for the bar chart. MODE_HOURLY keys durations by hour of day (0 to 23) and
     * MODE_WEEKDAY by Calendar.DAY_OF_WEEK (1 for Sunday to 7 for Saturday); the bucketing loop
     * has no branch for MODE_DAILY, so that mode leaves the buckets empty.
     */
    public static final int MODE_HOURLY = 0;
    public static final int MODE_WEEKDAY = 1;
    public static final int MODE_DAILY = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void prepareState() {
    }

    /**
     * Returns true only when some activity handles ACTION_USAGE_ACCESS_SETTINGS; a null context, a
     * null PackageManager or any exception during resolution gives false.
     */
    private static boolean isUsageAccessIntentResolvable(Context context) {
        if (context == null)
            return false;

        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
                return false;
            ComponentName componentName = intent.resolveActivity(packageManager);
            return componentName != null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Refreshes the three capability flags at once; the usage-access part is delegated so it
     * follows the same rule as checkUsageAccess.
     */
    public static void refreshPermissionState(Context context) {
        hasInterfaceStats = IfaceStats.hasNetworkInterface();
        hasAccessibleSettings = AppUtils.hasAccessibleSettings(context);
        checkUsageAccess(context);
    }

    public static void checkUsageAccess(Context context) {
        usageAccessGranted = AppUtils.isUsageAccessSupported();

        // The intent is resolved only after the support check passes, so an unsupported platform
        // stays false without querying the PackageManager.
        if (usageAccessGranted)
            usageAccessGranted = isUsageAccessIntentResolvable(context);
    }

    /**
     * The package name is used both to look up the shared app's name and to build the store link.
     * A null context does nothing.
     */
    public static void shareApp(Context context, String packageName) {
        if (context != null) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            String appName = AppUtils.getAppName(context, packageName);

            String link = "https://play.google.com/store/apps/details?id=" + packageName;
            i.putExtra(Intent.EXTRA_SUBJECT, appName);
            i.putExtra(Intent.EXTRA_TEXT, link);
            context.startActivity(Intent.createChooser(i, context.getString(R.string.share)));
        }
    }

    /**
     * Returns null only for a null context. Otherwise it queries a week of usage events,
     * optionally removes the launcher, sums durations into hour or weekday buckets and draws them
     * as a BarChart bitmap in ivChart. Any Exception or OutOfMemoryError while drawing is logged,
     * and the views come back without a bitmap but with the loading text already hidden.
     */
    public static RemoteViews buildBarChartViews(final Context context) {
        if (context == null)
            return null;

        // The default distribution index chooses both the bucket key below and the x-axis label
        // rotation.
        int viewMode = AppSettings.distributionChartIndexDefault;

        List<UsageEntry> entries;

        if (BGService.hasUsageData)
            entries = UsageStatsHelper.getAppsEventsWeek(
                    context, "",
                    false,
                    AppSettings.includeUninstalledAppsDefault,
                    AppSettings.includeSystemAppsDefault);
        else
            entries = new ArrayList<>();

        // Entries with a null packageName are dropped here as well as the launcher's own entries;
        // if anything throws, entries is never reassigned, so the unfiltered list is used.
        if (!AppSettings.includeLauncherAppsDefault) {
            try {
                List<UsageEntry> temp = new ArrayList<>();
                String launcherPackage = AppUtils.getLauncherPackageName(context);

                for (int i = 0; i != entries.size(); i++) {
                    if (entries.get(i).packageName != null) {
                        if (entries.get(i).packageName.equals(launcherPackage))
                            continue;

                        temp.add(entries.get(i));
                    }
                }

                entries = temp;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        // Maps a bucket key to its summed duration. For example, in hourly mode two events at 9:10
        // and 9:50 with durations 120000 and 60000 end up as key 9 mapped to 180000.
        Hashtable<Integer, Long> cellDatas = new Hashtable<>();

        for (int i = 0; i != entries.size(); i++) {
            // Each event's whole duration is credited to the bucket of its start timestamp, even
            // if the usage runs past the end of that hour or day.
            long cellDataTime = entries.get(i).event.getTimeStamp();
            UsageEntry ue = entries.get(i);

            // Calendar.getInstance uses the device's default time zone, so hours and weekdays
            // follow local time.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(cellDataTime);

            if (viewMode == MODE_HOURLY) {
                int hour = c.get(Calendar.HOUR_OF_DAY);

                if (!cellDatas.containsKey(hour)) {
                    cellDatas.put(hour, ue.duration);
                } else {
                    long oldValue = cellDatas.get(hour);
                    cellDatas.put(hour, oldValue + ue.duration);
                }
            } else if (viewMode == MODE_WEEKDAY) {
                int weekDay = c.get(Calendar.DAY_OF_WEEK);

                if (!cellDatas.containsKey(weekDay)) {
                    cellDatas.put(weekDay, ue.duration);
                } else {
                    long oldValue = cellDatas.get(weekDay);
                    cellDatas.put(weekDay, oldValue + ue.duration);
                }
            }
        }

        String pkgName = context.getPackageName();
        // Visibility is switched before drawing, so a failed draw still shows ivChart rather than
        // the loading text.
        RemoteViews views = new RemoteViews(pkgName, R.layout.barchart_widget);
        views.setViewVisibility(R.id.ivChart, View.VISIBLE);
        views.setViewVisibility(R.id.tvLoading, View.GONE);

        try {
            BarChart chart = new BarChart(context);
            int font_size = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));

            AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));

            int barColor = Color.parseColor("#42A5F5"); //blue

            // HistoryChartFragment.buildBarDataFor turns the buckets into bar entries. The set is
            // kept final so the x-axis formatter below can read its entries when labels are drawn.
            final BarDataSet data = HistoryChartFragment.buildBarDataFor(context,
                    barColor,
                    font_size,
                    viewMode,
                    cellDatas);
            BarData set = new BarData(data);

            Description descB = new Description();
            descB.setText("");

            chart.setData(set);
            chart.setDescription(descB);

            Legend legend = chart.getLegend();
            legend.setEnabled(false);

            chart.setDrawValueAboveBar(false);
            chart.setScaleEnabled(false);
            chart.setDrawGridBackground(false);

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setEnabled(true);
            xAxis.setTextSize(font_size);

            // Hourly mode can show up to 24 labels, so they are tilted 45 degrees; weekday labels
            // stay horizontal.
            if (viewMode == MODE_HOURLY)
                xAxis.setLabelRotationAngle(45.0f);
            else
                xAxis.setLabelRotationAngle(0.0f);

            xAxis.setTextSize(font_size);
            xAxis.setGridColor(Color.WHITE);

            // The left axis is turned off and the right axis carries the three duration labels,
            // both starting at zero.
            YAxis yAxisLeft = chart.getAxisLeft();
            yAxisLeft.setDrawAxisLine(true);
            yAxisLeft.setDrawGridLines(false);
            yAxisLeft.setAxisMinimum(0);
            yAxisLeft.setEnabled(false);

            YAxis yAxisRight = chart.getAxisRight();
            yAxisRight.setDrawAxisLine(false);
            yAxisRight.setDrawGridLines(false);
            yAxisRight.setAxisMinimum(0);
            yAxisRight.setEnabled(true);
            yAxisRight.setLabelCount(3);
            yAxisRight.setTextSize(font_size);
            yAxisRight.setTextSize(font_size);

            // value axis shows durations, no label at zero
            yAxisRight.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    if (value == 0)
                        return "";

                    return AppUtils.formatDuration(context, (long) value);
                }
            });

            // category axis takes its labels from the bar entries' data
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Labels come from a linear scan that matches each axis value to an entry's x
                    // and returns that entry's data text. In hourly mode an entry whose text is
                    // "5:00" is passed over and the scan goes on, so that position shows "" unless
                    // another entry has the same x.
                    for (int i = 0; i != data.getEntryCount(); i++) {
                        BarEntry entry = (BarEntry) data.getEntryForIndex(i);

                        if (viewMode == MODE_HOURLY) {
                            if (value == entry.getX() && entry.getData() != null) {
                                String label = entry.getData().toString();

                                if (!label.equals("5:00"))
                                    return label;
                            }
                        } else if (value == entry.getX() && entry.getData() != null) {
                            return entry.getData().toString();
                        }
                    }

                    return "";
                }
            });

            chart.setExtraBottomOffset(15);
            // Touch is off because the chart is only ever drawn into a bitmap and never shown as a
            // live view.
            chart.setTouchEnabled(false);
            chart.setScaleEnabled(false);


            int pxWidth;
            int pxHeight;
            // The width is 80% of the screen_width_dp resource converted to pixels. Above 512 px
            // the height is width / 1.523, so 1000 px gives a height of 656; otherwise a fixed 512
            // x 336 is used.
            float screen_width = AppUtils.dpToPx(context, context.getResources().getInteger(R.integer.screen_width_dp)) * 0.8f;

            if (screen_width > 512) {
                pxWidth = (int) screen_width;
                pxHeight = (int) (pxWidth / 1.523f);
            } else {
                pxWidth = 512;
                pxHeight = 336;
            }

            // These colours are applied after the axes are configured, so they override the white
            // grid colour set earlier. A missing colour resource is logged and the earlier colours
            // stay.
            if (AppUtils.isNightModeSupported() && AppUtils.isNightMode(context)) {
                try {
                    int nightColor = context.getResources().getColor(R.color.white);
                    int nightDescColor = context.getResources().getColor(R.color.light_grey);
                    int bgColor;
                    int textColor;

                    if (AppUtils.isNightMode(context)) {
                        bgColor = context.getResources().getColor(R.color.night_dark_bg);
                        textColor = context.getResources().getColor(R.color.light_grey);
                    } else {
                        bgColor = context.getResources().getColor(R.color.white);
                        textColor = context.getResources().getColor(R.color.black);
                    }

                    chart.setBackgroundColor(bgColor);
                    chart.setNoDataTextColor(textColor);

                    Description desc = chart.getDescription();

                    if (desc != null)
                        desc.setTextColor(textColor);

                    chart.getLegend().setTextColor(textColor);

                    xAxis.setGridColor(textColor);
                    xAxis.setTextColor(textColor);
                    yAxisLeft.setGridColor(textColor);
                    yAxisLeft.setTextColor(textColor);
                    yAxisRight.setGridColor(textColor);
                    yAxisRight.setTextColor(textColor);
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            // Exact measure and layout passes are needed because the chart is never attached to a
            // window; without them its width and height stay 0 and getChartBitmap has nothing to
            // draw.
            chart.measure(View.MeasureSpec.makeMeasureSpec(pxWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pxHeight, View.MeasureSpec.EXACTLY));

            chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
            Bitmap bmp = chart.getChartBitmap();

            views.setImageViewBitmap(R.id.ivChart, bmp);
            Log.d("usageAnalyzer", "*** Barchart width/height: " + pxWidth + "/" + pxHeight);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return views;
    }

    /**
     * Returns null only for a null context. It loads the per-app usage list using the settings
     * defaults and builds at most seven slices. Slice labels show percentages, and the centre
     * shows the total time. The chart is then drawn into a bitmap in ivChart, and drawing failures
     * are logged as in buildBarChartViews.
     */
    public static RemoteViews buildPieChartViews(Context context, String mainFilter, String detailFilter) {
        if (context == null)
            return null;

        String pkgName = context.getPackageName();
        RemoteViews views = new RemoteViews(pkgName, R.layout.piechart_widget);
        views.setViewVisibility(R.id.ivChart, View.VISIBLE);
        views.setViewVisibility(R.id.tvLoading, View.GONE);

        // This looper comparison only writes a log line when the builder runs on the main thread;
        // it changes nothing else.
        Looper myLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();

        if (myLooper == mainLooper) {
            Log.d("usageAnalyzer", "Main thread");
        }

        try {
            PieChart chart = new PieChart(context);

            List<AppUsageItem> list;

            // With no usage data the list is empty, so totalUsedTime stays 0 and the single
            // placeholder slice is drawn.
            if (!BGService.hasUsageData)
                list = new ArrayList<>();
            else
                list = UsageStatsHelper.getAppUsageList(
                    context,
                    AppSettings.includeUninstalledAppsDefault,
                    AppSettings.includeSystemAppsDefault,
                    AppSettings.includeLauncherAppsDefault,
                    AppSettings.includeGridMeDefault,
                    AppSettings.mainGridSortOrderDefault,
                    AppSettings.mainUsageQueryRangeDefault,
                    "");

            Log.d("usageAnalyzer", "*** Piechart size: " + list.size());

            int blue = Color.parseColor("#2196F3");
            int red = Color.parseColor("#DC3912");
            int green = Color.parseColor("#109618");
            int orange = Color.parseColor("#FF9900");

            // There are ten colours for at most seven slices. When there is no data, colors[0] is
            // replaced with a light grey so that the one placeholder slice is drawn grey.
            int[] colors = {blue, Color.parseColor("#7C4DFF"),
                    green, orange, red, Color.parseColor("#64DD17"),
                    Color.parseColor("#1804f4"), Color.parseColor("#E25668"),
                    Color.parseColor("#E28956"), Color.parseColor("#E2CF56")};

            List<PieEntry> entries = new ArrayList<>();

            // This list holds every item. With fewer than appCount (8) items, each app gets its own
            // slice. With 8 or more, the first 6 get slices and the rest are
            // summed into one "others" slice. For example, 9 apps give 6 slices plus one slice for
            // the last 3. Either way there are at most 7 slices, which stays within the 10 colours
            // above.
            List<AppUsageItem> appItems = new ArrayList<>();
            int appCount = 8;
            long totalUsedTime = 0;

            for (int i = 0; i != list.size(); i++)
                appItems.add(list.get(i));

            for (int i = 0; i != appItems.size(); i++) {
                totalUsedTime += appItems.get(i).usageTime;
            }

            // A total of zero covers both an empty list and apps whose usage times add up to
            // nothing.
            boolean hasNoData = (totalUsedTime == 0);

            if (hasNoData)
                chart.setVisibility(View.GONE);

            if (hasNoData)
                colors[0] = Color.parseColor("#F5F5F5");

            String ellipsis = "";
            int maxChar = 20;

            if (AppUtils.isLargeScreen(context))
                maxChar = 35;

            if (totalUsedTime <= 0) {
                // The placeholder has value 1 and an empty label, so the pie still draws one full
                // circle.
                PieEntry pe = new PieEntry(1f, ellipsis, 1);
                entries.add(pe);
            } else {
                if (appItems.size() < appCount) {
                    for (int i = 0; i != appItems.size(); i++) {
                        AppUsageItem appItem = appItems.get(i);

                        String name = AppUtils.getAppName(context, appItem.packageName);
                        appItem.appName = name;

                        // A blank app name falls back to the package name, and the result is
                        // stored back on the item.
                        if (appItem.appName.equals(""))
                            appItem.appName = appItem.packageName;

                        name = AppUtils.fitLabel(appItem.appName, maxChar);

                        // After fitLabel, names longer than 20 characters are cut to their first
                        // 19. For example, a 25-character name becomes 19 characters.
                        if (name.length() > 20)
                            name = name.substring(0, 19);

                        // The entry's data is its list index, matching the slice order and the
                        // colour array order.
                        PieEntry pe = new PieEntry(appItem.usageTime, name + ellipsis, new Integer(i));
                        entries.add(pe);
                    }
                } else {
                    long others = 0;

                    for (int i = 0; i != appItems.size(); i++) {
                        AppUsageItem appItem = appItems.get(i);
                        String name = AppUtils.getAppName(context, appItem.packageName);

                        String temp = name.trim();

                        boolean isMultiByte = AppUtils.isMultiByte(temp);

                        // Names with multibyte characters are shortened once they pass half of
                        // maxChar, for example more than 10 characters when maxChar is 20. Other
                        // names are shortened only past maxChar. The 20-character cap and fitLabel
                        // then apply as in the other branch.
                        if (isMultiByte) {
                            if (name.length() > maxChar / 2) {
                                name = AppUtils.shortenLabel(name, maxChar, isMultiByte);
                            }
                        } else {
                            if (name.length() > maxChar)
                                name = AppUtils.shortenLabel(name, maxChar, isMultiByte);
                        }

                        if (name.length() > 20)
                           name = name.substring(0, 19);

                        name = AppUtils.fitLabel(name, maxChar);

                        // Items 0 to 5 get their own slices, with data 0 to 5. Every later item is
                        // summed into others, whose entry takes data 6.
                        if (i < 6) {
                            PieEntry pe = new PieEntry(appItem.usageTime, name + ellipsis, i);
                            entries.add(pe);
                        } else
                            others += appItem.usageTime;
                    }

                    // The others slice is added only when its summed time is positive.
                    if (others > 0) {
                        String others_string = context.getString(R.string.others);

                        PieEntry pe = new PieEntry(others, others_string + ellipsis, 6);
                        entries.add(pe);
                    }
                }
            }

            float maxValue = -99999f;

            if (totalUsedTime > 0) {
                for (int j = 0; j != entries.size(); j++) {
                    float value = entries.get(j).getValue();

                    if (value > maxValue)
                        maxValue = value;
                }
            }

            final PieDataSet ds = new PieDataSet(entries, "");
            ds.setColors(colors);
            ds.setSliceSpace(0);

            int font_size = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.widget_pie_chart_font_size_dp));

            int font_size_per = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.widget_pie_chart_percent_font_size_dp));

            PieData data = new PieData();
            data.setDataSet(ds);
            // With percent values on, the formatter receives each slice's share. Shares below 5
            // and a share of exactly 100, as in a single slice, are left blank. Other shares are
            // rounded to a whole number, so 37.4 is shown as "37%".
            chart.setUsePercentValues(true); // enable % values setting
            data.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    NumberFormat nf = new DecimalFormat("###,###,###");

                    if (value == 100)
                        return "";

                    if (value >= 5)
                        return nf.format(value) + "%";
                    else
                        return "";
                }
            });

            data.setDrawValues(true);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize(font_size_per);

            Legend l = chart.getLegend();
            l.setEnabled(true);
            l.setWordWrapEnabled(true);
            l.setTextColor(Color.DKGRAY);
            l.setTextSize(font_size);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setWordWrapEnabled(true);
            l.setYEntrySpace(0.0f);
            l.setXEntrySpace(0.0f);

            l.setXOffset(0.0f);
            l.setYOffset(-50.0f);
            l.setStackSpace(0.0f);

            chart.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART_CENTER);

            if (hasNoData) {
                chart.getLegend().setEnabled(false);
            }

            // A result of "-" is replaced with nothing. Any other text gets a leading newline so
            // it sits under the used_time label.
            String centerText = AppUtils.formatDuration(context, totalUsedTime);
            if (centerText.equals("-"))
                centerText = "";
            else
                centerText = "\n" + centerText;

            // In Japanese or Chinese settings only the duration is shown, and trim removes the
            // leading newline added above.
            if (!AppSettings.isJapanese && !AppSettings.isChinese) {
                chart.setCenterText(context.getString(R.string.used_time) + centerText);
            } else {
                chart.setCenterText(centerText.trim());
            }

            chart.setCenterTextSize(font_size);
            chart.setCenterTextColor(Color.DKGRAY);

            chart.getDescription().setText("");
            chart.setData(data);

            chart.setEntryLabelTextSize(font_size);
            chart.setEntryLabelColor(Color.WHITE);
            chart.setDrawSliceText(false);
            chart.setRotationEnabled(false);
            chart.setHoleColor(Color.TRANSPARENT);
            chart.setTransparentCircleRadius(0.0f);
            chart.offsetLeftAndRight(0);
            chart.setExtraOffsets(0, 0, 0, 0);

            if (totalUsedTime > 0) {
                float diff = context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift);
                int pieShift = AppUtils.pxToDp(context, diff);

                float pieWidth = chart.getWidth();
                Log.d("usageAnalyzer", "*** Pie width: " + pieWidth);
            } else {
                // With no usage the centre text is drawn light grey; in night mode the block below
                // overrides it.
                chart.setCenterTextColor(Color.LTGRAY);
            }

            int pxWidth;
            int pxHeight;
            float screen_width = AppUtils.dpToPx(context, context.getResources().getInteger(R.integer.screen_width_dp)) * 0.8f;


            if (screen_width > 512) {
                pxWidth = (int) screen_width;
                pxHeight = (int) (pxWidth / 1.523f);
            } else {
                pxWidth = 512;
                pxHeight = 336;
            }


            // The night-mode background, centre text and legend colours override the dark grey set
            // earlier; a missing colour resource is logged and the earlier colours are kept.
            if (AppUtils.isNightModeSupported() && AppUtils.isNightMode(context)) {
                try {
                    int nightColor = context.getResources().getColor(R.color.white);
                    int nightDescColor = context.getResources().getColor(R.color.light_grey);
                    int bgColor;
                    int textColor;

                    if (AppUtils.isNightMode(context)) {
                        bgColor = context.getResources().getColor(R.color.night_dark_bg);
                        textColor = context.getResources().getColor(R.color.light_grey);
                    } else {
                        bgColor = context.getResources().getColor(R.color.white);
                        textColor = context.getResources().getColor(R.color.black);
                    }

                    chart.setBackgroundColor(bgColor);
                    chart.setCenterTextColor(textColor);
                    chart.getLegend().setTextColor(textColor);
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            // As with the bar chart, the exact measure and layout passes give the detached view a
            // real size before getChartBitmap draws it.
            chart.measure(View.MeasureSpec.makeMeasureSpec(pxWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pxHeight, View.MeasureSpec.EXACTLY));

            chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());

            Bitmap bmp = chart.getChartBitmap();

            views.setImageViewBitmap(R.id.ivChart, bmp);
            Log.d("usageAnalyzer", "*** Piechart width/height: " + pxWidth + "/" + pxHeight);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return views;
    }

    /**
     * Returns "" for a null context. If the live lookup gives an empty id, it falls back to the
     * first entry of the semicolon-separated setting, trimmed, so "a ; b" gives "a".
     */
    public static String getSimSubscriberId(Context context) {
        if (context == null)
            return "";

        String[] subscriberIdList = AppSettings.subscriberIdListDefault.split(";");
        // getSubscriberId accepts a null TelephonyManager and returns "" in that case.
        TelephonyManager telMan = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String id = getSubscriberId(context, telMan);

        if (id.equals("") && subscriberIdList.length != 0)
            return subscriberIdList[0].trim();

        return id;
    }

    /**
     * A sticky restart can deliver a null intent, which counts as not started by the user.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context, and
     * CLEAR_TOP reuses an existing MainActivity task. Exceptions are logged and leave
     * serviceRunning as it was.
     */
    private void handleStartIntent(Intent intent) {
        try {
            if (intent == null)
                startedByUser = false;
            else
                startedByUser = intent.getBooleanExtra("startbyuser", false);

            serviceRunning = true;

            if (this.startedByUser) {
                Intent mainIntent = new Intent();
                mainIntent.setClass(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK // launch a new task
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP); // if the task exists, clear activities on top of the target
                this.startActivity(mainIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void recheckUsageAccess() {
        if (appContext != null)
            checkUsageAccess(appContext);
    }

    /**
     * Runs only on API 26 and above, with a non-null context. Any earlier job with the same id is
     * cancelled first. The new job runs UpdateWidgetJobService every 15 minutes, with linear
     * backoff starting at one minute, and is kept across reboots. Failures are logged.
     */
    public static void scheduleUpdateJob(Context context) {
        try {
            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(UPDATE_JOB_ID);

                JobInfo.Builder builder = new JobInfo.Builder(UPDATE_JOB_ID, new ComponentName(context, UpdateWidgetJobService.class));
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                builder.setBackoffCriteria(DateUtils.MINUTE_IN_MILLIS, JobInfo.BACKOFF_POLICY_LINEAR);
                builder.setPeriodic(1000 * 60 * 15); //min is 15 minutes
                builder.setRequiresCharging(false);
                builder.setPersisted(true); //keep after system rebooted

                jobScheduler.schedule(builder.build());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both filters are system screen broadcasts; RECEIVER_NOT_EXPORTED keeps other apps from
     * sending to this receiver. This registration must be paired with unregisterScreenReceiver in
     * onDestroy.
     */
    private void registerScreenReceiver() {
        this.screenOnFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        this.screenOffFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        this.screenReceiver = new ScreenReceiver();

        ContextCompat.registerReceiver(this, this.screenReceiver, this.screenOnFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.screenReceiver, this.screenOffFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Starts the service with an explicit intent that carries no "startbyuser" extra, so
     * handleStartIntent does not open the main activity.
     */
    public static void startBackground(Context context) {
        if (context == null)
            return;

        Intent intent = new Intent();
        intent.setClass(context, BGService.class);
        context.startService(intent);
    }

    /**
     * Polls AppUtils.hasUsagePermission on a background thread every 800 ms. second is checked
     * only after it is incremented, so the loop gives up after 121 sleeps, about 97 seconds, and
     * does nothing if permission never arrives. An interrupt or other exception ends polling early
     * with granted left as last read.
     */
    public static void showMainAfterPermissionCheck() {
        try {
            if (appContext != null) {
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                    boolean granted = false;
                    int maxSecond = 60 * 2;
                    int second = 0;

                    @Override
                    protected Void doInBackground(Integer... params) {
                        boolean wait = true;

                        while (wait) {
                            try {
                                granted = AppUtils.hasUsagePermission(BGService.appContext);

                                if (!granted) {
                                    Thread.sleep(800);
                                    second++;

                                    if (second > maxSecond)
                                        wait = false;
                                } else {
                                    wait = false;
                                }
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                                break;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                break;
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        try {
                            if (granted) {
                                if (BGService.appContext != null) {
                                    mainActivityShown = true;

                                    MainActivity.finishInstance();

                                    Intent mainIntent = new Intent();
                                    mainIntent.setClass(BGService.appContext, MainActivity.class);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK // launch a new task
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP); // if the task exists, clear activities on top of the target
                                    BGService.appContext.startActivity(mainIntent);
                                }

                                System.gc();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Log.d("usageAnalyzer", "***** Cannot show MainActivity (i)... " + ex.getMessage());
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                };

                task.execute(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Log.d("usageAnalyzer", "***** Cannot show MainActivity... " + ex.getMessage());
        }
    }

    /**
     * Uses the same polling and timing as showMainAfterPermissionCheck but waits for
     * CallStatFragment.PERMISSIONS. On success it reopens MainActivity without setting
     * mainActivityShown.
     */
    public static void showMainAfterUsageCheck() {
        try {
            if (appContext != null) {
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                    boolean granted = false;
                    int maxSecond = 60 * 2;
                    int second = 0;

                    @Override
                    protected Void doInBackground(Integer... params) {
                        boolean wait = true;

                        while (wait) {
                            try {
                                granted = PermissionUtils.hasPermissions(BGService.appContext, CallStatFragment.PERMISSIONS);

                                if (!granted) {
                                    Thread.sleep(800);
                                    second++;

                                    if (second > maxSecond)
                                        wait = false;
                                } else {
                                    wait = false;
                                }
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                                break;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                break;
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        try {
                            if (granted) {
                                if (BGService.appContext != null) {
                                    MainActivity.finishInstance();

                                    Intent mainIntent = new Intent();
                                    mainIntent.setClass(BGService.appContext, MainActivity.class);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK // launch a new task
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP); // if the task exists, clear activities on top of the target
                                    BGService.appContext.startActivity(mainIntent);
                                }

                                System.gc();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            Log.d("usageAnalyzer", "***** Cannot show MainActivity (i)... " + ex.getMessage());
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                };

                task.execute(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Log.d("usageAnalyzer", "***** Cannot show MainActivity... " + ex.getMessage());
        }
    }

    /**
     * The stop request is sent only on API 26 and above; on older versions this method returns
     * without stopping the service.
     */
    public static void stopBackgroundService(Context context) {
        if (context == null)
            return;

        Intent stopIntent = new Intent();
        stopIntent.setClass(context, BGService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.stopService(stopIntent);
    }

    /**
     * Asks the pie, bar and app-time widget services to refresh. dataChanged is passed to the
     * first two only. All three calls share one try block, so an exception in an earlier call
     * skips the later ones.
     */
    public static void updateAllWidgets(Context context, boolean dataChanged) {
        if (context == null)
            return;

        try {
            Log.d("usageAnalyzer", "*** Update Widget");

            PiechartWidgetService.requestUpdate(context, dataChanged);

            BarchartWidgetService.enqueueRefresh(context, dataChanged);

            Intent apptimeServiceIntent = new Intent(context, ApptimeWidgetService.class);
            ApptimeWidgetService.enqueue(context, apptimeServiceIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Widgets are redrawn with dataChanged set to true because the chart builders read
     * configuration-dependent state such as night mode and string resources.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (appContext != null)
            updateAllWidgets(appContext, true);
    }

    /**
     * appContext and instance are set first because the later calls pass appContext. Settings are
     * loaded before the widget refresh because the chart builders read AppSettings defaults.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("usageAnalyzer", "***** RESTARTED BY SYSTEM ******");

        AppUtils.writeLog(this, "usageAnalyzer", "***** RESTARTED BY SYSTEM ******");
        this.serviceRunning = true;
        appContext = this;
        instance = this;

        AppSettings.getInstance(this).loadSettings();
        prepareState();
        recheckUsageAccess();
        registerScreenReceiver();

        Log.d("usageAnalyzer", "*** prepare Update Widget");
        updateAllWidgets(appContext, false);
        BGService.scheduleUpdateJob(appContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing instance and the receiver mirrors onCreate; appContext stays set, so static
        // helpers keep using this service's context after it is destroyed.
        this.serviceRunning = false;
        instance = null;

        unregisterScreenReceiver();
    }

    /**
     * The field is nulled after unregistering, so a second call skips unregisterReceiver. An
     * exception, such as for a receiver that was never registered, is logged.
     */
    private void unregisterScreenReceiver() {
        try {
            if (this.screenReceiver != null)
                unregisterReceiver(this.screenReceiver);

            this.screenReceiver = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStartIntent(intent);

        // START_STICKY has the system recreate the service after it is killed, and the restart may
        // deliver a null intent, which handleStartIntent accepts.
        return START_STICKY;
    }

    /**
     * Returns "" for a null manager, when READ_PHONE_STATE is not granted, or on any exception,
     * including a SecurityException the platform can throw for this call. If no subscriber id is
     * configured, the device's default id is returned.
     */
    public static String getSubscriberId(Context context, TelephonyManager tm) {
        if (tm == null)
            return "";

        try {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            } else {
                if (AppSettings.subscriberIdDefault.equals("")) {
                    String subscriberId = tm.getSubscriberId();
                    return subscriberId != null ? subscriberId : "";
                } else {
                    SimInfo[] list = AppUtils.getSimInfoList(context);

                    // With zero or one SIM the configured id is never compared, and the device's
                    // default subscriber id is returned.
                    if (list == null || list.length == 0 || list.length == 1) {
                        String subscriberId = tm.getSubscriberId();
                        return subscriberId != null ? subscriberId : "";
                    }

                    // With several SIMs, the configured id is returned only if some SIM reports
                    // exactly that id; otherwise the code falls through to the device default.
                    for (int i = 0; i != list.length; i++) {
                        SimInfo si = list[i];
                        if (si.subscriberId.equals(AppSettings.subscriberIdDefault))
                            return AppSettings.subscriberIdDefault;
                    }

                    String subscriberId = tm.getSubscriberId();
                    return subscriberId != null ? subscriberId : "";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
}
