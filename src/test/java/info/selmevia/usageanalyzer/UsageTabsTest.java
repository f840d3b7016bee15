/*
 * These tests drive MainActivity's four usage tabs, the app summary and the two exclusion pickers
 * under Robolectric against a fake device. seed installs packages and feeds
 * ShadowUsageStatsManager both aggregated totals and paired session events. start sets the
 * usage-stats app op, launches MainActivity and lets its background loads finish. show pages the
 * ViewPager to a fragment, and menu fires its toolbar items. grid and rows flatten the visible
 * rows into one string, so each assertion checks a whole ordered list at once. Several tests also
 * save screenshots under target/.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.concurrent.Executor;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The four usage tabs, the app summary and the two exclusion pickers, from MainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UsageTabsTest extends AppTestBase {
    /**
     * Both are milliseconds, the unit of the foreground totals and of the chart values; 3 * HOUR
     * is 10,800,000.
     */
    static final long MIN = 60_000L, HOUR = 60 * MIN;
    /**
     * GONE gets usage stats in seed but is never installed, so with no label it appears by package
     * name once uninstalled apps are included. HOME becomes the launcher through the home intent
     * filter registered in seed.
     */
    static final String ALPHA = "com.example.alpha", BETA = "org.example.beta", GAMMA = "com.example.gamma",
            HOME = "com.example.home", GONE = "com.example.gone";
    /**
     * Set in setUp before every test body, and shared by the helpers that need the application
     * context.
     */
    Context app;

    /** A local time on an earlier day. */
    static long at(int daysAgo, int hour, int minute) {
        // Calendar.DATE arithmetic rolls across month and year boundaries, so at(1, …) near the
        // first of a month still lands on the previous day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Rewriting the date fields with the given hour and minute keeps the shifted day, and
        // seconds become zero; at(1, 10, 20) is yesterday at 10:20:00 local time.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, minute, 0);
        // Calendar.set leaves MILLISECOND at its value from getInstance, so dividing and
        // multiplying by 1000 drops it and makes two calls for the same minute equal.
        return c.getTimeInMillis() / 1000 * 1000;
    }

    /**
     * Every stats record and event the app reads comes from this shadow, so the seeding helpers
     * and the tests must go through it.
     */
    static ShadowUsageStatsManager usm(Context app) {
        return shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    /**
     * Each fake package requests two permissions and has only the first granted, which later gives
     * the summary subtitle "Permissions: 1 / 2" and two rows in the permission list.
     * targetSdkVersion 33 shows up in the same subtitle. The system flag is what lets the
     * system-apps menu toggle hide Gamma.
     */
    static void install(Context app, String pkg, String label, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.requestedPermissions = new String[] {"android.permission.CAMERA", "android.permission.INTERNET"};
        pi.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ai.targetSdkVersion = 33;
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The icon is registered separately because installPackage alone gives the package none
        // for the grid cells to draw.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, app.getPackageManager().getDefaultActivityIcon());
    }

    /**
     * Adds one INTERVAL_BEST record for the package, spanning from midnight three days ago to one
     * second before now. total becomes the time shown in the apps grid and the pie; lastUsed
     * decides the last-use sort order.
     */
    static void stats(Context app, String pkg, long total, long lastUsed) {
        usm(app).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(at(3, 0, 0)).setLastTimeStamp(System.currentTimeMillis() - 1000)
                .setTotalTimeInForeground(total).setLastTimeUsed(lastUsed).build());
    }

    /**
     * Adds a type 1 event at start and a type 2 event length later. The history tab shows each
     * pair as one row, so session(ALPHA, at(1, 18, 0), 15 * MIN) becomes "Alpha 15:00".
     */
    static void session(Context app, String pkg, long start, long length) {
        usm(app).addEvent(pkg, start, 1);
        usm(app).addEvent(pkg, start + length, 2);
    }

    /** Alpha, Beta, system app Gamma, launcher Home and uninstalled Gone; sessions on two days. */
    static void seed(Context app) {
        // Totals are Alpha 3 h, Gamma 2 h, Beta 1 h, Home 45 min and Gone 30 min, which fixes the
        // default grid order. The last-use times order them Gamma (day 1, 12:00), Alpha (day 1,
        // 10:20), then Beta (day 2).
        install(app, ALPHA, "Alpha", false);
        install(app, BETA, "Beta", false);
        install(app, GAMMA, "Gamma", true);
        install(app, HOME, "Home", false);
        // A MAIN activity with the HOME and DEFAULT categories makes this package resolve as the
        // launcher, which the apps tab leaves out until include-launcher-apps is chosen.
        ComponentName home = new ComponentName(HOME, HOME + ".Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        stats(app, ALPHA, 3 * HOUR, at(1, 10, 20));
        stats(app, GAMMA, 2 * HOUR, at(1, 12, 0));
        stats(app, BETA, HOUR, at(2, 11, 0));
        stats(app, HOME, 45 * MIN, at(1, 9, 0));
        stats(app, GONE, 30 * MIN, at(1, 13, 0));
        // Day 1 holds 20 + 10 + 5 + 15 = 50 minutes of sessions, the "00:50:00" day header; day 2
        // holds only Alpha's 30 minutes.
        session(app, ALPHA, at(1, 10, 0), 20 * MIN);
        session(app, BETA, at(1, 14, 0), 10 * MIN);
        session(app, GAMMA, at(1, 16, 0), 5 * MIN);
        session(app, ALPHA, at(1, 18, 0), 15 * MIN);
        session(app, ALPHA, at(2, 9, 0), 30 * MIN);
        // This pair of "android" events, half an hour apart on day 2, produces the history row
        // ending " 00:30:00" and the hidden row beside it.
        usm(app).addEvent("android", at(2, 12, 0), 17);
        usm(app).addEvent("android", at(2, 12, 30), 18);
    }

    /**
     * Runs before each test, so the executor override and the preferences are in place before
     * start() launches anything.
     */
    @Before
    public void setUp() {
        // A background task runs on its own thread after the main thread has laid out its next
        // frame, as on a device, so a view touched from it reports the wrong thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable r) {
                // The task runs only once the main looper is advanced past 20 ms, which settle's
                // 200 ms advance does. Joining the worker blocks the looper until the task is
                // done, so anything the task posts back is queued before settle returns.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Thread t = new Thread(r);
                        t.start();
                        try {
                            t.join();
                        } catch (InterruptedException e) {
                            // An interrupted join becomes a test failure, not a task that silently
                            // never finished.
                            throw new AssertionError(e);
                        }
                    }
                }, 20);
            }
        });
        app = RuntimeEnvironment.getApplication();
        // commit() writes the six flags synchronously, so they are stored before MainActivity
        // reads them in start().
        AppSettings.getSharedPreferences(app).edit().putBoolean(AppSettings.callLogKey, false)
                .putBoolean(AppSettings.callChartKey, false).putBoolean(AppSettings.installKey, false)
                .putBoolean(AppSettings.storageKey, false).putBoolean(AppSettings.appTrafficKey, false)
                .putBoolean(AppSettings.modulePermissionKey, false).commit();
    }

    /**
     * usageAccess is an AppOpsManager mode: MODE_ALLOWED lets the tabs read the seeded data, and
     * MODE_IGNORED gives the empty-view messages checked in the last test. It is set before launch
     * so the very first load sees it.
     */
    MainActivity start(int usageAccess) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), usageAccess);
        MainActivity main = StartTest.startFromLauncher();
        settle();
        return main;
    }

    static void settle() {
        idle();
        // Advancing 200 ms runs the delayed background tasks queued by setUp's executor and the UI
        // updates they post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Scans the adapter positions for the first item of the given type and pages there without
     * animation, so no scroll animation is left pending. Fails with the type's name if no tab
     * matches.
     */
    static <T extends Fragment> T show(MainActivity main, Class<T> type) {
        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            if (type.isInstance(f)) {
                pager.setCurrentItem(i, false);
                settle();
                return type.cast(f);
            }
        }
        throw new AssertionError(type);
    }

    /**
     * Runs the toolbar item as a tap would, then settles so any reload it starts has finished
     * before the next assertion.
     */
    static void menu(Fragment f, int id) {
        ((Toolbar) f.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call looks at the
     * next start, not the same one again.
     */
    static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** "label time|" per grid cell. */
    static String grid(MainActivity main) {
        // Only laid-out children are read, so the expected strings hold only while every row fits
        // on the configured 360x640 dp screen. Cells without a name view add nothing; a cell
        // reads, for example, "Alpha 3 h 0 min|".
        ViewGroup grid = main.usageStatsFragment.getView().findViewById(R.id.gridviewWidget);
        String s = "";
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            s += cell.findViewById(R.id.tvAppName) == null ? "" : text(cell, R.id.tvAppName) + " " + text(cell, R.id.tvAppTime) + "|";
        }
        return s;
    }

    /** Ticks an app in an exclusion picker and saves. */
    static void pick(Activity picker, String label) {
        // Only rows on screen are searched. Every row whose label matches has its checkbox
        // clicked, and the asserted RESULT_OK is the result the caller then hands to MainActivity.
        ListView list = picker.findViewById(R.id.lvMain);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.text) != null && text(row, R.id.text).equals(label)) {
                row.findViewById(R.id.cbHide).performClick();
            }
        }
        picker.findViewById(R.id.fabSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    static BarChart summaryChart(View root) {
        // The chart is looked up again from chartHolderLayout on every call, never kept, as the
        // type spinner test does after changing the selection.
        return (BarChart) ((ViewGroup) root.findViewById(R.id.chartHolderLayout)).getChildAt(0);
    }

    static void screenshot(View root, String name) throws Exception {
        // Uses the view's current layout size, so the root must already be laid out; a zero width
        // or height makes createBitmap throw. The target directory must exist.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void appsTabShowsEachAppWithItsTimeInEachSortOrderAndFilter() throws Exception {
        seed(app);
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        Fragment f = show(main, AppTimeFragment.class);
        // With the default app-time sort: Alpha 3 h, then Gamma 2 h, then Beta 1 h. Home and Gone
        // are left out by default.
        assertEquals("Alpha 3 h 0 min|Gamma 2 h 0 min|Beta 1 h 0 min|", grid(main));
        screenshot(main.getWindow().getDecorView(), "tab-apps");
        menu(f, R.id.action_sort_last_use);
        // Gamma's last use (day 1, 12:00) is newer than Alpha's (day 1, 10:20), and Beta's (day 2)
        // is oldest.
        assertEquals("Gamma 2 h 0 min|Alpha 3 h 0 min|Beta 1 h 0 min|", grid(main));
        menu(f, R.id.action_sort_name);
        assertEquals("Alpha 3 h 0 min|Beta 1 h 0 min|Gamma 2 h 0 min|", grid(main));
        // each "include" choice lets in its own kind of app
        menu(f, R.id.action_sort_app_time);
        // The system-apps item is a toggle that starts out including them: Gamma was listed above
        // and goes away after this tap.
        menu(f, R.id.action_include_system_apps);
        assertEquals("Alpha 3 h 0 min|Beta 1 h 0 min|", grid(main));
        menu(f, R.id.action_include_uninstalled_apps);
        // Gone has no installed label, so its package name shows. Its 30 minutes, under an hour,
        // are formatted with seconds, not hours.
        assertEquals("Alpha 3 h 0 min|Beta 1 h 0 min|" + GONE + " 30 min 0 s|", grid(main));
        menu(f, R.id.action_include_launcher_apps);
        // At 45 minutes, Home sorts between Beta's hour and Gone's 30 minutes.
        assertEquals("Alpha 3 h 0 min|Beta 1 h 0 min|Home 45 min 0 s|" + GONE + " 30 min 0 s|", grid(main));
    }

    @Test
    public void gridTapOpensTheSummaryWithItsTimesAndCharts() {
        seed(app);
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        ((AdapterView<?>) main.usageStatsFragment.getView().findViewById(R.id.gridviewWidget)).performItemClick(null, 0, 0);
        // The summary is built from the intent MainActivity just started, since Robolectric does
        // not launch it on its own.
        AppSummaryActivity summary = Robolectric.buildActivity(AppSummaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        View root = summary.findViewById(android.R.id.content);
        assertEquals("Alpha", text(root, R.id.tvTitle));
        // The summary screen shows used time as hh:mm:ss, whereas the summary dialog below shows
        // "3 h 0 min".
        assertEquals("03:00:00", text(root, R.id.tvUsedTime));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tablerowLastAccess).getVisibility());
        BarChart chart = summaryChart(root);
        // 24 hourly bars. Their peak of 30 minutes is the day-2 09:00 session, which is larger
        // than any day-1 hour, so the bars cover both seeded days.
        assertEquals(24, chart.getData().getEntryCount());
        assertEquals(30 * MIN, (long) chart.getData().getYMax());
        // the duration axis is labelled in the milliseconds the bars hold
        assertEquals("00:30:00", chart.getAxisRight().getValueFormatter().getFormattedValue(30 * MIN, chart.getAxisRight()));
        ((Spinner) root.findViewById(R.id.typeSpinner)).setSelection(1);
        settle();
        assertEquals(7, summaryChart(root).getData().getEntryCount());
    }

    @Test
    public void exclusionListPickerHidesTheAppInGridAndPie() {
        seed(app);
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        menu(main.usageStatsFragment, R.id.action_exclusion_list);
        Intent picker = shadowOf(main).getNextStartedActivity();
        pick(Robolectric.buildActivity(SelectAppActivity.class, picker).setup().get(), "Beta");
        // hideListDefault is a static field updated by the picker's save, one "package;" entry per
        // hidden app.
        assertEquals(BETA + ";", AppSettings.hideListDefault);
        // The picker ran as a separate activity, so its result is delivered to MainActivity by
        // hand; the grid then reloads without Beta.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null);
        settle();
        assertEquals("Alpha 3 h 0 min|Gamma 2 h 0 min|", grid(main));
        PieChartFragment pie = show(main, PieChartFragment.class);
        // Two slices, Alpha and Gamma; Beta is gone from the pie as well as the grid.
        assertEquals(2, ((PieChart) pie.getView().findViewById(R.id.pieChart)).getData().getEntryCount());
        Toolbar toolbar = pie.getView().findViewById(R.id.toolbar);
        // The menu title ends with the number of hidden apps, here one.
        assertTrue(toolbar.getMenu().findItem(R.id.action_exclusion_list).getTitle().toString().endsWith("(1)"));
    }

    @Test
    public void chartTabShowsSlicesTotalAndOthersAndATapOpensTheSummary() throws Exception {
        seed(app);
        // Five more apps at 10 minutes each; each gets a different minute of yesterday 08:00 as
        // its last use.
        for (int i = 1; i <= 5; i++) {
            install(app, "com.example.p" + i, "P" + i, false);
            stats(app, "com.example.p" + i, 10 * MIN, at(1, 8, i));
        }
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        PieChart pie = show(main, PieChartFragment.class).getView().findViewById(R.id.pieChart);
        screenshot(main.getWindow().getDecorView(), "tab-chart");
        PieDataSet set = pie.getData().getDataSet();
        // Seven slices: Alpha, Gamma, Beta and three of the 10-minute apps by name, then Others
        // holding the remaining two, 2 × 10 = 20 minutes.
        assertEquals(7, set.getEntryCount());
        assertEquals("Alpha", set.getEntryForIndex(0).getLabel());
        assertEquals(main.getString(R.string.others), set.getEntryForIndex(6).getLabel());
        assertEquals(20 * MIN, (long) set.getEntryForIndex(6).getValue());
        // The total is 180 + 120 + 60 + 5 × 10 = 410 minutes, which is 06:50:00; Home and Gone are
        // not counted.
        assertEquals(main.getString(R.string.used_time) + "\n06:50:00", pie.getCenterText().toString());
        // text sizes are the 12dp dimension, in dp
        assertEquals(12f, pie.getLegend().getTextSize(), 0f);
        assertEquals(12f, pie.getCenterTextSize(), 0f);

        // Tapping the Others slice only shows a toast with its label and combined time; no summary
        // opens for it.
        pie.highlightValue(new Highlight(6, 0, 0), true);
        assertEquals(main.getString(R.string.others) + "\n\n20 min 0 s", ShadowToast.getTextOfLatestToast());
        // Tapping a named slice opens the summary as a dialog; settle lets its background load
        // fill it.
        pie.highlightValue(new Highlight(0, 0, 0), true);
        settle();
        AlertDialog summary = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = summary.getWindow().getDecorView();
        screenshot(root, "summary-dialog");
        assertEquals("Alpha", text(root, R.id.tvTitle));
        assertEquals("3 h 0 min", text(root, R.id.tvUsedTime));
        assertEquals(24, summaryChart(root).getData().getEntryCount());
        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_app_info, 0);
        // The app-info item opens the system's application details screen for the app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // The negative button opens a second dialog listing the app's permissions; its subtitle
        // comes from the two requested permissions and targetSdkVersion set in install.
        summary.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Permissions: 1 / 2,  Target SDK: 33", text(root, R.id.tvSubtitle));
        assertEquals(2, ((ListView) root.findViewById(R.id.lvPermission)).getAdapter().getCount());
    }

    @Test
    public void chartTabWithoutUsageShowsThePlaceholder() {
        // No seed: usage access is granted but there is no usage at all.
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        View root = show(main, PieChartFragment.class).getView();
        PieChart pie = root.findViewById(R.id.pieChart);
        assertEquals(View.VISIBLE, pie.getVisibility());
        // With no data the pie still draws one placeholder slice with an empty label, and the
        // centre text lacks a time.
        assertEquals("", pie.getData().getDataSet().getEntryForIndex(0).getLabel());
        assertEquals(main.getString(R.string.used_time), pie.getCenterText().toString());
        assertEquals(main.getString(R.string.no_info), text(root, R.id.emptyView));
        assertEquals(View.VISIBLE, root.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void distributionGridShowsHourZeroInItsOwnColumnBesideTheDayLetter() {
        Hashtable<String, Long> usage = new Hashtable<>();
        // One hour of usage under the key "0-0".
        usage.put("0-0", HOUR);
        TwoDimensionalDistributionChartView chart = new TwoDimensionalDistributionChartView(app);
        chart.setLabelsAndUsage("Days", "Hours", usage);
        GridView grid = chart.findViewById(R.id.grid);
        // Item 0 is the day-letter cell and holds no usage; item 1 is hour zero with 3,600,000 /
        // 60,000 = 60 minutes.
        assertEquals(0, ((UsageTotal) grid.getAdapter().getItem(0)).usageMinutes);
        assertEquals(60, ((UsageTotal) grid.getAdapter().getItem(1)).usageMinutes);
    }

    /** "name duration(count)|" of history rows from..to, "-|" for a hidden one. */
    static String rows(StickyListHeadersListView list, int from, int to) {
        // Each row is built fresh by getView with no recycled view, so rows off screen can be read
        // too. The access count is appended only when its view is visible, which happens in
        // summary mode; a row whose holder is hidden reads "-|".
        String s = "";
        for (int i = from; i <= to; i++) {
            View v = list.getAdapter().getView(i, null, list);
            boolean count = v.findViewById(R.id.tvNumAccess).getVisibility() == View.VISIBLE;
            s += v.findViewById(R.id.holderLayout).getVisibility() != View.VISIBLE ? "-|"
                    : text(v, R.id.tvAppName) + " " + text(v, R.id.tvDuration) + (count ? text(v, R.id.tvNumAccess) : "") + "|";
        }
        return s;
    }

    @Test
    public void historyListsTheSessionsUnderTheirDays() throws Exception {
        seed(app);
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        HistoryFragment f = show(main, HistoryFragment.class);
        screenshot(main.getWindow().getDecorView(), "tab-history");
        StickyListHeadersListView list = f.getView().findViewById(R.id.lvHistory);
        // Seven rows: four day-1 sessions, then on day 2 the 00:30:00 row, a hidden row and
        // Alpha's 30-minute session.
        assertEquals(7, list.getAdapter().getCount());
        View header = list.getAdapter().getHeaderView(0, null, list);
        assertEquals(AppUtils.formatEventTime(app, at(1, 0, 0)), text(header, R.id.tvGroupDate));
        assertEquals("00:50:00", text(header, R.id.tvUse));
        header = list.getAdapter().getHeaderView(4, null, list);
        assertEquals(AppUtils.formatEventTime(app, at(2, 0, 0)), text(header, R.id.tvGroupDate));
        // Rows 4 and 6 share a header id, so both belong to the day-2 group.
        assertEquals(list.getAdapter().getHeaderId(4), list.getAdapter().getHeaderId(6));
        // Newest first within the day: Alpha 18:00, Gamma 16:00, Beta 14:00, Alpha 10:00.
        assertEquals("Alpha 15:00|Gamma 05:00|Beta 10:00|Alpha 20:00|", rows(list, 0, 3));
        // the unlock row spans the locked time; the lock row itself is hidden
        String lock = rows(list, 4, 4);
        assertTrue(lock, lock.contains("→") && lock.endsWith(" 00:30:00|"));
        assertEquals("-|Alpha 30:00|", rows(list, 5, 6));

        menu(f, R.id.action_mode_history_summary_list);
        // Summary mode merges an app's sessions within a day: Alpha's 15 and 20 minutes on day 1
        // become 35:00 with a count of 2, which leaves six rows.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Alpha 35:00(2)|Beta 10:00(1)|Gamma 05:00(1)|Alpha 30:00(1)|", rows(list, 0, 3));
    }

    /** Taps the first history row and picks an item of its popup menu. */
    static void rowMenu(HistoryFragment f, StickyListHeadersListView list, int item) throws Exception {
        // The click goes to the wrapped ListView at position 1, the first history row.
        ListView rows = list.getWrappedList();
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        // popupMenu is a private field reached by reflection, so renaming it in HistoryFragment
        // breaks this helper.
        Field popup = HistoryFragment.class.getDeclaredField("popupMenu");
        popup.setAccessible(true);
        ((PopupMenu) popup.get(f)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void historyExclusionListAndItsLimitForUnpaidUsers() throws Exception {
        seed(app);
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        HistoryFragment f = show(main, HistoryFragment.class);
        menu(f, R.id.action_exclusion_list_history);
        Intent picker = shadowOf(main).getNextStartedActivity();
        pick(Robolectric.buildActivity(SelectAppHistoryActivity.class, picker).setup().get(), "Gamma");
        assertEquals(GAMMA + ";", AppSettings.historyIgnoreFilterDefault);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, null);
        settle();
        StickyListHeadersListView list = f.getView().findViewById(R.id.lvHistory);
        // Gamma's single session is dropped, one row fewer than the seven in the previous test.
        assertEquals(6, list.getAdapter().getCount());

        rowMenu(f, list, R.id.action_details);
        assertEquals(AppSummaryActivity.class.getName(), started(main));
        // App.summaryItem is static state handed to AppSummaryActivity; 15 minutes is the first
        // row, Alpha's 18:00 session.
        assertEquals(15 * MIN, App.summaryItem.usageTime);
        // a fourth entry is past the unpaid limit
        AppSettings.getInstance(app).setHistoryIgnorePackageFilter(GAMMA + ";a;b;");
        rowMenu(f, list, R.id.action_add_exclusion);
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.upgrade_max_exclusion), text(limit.getWindow().getDecorView(), android.R.id.message));
        // The dialog's positive button sends a non-buyer to UpgradeActivity instead of adding the
        // entry.
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(UpgradeActivity.class.getName(), started(main));
        AppSettings.getInstance(app).setBuyFullApp(true);
        rowMenu(f, list, R.id.action_add_exclusion);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The new package is appended after the existing entries with its own ';'.
        assertEquals(GAMMA + ";a;b;" + ALPHA + ";", AppSettings.historyIgnoreFilterDefault);
        // With Gamma and all three Alpha sessions removed, 7 − 1 − 3 = 3 rows remain: Beta and the
        // two day-2 "android" rows.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void distributionShowsTheBarsAndATapListsTheAppsOfThatBar() throws Exception {
        seed(app);
        install(app, "com.example.delta", "Delta", false);
        // Delta adds 2 minutes on day 1, at 20:00, and has no aggregated stats.
        session(app, "com.example.delta", at(1, 20, 0), 2 * MIN);
        MainActivity main = start(AppOpsManager.MODE_ALLOWED);
        HistoryChartFragment f = show(main, HistoryChartFragment.class);
        screenshot(main.getWindow().getDecorView(), "tab-distribution");
        BarChart bar = f.getView().findViewById(R.id.barchart);
        Calendar day1 = Calendar.getInstance();
        day1.setTimeInMillis(at(1, 0, 0));
        // DAY_OF_WEEK runs 1 to 7 from Sunday, so subtracting 1 gives the bar index 0 to 6.
        int x = day1.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(7, bar.getData().getEntryCount());
        // Day 1 total: 20 + 10 + 5 + 15 + 2 = 52 minutes. Day-2 usage falls on a different weekday
        // bar.
        assertEquals(52 * MIN, (long) bar.getData().getDataSetByIndex(0).getEntryForIndex(x).getY());

        bar.highlightValue(new Highlight(x, 0, 0), true);
        settle();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        screenshot(popup.getWindow().getDecorView(), "distribution-popup");
        GridView apps = popup.findViewById(R.id.lvDetail);
        // A non-buyer sees only three of the four apps used that day, Alpha's merged 35:00 first,
        // and the toolbar subtitle offers the upgrade.
        assertEquals(3, apps.getAdapter().getCount());
        assertEquals("35:00", text(apps.getAdapter().getView(0, null, apps), R.id.tvDuration));
        assertEquals(main.getString(R.string.upgrade_to_view_all), ((Toolbar) popup.findViewById(R.id.toolbar)).getSubtitle());
        // The negative button is the upgrade route for a non-buyer.
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(UpgradeActivity.class.getName(), started(main));
        AppSettings.getInstance(app).setBuyFullApp(true);
        bar.highlightValue(new Highlight(x, 0, 0), true);
        settle();
        popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, ((GridView) popup.findViewById(R.id.lvDetail)).getAdapter().getCount());
        // A buyer sees all four apps, and the upgrade button is hidden.
        assertEquals(View.GONE, popup.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        menu(f, R.id.action_distribution_hour);
        assertEquals(24, bar.getData().getEntryCount());
        // bars start at 5:00, so the session ending at 10:20 is in the sixth
        assertEquals(20 * MIN, (long) bar.getData().getDataSetByIndex(0).getEntryForIndex(5).getY());
    }

    @Test
    public void withoutUsageAccessEachTabShowsItsMessageThatOpensTheSettings() {
        seed(app);
        // MODE_IGNORED denies usage access while the seeded data is still there, so every message
        // below comes from the permission check, not from missing data.
        MainActivity main = start(AppOpsManager.MODE_IGNORED);
        Fragment[] tabs = {show(main, AppTimeFragment.class), show(main, PieChartFragment.class),
                show(main, HistoryChartFragment.class), show(main, HistoryFragment.class)};
        // The two usage tabs ask for usage statistics, while the distribution and history tabs
        // show their own no-data messages; every message opens the same settings screen.
        int[] messages = {R.string.enable_usage_statistics, R.string.enable_usage_statistics, R.string.no_info, R.string.no_history};
        for (int i = 0; i < tabs.length; i++) {
            TextView empty = tabs[i].getView().findViewById(R.id.emptyView);
            assertEquals(main.getString(messages[i]), empty.getText().toString());
            assertEquals(View.VISIBLE, empty.getVisibility());
            empty.performClick();
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        }
    }
}
