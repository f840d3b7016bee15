/*
 * Reads the device call log for a chosen lookback window and draws one of three charts: talk time
 * per phone number, call counts per call type, or talk time by hour or weekday. Toolbar clicks
 * save the choice through AppSettings, reload records when the range changes, redraw, sync the
 * menu marks and title, and ask the host's call log fragment to reload. The records list is the
 * shared state: loadCallLog fills it and every chart builder reads it. onCreateView must assign
 * context and rootView before refreshAll binds views, loads, draws and builds the menu. Without
 * READ_CALL_LOG only a permission prompt shows.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads its chart, range and distribution choices from AppSettings static fields and writes
 * changes through AppSettings.getInstance, so the fragment itself holds little selection state.
 */
public class CallStatFragment extends Fragment{

    /**
     * Set to the host activity in onCreateView; many methods return early while it is null, which
     * guards calls made before the view exists.
     */
    private Context context;
    /**
     * Inflated layout; setupToolbar and bindViews dereference it without a null check, so they
     * must only run after onCreateView has assigned it.
     */
    private View rootView;

    private Toolbar toolbar;
    private RelativeLayout chartLayout;
    
    /**
     * All three are looked up again from rootView on every updateCharts call; after a redraw with
     * a known chart type, exactly one of them is visible.
     */
    private PieChart pieDuration;
    private PieChart pieType;
    private BarChart barDistribution;

    /**
     * Values stored with AppSettings.setCallChartType and compared against
     * AppSettings.callChartTypeDefault to pick which chart updateCharts draws.
     */
    public static final int CHART_TYPE_PERSON   = 0;
    public static final int CHART_TYPE_TYPE   = 1;
    public static final int CHART_TYPE_DISTRIBUTION = 2;
    /**
     * Lookback windows for loadCallLog: 7, 14, 30 and 365 days back from now; any other stored
     * value queries the whole log because the start time stays 0.
     */
    public static final int RANGE_WEEK  = 0;
    public static final int RANGE_WEEK2  = 1;
    public static final int RANGE_MONTH  = 2;
    public static final int RANGE_YEAR  = 3;
    /**
     * Bucketing modes for the bar chart: by Calendar.HOUR_OF_DAY (0 to 23) or by
     * Calendar.DAY_OF_WEEK (1 for Sunday through 7 for Saturday).
     */
    public static final int TYPE_DISTRIBUTION_HOUR  = 0;
    public static final int TYPE_DISTRIBUTION_WEEKDAY  = 1;

    private MenuItem menuDistributionHour;
    private MenuItem menuDistributionWeekday;

    private MenuItem menuChartPerson;
    private MenuItem menuChartType;
    private MenuItem menuChartDistribution;
    private MenuItem menuRangeYear;
    private MenuItem menuRangeMonth;
    private MenuItem menuRangeWeek2;
    private MenuItem menuRangeWeek;
    
    private MenuItem menuDistribution;
    
    /**
     * Mirrors the stored distribution mode; restoreDistributionMode and the menu handler set it,
     * while updateDistributionChart reads the AppSettings field directly.
     */
    public int selectedTypeDistribution = CallStatFragment.TYPE_DISTRIBUTION_HOUR;
    
    /**
     * Spacer found in setupToolbar; onConfigurationChanged hides it in landscape and shows it in
     * portrait.
     */
    private View dummyFooter;
    private RelativeLayout permissionLayout;
    private Button buttonPermission;

    /**
     * Filled by loadCallLog and read by all three chart builders; it holds only calls with a
     * positive duration plus missed calls, each with its date kept as the raw call log string.
     */
    private List<CallRecord> records = new ArrayList<>();

