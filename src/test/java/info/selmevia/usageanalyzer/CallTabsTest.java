/*
 * Drives the call statistics and call log tabs of MainActivity against a fake call log provider
 * seeded with ten calls. Pies, bars, headers, rows, dialogs and saved settings are checked against
 * totals worked out from that seed. The provider answers the app's date and number queries from an
 * in-memory list, AsyncTasks run inline, and idle() delivers their results, so each click can be
 * followed at once by an assertion. Helpers find a tab in the ViewPager, turn chart entries into
 * strings and click toolbar or popup items. The last two tests host CellInfoFragment in a bare
 * FragmentActivity and read its toasts.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CallTabsTest extends AppTestBase {

    /** The device's call log (content://call_log/calls); the app asks "date > ?" and "date > ? AND number = ?". */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Column order of every stored row; query maps the requested columns to these indexes by
         * name, so a new column needs a value at the same position in add.
         */
        static final String[] COLUMNS = {Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.CACHED_PHOTO_URI,
                Calls.CACHED_PHOTO_ID, Calls.DATE, Calls.TYPE, Calls.DURATION, Calls.PHONE_ACCOUNT_ID};
        /**
         * Shared by the test and the provider; rows added after a load show up only once the app
         * queries again.
         */
        final List<Object[]> rows = new ArrayList<>();

        void add(String number, String name, int daysAgo, int hour, int type, long seconds) {
            // The time is today minus daysAgo, at hour:00 with the current seconds kept, so calls
            // seeded at the same hour share one bar bucket.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -daysAgo);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, 0);
            // Ids run 1, 2, 3 in insertion order; the photo columns stay null and the account
            // column is always "1".
            rows.add(new Object[]{rows.size() + 1, number, name, null, null, c.getTimeInMillis(), type, seconds, "1"});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection returns every column in COLUMNS order.
            MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
            List<String> names = Arrays.asList(COLUMNS);
            for (Object[] row : rows) {
                // At least one selection argument is expected: args[0] is an exclusive lower time
                // bound in epoch millis. A second argument keeps one number only, e.g. "5550001"
                // keeps Alice's two rows; a row with a null number never matches it.
                if ((Long) row[5] <= Long.parseLong(args[0]) || (args.length > 1 && !args[1].equals(row[1]))) {
                    continue;
                }
                Object[] out = new Object[cursor.getColumnCount()];
                for (int i = 0; i < out.length; i++) {
                    // Copies each requested column from the row by its position in COLUMNS, so a
                    // projection may be any subset in any order.
                    out[i] = row[names.indexOf(cursor.getColumnName(i))];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private CallLogProvider log;

    @Before
    public void seedCallLog() {
        app = RuntimeEnvironment.getApplication();
        // Registers the provider under the call_log authority so the app's resolver queries reach
        // it.
        log = Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        // Seed totals: 10 calls, 720 s (12:00). Within a week there are 4 calls and 480 s, within
        // two weeks 5 calls, and within a month 6 calls and 615 s; the four calls 100 days old add
        // 105 s. By type, incoming is 275 s, outgoing 445 s, and one missed call has 0 s.
        log.add("5550001", "Alice", 1, 10, Calls.INCOMING_TYPE, 120);
        log.add("5550001", "Alice", 2, 10, Calls.OUTGOING_TYPE, 60);
        log.add("5550002", null, 3, 14, Calls.OUTGOING_TYPE, 300);
        log.add("5550003", null, 1, 16, Calls.MISSED_TYPE, 0);
        log.add("5550004", null, 10, 9, Calls.INCOMING_TYPE, 90);
        log.add("5550005", null, 20, 20, Calls.OUTGOING_TYPE, 45);
        log.add("5550006", null, 100, 8, Calls.INCOMING_TYPE, 40);
        log.add("5550007", null, 100, 8, Calls.OUTGOING_TYPE, 30);
        log.add("5550008", null, 100, 8, Calls.INCOMING_TYPE, 25);
        log.add("5550009", null, 100, 8, Calls.OUTGOING_TYPE, 10);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        inlineAsyncTasks();
        // as on a device, the system Settings screen resolves (BGService.hasAccessibleSettings)
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
    }

    /**
     * Takes the first adapter position whose item has the given type, switches to it without
     * animation, and idles so the tab is created and its load delivered; fails if no tab matches.
     */
    private static <T extends Fragment> T showTab(MainActivity main, Class<T> type) {
        ViewPager pager = main.findViewById(R.id.pager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                pager.setCurrentItem(i, false);
                idle();
                return type.cast(adapter.getItem(i));
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /**
     * Reads a private field by reflection, for state that no view exposes.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** "centre text|label=value label=value ..." */
    private static String pie(View root, int id) throws Exception {
        // Asserts first that the chart is visible, so a pie hidden by the chart-type switch fails
        // here instead of yielding entries; values are truncated to int.
        PieChart chart = root.findViewById(id);
        assertEquals(View.VISIBLE, chart.getVisibility());
        PieDataSet set = chart.getData().getDataSet();
        StringBuilder s = new StringBuilder(chart.getCenterText() + "|");
        for (int i = 0; i < set.getEntryCount(); i++) {
            s.append(set.getEntryForIndex(i).getLabel()).append('=').append((int) set.getEntryForIndex(i).getValue()).append(' ');
        }
        return s.toString().trim();
    }

    /** "label=value ..." of the bars that are not zero */
    private static String bars(BarChart chart) throws Exception {
        // Only the first data set is read. Bars whose Y is 0 are dropped, so the missed call's
        // 16:00 bucket does not appear; the label is the entry's data object and Y is truncated to
        // long.
        BarDataSet set = chart.getData().getDataSetByIndex(0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getY() != 0) {
                s.append(set.getEntryForIndex(i).getData()).append('=').append((long) set.getEntryForIndex(i).getY()).append(' ');
            }
        }
        return s.toString().trim();
    }

    private static void clickMenu(View root, int itemId) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // Runs the toolbar item's handler as a tap would, then idles so the reload it starts has
        // finished.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static ListView callList(CallLogFragment log) {
        return log.getView().findViewById(R.id.lvCall);
    }

    private static String header(CallLogFragment log) {
        ListView list = callList(log);
        // Position 0 of the wrapped adapter is the header with the summary and the current type
        // filter.
        View header = list.getAdapter().getView(0, null, list);
        return ((TextView) header.findViewById(R.id.tvName)).getText() + " [" + ((TextView) header.findViewById(R.id.tvType)).getText() + "]";
    }

    private static String row(CallLogFragment log, int i) {
        ListView list = callList(log);
        // Row i counts from the first call, past any header views.
        View row = list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
        return ((TextView) row.findViewById(R.id.tvName)).getText() + ": " + ((TextView) row.findViewById(R.id.tvDuration)).getText();
    }

    private static int rowCount(CallLogFragment log) {
        ListView list = callList(log);
        // Header and footer views are subtracted, leaving only call rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static void choose(CallLogFragment log, int itemId) throws Exception {
        ListView list = callList(log);
        // The popup is built by the header's more button, so that button must be clicked before
        // configMenu is read.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivMore).performClick();
        PopupMenu menu = (PopupMenu) field(log, CallLogFragment.class, "configMenu");
        menu.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void statsTabDrawsEachChartForTheChosenRangeAndKeepsTheChoices() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        CallLogFragment log = showTab(main, CallLogFragment.class);
        // Before any choice the log covers all ten calls, 720 s shown as 12:00.
        assertEquals("10 calls  /  12:00 [All]", header(log));
        View root = showTab(main, CallStatFragment.class).getView();
        // Permission was granted in setup, so the prompt layout stays hidden.
        assertEquals(View.GONE, root.findViewById(R.id.permissionLayout).getVisibility());

        clickMenu(root, R.id.action_range_week);
        // One week keeps the calls 1 to 3 days old: 5550002 with 300 s and Alice with 120+60=180
        // s, total 480 s = 00:08:00. The missed call has 0 s and gets no slice.
        assertEquals("Used time\n00:08:00|5550002=300 Alice=180", pie(root, R.id.piechart));

        clickMenu(root, R.id.action_chart_type);
        assertEquals(View.GONE, root.findViewById(R.id.piechart).getVisibility());
        // The type chart counts calls, missed ones included: 4 in the week. Each label carries its
        // count, and the duration pie is hidden.
        assertEquals("Number of calls\n4|Missed - 1=1 Outgoing - 2=2 Incoming - 1=1", pie(root, R.id.piechartType));

        clickMenu(root, R.id.action_range_month);
        // A month adds the 10-day incoming and 20-day outgoing calls: 6 calls, 3 outgoing and 2
        // incoming.
        assertEquals("Number of calls\n6|Missed - 1=1 Outgoing - 3=3 Incoming - 2=2", pie(root, R.id.piechartType));

        clickMenu(root, R.id.action_chart_distribution);
        clickMenu(root, R.id.action_distribution_hour);
        BarChart bar = root.findViewById(R.id.barchart);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Hour buckets sum seconds: Alice's two calls at 10:00 make 180. The missed call at 16:00
        // sums to 0 and is dropped by bars().
        assertEquals("9:00=90 10:00=180 14:00=300 20:00=45", bars(bar));
        // The right axis prints seconds as hh:mm:ss: 180 becomes 00:03:00.
        assertEquals("00:03:00", bar.getAxisRight().getValueFormatter().getFormattedValue(180, null));
        clickMenu(root, R.id.action_distribution_weekday);
        BarDataSet days = bar.getData().getDataSetByIndex(0);
        // Weekday mode has one entry per day of the week.
        assertEquals(7, days.getEntryCount());

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        // The title and the checked menu items show the last chart and range choices, and
        // AppSettings holds the same three values.
        assertEquals("Distribution - 1 month", toolbar.getTitle().toString());
        assertTrue(toolbar.getMenu().findItem(R.id.action_chart_distribution).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.action_range_month).isChecked());
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals(CallStatFragment.CHART_TYPE_DISTRIBUTION, settings.getCallChartType());
        assertEquals(CallStatFragment.RANGE_MONTH, settings.getCallQueryRange());
        assertEquals(CallStatFragment.TYPE_DISTRIBUTION_WEEKDAY, settings.getDistributionCallChartIndex());

        // the call log tab follows the range chosen here
        showTab(main, CallLogFragment.class);
        // The month range gives 6 calls: 120+60+300+0+90+45 = 615 s = 10:15.
        assertEquals("6 calls  /  10:15 [All]", header(log));
    }

    @Test
    public void personPieGroupsAllButTheTopSixNumbersAsOthers() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        // The default range reaches the 100-day calls, 720 s in all. Numbers ranked seventh and
        // lower by duration (5550008 with 25 s and 5550009 with 10 s) become Others = 35.
        View root = showTab(main, CallStatFragment.class).getView();
        // a year by default; calls of 0 s (the missed one) are left out
        assertEquals("Used time\n00:12:00|5550002=300 Alice=180 5550004=90 5550005=45 5550006=40 5550007=30 Others=35",
                pie(root, R.id.piechart));
        // fewer than eight numbers: one slice each
        clickMenu(root, R.id.action_range_month);
        // In a month only four numbers have seconds: 300+180+90+45 = 615 s = 00:10:15.
        assertEquals("Used time\n00:10:15|5550002=300 Alice=180 5550004=90 5550005=45", pie(root, R.id.piechart));
    }

    @Test
    public void callLogTabListsTheCallsAndOpensTheCallsOfANumber() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        CallLogFragment log = showTab(main, CallLogFragment.class);
        assertEquals("10 calls  /  12:00 [All]", header(log));
        assertEquals(10, rowCount(log));
        // Rows are collected and searched, so the test does not depend on the list's sort order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            rows.add(row(log, i));
        }
        assertTrue(rows.toString(), rows.contains("Alice: Incoming - 00:02:00"));
        assertTrue(rows.toString(), rows.contains("5550002: Outgoing - 00:05:00"));

        ListView list = callList(log);
        // Adapter position of Alice's incoming row, offset by the header.
        int alice = list.getHeaderViewsCount() + rows.indexOf("Alice: Incoming - 00:02:00");
        // A row click opens the number's detail dialog, which is loaded by the query filtered on
        // that number.
        list.performItemClick(list.getAdapter().getView(alice, null, list), alice, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        Toolbar title = dialog.findViewById(R.id.toolbar);
        assertEquals("Alice", title.getTitle().toString());
        // Alice: 120 + 60 = 180 s, shown as 03:00.
        assertEquals("2 calls  /  03:00", title.getSubtitle().toString());
        assertEquals(2, ((ListView) dialog.findViewById(R.id.lvDetail)).getAdapter().getCount());
        LinearLayout holder = dialog.findViewById(R.id.chartHolderLayout);
        // Both of Alice's calls fall in the 10:00 bar, here in milliseconds: 180 s = 180000.
        assertEquals("10:00=180000", bars((BarChart) holder.getChildAt(0)));
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
        idle();
        // Choosing spinner position 1 is stored at once, and the chart is rebuilt with seven
        // entries.
        assertEquals(1, AppSettings.getInstance(app).getCallLogChartDistributionMode());
        assertEquals(7, ((BarChart) holder.getChildAt(0)).getData().getDataSetByIndex(0).getEntryCount());

        // The positive button starts ACTION_DIAL with a tel: URI for the dialog's number.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550001", dial.getDataString());
    }

    @Test
    public void callLogFiltersByTypeAndRange() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        CallLogFragment log = showTab(main, CallLogFragment.class);

        choose(log, R.id.action_incoming);
        // Incoming: 120+90+40+25 = 275 s = 04:35 over 4 calls.
        assertEquals("4 calls  /  04:35 [Incoming]", header(log));
        choose(log, R.id.action_outgoing);
        // Outgoing: 60+300+45+30+10 = 445 s = 07:25 over 5 calls.
        assertEquals("5 calls  /  07:25 [Outgoing]", header(log));
        // missed calls last 0 s, yet the list keeps them
        choose(log, R.id.action_missed);
        // With no seconds, the header leaves out the duration part.
        assertEquals("1 calls [Missed]", header(log));
        assertEquals("5550003: Missed", row(log, 0));

        // The type filter goes back to all first, so the range counts below are unfiltered.
        choose(log, R.id.action_all);
        choose(log, R.id.action_range_week);
        // One week: 4 calls and 480 s.
        assertEquals("4 calls  /  08:00 [All]", header(log));
        choose(log, R.id.action_range_week2);
        // Two weeks also take in the 10-day-old call: 5 rows.
        assertEquals(5, rowCount(log));
        // The range chosen in the log is stored in the same setting the stats tab reads.
        assertEquals(CallLogFragment.RANGE_TWO_WEEKS, AppSettings.getInstance(app).getCallQueryRange());
    }

    @Test
    public void withoutCallLogPermissionBothTabsAskForIt() throws Exception {
        // Denied before launch, so both tabs open in their permission layout.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        MainActivity main = StartTest.startFromLauncher();
        View stats = showTab(main, CallStatFragment.class).getView();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.permissionLayout).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.chartLayout).getVisibility());
        stats.findViewById(R.id.btnPermission).performClick();
        // The stats tab requests the permission through the activity with its own request code.
        assertEquals(CallStatFragment.REQUEST_CODE_PERMISSION, shadowOf(main).getLastRequestedPermission().requestCode);

        CallLogFragment log = showTab(main, CallLogFragment.class);
        assertEquals(View.VISIBLE, log.getView().findViewById(R.id.permissionLayout).getVisibility());
        assertEquals(View.GONE, log.getView().findViewById(R.id.listLayout).getVisibility());
        log.getView().findViewById(R.id.btnPermission).performClick();
        // The log tab asks with a separate code; the results below are delivered per code.
        assertEquals(12350, shadowOf(main).getLastRequestedPermission().requestCode);

        // granted: the activity hands the result on and both tabs show the calls
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        String[] asked = {Manifest.permission.READ_CALL_LOG};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // The result is delivered by calling the activity directly; the log tab then reloads with
        // all ten calls.
        main.onRequestPermissionsResult(12350, asked, granted);
        idle();
        assertEquals(View.VISIBLE, log.getView().findViewById(R.id.listLayout).getVisibility());
        assertEquals("10 calls  /  12:00 [All]", header(log));
        // Then the stats tab's code shows the charts with the full 720 s total.
        main.onRequestPermissionsResult(CallStatFragment.REQUEST_CODE_PERMISSION, asked, granted);
        idle();
        assertEquals(View.VISIBLE, stats.findViewById(R.id.chartLayout).getVisibility());
        assertTrue(pie(stats, R.id.piechart).startsWith("Used time\n00:12:00|"));
    }

    @Test
    public void callLogListsACallWithoutANumberAndDialsTheShownNumberAfterAReload() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        CallLogFragment tab = showTab(main, CallLogFragment.class);
        // the newest row (5550009) opens its dialog; two calls arrive and the list reloads, as on resume
        ListView list = callList(tab);
        // Position of the first call row after the header.
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(first, null, list), first, 0);
        idle();
        // A call with a null number, today at 00:00, which the list shows as Unknown. It and
        // 5550010 are added after the first load, so only the reload below sees them.
        log.add(null, null, 0, 0, Calls.INCOMING_TYPE, 15);
        log.add("5550010", null, 0, 0, Calls.INCOMING_TYPE, 5);
        tab.reload(true);
        idle();
        // After the reload, row 1 is the call without a number.
        assertEquals("Unknown: Incoming - 00:00:15", row(tab, 1));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The open dialog still dials the number it was opened for, not the row that now sits at
        // its position.
        assertEquals("tel:5550009", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void callLogLoadEndingAfterTheTabIsRemovedStillShowsItsCount() throws Exception {
        MainActivity main = StartTest.startFromLauncher();
        CallLogFragment tab = showTab(main, CallLogFragment.class);
        // The load starts here, but its result waits in the main looper queue.
        tab.reload(true);
        // The tab is removed synchronously, before the result arrives.
        main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        assertFalse(tab.isAdded());
        idle();
        // The late result still writes the summary into the detached fragment's private view; that
        // view holds the header's name text, without the type suffix.
        assertEquals("10 calls  /  12:00", ((TextView) field(tab, CallLogFragment.class, "summaryText")).getText().toString());
    }

    private static ShadowTelephonyManager hostCellInfo(FragmentActivity activity) {
        // Adds the fragment to the activity's content view and commits at once, so it is created
        // before the shadow is returned.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, CellInfoFragment.newInstance()).commitNow();
        // The shadow lets the test set the operator and signal strength the fragment reacts to.
        return shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void cellInfoWithoutServiceShowsEmptyCodesAndNoCell() {
        // no operator and no cell location: listening starts and reports the (null) location at once
        hostCellInfo(Robolectric.setupActivity(FragmentActivity.class));
        // An empty operator gives empty country and network codes, and the area code and cell id
        // are -1.
        assertEquals("Mobile Country Code: \r\nMobile Network Code: \r\nCurrent Location Area Code: -1\r\n"
                + "Current Location Cell ID: -1\r\nNo Neighbor Cell Info!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cellInfoFollowsSignalStrengthUntilDestroyed() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        ShadowTelephonyManager telephony = hostCellInfo(controller.get());
        // The toast after the signal change shows this operator string as country code 310 and
        // network code 260.
        telephony.setNetworkOperator("310260");
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Mobile Country Code: 310\r\nMobile Network Code: 260\r\n"));

        // Destroying the activity stops the updates: a later signal change shows no toast.
        controller.destroy();
        ShadowToast.reset();
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
