/*
 * A fragment tab that lists per-app network traffic; it also holds static helpers that build the
 * seven-day traffic chart of one app. loadApps runs buildList on a thread-pool AsyncTask.
 * buildList reads the installed apps and sums NetworkStats buckets per uid for the network type
 * and range in AppSettings. It then keeps one row per uid, attaches cached icons and sorts the
 * rows. The result replaces appList, which TrafficAdapter reads directly. Loading starts when the
 * tab becomes visible with an empty list, on swipe-to-refresh, and after a type or range change in
 * the toolbar menu; a sort change only re-sorts the loaded rows.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Tab listing the installed apps with their download and upload bytes for the chosen network type
 * and time range. A tap opens AppSummaryTrafficActivity for the app, handed over in App.trafficApp.
 */
public class AppTrafficFragment extends Fragment {

    /**
     * Icon and title resources of this tab; titleRes also becomes the toolbar title in
     * setupToolbarMenu.
     */
    public static int iconRes = R.drawable.ic_internet;
    public static int titleRes = R.string.app_traffic;

    /**
     * Passed to setupChart by callers; with a single color every bar is drawn in it.
     */
    public static int[] chartColors = new int[]{Color.parseColor("#3F51B5")};
    public static int chartFontSize = 10;
    public static int legendFontSize = 12;

    // AppSettings.trafficTypeIndex: the network type of UsageStatsHelper
    public static final int TYPE_WIFI = 0;
    public static final int TYPE_MOBILE = 1;
    // AppSettings.trafficSortIndex
    public static final int SORT_DOWNLOAD = 0;
    public static final int SORT_UPLOAD = 1;
    public static final int SORT_TOTAL = 2;
    public static final int SORT_NAME = 3;
    // AppSettings.trafficTimeRangeIndex
    public static final int RANGE_YEAR = 0;
    public static final int RANGE_MONTH = 1;
    public static final int RANGE_WEEK = 2;
    public static final int RANGE_DAY = 3;

    /**
     * The activity captured in onCreateView; buildList uses it on the background thread and the
     * menu listener uses it for AppSettings.
     */
    private Context context;
    private View rootView;
    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private TrafficAdapter adapter;
    /**
     * Shared by the loader, the adapter and the click listener. onPostExecute replaces it as a
     * whole, and sortList reorders it in place; both happen on the UI thread.
     */
    private List<TrafficItem> appList = new ArrayList<>();
    /**
     * True from loadApps until onPostExecute, so overlapping loads are ignored.
     */
    private boolean loading = false;
    /**
     * Last value passed to setMenuVisibility; onResume loads only while the tab is visible.
     */
    private boolean menuVisible = false;

    /**
     * One list row. rxBytes holds download and txBytes upload, both summed for the uid over the
     * chosen range and network type. launchable records whether the package has a launch intent.
     */
    static class TrafficItem {
        String label = "";
        String packageName = "";
        int uid;
        long rxBytes;
        long txBytes;
        boolean launchable;
        Drawable icon;
    }

    public static AppTrafficFragment newInstance() {
        AppTrafficFragment fragment = new AppTrafficFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Returns {rx, tx} of the buckets that belong to uid, and closes the stats.
     */
    private static long[] sumBytes(NetworkStats stats, int uid) {
        long[] bytes = new long[2];
        // A null stats result gives {0, 0}, and there is nothing to close in that case.
        if (stats == null) {
            return bytes;
        }
        // One Bucket is reused; each getNextBucket call overwrites it with the next entry.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (stats.getNextBucket(bucket)) {
            // The query can return buckets of other uids, so only the matching uid is added.
            if (bucket.getUid() == uid) {
                bytes[0] += bucket.getRxBytes();
                bytes[1] += bucket.getTxBytes();
            }
        }
        stats.close();
        return bytes;
    }