    private boolean menuVisible = false;
    /**
     * Becomes true once a query returns at least one row, after which onResume stops reloading;
     * with permission granted and an empty log, every resume queries again.
     */
    private boolean recordReloaded = false;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the READ_CALL_LOG request
     * made by requestPermission.
     */
    public static final int REQUEST_CODE_PERMISSION = 10001;

    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_CALL_LOG
    };

    /**
     * Resource ids of this page's title string and icon, reachable without an instance.
     */
    public static int TITLE_RES_ID = R.string.phone_call_stat;
    public static int ICON_RES_ID = R.drawable.ic_call_stat;

    /**
     * Rebuilds the toolbar menu, caches its items, syncs check marks, then installs the click
     * handler. Each click saves the choice before redrawing so the chart builders, which read
     * AppSettings, see it.
     */
    private void setupToolbar() {

        dummyFooter = rootView.findViewById(R.id.dummyFooter);
        toolbar = rootView.findViewById(R.id.toolbar);

        // Clearing first keeps a repeated call from refreshAll, such as after a permission grant,
        // from inflating a second copy of every item.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.call_menu);

        Menu menu = toolbar.getMenu();
        menuDistribution  = menu.findItem(R.id.action_distribution);
        menuChartPerson        = menu.findItem(R.id.action_chart_person);
        menuChartType     = menu.findItem(R.id.action_chart_type);
        menuChartDistribution = menu.findItem(R.id.action_chart_distribution);
        menuDistributionHour = menu.findItem(R.id.action_distribution_hour);
        menuDistributionWeekday = menu.findItem(R.id.action_distribution_weekday);
        menuRangeYear          = menu.findItem(R.id.action_range_year);
        menuRangeMonth          = menu.findItem(R.id.action_range_month);
        menuRangeWeek2          = menu.findItem(R.id.action_range_week2);
        menuRangeWeek          = menu.findItem(R.id.action_range_week);

        // Runs before the listener is set so the marks already match the stored settings when the
        // menu is first opened.
        updateMenuState();

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                int id = menuItem.getItemId();

                switch (id) {
                    case R.id.action_chart_person:
                        AppSettings.getInstance(context).setCallChartType(CHART_TYPE_PERSON);
                        updateCharts();
                        updateMenuState();
                        break;

                    case R.id.action_chart_type:
                        AppSettings.getInstance(context).setCallChartType(CHART_TYPE_TYPE);
                        updateCharts();
                        updateMenuState();
                        break;

                    case R.id.action_chart_distribution:
                        AppSettings.getInstance(context).setCallChartType(CHART_TYPE_DISTRIBUTION);
                        updateCharts();
                        updateMenuState();
                        break;
                        
                    case R.id.action_distribution_hour:
                        AppSettings.getInstance(context).setDistributionCallChartIndex(TYPE_DISTRIBUTION_HOUR);
                        selectedTypeDistribution = TYPE_DISTRIBUTION_HOUR;
                        updateCharts();
                        updateMenuState();
                        break;

                    case R.id.action_distribution_weekday:
                        AppSettings.getInstance(context).setDistributionCallChartIndex(TYPE_DISTRIBUTION_WEEKDAY);
                        selectedTypeDistribution = TYPE_DISTRIBUTION_WEEKDAY;
                        updateCharts();
                        updateMenuState();
                        break;

                    // Only range changes reload records. loadCallLog must run before updateCharts
                    // so the chart is drawn from the new window, while chart and distribution
                    // changes reuse the loaded list.
                    case R.id.action_range_year:
                        AppSettings.getInstance(context).setCallQueryRange(RANGE_YEAR);
                        menuRangeYear.setChecked(true);
                        loadCallLog();
                        updateCharts();
                        updateMenuState();
                        break;
                        
                    case R.id.action_range_month:
                        AppSettings.getInstance(context).setCallQueryRange(RANGE_MONTH);
                        menuRangeMonth.setChecked(true);
                        loadCallLog();
                        updateCharts();
                        updateMenuState();
                        break;
                        
                    case R.id.action_range_week2:
                        AppSettings.getInstance(context).setCallQueryRange(RANGE_WEEK2);
                        menuRangeWeek2.setChecked(true);
                        loadCallLog();
                        updateCharts();
                        updateMenuState();
                        break;
                        
                    case R.id.action_range_week:
                        AppSettings.getInstance(context).setCallQueryRange(RANGE_WEEK);
                        menuRangeWeek.setChecked(true);
                        loadCallLog();
                        updateCharts();
                        updateMenuState();
                        break;

                    default:
                        break;
                }

                // Reached for every item, the default case included, so the host's call log
                // fragment reloads and the title is rebuilt after any menu click.
                notifyChartHost();
                updateTitle();

                // Returning false reports the click as not consumed to the toolbar; all the work
                // for the item has already been done above.
                return false;
            }
        });
    }

    private void initialize(){
    }
    
    /**
     * Switches the visible chart to the stored type and rebuilds only that one; with an unknown
     * type all three stay hidden. Views are looked up again first, so a call after the view is
     * recreated uses the current layout.
     */
    private void updateCharts() {

        if (rootView != null) {
            pieDuration = rootView.findViewById(R.id.piechart);
            pieType = rootView.findViewById(R.id.piechartType);
            barDistribution = rootView.findViewById(R.id.barchart);
        }

        // Without a context nothing is drawn; the views found above are left as they were.
        if (context == null) {
            return;
        }
        
        // Hiding all three first means a change of chart type never leaves the previous chart
        // visible.
        pieDuration.setVisibility(View.GONE);
        pieType.setVisibility(View.GONE);
        barDistribution.setVisibility(View.GONE);
        
        if (AppSettings.callChartTypeDefault == CHART_TYPE_PERSON) {
            pieDuration.setVisibility(View.VISIBLE);

            updatePersonChart(context, pieDuration);
        } else if (AppSettings.callChartTypeDefault == CHART_TYPE_TYPE) {
            pieType.setVisibility(View.VISIBLE);

            updateTypeChart(context, pieType);
        } else if (AppSettings.callChartTypeDefault == CHART_TYPE_DISTRIBUTION) {
            barDistribution.setVisibility(View.VISIBLE);

            updateDistributionChart(context, barDistribution);
        }

    }
    
    /**
     * Brings check marks and enabled states in line with the stored settings and resets the title.
     * Every caller later runs updateTitle, which overwrites that title.
     */
    private void updateMenuState() {

        if (toolbar == null) {
            return;
        }

        toolbar.setTitle(R.string.call_stat_page_toolbar_title);
        
        // Distribution marks are set before the check below, so they stay current even when the
        // rest of the method is skipped.
        if (AppSettings.distributionCallChartIndexDefault == TYPE_DISTRIBUTION_WEEKDAY) {
            if (menuDistributionWeekday != null) menuDistributionWeekday.setChecked(true);
        }
        else if (AppSettings.distributionCallChartIndexDefault == TYPE_DISTRIBUTION_HOUR) {
            if (menuDistributionHour != null) menuDistributionHour.setChecked(true);
        }

        // When BGService reports no accessible settings, the chart-type and range marks and the
        // distribution items' enabled state are left untouched.
        if (BGService.hasAccessibleSettings == false) {
            return;
        }

        // The hour and weekday items are enabled only while the bar chart is selected, because
        // neither pie chart reads the distribution mode.
        if (AppSettings.callChartTypeDefault == CHART_TYPE_PERSON) {
            if (menuChartPerson != null) menuChartPerson.setChecked(true);
            
            if (menuDistribution != null) menuDistribution.setEnabled(false);
            if (menuDistributionHour != null) menuDistributionHour.setEnabled(false);
            if (menuDistributionWeekday != null) menuDistributionWeekday.setEnabled(false);
        } else if (AppSettings.callChartTypeDefault == CHART_TYPE_TYPE) {
            if (menuChartType != null) menuChartType.setChecked(true);
            
            if (menuDistribution != null) menuDistribution.setEnabled(false);
            if (menuDistributionHour != null) menuDistributionHour.setEnabled(false);
            if (menuDistributionWeekday != null) menuDistributionWeekday.setEnabled(false);
        } else if (AppSettings.callChartTypeDefault == CHART_TYPE_DISTRIBUTION) {
            if (menuChartDistribution != null) menuChartDistribution.setChecked(true);
            
            if (menuDistribution != null) menuDistribution.setEnabled(true);
            if (menuDistributionHour != null) menuDistributionHour.setEnabled(true);
            if (menuDistributionWeekday != null) menuDistributionWeekday.setEnabled(true);
        }

        if (AppSettings.callQueryRangeDefault == RANGE_WEEK) {
            if (menuRangeWeek != null) menuRangeWeek.setChecked(true);
        } else if (AppSettings.callQueryRangeDefault == RANGE_WEEK2) {
            if (menuRangeWeek2 != null) menuRangeWeek2.setChecked(true);
        } else if (AppSettings.callQueryRangeDefault == RANGE_MONTH) {
            if (menuRangeMonth != null) menuRangeMonth.setChecked(true);
        } else {
            // RANGE_YEAR and any unknown range
            if (menuRangeYear != null) menuRangeYear.setChecked(true);
        }
    }

    /**
     * Returns false while there is no context, so callers treat a detached fragment as lacking
     * READ_CALL_LOG.
     */
    private boolean hasPermission() {

        if (context == null) {
            return false;
        }

        return PermissionUtils.hasPermissions(context, PERMISSIONS);
    }

    /**
     * Full rebuild in a fixed order: bindViews shows either the permission layout or the chart
     * layout, records load, the chart draws, and then the menu and title are built from the same
     * settings.
     */
    private void refreshAll() {

        bindViews();

        reloadCalls();
        updateCharts();

        setupToolbar();
        updateTitle();
    }

    private void setupViews(){
        refreshAll();
    }

    /**
     * Asks the system for READ_CALL_LOG when it is missing, with the answer arriving in
     * onRequestPermissionsResult. When it is already granted, the dialog is skipped and the page
     * redraws at once.
     */
    private void requestPermission() {

        if (hasPermission() == false) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, REQUEST_CODE_PERMISSION);
        } else {
            refreshAll();
        }
    }

    /**
     * Both branches rebind views, so the permission layout follows a grant or revoke made while
     * the fragment was paused. Data is reloaded only with permission, and only until a load has
     * found rows.
     */
    private void refreshOnResume() {

        if (hasPermission() == false) {
            bindViews();
        } else {
            bindViews();

            // NOTE: need to check if the latest call record is loaded
            if (recordReloaded == false) {
                refreshData();
            }

        }
    }

    /**
     * Copies the stored distribution mode into selectedTypeDistribution and repairs it. Any value
     * other than hour or weekday, for example 5, becomes weekday and is written back, so
     * AppSettings then holds a valid mode.
     */
    private void restoreDistributionMode() {

        selectedTypeDistribution = AppSettings.distributionCallChartIndexDefault;
        
        if (selectedTypeDistribution != TYPE_DISTRIBUTION_WEEKDAY && selectedTypeDistribution != TYPE_DISTRIBUTION_HOUR) {
            selectedTypeDistribution = TYPE_DISTRIBUTION_WEEKDAY;
            AppSettings.getInstance(context).setDistributionCallChartIndex(TYPE_DISTRIBUTION_WEEKDAY);
        }
    }
    
    /**
     * Replaces records with the calls dated after the start of the selected window. The lint
     * suppression covers the getColumnIndex results, which are passed straight to the cursor
     * getters.
     */
    @SuppressLint("Range")
    private void loadCallLog() {

        if (context == null) {
            return;
        }

        // When AppUtils reports the log as unreadable, the method returns before clearing, so
        // records keeps whatever the last successful load stored.
        if (AppUtils.isCallLogReadable(context) == false) {
            return;
        }

        // Cleared before the query, so a load that finds no rows leaves the list empty and
        // recordReloaded unchanged.
        records.clear();

        Uri callLogUri = Uri.parse("content://call_log/calls");
        Cursor cursor;
    
        // Example: with RANGE_WEEK2 run on the 20th at 09:00, subtracting 14 days from the current
        // instant gives the 6th at 09:00, in milliseconds since the epoch.
        Calendar cal = Calendar.getInstance();
        // Stays 0 for an unrecognised range, so the filter below becomes date > 0 and every call
        // is returned.
        long startTimeMs = 0;
    
        if (AppSettings.callQueryRangeDefault == RANGE_WEEK) {
            cal.add(Calendar.DAY_OF_YEAR, -7);
            startTimeMs = cal.getTimeInMillis();
        }
        else if (AppSettings.callQueryRangeDefault == RANGE_WEEK2) {
            cal.add(Calendar.DAY_OF_YEAR, -14);
            startTimeMs = cal.getTimeInMillis();
        }
        else if (AppSettings.callQueryRangeDefault == RANGE_MONTH) {
            cal.add(Calendar.DAY_OF_YEAR, -30);
            startTimeMs = cal.getTimeInMillis();
        }
        else if (AppSettings.callQueryRangeDefault == RANGE_YEAR) {
            cal.add(Calendar.DAY_OF_YEAR, -365);
            startTimeMs = cal.getTimeInMillis();
        }
        
        // DATE holds milliseconds since the epoch, so it compares directly with startTimeMs; the
        // value is passed as a bound argument rather than joined into the selection text.
        String selection = "date > ? ";
        String[] selectionArgs = new String[]{ startTimeMs +""};

        // A null projection fetches every column, and a null sort order leaves the order of rows
        // to the provider.
        cursor = context.getContentResolver().query(callLogUri, 
            null, 
            selection, 
            selectionArgs,
            null);
        
        // A null cursor adds nothing; only the final close check applies to it.
        if (cursor == null)
        {
        } else if (cursor.moveToFirst()){
            do  {
                String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                // CACHED_PHOTO_URI is read only where AppUtils.supportsPhotoUri allows it;
                // otherwise the record stores an empty string.
                String photoUri = AppUtils.supportsPhotoUri() ? cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI)) : "";
                String photoId = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                // TYPE is read as text and parsed. The switch below and the chart builders compare
                // it with the CallLog.Calls constants INCOMING_TYPE 1, OUTGOING_TYPE 2 and
                // MISSED_TYPE 3.
                int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
                // DURATION is in seconds; the chart totals and axis labels treat it that way and
                // multiply by 1000 only when formatting.
                long callDuration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));

                // Used only for the verbose log; types other than incoming, outgoing and missed
                // produce no log line.
                String summary = id +  ": " + name + " (" + number + ") - ";

                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:                    
                        Log.v("usageAnalyzer", summary + ": INCOMING");
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        Log.v("usageAnalyzer", summary + ": OUTGOING");
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        Log.v("usageAnalyzer", summary + ": MISSED");
                        break;
                }

                CallRecord record = new CallRecord();

                record.name = name;
                record.id = id;
                record.date = date;
                record.number = number;
                record.duration = callDuration;
                record.photoUri = photoUri;
                record.photoId = photoId;

                record.type = type;

                // Calls with a duration of zero are not kept, except missed calls, which always
                // last 0 seconds and are counted by the per-type chart.
                if (callDuration > 0 || type == CallLog.Calls.MISSED_TYPE) {
                    records.add(record);
                }

            } while  (cursor.moveToNext());

            // Set only when at least one row was read, including rows filtered out above, such as
            // a zero-length outgoing call.
            recordReloaded = true;
        }

        // Closing outside the branch also covers a cursor that had no first row.
        if (cursor != null) {
            cursor.close();
        }
    }
    
    /**
     * Entry point to loadCallLog, guarded by the context check and used by refreshAll and
     * refreshData.
     */
    private void reloadCalls(){

        if (context == null) {
            return;
        }

        loadCallLog();
    }

    /**
     * Factory that attaches an empty argument bundle; the fragment itself reads no arguments.
     */
    public static CallStatFragment newInstance(){
        CallStatFragment f = new CallStatFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Asks the host's call log fragment to reload after a menu change. Any exception, including a
     * ClassCastException when the host is not a MainActivity, is caught and printed, so a menu
     * click cannot crash here.
     */
    private void notifyChartHost() {
        
        try {
            if (getActivity() == null) {
                return;
            }
            
            MainActivity a = (MainActivity)getActivity();
            if (a.callLogFragment != null) {
                a.callLogFragment.reload(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Sums call seconds into buckets keyed by hour of day or by weekday and draws them as bars. It
     * returns without touching the chart when records is empty or no record has a numeric date, so
     * the chart keeps its previous data.
     */
    private void updateDistributionChart(final Context context, BarChart charDistribution) {

        if (context == null) {
            return;
        }

        if (records.size() <= 0) {
            return;
        }

        // Read once into a final local so the bucketing loop and both axis formatters, which run
        // later during drawing, use the same mode.
        final int localDistributionMode = AppSettings.distributionCallChartIndexDefault;

        // Maps a bucket key to its summed seconds; only keys with at least one call exist, so hour
        // 3 is absent if no call started in that hour.
        Hashtable<Integer,Long> table = new Hashtable<>();
        boolean hasVaildCallRecord = false;
        int colHour = Calendar.HOUR_OF_DAY;
        int colWeekDay = Calendar.DAY_OF_WEEK;//range is from SUNDAY to SATURDAY

        for(int idx=0;idx!=records.size();idx++) {

            CallRecord record = records.get(idx);

            // skip records whose date is not a numeric timestamp
            if (record.date == null || record.date.equals("") || AppUtils.isNumeric(record.date) == false) {
                // Dates that are null, empty or not numeric are skipped, so Long.parseLong below
                // never sees them.
                continue;
            }

            long dateStrLong = Long.parseLong(record.date);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateStrLong);

            // Example in hour mode: a 120 s call at 14:30 local time and a 60 s call at 14:05 both
            // land in key 14, giving 180. In weekday mode a call on a Monday lands in key 2.
            if (localDistributionMode == TYPE_DISTRIBUTION_HOUR) {
                int hour_of_day = cal.get(colHour);//0:00 - 23:00
                if (table.containsKey(hour_of_day) == false) {
                    table.put(hour_of_day, record.duration);
                } else {
                    long d = table.get(hour_of_day);
                    d += record.duration;
                    table.put(hour_of_day, d);
                }
            } else if (localDistributionMode == TYPE_DISTRIBUTION_WEEKDAY) {
                int weekday = cal.get(colWeekDay);
                if (table.containsKey(weekday) == false) {
                    table.put(weekday, record.duration);
                } else {
                    long d = table.get(weekday);
                    d += record.duration;
                    table.put(weekday, d);
                }
            } else {
                // With an unknown mode every record is skipped, hasVaildCallRecord stays false,
                // and nothing is drawn.
                continue;
            }

            hasVaildCallRecord = true;
        }

        if (hasVaildCallRecord == false) {
            return;
        }
        
    
        try {
            // The resource dimension is converted through AppUtils.pxToDp and then used as the
            // text size for both axes.
            float sizeInSp = context.getResources().getDimension(R.dimen.pie_chart_font_size_dp);
            int sizeInPixel = AppUtils.pxToDp(context, sizeInSp);

            float percentSizeInSp = context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp);
            AppUtils.pxToDp(context, percentSizeInSp);

            final int customColor = Color.parseColor("#42A5F5");
            // ChartHelper turns the bucket table into bar entries; the x-axis formatter below
            // relies on each entry carrying its label string as entry data.
            final com.github.mikephil.charting.data.BarDataSet dataSet = ChartHelper.createDistributionDataSet(context, customColor, sizeInPixel, localDistributionMode, table);

            com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(dataSet);
            charDistribution.setData(data);

            com.github.mikephil.charting.components.Description description = new com.github.mikephil.charting.components.Description();
            description.setText("");
            charDistribution.setDescription(description);
            charDistribution.getLegend().setEnabled(false);
            charDistribution.setDrawValueAboveBar(false);
            charDistribution.setScaleEnabled(false);
            charDistribution.setDrawGridBackground(false);

            com.github.mikephil.charting.components.XAxis xAxis = charDistribution.getXAxis();
            xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
            xAxis.setEnabled(true);
            xAxis.setTextSize(sizeInPixel);

            // Hour labels are rotated 45 degrees; weekday labels stay horizontal.
            if (localDistributionMode == TYPE_DISTRIBUTION_HOUR) {
                xAxis.setLabelRotationAngle(45);
            } else {
                xAxis.setLabelRotationAngle(0);
            }


            xAxis.setTextSize(sizeInPixel);
            xAxis.setGridColor(Color.WHITE);

            com.github.mikephil.charting.components.YAxis yAxisLeft = charDistribution.getAxisLeft();
            yAxisLeft.setDrawAxisLine(true);
            yAxisLeft.setDrawGridLines(false);
            // Both y-axes start at 0 so the bars are measured from zero; only the right axis is
            // shown, with three labels.
            yAxisLeft.setAxisMinimum(0f);
            yAxisLeft.setEnabled(false);

            com.github.mikephil.charting.components.YAxis yAxisRight = charDistribution.getAxisRight();
            yAxisRight.setDrawAxisLine(false);
            yAxisRight.setDrawGridLines(false);
            yAxisRight.setAxisMinimum(0f);
            yAxisRight.setEnabled(true);
            yAxisRight.setLabelCount(3);
            yAxisRight.setTextSize(sizeInPixel);

            yAxisRight.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float v, com.github.mikephil.charting.components.AxisBase yAxis) {
                    float f = v;

                    // Zero gets no label, so the baseline stays blank. Other values drop their
                    // fraction and are shown as a duration: for example 3600.4 becomes 3600 s and
                    // is passed on as 3600000 ms.
                    if (f == 0) return "";

                    f = (long)v;

                    return AppUtils.formatDuration(context, (long)f * 1000);
                }
            });

            // Maps an x value back to the label stored on the bar with the same x by a linear
            // scan; positions with no bar, or a bar without label data, show an empty string.
            xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                    for(int idx=0;idx!=dataSet.getEntryCount();idx++) {
                        BarEntry entry = dataSet.getEntryForIndex(idx);
                        if (localDistributionMode == TYPE_DISTRIBUTION_HOUR) {
                            if (value == entry.getX()) {
                                    
                                if (entry.getData() == null) continue;
                                String label = entry.getData().toString();
                                if (label.equals("5:00")) continue;
                                return label;
                                            
                            }
                        } else {
                            if (value == entry.getX()) {
                                if (entry.getData() == null) continue;
                                return entry.getData().toString();
                            }
                        }
                    }
                    return "";
                }
            });

            // Adds 15 of extra offset below the axis labels and turns off touch and scaling, so
            // the bar chart does not respond to gestures.
            charDistribution.setExtraBottomOffset(15);
            charDistribution.setTouchEnabled(false);
            charDistribution.setScaleEnabled(false);
        
        } catch (Exception ex) {
            // Any failure during chart setup, including OutOfMemoryError, is printed and
            // swallowed, leaving whatever the chart already showed.
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Looks up the page's top-level views and shows either the toolbar and chart area or the
     * permission prompt, depending on READ_CALL_LOG. It runs on every resume as well as from
     * refreshAll, so the layout follows permission changes.
     */
    private void bindViews() {

        toolbar = rootView.findViewById(R.id.toolbar);
        chartLayout = rootView.findViewById(R.id.chartLayout);
        permissionLayout = rootView.findViewById(R.id.permissionLayout);
        buttonPermission = rootView.findViewById(R.id.btnPermission);

        // setOnClickListener replaces any earlier listener, so repeated binding leaves one handler
        // on the button.
        buttonPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermission();
            }
        });


        if (hasPermission() == false) {
            toolbar.setVisibility(View.GONE);
            chartLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            chartLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        }

    }
    
    /**
     * Draws talk time per phone number as a pie: records are grouped by number, sorted by total
     * seconds, and at most seven slices are shown. With no talk time it draws one grey placeholder
     * slice and hides the legend.
     */
    private void updatePersonChart(final Context context, PieChart personChart) {

        if (context == null) {
            personChart.setVisibility(View.GONE);
            return;
        }

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        // Number of named slices kept once there are eight or more numbers; the remaining numbers
        // merge into one others slice.
        int maxTop = 6;
        // Label length budget in characters; CJK names get half of it below.
        int maxNameLen = AppUtils.isLargeScreen(context) ? 35 : 20; 
        // Ten colours for at most seven slices; index 0 is swapped to grey when there is no talk
        // time.
        int pieColors[] = {
            Color.parseColor("#2196F3"), // Material Blue
            Color.parseColor("#7C4DFF"), // Deep Purple Accent
            Color.parseColor("#109618"), // Google green
            Color.parseColor("#FF9900"), // Google orange
            Color.parseColor("#DC3912"), // Google red
            Color.parseColor("#64DD17"), // Light Green Accent #4 
            Color.parseColor("#1804f4"), // Medium Blue
            Color.parseColor("#E25668"), // Medium Red
            Color.parseColor("#E28956"), // Medium Orange
            Color.parseColor("#E2CF56") // Medium Yellow
        };

        // Sum of the seconds of every grouped record; it drives the centre text and the
        // empty-chart branch.
        long totalDuration = 0;

        Hashtable<String, CallSummary> table = new Hashtable<>();// Note: Map by phone number
        List<CallSummary> callSummaryList = new ArrayList<>();// Note: needs to be sorted
        // Example: two calls to one number of 60 s and 240 s give one summary with totalDuration
        // 300 and count 2, and add 300 to the total.
        for (int idx=0; idx!=this.records.size(); idx++) {

            CallRecord r = this.records.get(idx);
            // Records without a number, and missed calls (0 s), are skipped before totalDuration
            // is updated. They appear in neither a slice nor the centre total.
            if (r.number == null || r.number.equals("") || r.duration <= 0) {
                continue;
            }

            // The first record for a number seeds its summary. Its name falls back to the number
            // when the log has no cached name, which keeps the comparator's name tie-break from
            // meeting a null.
            if (table.containsKey(r.number) == false) {
                CallSummary callSummary = new CallSummary();
                callSummary.name = r.name;
                if (callSummary.name == null || callSummary.name.equals("")) {
                    callSummary.name = r.number;
                }
                callSummary.number = r.number;
                callSummary.totalDuration = r.duration;

                callSummary.count = 1;
                if (r.type == CallLog.Calls.INCOMING_TYPE) {
                    callSummary.incoming++;
                }
                if (r.type == CallLog.Calls.OUTGOING_TYPE) {
                    callSummary.outgoing++;
                }
                if (r.type == CallLog.Calls.MISSED_TYPE) {
                    callSummary.missed++;
                }

                table.put(callSummary.number, callSummary);
                callSummaryList.add(callSummary);
            } else {
                CallSummary callSummary = table.get(r.number);
                callSummary.totalDuration += r.duration;

                callSummary.count++;
                if (r.type == CallLog.Calls.INCOMING_TYPE) {
                    callSummary.incoming++;
                }
                if (r.type == CallLog.Calls.OUTGOING_TYPE) {
                    callSummary.outgoing++;
                }
                if (r.type == CallLog.Calls.MISSED_TYPE) {
                    callSummary.missed++;
                }
            }

            totalDuration += r.duration;
        }

        // sort the callSummaryList by totalDuration
        Collections.sort(callSummaryList, new Comparator<CallSummary>() {
            @Override
            public int compare(CallSummary cs1, CallSummary cs2) {

                // Sorts by total seconds, highest first, and breaks ties by name: 300 s comes
                // before 120 s, and two 300 s entries named B and A are ordered A then B.
                if (cs1.totalDuration > cs2.totalDuration) {
                    return -1;
                } else if (cs1.totalDuration < cs2.totalDuration) {
                    return 1;
                }

                return cs1.name.compareTo(cs2.name);
            }
        });

        // With no talk time, the single placeholder slice below takes colour index 0, now grey.
        if (totalDuration == 0) {
            pieColors[0] = Color.parseColor("#F5F5F5"); // Grey
        }

        if (totalDuration > 0) {

            // Up to seven numbers are each shown. From eight on, the top six stay and the rest are
            // summed, so nine numbers give six slices plus an others slice built from numbers 7 to
            // 9.
            if (callSummaryList.size() < 8) {

                for (int i=0; i!=callSummaryList.size(); i++) {
                    CallSummary callSummary = callSummaryList.get(i);

                    if (callSummary.name.equals("")) {
                        callSummary.name = callSummary.number;
                    }

                    String displayName = callSummary.name;
                    boolean isCJKT = AppUtils.isCjkText(displayName.trim());

                    // CJK names are cut above half the budget: on a small screen, where the budget
                    // is 20, a 12-character CJK name is truncated while a 12-character Latin name
                    // is not.
                    if (isCJKT) {
                        if (displayName.length() > maxNameLen / 2) {
                            displayName = AppUtils.truncateText(displayName, maxNameLen, isCJKT);
                        }
                    } else {
                        if (displayName.length() > maxNameLen) {
                            displayName = AppUtils.truncateText(displayName, maxNameLen, isCJKT);
                        }
                    }
                    // AppUtils.fitLabel is applied to every label, whether it was truncated or
                    // not.
                    displayName = AppUtils.fitLabel(displayName, maxNameLen);

                    // The entry data is the slice's rank, its index in callSummaryList.
                    PieEntry pe = new PieEntry(callSummary.totalDuration, displayName, Integer.valueOf(i));
                    entries.add(pe);
                }

            } else {

                long othersDuration = 0;
                for (int i=0; i!=callSummaryList.size(); i++) {
                    CallSummary callSummary = callSummaryList.get(i);

                    if (callSummary.name == null || callSummary.name.equals("")) {
                        callSummary.name = callSummary.number;
                    }

                    String displayName = callSummary.name;
                    boolean isCJKT = AppUtils.isCjkText(displayName.trim());

                    if (isCJKT) {
                        if (displayName.length() > maxNameLen / 2) {
                            displayName = AppUtils.truncateText(displayName, maxNameLen, isCJKT);
                        }
                    } else {
                        if (displayName.length() > maxNameLen) {
                            displayName = AppUtils.truncateText(displayName, maxNameLen, isCJKT);
                        }
                    }
                    displayName = AppUtils.fitLabel(displayName, maxNameLen);

                    if (i < maxTop) {
                        PieEntry pe = new PieEntry(callSummary.totalDuration,""+displayName, Integer.valueOf(i));
                        entries.add(pe);
                    } else {
                        othersDuration += callSummary.totalDuration;
                    }
                }

                // The others slice is added only when the merged numbers have seconds, and it
                // carries maxTop (6) as its data.
                if (othersDuration > 0) {
                    String others = context.getString(R.string.others);
                    PieEntry entry = new PieEntry(othersDuration, ""+others, Integer.valueOf(maxTop));
                    entries.add(entry);
                }

            }

        } else {
            // A placeholder of value 1 is drawn as the full circle; in percent mode it is 100%,
            // which the formatter leaves blank.
            PieEntry entry = new PieEntry(1, "", Integer.valueOf(1));
            entries.add(entry);
        }

        float maxEntryValue = -99999;
        if (totalDuration > 0) {
            for (int e=0; e!=entries.size(); e++) {
                PieEntry entry = entries.get(e);
                float val = entry.getValue();
                if (val > maxEntryValue) {
                    maxEntryValue = val;
                }
            }
        }

        // Colours are assigned to slices by index from pieColors.
        com.github.mikephil.charting.data.PieDataSet dataSet = new com.github.mikephil.charting.data.PieDataSet(entries,"");
        dataSet.setColors(pieColors);
        dataSet.setSliceSpace(0);

        float sizeInSp = context.getResources().getDimension(R.dimen.pie_chart_font_size_dp);
        int sizeInPixel = AppUtils.pxToDp(context, sizeInSp);

        float percentSizeInSp = context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp);
        int percentSize = AppUtils.pxToDp(context, percentSizeInSp);

        com.github.mikephil.charting.data.PieData data = new com.github.mikephil.charting.data.PieData();
        data.setDataSet(dataSet);
        // Percent mode makes the formatter below receive each slice's share of the total rather
        // than its seconds.
        personChart.setUsePercentValues(true);

        //use a formatter
        data.setValueFormatter(new IValueFormatter(){

            @Override
            public String getFormattedValue(float v, Entry entry, int arg2, com.github.mikephil.charting.utils.ViewPortHandler arg3) {

                // A lone slice (100%) and slices under 5% get no text; the others are rounded to a
                // whole percent, so 37.6 shows as 38%.
                NumberFormat nf = new DecimalFormat("###,###,###");
                if (v == 100) {
                    return "";
                }

                if (v >= 5) {
                    return nf.format(v) + "%";
                } else {
                    return "";
                }
            }

        });


        data.setDrawValues(true);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(percentSize);

        com.github.mikephil.charting.components.Legend legend = personChart.getLegend();
        legend.setEnabled(true);
        legend.setWordWrapEnabled(true);
        legend.setTextColor(Color.DKGRAY);
        legend.setTextSize(sizeInPixel);

        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);

        legend.setWordWrapEnabled(true);
        legend.setYEntrySpace(0f);
        legend.setXEntrySpace(0f);
        legend.setXOffset(0f);
        legend.setYOffset(-50f);
        legend.setStackSpace(0f);

        personChart.getLegend().setPosition(com.github.mikephil.charting.components.Legend.LegendPosition.LEFT_OF_CHART_CENTER);

        // The placeholder slice has an empty label, so the legend is hidden when there is no talk
        // time.
        if (totalDuration == 0) {
            personChart.getLegend().setEnabled(false);
        }

        // The centre text is the used-time label with the total on a second line. Seconds become
        // milliseconds for formatDuration, and a result of "-" drops the second line.
        String timeStr = AppUtils.formatDuration(context, totalDuration * 1000);
        String usedTimeLine = timeStr.equals("-") ? "" : "\n"+timeStr;
        String usedTimeLabel = context.getString(R.string.used_time) + usedTimeLine;
        personChart.setCenterText(usedTimeLabel);
        personChart.setCenterTextSize(sizeInPixel);
        personChart.setCenterTextColor(Color.DKGRAY);

        personChart.getDescription().setText("");

        personChart.setData(data);

        personChart.setEntryLabelTextSize(sizeInPixel);
        personChart.setEntryLabelColor(Color.WHITE);

        personChart.setDrawSliceText(false);

        personChart.setRotationEnabled(false);

        personChart.setHoleColor(Color.TRANSPARENT);
        personChart.setTransparentCircleRadius(0);

        personChart.offsetLeftAndRight(0);
        personChart.setExtraOffsets(0, 0, 0, 0);

        if (totalDuration > 0) {

            AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));
            Log.d("usageAnalyzer", "*** Pie width: " + ((float)personChart.getWidth()));
        } else {
            // On an empty chart the centre text is dimmed to light grey.
            personChart.setCenterTextColor(Color.LTGRAY);
        }

        personChart.setVisibility(View.VISIBLE);
    }

    /**
     * Draws a pie of call counts per call type, one slice for each type present among records that
     * have a number. Slices are sized by count, but they are only built when those records' summed
     * duration is positive.
     */
    private void updateTypeChart(final Context context, PieChart typeChart) {

        if (context == null) {
            typeChart.setVisibility(View.GONE);
            return;
        }

        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();

        int pieColors[] = {
                Color.parseColor("#2196F3"), // Material Blue
                Color.parseColor("#7C4DFF"), // Deep Purple Accent
                Color.parseColor("#109618"), // Google green
                Color.parseColor("#FF9900"), // Google orange
                Color.parseColor("#DC3912"), // Google red
                Color.parseColor("#64DD17"), // Light Green Accent #4 
                Color.parseColor("#1804f4"), // Medium Blue
                Color.parseColor("#E25668"), // Medium Red
                Color.parseColor("#E28956"), // Medium Orange
                Color.parseColor("#E2CF56") // Medium Yellow
        };

        long totalDuration = 0;

        // In this table each entry holds a call type and the number of calls of that type.
        Hashtable<Integer, CounterState> table = new Hashtable<>();// Note: Map by call type
        // Holds at most one counter per type; it is sorted below, so slice order and colours
        // follow the type value.
        List<CounterState> callCounterList = new ArrayList<>();// Note: needs to be sorted
        for (int idx=0; idx!=this.records.size(); idx++) {

            CallRecord r = this.records.get(idx);
            // Records with no number are left out of both the counts and the duration sum.
            if (r.number == null || r.number.equals("")) {
                continue;
            }

            // A new counter starts at 0, so the increment gives the first call of a type a count
            // of 1; the label set here is replaced in the slice loop.
            if (table.containsKey(r.type) == false) {
                CounterState callcountersummary = new CounterState();
                callcountersummary.type = r.type;
                if (callcountersummary.type == CallLog.Calls.INCOMING_TYPE) {
                    callcountersummary.label = context.getString(R.string.incoming);
                } else if (callcountersummary.type == CallLog.Calls.OUTGOING_TYPE) {
                    callcountersummary.label = context.getString(R.string.outgoing);
                } else if (callcountersummary.type == CallLog.Calls.MISSED_TYPE) {
                    callcountersummary.label = context.getString(R.string.missed);
                }
                callcountersummary.count++;

                table.put(callcountersummary.type, callcountersummary);
                callCounterList.add(callcountersummary);
            } else {
                CounterState counter =  table.get(r.type);
                counter.count++;
            }

            // Missed calls kept with 0 s add nothing here; the sum decides only whether slices are
            // built, not their size.
            totalDuration += r.duration;
        }

        // sort the callCounterList by call type
        Collections.sort(callCounterList, new Comparator<CounterState>() {
            @Override
            public int compare(CounterState cs1, CounterState cs2) {

                // Sorts by type constant, highest first, so missed (3) comes before outgoing (2)
                // and incoming (1), taking colours 0, 1 and 2.
                if (cs1.type > cs2.type) {
                    return -1;
                } else if (cs1.type < cs2.type) {
                    return 1;
                }

                return 0;
            }
        });

        long total = 0;

        if (totalDuration == 0) {
            pieColors[0] = Color.parseColor("#F5F5F5"); // Grey
        }

        AppUtils.isLargeScreen(context);

        if (totalDuration > 0) {

            // Example: 4 incoming, 6 outgoing and 2 missed give labels of the form type label -
            // count, a total of 12 for the centre, and slices of about 17%, 50% and 33% in missed,
            // outgoing, incoming order.
            for (int i=0; i!=callCounterList.size(); i++) {
                CounterState callcountsum = callCounterList.get(i);
                total += callcountsum.count;
                if (callcountsum.type == CallLog.Calls.INCOMING_TYPE) {
                    callcountsum.label = context.getString(R.string.incoming) + " - " + callcountsum.count;
                } else if (callcountsum.type == CallLog.Calls.OUTGOING_TYPE) {
                    callcountsum.label = context.getString(R.string.outgoing) + " - " + callcountsum.count;
                } else if (callcountsum.type == CallLog.Calls.MISSED_TYPE) {
                    callcountsum.label = context.getString(R.string.missed) + " - " + callcountsum.count;
                }

                // With AppSettings.isChinese, the x_time string is appended to each label and to
                // the centre total.
                if (AppSettings.isChinese) {
                    callcountsum.label += context.getString(R.string.x_time);
                }

                String displayName = callcountsum.label;
                // NOTE: do not trim label name

                PieEntry pe = new PieEntry(callcountsum.count, displayName, Integer.valueOf(i));
                entries.add(pe);
            }

        }

        com.github.mikephil.charting.data.PieDataSet dataSet = new com.github.mikephil.charting.data.PieDataSet(entries,"");
        dataSet.setColors(pieColors);
        dataSet.setSliceSpace(0);

        float sizeInSp = context.getResources().getDimension(R.dimen.pie_chart_font_size_dp);
        int sizeInPixel = AppUtils.pxToDp(context, sizeInSp);

        float percentSizeInSp = context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp);
        int percentSize = AppUtils.pxToDp(context, percentSizeInSp);

        com.github.mikephil.charting.data.PieData data = new com.github.mikephil.charting.data.PieData();
        data.setDataSet(dataSet);
        typeChart.setUsePercentValues(true);

        //use a formatter
        data.setValueFormatter(new IValueFormatter(){

            @Override
            public String getFormattedValue(float v, Entry entry, int arg2, com.github.mikephil.charting.utils.ViewPortHandler arg3) {
                NumberFormat nf = new DecimalFormat("###,###,###");
                if (v == 100) {
                    return "";
                }

                if (v >= 5) {
                    return nf.format(v) + "%";
                } else {
                    return "";
                }
            }

        });


        data.setDrawValues(true);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(percentSize);

        com.github.mikephil.charting.components.Legend legend = typeChart.getLegend();
        legend.setEnabled(true);
        legend.setWordWrapEnabled(true);
        legend.setTextColor(Color.DKGRAY);
        legend.setTextSize(sizeInPixel);

        legend.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(com.github.mikephil.charting.components.Legend.LegendOrientation.VERTICAL);
        legend.setDrawInside(false);

        legend.setWordWrapEnabled(true);
        legend.setYEntrySpace(0f);
        legend.setXEntrySpace(0f);
        legend.setXOffset(0f);
        legend.setYOffset(-50f);
        legend.setStackSpace(0f);

        typeChart.getLegend().setPosition(com.github.mikephil.charting.components.Legend.LegendPosition.LEFT_OF_CHART_CENTER);

        if (totalDuration == 0) {
            typeChart.getLegend().setEnabled(false);
        }

        // The centre text shows the number_of_call label with the summed count on a second line;
        // the count stays 0 when no slices were built.
        String totalCallStr = total + "";
        if (AppSettings.isChinese) {
            totalCallStr += context.getString(R.string.x_time);
        }
        String numberOfCallLabel = context.getString(R.string.number_of_call) + (totalCallStr.equals("-") ? "" : "\n"+totalCallStr);

        typeChart.setCenterText(numberOfCallLabel);
        typeChart.setCenterTextSize(sizeInPixel);
        typeChart.setCenterTextColor(Color.DKGRAY);

        typeChart.getDescription().setText("");

        typeChart.setData(data);

        typeChart.setEntryLabelTextSize(sizeInPixel);
        typeChart.setEntryLabelColor(Color.WHITE);

        typeChart.setDrawSliceText(false);

        typeChart.setRotationEnabled(false);

        typeChart.setHoleColor(Color.TRANSPARENT);
        typeChart.setTransparentCircleRadius(0);

        typeChart.offsetLeftAndRight(0);
        typeChart.setExtraOffsets(0, 0, 0, 0);

        if (totalDuration > 0) {

            AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));
            Log.d("usageAnalyzer", "*** Pie width: " + ((float)typeChart.getWidth()));
        } else {
            typeChart.setCenterTextColor(Color.LTGRAY);
        }

        typeChart.setVisibility(View.VISIBLE);
    }

    /**
     * Public reload for callers outside the menu: it queries the log again, then redraws the
     * current chart. refreshOnResume uses it until a load has found rows.
     */
    public void refreshData() {
        reloadCalls();
        updateCharts();
    }
    
    /**
     * Builds the title from the chart name and the range name joined by " - ". An unknown range
     * leaves only the chart name, and an unknown chart type leaves " - " followed by the range.
     */
    public void updateTitle() {
        
        if (toolbar == null) {
            return;
        }
        
        String str = "";
        if (AppSettings.callChartTypeDefault == CHART_TYPE_PERSON) {
            str = getString(R.string.call_person);
        } else if (AppSettings.callChartTypeDefault == CHART_TYPE_TYPE) {
            str = getString(R.string.call_type);
        } else if (AppSettings.callChartTypeDefault == CHART_TYPE_DISTRIBUTION) {
            str = getString(R.string.call_distribution);
        }
        
        if (AppSettings.callQueryRangeDefault == RANGE_WEEK) {
            str += " - " + getString(R.string.call_range_week);
        }
        else if (AppSettings.callQueryRangeDefault == RANGE_WEEK2) {
            str += " - " + getString(R.string.call_range_week2);
        }
        else if (AppSettings.callQueryRangeDefault == RANGE_MONTH) {
            str += " - " + getString(R.string.call_range_month);
        }
        else if (AppSettings.callQueryRangeDefault == RANGE_YEAR) {
            str += " - " + getString(R.string.call_range_year);
        }
        
        toolbar.setTitle(str);
        
    }
    
    public void releaseResources() {
    }
    
    /**
     * On a configuration change the current chart is redrawn and the footer spacer is hidden in
     * landscape and shown otherwise; errors are printed and ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {        
        super.onConfigurationChanged(newConfig);
        
        // orientation change
        try {
            updateCharts();

            if (dummyFooter != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    dummyFooter.setVisibility(View.GONE);
                } else {
                    dummyFooter.setVisibility(View.VISIBLE);
                }    
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The context must be set before restoreDistributionMode, which may write to AppSettings
        // through it, and before setupViews, whose loaders return early without it.
        context = getActivity();

        restoreDistributionMode();

        // Assigned before setupViews, because bindViews and setupToolbar dereference rootView.
        rootView = inflater.inflate(R.layout.fragment_call, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this fragment's request code is handled. What to do with the result is left to
        // PermissionUtils.checkAndRequestWithRecovery, which is given refreshAll as the action and
        // the alert text to show.
        if (requestCode == REQUEST_CODE_PERMISSION) {

            if (getActivity() == null) {
                return;
            }

            String permissionAlertText = getString(R.string.phone_call_permission_required);

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    // update specific UI inside this fragment
                    refreshAll();
                }
            };

            PermissionUtils.checkAndRequestWithRecovery(getActivity(), action,
                    permissionAlertText, requestCode, PERMISSIONS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the views and reloads data when needed, so the page reflects the current
        // permission state each time it resumes.
        refreshOnResume();
    }

    public void onShown() {

    }

    /**
     * Records the visibility the framework passes in, after the base call has run.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        this.menuVisible = visible;
    }

}
