/*
 * Loads app usage entries, sums their durations per hour of day or per weekday, and draws the sums
 * as a bar chart; tapping a bar opens a dialog that splits that bar's total by package. reload()
 * runs loadRecords and aggregateRecords on a background AsyncTask, which replace the records list
 * and the totalsByBucket table; renderChart then builds bars from that table on the UI thread.
 * chartMode must be read from settings (loadChartMode) before the views are set up, and the
 * toolbar menu items persist a new mode, set it and reload. Loading is lazy: onResume and
 * setMenuVisibility trigger it only while the page is visible and records is still empty.
 * showDetailPopup re-reads the same records list, so the dialog reflects the last load.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class HistoryChartFragment extends Fragment
{
    // --- Static Constants ---
    public static int tabIconRes = R.drawable.ic_chart_tab;
    public static int titleRes = R.string.distribution;
    
    /**
     * These two values are what AppSettings.distributionChartIndexDefault is compared against and
     * what setDistributionChartIndex stores, so they must stay in step with the persisted setting;
     * loadChartMode replaces any other stored value with MODE_WEEKDAY.
     */
    public static final int MODE_HOUR = 0;
    public static final int MODE_WEEKDAY = 1;
    
    // --- Views ---
    private View rootView;
    private BarChart barChart;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView widgetButton;
    
    private Toolbar toolbar;
    private MenuItem hourMenuItem;
    private MenuItem weekdayMenuItem;
    
    private Context context;
    
    /**
     * Decides which Calendar field aggregateRecords buckets by, how buildBarData lays out bars,
     * and how showDetailPopup filters records; it is read on the background thread during
     * aggregation, so it must be set before reload() is called.
     */
    public int chartMode = MODE_HOUR;
    /**
     * Replaced as a whole (not mutated) by loadRecords and removeExcludedRecords on the background
     * thread. An empty list is what makes reloadIfEmpty start a load, and the size decides whether
     * the empty view stays visible after a load.
     */
    private List<UsageEntry> records = new ArrayList<UsageEntry>();
    /**
     * Usage milliseconds summed per bucket key: HOUR_OF_DAY 0..23 in hour mode, DAY_OF_WEEK 1..7
     * in weekday mode. aggregateRecords swaps in a complete new table, so readers always see one
     * finished table.
     */
    private Hashtable<Integer, Long> totalsByBucket = new Hashtable<Integer, Long>();
    /**
     * Mirrors the last value given to setMenuVisibility; onResume only loads while this is true,
     * so a hidden page does not query usage data.
     */
    private boolean menuVisible = false;
    /**
     * Set when a tap passes all checks in showDetailPopup and cleared by the delayed runnable, the
     * dismiss listener or an exception; while set, further taps are ignored.
     */
    private boolean popupShowing = false;
    /**
     * The dialog from the previous tap; showDetailPopup dismisses it before building a new one so
     * only one detail dialog is open at a time.
     */
    private AlertDialog popupDialog;
    
    public static HistoryChartFragment newInstance()
    {
        // Arguments are an empty Bundle; the fragment reads nothing from them, all state comes
        // from AppSettings.
        HistoryChartFragment f = new HistoryChartFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        onFragmentCreated();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // context must be assigned before loadChartMode, which may write a corrected mode through
        // AppSettings.getInstance(context), and before initViews, whose helpers use it.
        context = getActivity();
        
        // chartMode has to be known before initViews, because setupToolbarMenu calls
        // updateTitleAndMenu, which builds the title from it. No data is loaded here; that waits
        // for reloadIfEmpty.
        loadChartMode();
        rootView = inflater.inflate(R.layout.fragment_historychart, container, false);
        initViews();
        
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Resuming a page that is not the visible one does nothing; the load happens later when
        // setMenuVisibility(true) arrives.
        if(menuVisible) {
            reloadIfEmpty();
        }
    }
    
    // Redraw only when no data.
    public void reloadIfEmpty() {
        // Only an empty list triggers a load, so existing data survives resume and page switches;
        // the swipe gesture and the mode menu items call reload() directly to force fresh data.
        // Any exception is printed and swallowed.
        try {
            if(records != null) {
                if(records.size() == 0) {
                    reload();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Called with true when this page becomes the visible one in a pager; that is where the
        // first load of the chart normally starts.
        super.setMenuVisibility(menuVisible);
        
        this.menuVisible = menuVisible;
        if(menuVisible) {
            reloadIfEmpty();
        }
    }
    
    private void onFragmentCreated()
    {
    }
    
    private void updateTitleAndMenu() {
        // The title follows chartMode, while the checked menu item follows the stored setting; an
        // unknown mode leaves the plain title. The menu items may be null if the menu lacks those
        // ids, hence the checks below.
        toolbar.setTitle(R.string.distribution);
        if(chartMode == MODE_WEEKDAY) {
            toolbar.setTitle(context.getString(R.string.distribution) + " - " + context.getString(R.string.weekday));
        }
        else if(chartMode == MODE_HOUR) {
            toolbar.setTitle(context.getString(R.string.distribution) + " - " + context.getString(R.string.hour));
        }
        
        if(AppSettings.distributionChartIndexDefault == MODE_WEEKDAY) {
            // weekday
            if(weekdayMenuItem != null) {
                weekdayMenuItem.setChecked(true);
            }
        }
        else if(AppSettings.distributionChartIndexDefault == MODE_HOUR) {
            // hour
            if(hourMenuItem != null) {
                hourMenuItem.setChecked(true);
            }
        }
    }
    
    private void showDetailPopup(final Context ctx, final int index, final int barValue, final boolean isWeekDay)
    {
        // Each guard below returns before popupShowing is set: no context, a popup already
        // pending, a refresh in progress, the pager mid-scroll, or a bar whose value (milliseconds
        // cast to int) is zero, i.e. no usage in that bucket.
        if(ctx == null) {
            return;
        }
        
        if(popupShowing) {
            return;
        }
        
        if(swipeRefreshLayout.isRefreshing()) {
            return;
        }
        
        if(MainActivity.scrollState != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        
        if(barValue == 0) {
            // don't show popup
            return;
        }
        
        if(popupDialog != null) {
            popupDialog.dismiss();
        }
        
        // Blocks further taps during the 100 ms wait before the dialog is shown.
        popupShowing = true;
        
        int weekDay = Calendar.SUNDAY;
        int hour = 0;
        String label;
        if(isWeekDay)
        {
            String week;
            // index is the bar's x position; buildBarData puts Sunday at 0 through Saturday at 6,
            // which maps back to the Calendar constants that DAY_OF_WEEK returns. Any other index
            // falls back to Sunday with an empty label.
            switch(index)
            {
                case 0:
                    week = ctx.getString(R.string.sun);
                    weekDay = Calendar.SUNDAY;
                    break;
                case 1:
                    week = ctx.getString(R.string.mon);
                    weekDay = Calendar.MONDAY;
                    break;
                case 2:
                    week = ctx.getString(R.string.tue);
                    weekDay = Calendar.TUESDAY;
                    break;
                case 3:
                    week = ctx.getString(R.string.wed);
                    weekDay = Calendar.WEDNESDAY;
                    break;
                case 4:
                    week = ctx.getString(R.string.thu);
                    weekDay = Calendar.THURSDAY;
                    break;
                case 5:
                    week = ctx.getString(R.string.fri);
                    weekDay = Calendar.FRIDAY;
                    break;
                case 6:
                    week = ctx.getString(R.string.sat);
                    weekDay = Calendar.SATURDAY;
                    break;
                default:
                    week = "";
                    weekDay = Calendar.SUNDAY;
                    break;
            }
            label = week;
        }
        else
        {
            // the hour chart starts at 5:00 and wraps around midnight
            hour = index + 5;
            // Mirrors buildBarData's hour layout: x 0..18 are hours 5..23 and x 19..23 are hours
            // 0..4. For example index 20 gives 25, which is at least 24, so the hour becomes 20 -
            // 19 = 1 and the label "1:00".
            label = hour + ":00";
            if(hour >= 24) {
                hour = index - 19;
                label = hour + ":00";
            }
        }
        
        final String okString = ctx.getString(R.string.ok);
        final String upgradeString = ctx.getString(R.string.upgrade);
        final String cancelString = ctx.getString(R.string.cancel);
        
        LayoutInflater inflater = LayoutInflater.from(ctx);
        final View popupView = inflater.inflate(R.layout.history_chart_popup_list, null);
        
        GridView lv = (GridView) popupView.findViewById(R.id.lvDetail);
        
        View emptyView = popupView.findViewById(R.id.emptyView);
        
        Toolbar toolbar = (Toolbar) popupView.findViewById(R.id.toolbar);
        
        // The title picks its prefix from chartMode and its suffix from the label computed above;
        // both agree because onValueSelected passes isWeekDay derived from chartMode.
        if(chartMode == MODE_WEEKDAY) {
            toolbar.setTitle(ctx.getString(R.string.weekday) + " - " + label);
        }
        else if(chartMode == MODE_HOUR) {
            toolbar.setTitle(ctx.getString(R.string.hour) + " - " + label);
        }
        
        // Free users see a subtitle prompting an upgrade, matching the three-row limit applied to
        // the list below.
        if(AppSettings.buyFullAppDefault == false) {
            toolbar.setSubtitle(ctx.getString(R.string.upgrade_to_view_all));
        }
        
        lv.setEmptyView(emptyView);
        
        // Package name to summed milliseconds for the selected bucket only.
        Hashtable<String, Long> table = new Hashtable<String, Long>();
        
        if(records == null) {
            return;
        }
        
        // Re-derives each record's bucket with the same Calendar fields aggregateRecords uses, so
        // while records and chartMode are unchanged since the last load, the package sums for a
        // bucket add up to that bar's value. The whole duration counts toward the bucket of the
        // event's timestamp.
        for(int i = 0; i != records.size(); i++)
        {
            UsageEntry record = records.get(i);
            long timeStamp = record.event.getTimeStamp();
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            
            if(chartMode == MODE_WEEKDAY)
            {
                int wd = calendar.get(Calendar.DAY_OF_WEEK);
                
                if(wd == weekDay)
                {
                    String pn = record.packageName;
                    if(table.containsKey(pn))
                    {
                        Long l = table.get(pn);
                        if(l != null) {
                            table.put(pn, l + record.duration);
                        }
                    }
                    else
                    {
                        table.put(pn, record.duration);
                    }
                }
            }
            else
            {
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                if(h == hour)
                {
                    String pn = record.packageName;
                    if(table.containsKey(pn))
                    {
                        Long l = table.get(pn);
                        if(l != null) {
                            table.put(pn, l + record.duration);
                        }
                    }
                    else
                    {
                        table.put(pn, record.duration);
                    }
                }
            }
        }
        
        ArrayList<UsageRecord2> tableList = new ArrayList<UsageRecord2>();
        
        // Sum over every package in the bucket, including those later cut from a free user's list;
        // it becomes the adapter's denominator, so each row's bar shows its share of the whole
        // bucket.
        long totalPackageAppsTime = 0;
        
        for(String key : table.keySet())
        {
            UsageRecord2 record = new UsageRecord2();
            record.packageName = key;
            Long value = table.get(key);
            record.durationMillis = value;
            
            totalPackageAppsTime += record.durationMillis;
            
            tableList.add(record);
        }
        
        // descending order
        try {
            // Longest duration first; equal durations are ordered by package name so the order
            // does not depend on Hashtable iteration order.
            Collections.sort(tableList, new Comparator<UsageRecord2>()
            {
                @Override
                public int compare(UsageRecord2 lhs, UsageRecord2 rhs)
                {
                    if(lhs.durationMillis == rhs.durationMillis)
                    {
                        return lhs.packageName.compareTo(rhs.packageName);
                    }
                    else if(lhs.durationMillis > rhs.durationMillis)
                    {
                        return -1;
                    }
                    else if(lhs.durationMillis < rhs.durationMillis)
                    {
                        return 1;
                    }
                    return 0;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        ArrayList<UsageRecord2> listToDisplay = tableList; // default to load all apps in tableList, below will reduce tableList capacity if free account
        
        // Free users get only the first three entries of the sorted list, i.e. the three packages
        // with the most time in this bucket; an empty or shorter list yields fewer rows.
        if(AppSettings.buyFullAppDefault == false) {
            listToDisplay = new ArrayList<UsageRecord2>();
            for(int i = 0; i != tableList.size(); i++) {
                if(i < 3) {
                    listToDisplay.add(tableList.get(i));
                }
            }
        }
        
        // The last argument is the bucket total, not a single row's maximum; for example a 15
        // minute row in a 60 minute bucket shows 25 percent.
        PopupDetailAdapter adaptor = new PopupDetailAdapter(ctx, R.layout.history_chart_popup_detail_grid_row, listToDisplay, totalPackageAppsTime);
        
        lv.setAdapter(adaptor);
        
        // OK Click
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        
        // Only shown to free users; opens UpgradeActivity from this fragment.
        final DialogInterface.OnClickListener upgradeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), UpgradeActivity.class);
                HistoryChartFragment.this.startActivity(intent);
            }
        };
        
        
        // delay pop up
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(MainActivity.scrollState == ViewPager.SCROLL_STATE_IDLE)
                    {
                        if(AppSettings.buyFullAppDefault) {
                            popupDialog = AppUtils.showViewDialog(ctx, okString, onClickListener, 12, popupView);
                        }
                        else {
                            popupDialog = AppUtils.showTwoButtonViewDialog(ctx, okString, upgradeString, onClickListener, upgradeListener, 12, popupView);
                        }
                        
                        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                popupShowing = false;
                            }
                        });
                        popupShowing = false;
                    }
                    else {
                        popupShowing = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    popupShowing = false;
                }
            }
        }, 100);
    }
    
    /**
     Prepare variables and finish view inflate.
     */
    private void initViews()
    {
        // rootView must already be inflated; onCreateView calls this right after inflating, and
        // every lookup here reads from it.
        barChart = (BarChart)rootView.findViewById(R.id.barchart);
        
        emptyView = (TextView)rootView.findViewById(R.id.emptyView);
        
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        // A pull-down always reloads, regardless of whether data is already present.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
                                                {
                                                    @Override
                                                    public void onRefresh()
                                                    {
                                                        reload();
                                                    }
                                                });
        
        // loadRecords returns an empty list while BGService.mainActivityShown is false, so the
        // empty view doubles as a prompt: tapping it asks the host MainActivity to check the usage
        // permission. The host must be a MainActivity for the cast to hold.
        emptyView.setOnClickListener(new View.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(View v)
                                         {
                                             if(BGService.mainActivityShown == false) {
                                                 MainActivity activity = (MainActivity)getActivity();
                                                 if(activity == null || activity.isFinishing()) {
                                                     return;
                                                 }
                                                 activity.checkUsagePermission();
                                             }
                                         }
                                     });
        
        // setup widget available popup
        setupWidgetButton();
        
        setupToolbarMenu();
    }
    
    // swipe down to refresh list
    public void reload()
    {
        // Background step fills records and totalsByBucket; the UI steps before and after show the
        // spinner and loading text, then draw the chart and hide or show the empty view. On
        // current Android versions AsyncTask.execute runs tasks one after another, so overlapping
        // reloads queue rather than interleave.
        try {
            new AsyncTask<Integer, Void, Void>()
            {
                @Override
                protected Void doInBackground(Integer... params)
                {
                    loadRecords();
                    aggregateRecords();
                    
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void aVoid)
                {
                    // renderChart reads the totalsByBucket table that aggregateRecords just
                    // swapped in.
                    renderChart(barChart, Color.parseColor("#42A5F5"));
                    
                    if(emptyView != null) {
                        // An empty result keeps the empty view visible with the no-info text,
                        // which is tappable for the permission check.
                        if(records.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(context.getString(R.string.no_info));
                        }
                        else {
                            emptyView.setVisibility(View.GONE);
                            emptyView.setText(context.getString(R.string.no_info));
                        }
                    }
                    
                    swipeRefreshLayout.setRefreshing(false);
                    
                    super.onPostExecute(aVoid);
                }
                
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    
                    // Shows the spinner even when the reload came from a mode change rather than a
                    // pull; showDetailPopup ignores taps until onPostExecute stops it.
                    swipeRefreshLayout.setRefreshing(true);
                    
                    if(emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(context.getString(R.string.loading));
                    }
                }
            }.execute(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void removeExcludedRecords()  {
        // Runs on the background thread inside loadRecords. When launcher apps are excluded,
        // entries whose package equals the launcher's package are dropped, and entries with a null
        // package are dropped too; when they are included, the list is left as is. On an exception
        // records keeps its previous value.
        try {
            // remove the launcher package
            if(AppSettings.includeLauncherAppsDefault == false) {
                List<UsageEntry> newList = new ArrayList<UsageEntry>();
                String lName = AppUtils.getLauncherPackageName(context);

                for(int i = 0; i != records.size(); i++)  {
                    if(records.get(i).packageName == null) {
                        continue;
                    }
                    if(records.get(i).packageName.equals(lName) == false)
                    {
                        newList.add(records.get(i));
                    }
                }
                records = newList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Turns totalsByBucket into one bar per bucket, filling missing keys with zero so the bar
     * count is fixed. Hour mode yields 24 bars starting at 5:00: key 5 goes to x 0, key 23 to x
     * 18, key 0 to x 19, key 4 to x 23. Weekday mode yields 7 bars, keys 1..7 (Sunday..Saturday)
     * at x 0..6. Each entry carries its label as data for the x axis formatter; values are
     * milliseconds as floats. An unknown mode gives an empty set.
     */
    private BarDataSet buildBarData(int color, int textSize)
    {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        // One table for the whole build, even if a reload swaps in a new one meanwhile.
        Hashtable<Integer, Long> totalsByBucket = this.totalsByBucket;
        
        int start = 0;
        int end;
        if(chartMode == MODE_HOUR) {
            start = 5;
            end = 24;
        }
        else if(chartMode == MODE_WEEKDAY) {
            start = 1;
            end = 8;
        }
        else {
            end = 0;
        }
        
        if(chartMode == MODE_HOUR)
        {
            int i = 0;
            
            for(int b = start; b != end; b++)
            {
                if(totalsByBucket.containsKey(b)) {
                    long value = totalsByBucket.get(b);
                    BarEntry barEntry = new BarEntry(i, value, b + ":00");
                    entries.add(barEntry);
                }
                else {
                    BarEntry barEntry = new BarEntry(i, 0F, b + ":00");
                    entries.add(barEntry);
                }
                i++;
            }
            
            for(int b = 0; b != start; b++)
            {
                if(totalsByBucket.containsKey(b)) {
                    long value = totalsByBucket.get(b);
                    BarEntry barEntry = new BarEntry(i, value, b + ":00");
                    entries.add(barEntry);
                }
                else {
                    BarEntry barEntry = new BarEntry(i, 0F, b + ":00");
                    entries.add(barEntry);
                }
                i++;
            }
        }
        else if(chartMode == MODE_WEEKDAY)
        {
            int i = 0;
            for(int b = 0; b != 7; b++)
            {
                if(totalsByBucket.containsKey(b + 1)) {
                    long value = totalsByBucket.get(b + 1);
                    BarEntry barEntry = new BarEntry(i, value, weekdayName(getActivity(), b + 1));
                    entries.add(barEntry);
                }
                else {
                    BarEntry barEntry = new BarEntry(i, 0F, weekdayName(getActivity(), b + 1));
                    entries.add(barEntry);
                }
                i++;
            }
        }
        
        BarDataSet barDataSet = new BarDataSet(entries, "");
        barDataSet.setColor(color); // chart style
        barDataSet.setValueTextSize(textSize); // chart style
        // Bar values are not printed on the bars; durations appear only on the right axis.
        barDataSet.setDrawValues(false);
        return barDataSet;
    }
    
    /**
     * Same layout and styling as buildBarData, but mode, totals and context come from the
     * arguments, so it needs no fragment instance; a null context gives empty weekday labels
     * through weekdayName.
     */
    public static BarDataSet buildBarDataFor(Context context, int color, int textSize, int mode, Hashtable<Integer, Long> totalsMap)
    {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        
        int start = 0;
        int end;
        if(mode == MODE_HOUR) {
            start = 5;
            end = 24;
        }
        else if(mode == MODE_WEEKDAY) {
            start = 1;
            end = 8;
        }
        else {
            end = 0;
        }
        
        if(mode == MODE_HOUR)
        {
            int i = 0;
            
            for(int b = start; b != end; b++)
            {
                if(totalsMap.containsKey(b)) {
                    long value = totalsMap.get(b);
                    BarEntry barEntry = new BarEntry(i, value, b + ":00");
                    entries.add(barEntry);
                }
                else {
                    BarEntry barEntry = new BarEntry(i, 0F, b + ":00");
                    entries.add(barEntry);
                }
                i++;
            }
            
            for(int b = 0; b != start; b++)
            {
                if(totalsMap.containsKey(b)) {
                    long value = totalsMap.get(b);
                    BarEntry barEntry = new BarEntry(i, value, b + ":00");
                    entries.add(barEntry);
                }
                else {
                    BarEntry barEntry = new BarEntry(i, 0F, b + ":00");
                    entries.add(barEntry);
                }
                i++;
            }
        }
        else if(mode == MODE_WEEKDAY)
        {
            int i = 0;
            for(int b = 0; b != 7; b++)
            {
                if(totalsMap.containsKey(b + 1)) {
                    long value = totalsMap.get(b + 1);
                    BarEntry barEntry = new BarEntry(i, value, weekdayName(context, b + 1));
                    entries.add(barEntry);
                }
                else {
                    BarEntry barEntry = new BarEntry(i, 0F, weekdayName(context, b + 1));
                    entries.add(barEntry);
                }
                i++;
            }
        }
        
        BarDataSet barDataSet = new BarDataSet(entries, "");
        barDataSet.setColor(color); // chart style
        barDataSet.setValueTextSize(textSize); // chart style
        barDataSet.setDrawValues(false);
        return barDataSet;
    }
    
    /**
     * Maps a Calendar DAY_OF_WEEK constant (1..7) to its short name; any other value, or a failing
     * getString such as with a null context, yields an empty string instead of throwing.
     */
    private static String weekdayName(Context context, int value)
    {
        switch(value)
        {
            case Calendar.SUNDAY:
                try { return context.getString(R.string.sun); } catch (Exception e) { return ""; }
            case Calendar.MONDAY:
                try { return context.getString(R.string.mon); } catch (Exception e) { return ""; }
            case Calendar.TUESDAY:
                try { return context.getString(R.string.tue); } catch (Exception e) { return ""; }
            case Calendar.WEDNESDAY:
                try { return context.getString(R.string.wed); } catch (Exception e) { return ""; }
            case Calendar.THURSDAY:
                try { return context.getString(R.string.thu); } catch (Exception e) { return ""; }
            case Calendar.FRIDAY:
                try { return context.getString(R.string.fri); } catch (Exception e) { return ""; }
            case Calendar.SATURDAY:
                try { return context.getString(R.string.sat); } catch (Exception e) { return ""; }
            default:
                return "";
        }
    }
    
    private void loadChartMode()
    {
        // Any stored value other than the two modes is replaced by weekday mode and written back,
        // so later reads see a valid value.
        chartMode = AppSettings.distributionChartIndexDefault;
        if(chartMode != MODE_WEEKDAY && chartMode != MODE_HOUR) {
            chartMode = MODE_WEEKDAY;
            
            AppSettings settings = AppSettings.getInstance(context);
            settings.setDistributionChartIndex(MODE_WEEKDAY);
        }
    }
    
    private void loadRecords()
    {
        if(BGService.mainActivityShown) {
            records = UsageStatsHelper.getAppsEventsWeek(context, "", false, AppSettings.includeUninstalledAppsDefault, AppSettings.includeSystemAppsDefault);
        }
        else {
            records = new ArrayList<UsageEntry>();
        }
        // Must run after records is assigned, since it filters and replaces that list.
        removeExcludedRecords();
    }
    
    private void renderChart(BarChart barChart, int color)
    {
        if(barChart == null) {
            return;
        }
        
        // font size
        int pieFontSize = 12;
        int pieChartPercentFontSize = 12;
        if(context != null) {
            pieFontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
            pieChartPercentFontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
        }
        
        // Built once and captured by the x axis formatter below, which looks labels up in this
        // same set.
        final BarDataSet barDataSet = buildBarData(color, pieFontSize);
        
        BarData data = new BarData(barDataSet);
        
        barChart.setData(data);
        
        // no description text
        Description d = new Description();
        d.setText("");
        barChart.setDescription(d);
        
        // disable legend
        barChart.getLegend().setEnabled(false);
        
        barChart.setDrawValueAboveBar(false);
        // disable zoom
        barChart.setScaleEnabled(false);
        
        // no grid background
        barChart.setDrawGridBackground(false);
        
        // x axis at the bottom
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setTextSize(pieFontSize);
        
        if(chartMode == MODE_HOUR) {
            xAxis.setLabelRotationAngle(45f);
        }
        else {
            xAxis.setLabelRotationAngle(0f);
        }
        
        xAxis.setTextSize(pieFontSize);
        xAxis.setGridColor(Color.WHITE);
        
        
        // on left
        YAxis lYAxis = barChart.getAxisLeft();
        lYAxis.setDrawAxisLine(true);
        lYAxis.setDrawGridLines(false);
        // The left axis is hidden but still starts at zero; the right axis, also fixed at zero, is
        // the one shown with three duration labels.
        lYAxis.setAxisMinimum(0);
        lYAxis.setEnabled(false);
        
        // right axis shows the duration labels
        YAxis rYAxis = barChart.getAxisRight();
        rYAxis.setDrawAxisLine(false);
        rYAxis.setDrawGridLines(false);
        rYAxis.setAxisMinimum(0);
        
        rYAxis.setLabelCount(3);
        
        rYAxis.setEnabled(true);
        rYAxis.setTextSize(pieFontSize);
        
        rYAxis.setTextSize(pieFontSize);
        rYAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Values are milliseconds; the zero label is left blank and others are formatted
                // by AppUtils.formatAxisDuration.
                if(value == 0f) {
                    return "";
                }
                return AppUtils.formatAxisDuration(context, (long) value);
            }
        });
        
        xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Finds the entry whose x equals the axis value and returns its stored label; x
                // positions are whole numbers, so any value between bars matches nothing and gets
                // an empty label. In hour mode the "5:00" label of the first bar is suppressed.
                for(int i = 0; i != barDataSet.getEntryCount(); i++) {
                    BarEntry barEntry = barDataSet.getEntryForIndex(i);
                    if(chartMode == MODE_HOUR) {
                        if(value == barEntry.getX()) {
                            if(barEntry.getData() != null) {
                                String label = barEntry.getData().toString();
                                if(label.equals("5:00") == false) {
                                    return label;
                                }
                            }
                        }
                    }
                    else {
                        if(value == barEntry.getX()) {
                            if(barEntry.getData() != null) {
                                return barEntry.getData().toString();
                            }
                        }
                    }
                }
                return "";
            }
        });
        
        // Leaves room below the chart for the x labels, which are rotated 45 degrees in hour mode.
        barChart.setExtraBottomOffset(15);
        barChart.setScaleEnabled(false); // no zoom
        
        barChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // e.getX() is the bar index and e.getY() the bucket's milliseconds, truncated to
                // int and used by showDetailPopup only to skip zero bars.
                try {
                    // popup window detail
                    if(chartMode == MODE_WEEKDAY) {
                        showDetailPopup(context, (int)e.getX(), (int)e.getY(), true);
                    }
                    else if(chartMode == MODE_HOUR) {
                        showDetailPopup(context, (int)e.getX(), (int)e.getY(), false);
                    }
                    if(barChart != null) {
                        // Clears the highlight so the bar is not left marked and a second tap on
                        // it selects it again.
                        barChart.highlightValues(null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Resets the flag so one failure does not block every later tap.
                    popupShowing = false;
                }
            }
            
            @Override
            public void onNothingSelected() {
            
            }
        });
        
        barChart.invalidate();
    }
    
    private void setupWidgetButton()
    {
        widgetButton = (ImageView)rootView.findViewById(R.id.btnWidgetAvailable);
        // The button shows only where widgets are supported and the full app is not bought; its
        // click does nothing once the app is bought.
        if(AppUtils.isWidgetSupported(context)) {
            if(AppSettings.buyFullAppDefault) {
                widgetButton.setVisibility(View.GONE);
            }
            else {
                widgetButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            widgetButton.setVisibility(View.GONE);
        }
        
        widgetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(AppSettings.buyFullAppDefault == false) {
                    AppUtils.showWidgetDialog(getActivity());
                }
            }
        });
    }
    
    // Sum usage per hour of day or per weekday
    private void aggregateRecords()
    {
        // Bucket keys depend on chartMode at aggregation time. HOUR_OF_DAY gives keys 0..23 and
        // DAY_OF_WEEK gives keys 1..7 (Sunday is 1), both in the device's default time zone.
        // The totals are summed into a new table that replaces the field only when complete, so
        // a chart being drawn on the UI thread never reads a half-built one.
        Hashtable<Integer, Long> totalsByBucket = new Hashtable<Integer, Long>();
        
        // Example: a record stamped on a Tuesday at 14:30 with a duration of 600000 ms adds 600000
        // to key 14 in hour mode or to key 3 (Calendar.TUESDAY) in weekday mode. The whole
        // duration goes to the bucket of the timestamp, even when the usage runs past that hour or
        // day.
        for(int i = 0; i != records.size(); i++)
        {
            UsageEntry record = records.get(i);
            long timeStamp = record.event.getTimeStamp();
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            
            if(chartMode == MODE_HOUR)
            {
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                
                if(totalsByBucket.containsKey(h) == false)
                {
                    totalsByBucket.put(h, record.duration);
                }
                else
                {
                    long ts = totalsByBucket.get(h);
                    totalsByBucket.put(h, ts + record.duration);
                }
            }
            else if(chartMode == MODE_WEEKDAY)
            {
                int wd = calendar.get(Calendar.DAY_OF_WEEK);
                
                if(totalsByBucket.containsKey(wd) == false)
                {
                    totalsByBucket.put(wd, record.duration);
                }
                else
                {
                    long ts = totalsByBucket.get(wd);
                    totalsByBucket.put(wd, ts + record.duration);
                }
            }
        }
        this.totalsByBucket = totalsByBucket;
    }
    
    public void onDataReady() { }
    
    public void onTabSelected() {
    
    }
    
    public void setupToolbarMenu() {
        // Public and may run more than once, so the menu is cleared before inflating to avoid
        // duplicate items.
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        
        toolbar.getMenu().clear();
        
        toolbar.inflateMenu(R.menu.history_chart_menu);
        
        Menu menu = toolbar.getMenu();
        hourMenuItem = menu.findItem(R.id.action_distribution_hour);
        weekdayMenuItem = menu.findItem(R.id.action_distribution_weekday);
        
        // Runs after both items are looked up so the stored mode's item can be checked.
        updateTitleAndMenu();
        
        hourMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                // Order matters: the mode is persisted and assigned before reload(), because
                // aggregation on the background thread reads chartMode. Returning false leaves the
                // click unconsumed.
                AppSettings settings = AppSettings.getInstance(context);
                settings.setDistributionChartIndex(MODE_HOUR);
                chartMode = MODE_HOUR;
                reload();
                updateTitleAndMenu();
                return false;
            }
        });
        
        weekdayMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                AppSettings settings = AppSettings.getInstance(context);
                settings.setDistributionChartIndex(MODE_WEEKDAY);
                chartMode = MODE_WEEKDAY;
                reload();
                updateTitleAndMenu();
                return false;
            }
        });
    }
    
    /**
     * Rows for the detail dialog; non-static because each row's icon task checks the fragment's
     * activity. maxDuration is the bucket total passed from showDetailPopup, used as the
     * percentage denominator.
     */
    class PopupDetailAdapter extends ArrayAdapter<UsageRecord2>
    {
        ArrayList<UsageRecord2> rows = null;
        int resourceId;
        Context context;
        long maxDuration = 0;
        
        public PopupDetailAdapter(Context context, int layoutResourceId, ArrayList<UsageRecord2 > rows, long maxDuration)
        {
            super(context, layoutResourceId, rows);
            this.context = context;
            this.resourceId = layoutResourceId;
            this.rows = rows;
            this.maxDuration = maxDuration;
        }
        
        @Override
        public int getCount()
        {
            // A null list shows no rows instead of throwing.
            if(rows == null) {
                return 0;
            }
            
            return rows.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            
            // Reuses recycled row views; a new view gets a ViewHolder stored as its tag so later
            // binds skip the id lookups.
            if(convertView == null)
            {
                convertView = View.inflate(getContext(), resourceId, null);
                
                holder = new ViewHolder(convertView);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            final UsageRecord2 row = rows.get(position);
            
            // Updated on every bind so the icon task started below can tell whether this view now
            // shows a different package.
            holder.packageName = row.packageName;
            
            String durationStr = AppUtils.formatDuration(row.durationMillis);
            // drop a zero hour part
            if(durationStr.startsWith("00:")) {
                durationStr = durationStr.substring(3);
            }
            holder.durationView.setText(durationStr);
            
            // A zero total would divide by zero, so the bar is left empty.
            if(maxDuration == 0) {
                holder.progressBar.setProgress(0);
                holder.progressBar.setMax(100);
            }
            else {
                // share of the total duration, in percent
                int percentage = (int)(row.durationMillis / (float)maxDuration * 100.0f);
                holder.progressBar.setMax(100);
                holder.progressBar.setProgress(percentage);
            }
            
            try {
                // One task per bind loads the row's icon, trying the shared MainActivity.iconCache
                // first and caching what AppUtils.getAppIcon returns, so later binds of the same
                // package skip the lookup.
                new AsyncTask<ViewHolder, Void, Void>()
                {
                    public String packageName = "";
                    public String expectedPackage = "";
                    public Drawable icon = null;
                    ViewHolder holderRef = null;
                    
                    @Override
                    protected Void doInBackground(ViewHolder... params)
                    {
                        try {
                            // Stops early when the activity is gone or finishing; holderRef then
                            // stays null and onPostExecute does nothing.
                            if(getActivity() == null || getActivity().isFinishing()) {
                                return null;
                            }
                            
                            holderRef = params[0];
                            packageName = holderRef.packageName;
                            expectedPackage = packageName;
                            
                            if(MainActivity.iconCache.get(packageName) != null) {
                                icon = MainActivity.iconCache.get(packageName);
                            }
                            else {
                                icon = AppUtils.getAppIcon(context, packageName);
                                if(icon != null) {
                                    MainActivity.iconCache.put(packageName, icon);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        return null;
                    }
                    
                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                        
                        if(holderRef != null) {
                            // If ViewHolder is being scrolled, ignore its result
                            if(holderRef.packageName.equals(packageName)) {
                                if(icon != null) {
                                    holderRef.iconView.setImageDrawable(icon);
                                    holderRef.iconView.setVisibility(View.VISIBLE);
                                }
                                else {
                                    // INVISIBLE keeps the icon's space, so rows without icons stay
                                    // aligned with the others.
                                    holderRef.iconView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                    
                    @Override
                    protected void onPreExecute()
                    {
                        super.onPreExecute();
                    }
                }.execute(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return convertView;
        }
    }
    
    /**
     * Caches a row's child views; packageName records the package the row currently shows and is
     * what the icon task checks before setting an image.
     */
    static class ViewHolder
    {
        public TextView nameView;
        public TextView durationView;
        public ImageView iconView;
        public ProgressBar progressBar;
        public String packageName = "";
        
        public ViewHolder(View view)
        {
            nameView = (TextView)view.findViewById(R.id.tvName);
            durationView = (TextView)view.findViewById(R.id.tvDuration);
            iconView = (ImageView)view.findViewById(R.id.image);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        }
    }
}