    /**
     * Traffic (download + upload, Wi-Fi plus mobile) of the app in App.trafficApp for each of the
     * last 7 days, oldest first; name is the short day name and rank the day index.
     */
    public static List<AppUsageStat> getRecentDays(Context context) {
        List<AppUsageStat> days = new ArrayList<>();
        // Returns an empty list, never null, when no app has been chosen yet.
        if (App.trafficApp == null) {
            return days;
        }
        int uid = App.trafficApp.uid;
        SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
        // i runs from 6 down to 0 so the oldest day comes first; rank = 6 - i gives 0 for six days
        // ago and 6 for today.
        for (int i = 6; i >= 0; i--) {
            // A fresh Calendar each turn, moved back i days from now; the day span queried is
            // decided by UsageStatsHelper.getNetworkStatsForDay.
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, -i);
            AppUsageStat stat = new AppUsageStat();
            stat.name = format.format(day.getTime());
            stat.rank = 6 - i;
            // Covers TYPE_WIFI then TYPE_MOBILE (0 and 1) and adds both directions, so duration
            // holds bytes, not time. For example, 3 MB over Wi-Fi plus 1 MB over mobile gives 4
            // MB.
            for (int type = TYPE_WIFI; type <= TYPE_MOBILE; type++) {
                long[] bytes = sumBytes(UsageStatsHelper.getNetworkStatsForDay(context, type, day, uid), uid);
                stat.duration += bytes[0] + bytes[1];
            }
            days.add(stat);
        }
        return days;
    }

    /**
     * One bar per day with the day name below it; the left axis shows bytes.
     */
    public static void setupChart(Context context, List<AppUsageStat> stats, int[] colors, int fontSize,
                                  int legendSize, BarChart chart, int uid) {
        // A null list draws an empty chart instead of failing.
        final List<AppUsageStat> days = stats != null ? stats : new ArrayList<AppUsageStat>();
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < days.size(); i++) {
            // x is the list index, so with getRecentDays data x = 0 is six days ago; the day name
            // is attached as entry data.
            entries.add(new BarEntry(i, days.get(i).duration, days.get(i).name));
        }
        BarDataSet dataSet = new BarDataSet(entries, context.getString(R.string.app_traffic));
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Asks for one axis label per bar.
        xAxis.setLabelCount(days.size());
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(fontSize);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Only values within 0.01 of a whole index in range get a name. For example, 3.0
                // gives days[3], while 2.5 rounds to 3 but is 0.5 away and shows "".
                int i = Math.round(value);
                return i >= 0 && i < days.size() && Math.abs(value - i) < 0.01f ? days.get(i).name : "";
            }
        });

        YAxis yAxis = chart.getAxisLeft();
        // The bytes axis starts at zero, so bar heights are in proportion to the byte counts.
        yAxis.setAxisMinimum(0f);
        yAxis.setTextSize(fontSize);
        yAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float is cut to whole bytes before formatting, e.g. 1536.7 becomes 1536 and
                // shows as 1.50 KB.
                return AppUtils.formatTraffic((long) value, 2);
            }
        });
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setTextSize(legendSize);
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        chart.setData(new BarData(dataSet));
        chart.invalidate();
    }

    /**
     * Sorts in place by the stored sort choice. Byte counts sort largest first, and names sort A
     * to Z ignoring case.
     */
    private void sortList(List<TrafficItem> list) {
        final int sort = AppSettings.trafficSortIndexDefault;
        Collections.sort(list, new Comparator<TrafficItem>() {
            @Override
            public int compare(TrafficItem a, TrafficItem b) {
                if (sort == SORT_UPLOAD) {
                    return Long.compare(b.txBytes, a.txBytes);
                } else if (sort == SORT_TOTAL) {
                    // Total sorts on download plus upload, e.g. 5 MB down + 1 MB up (6 MB) ranks
                    // above 4 MB down + 1 MB up (5 MB).
                    return Long.compare(b.rxBytes + b.txBytes, a.rxBytes + a.txBytes);
                } else if (sort == SORT_NAME) {
                    return a.label.compareToIgnoreCase(b.label);
                }
                // SORT_DOWNLOAD and any unknown index: largest download first.
                return Long.compare(b.rxBytes, a.rxBytes);
            }
        });
    }

    /**
     * Launchable apps, and other apps whose uid has traffic; one row per uid (a launchable app
     * wins), since the stats are per uid.
     */
    private List<TrafficItem> buildList(Context context) {
        // The settings are read once, so a change made during a build only applies to the next
        // load.
        int type = AppSettings.trafficTypeIndexDefault;
        int range = AppSettings.trafficTimeRangeIndexDefault;
        // RANGE_YEAR, RANGE_MONTH and RANGE_WEEK go back 365, 30 and 7 days. RANGE_DAY or any
        // other index leaves from at the current moment.
        Calendar from = Calendar.getInstance();
        if (range == RANGE_YEAR) {
            from.add(Calendar.DAY_OF_YEAR, -365);
        } else if (range == RANGE_MONTH) {
            from.add(Calendar.DAY_OF_YEAR, -30);
        } else if (range == RANGE_WEEK) {
            from.add(Calendar.DAY_OF_YEAR, -7);
        }

        PackageManager pm = context.getPackageManager();
        HashMap<Integer, TrafficItem> rows = new HashMap<>();
        // Several packages can share one uid, so the map keyed by uid decides which package names
        // the row.
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            boolean launchable = pm.getLaunchIntentForPackage(ai.packageName) != null;
            TrafficItem row = rows.get(ai.uid);
            // Skips the package when a row exists and either that row is already launchable or
            // this package is not. So a launchable package replaces only a non-launchable row, and
            // the first launchable package seen keeps the uid.
            if (row != null && (row.launchable || !launchable)) {
                continue;
            }
            TrafficItem item = new TrafficItem();
            // Stats are queried once per uid, for its first package. A replacing row copies the
            // counts, because they belong to the uid and not to the package.
            if (row == null) {
                long[] bytes = sumBytes(UsageStatsHelper.getNetworkStatsForRange(context, type, from, Calendar.getInstance(), ai.uid), ai.uid);
                item.rxBytes = bytes[0];
                item.txBytes = bytes[1];
            } else {
                item.rxBytes = row.rxBytes;
                item.txBytes = row.txBytes;
            }
            item.uid = ai.uid;
            item.packageName = ai.packageName;
            item.label = pm.getApplicationLabel(ai).toString();
            item.launchable = launchable;
            rows.put(ai.uid, item);
        }

        List<TrafficItem> list = new ArrayList<>();
        for (TrafficItem item : rows.values()) {
            // Non-launchable rows are kept only when they have traffic; launchable ones stay even
            // at zero bytes.
            if (!item.launchable && item.rxBytes + item.txBytes == 0) {
                continue;
            }
            // MainActivity.iconCache is shared with other screens. Only loaded icons are stored,
            // so a failed icon is tried again on the next load.
            item.icon = MainActivity.iconCache.get(item.packageName);
            if (item.icon == null) {
                item.icon = AppUtils.getAppIcon(context, item.packageName);
                if (item.icon != null) {
                    MainActivity.iconCache.put(item.packageName, item.icon);
                }
            }
            list.add(item);
        }
        sortList(list);
        return list;
    }

    /**
     * Single entry point for every load. It returns at once while a load runs or after the view is
     * destroyed.
     */
    public void loadApps() {
        if (loading || rootView == null) {
            return;
        }
        updateSubtitle();
        // Until BGService.mainActivityShown is set, no stats are read; the empty view shows the
        // usage-statistics hint instead, and a tap on it asks MainActivity to check the usage
        // permission.
        if (!BGService.mainActivityShown) {
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            emptyView.setText(getString(R.string.enable_usage_statistics));
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    // The activity may be gone or finishing by the time of the tap, so the call is
                    // skipped then.
                    if (activity instanceof MainActivity && !activity.isFinishing()) {
                        ((MainActivity) activity).checkUsagePermission();
                    }
                }
            });
            return;
        }
        // Removes the hint listener, so a tap on the empty view no longer starts the permission
        // flow.
        emptyView.setOnClickListener(null);
        // Set on the UI thread before the task starts, so a second call made before onPostExecute
        // is ignored.
        loading = true;

        new AsyncTask<Integer, Void, List<TrafficItem>>() {
            @Override
            protected void onPreExecute() {
                listView.setEnabled(false);
                swipeRefresh.setRefreshing(true);
                emptyView.setText("");
            }

            @Override
            protected List<TrafficItem> doInBackground(Integer... params) {
                try {
                    // Any error while building turns into an empty list, which then shows the "no
                    // info" text.
                    return buildList(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<TrafficItem> result) {
                // Cleared before the checks below, so a later loadApps can run even when this
                // result is dropped.
                loading = false;
                Activity activity = getActivity();
                // The view may have been destroyed during the load; the result is then dropped and
                // appList keeps its old content.
                if (activity == null || activity.isFinishing() || rootView == null) {
                    return;
                }
                appList = result;
                adapter.notifyDataSetChanged();
                listView.setEnabled(true);
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.no_info));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * Empties the list right away, so rows for the old type or range disappear before the new
     * load. If a load is already running, loadApps ignores this call and the running task delivers
     * the next result.
     */
    private void reload() {
        appList = new ArrayList<>();
        adapter.notifyDataSetChanged();
        loadApps();
    }

    /**
     * Sets the subtitle to the type item's title, " - ", then the range item's title. Any type
     * other than TYPE_MOBILE shows the Wi-Fi item, and an out-of-range range index shows the month
     * item. It needs the menu inflated by setupToolbarMenu.
     */
    private void updateSubtitle() {
        Menu menu = toolbar.getMenu();
        MenuItem type = menu.findItem(AppSettings.trafficTypeIndexDefault == TYPE_MOBILE
                ? R.id.action_traffic_mobile : R.id.action_traffic_wifi);
        int[] rangeIds = {R.id.action_traffic_range_year, R.id.action_traffic_range_month,
                R.id.action_traffic_range_week, R.id.action_traffic_range_day};
        int range = AppSettings.trafficTimeRangeIndexDefault;
        MenuItem rangeItem = menu.findItem(rangeIds[range >= 0 && range < 4 ? range : RANGE_MONTH]);
        toolbar.setSubtitle(type.getTitle() + " - " + rangeItem.getTitle());
    }

    private void setupToolbarMenu() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(titleRes));
        // Clearing first keeps a recreated view from stacking a second copy of the menu items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.app_traffic_menu);
        Menu menu = toolbar.getMenu();

        // Array position equals the stored setting index, and the click listener writes that
        // position back as the index.
        final int[] typeIds = {R.id.action_traffic_wifi, R.id.action_traffic_mobile};
        final int[] rangeIds = {R.id.action_traffic_range_year, R.id.action_traffic_range_month,
                R.id.action_traffic_range_week, R.id.action_traffic_range_day};
        final int[] sortIds = {R.id.action_traffic_sort_download, R.id.action_traffic_sort_upload,
                R.id.action_traffic_sort_total, R.id.action_traffic_sort_name};
        int type = AppSettings.trafficTypeIndexDefault;
        int range = AppSettings.trafficTimeRangeIndexDefault;
        int sort = AppSettings.trafficSortIndexDefault;
        // An out-of-range stored value checks the default item instead of indexing past the array.
        menu.findItem(typeIds[type >= 0 && type < 2 ? type : TYPE_WIFI]).setChecked(true);
        menu.findItem(rangeIds[range >= 0 && range < 4 ? range : RANGE_MONTH]).setChecked(true);
        menu.findItem(sortIds[sort >= 0 && sort < 4 ? sort : SORT_DOWNLOAD]).setChecked(true);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                AppSettings settings = AppSettings.getInstance(context);
                // Each loop maps the clicked id back to its index. A type or range change reloads
                // from scratch, while a sort change only re-sorts the rows already loaded.
                for (int i = 0; i < typeIds.length; i++) {
                    if (id == typeIds[i]) {
                        settings.setTrafficTypeIndex(i);
                        item.setChecked(true);
                        reload();
                    }
                }
                for (int i = 0; i < rangeIds.length; i++) {
                    if (id == rangeIds[i]) {
                        settings.setTrafficTimeRangeIndex(i);
                        item.setChecked(true);
                        reload();
                    }
                }
                for (int i = 0; i < sortIds.length; i++) {
                    if (id == sortIds[i]) {
                        settings.setTrafficSortIndex(i);
                        item.setChecked(true);
                        sortList(appList);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Returns false whatever was clicked, so the click is reported as not handled.
                return false;
            }
        });
    }

    private void initListView() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        listView = (ListView) rootView.findViewById(R.id.lvTraffic);
        // The empty view appears whenever appList is empty, showing the hint, "" while loading, or
        // "no info".
        listView.setEmptyView(emptyView);
        adapter = new TrafficAdapter(context);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the chosen app to AppSummaryTrafficActivity through the static
                // App.trafficApp, which getRecentDays reads later; the Intent carries no extras.
                TrafficItem item = appList.get(position);
                AppInfo3 app = new AppInfo3();
                app.label = item.label;
                app.packageName = item.packageName;
                app.uid = item.uid;
                App.trafficApp = app;
                startActivity(new Intent(context, AppSummaryTrafficActivity.class));
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When loadApps starts nothing, loading stays false and the spinner stops here.
                // While a task runs, the spinner keeps going until onPostExecute.
                loadApps();
                if (!loading) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity is captured as the context here, before setupToolbarMenu and initListView
        // use it.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_app_traffic, container, false);
        // Order matters: this creates the toolbar that updateSubtitle needs, and initListView then
        // creates the adapter and views that loadApps uses.
        setupToolbarMenu();
        initListView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null rootView makes loadApps and any late onPostExecute skip the destroyed views.
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on return only while the tab is visible and still empty.
        if (menuVisible && appList.size() == 0) {
            loadApps();
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
        // Loads lazily, the first time the tab becomes visible with nothing loaded, as happens
        // when a pager shows the page.
        if (visible && appList.size() == 0) {
            loadApps();
        }
    }

    /**
     * Reads the fragment's appList instead of the ArrayAdapter's own storage. getCount is
     * overridden, so notifyDataSetChanged is enough after appList is replaced.
     */
    class TrafficAdapter extends ArrayAdapter<TrafficItem> {
        TrafficAdapter(Context context) {
            super(context, R.layout.app_traffic_list_row);
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // New rows are inflated without a parent; after that, recycled rows come back
                // through convertView.
                row = View.inflate(getContext(), R.layout.app_traffic_list_row, null);
            }
            // The row shows download after "D: " and upload after "U: " with two decimals, e.g.
            // 1536 bytes shows as 1.50 KB.
            TrafficItem item = appList.get(position);
            ((TextView) row.findViewById(R.id.tvName)).setText(item.label);
            ((TextView) row.findViewById(R.id.tvTraffic)).setText("D: " + AppUtils.formatTraffic(item.rxBytes, 2)
                    + "   U: " + AppUtils.formatTraffic(item.txBytes, 2));
            ImageView image = (ImageView) row.findViewById(R.id.image);
            // A recycled row always gets its icon reset, with the default icon used when none
            // could be loaded.
            if (item.icon != null) {
                image.setImageDrawable(item.icon);
            } else {
                image.setImageResource(R.drawable.ic_default_app_icon);
            }
            return row;
        }
    }
}
