/*
 * Robolectric tests for the app traffic tab and the per-app traffic page. seed installs two apps,
 * Mail and Maps, and records per-uid traffic rows in a shared list. Behind the system "netstats"
 * binder it puts proxies that read that list on every call, so rows added during a test show up on
 * the next reload. It also grants the usage-stats app op. The tab test switches network type,
 * range and sort through toolbar menu items, checks the stored choices, refreshes and opens a
 * page. The page tests check the totals, the chart, the mobile row visibility rules, the
 * buyer-only menu items and the fallback for the SIM subscriber id.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The app traffic tab and the per-app traffic page on network stats the system service hands out. */
public class TrafficTest extends AppTestBase {
    /**
     * Uids handed to the installed packages; the netstats proxy matches traffic rows against the
     * uid it is asked for.
     */
    static final int MAIL = 10101;
    static final int MAPS = 10102;
    /**
     * One day in milliseconds, used to place each row the given number of days before today's
     * midnight.
     */
    static final long DAY = 24 * 3600 * 1000L;
    /** {match rule (NetworkTemplate.MATCH_*), uid, days ago, rx, tx}, oldest first per uid. */
    final List<long[]> traffic = new ArrayList<>();
    /**
     * Set in seed before any test runs.
     */
    Application app;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        install(app, "com.example.mail", "Mail", MAIL);
        install(app, "com.example.maps", "Maps", MAPS);
        // Row order is {match rule, uid, days ago, rx, tx}. Maps' Wi-Fi row from 20 days ago
        // counts in the 30-day range but drops out of the week range.
        traffic.add(new long[]{NetworkTemplate.MATCH_WIFI, MAPS, 20, 500, 0});
        traffic.add(new long[]{NetworkTemplate.MATCH_WIFI, MAIL, 0, 700, 300});
        traffic.add(new long[]{NetworkTemplate.MATCH_WIFI, MAPS, 0, 400, 900});
        traffic.add(new long[]{NetworkTemplate.MATCH_MOBILE, MAIL, 0, 600, 100});
        traffic.add(new long[]{NetworkTemplate.MATCH_MOBILE, MAPS, 0, 200, 50});
        // the framework's NetworkStatsManager over a stand-in for the system's netstats binder:
        // it answers each uid's history for the asked network type and interval
        final INetworkStatsSession session = proxy(INetworkStatsSession.class, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                // Only the per-uid history query is answered; every other session call returns
                // null.
                if (!m.getName().equals("getHistoryIntervalForUid")) {
                    return null;
                }
                // Buckets are one hour long, with room for 4 entries before the builder grows.
                NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(3600 * 1000L, 4);
                for (long[] t : traffic) {
                    // One minute past a local midnight, so a row always falls inside its calendar
                    // day. A row is kept only if it matches the asked template's rule (a[0]) and
                    // uid (a[1]) and starts in [a[5], a[6]).
                    long start = midnight() - t[2] * DAY + 60000;
                    if (t[0] == ((NetworkTemplate) a[0]).getMatchRule() && t[1] == (int) a[1]
                            && start >= (long) a[5] && start < (long) a[6]) {
                        // The arguments are bucket start, active time 0, rx bytes, 1 rx packet, tx
                        // bytes, 1 tx packet and 0 operations.
                        history.addEntry(new NetworkStatsHistory.Entry(start, 0, t[3], 1, t[4], 1, 0));
                    }
                }
                return history.build();
            }
        });
        // The service is registered under "netstats", so the framework's NetworkStatsManager
        // reaches the proxy. Only openSessionForUsageStats answers, and it returns the shared
        // session.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class,
                proxy(INetworkStatsService.class, new InvocationHandler() {
                    @Override
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("openSessionForUsageStats") ? session : null;
                    }
                }));
        // Grants the usage-stats app op to this app's own uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        inlineAsyncTasks();
    }

    /**
     * Gives local midnight of today from the default Calendar, so "days ago" counts whole calendar
     * days back from it.
     */
    static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The unchecked cast holds because the proxy implements exactly the one interface passed
        // in.
        return (T) Proxy.newProxyInstance(TrafficTest.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    /**
     * installPackage alone is not enough here; setPackagesForUid also lets lookups by uid find the
     * package, and with it the label.
     */
    static void install(Application app, String pkg, String label, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    /** Selects the tab with this title as a user would, and returns its fragment. */
    static Fragment openTab(MainActivity main, int titleRes) {
        ViewPager pager = main.findViewById(R.id.pager);
        int index = 0;
        // Walks the page titles from 0 until one equals the wanted title string.
        while (!main.getString(titleRes).equals(pager.getAdapter().getPageTitle(index))) {
            index++;
        }
        pager.setCurrentItem(index, false);
        idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The output joins name and traffic with a space and ends each row with '|'.
            s.append(((TextView) row.findViewById(R.id.tvName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tvTraffic)).getText()).append('|');
        }
        return s.toString();
    }

    static void choose(Fragment tab, int itemId) {
        Toolbar toolbar = tab.getView().findViewById(R.id.toolbar);
        // Runs the menu item as a tap would, then idles so the reload finishes before rows are
        // read.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void trafficTabListsAppsForEachChoiceAndATapOpensThePage() {
        MainActivity main = StartTest.startFromLauncher();
        Fragment tab = openTab(main, R.string.app_traffic);
        ListView list = tab.getView().findViewById(R.id.lvTraffic);
        // Wi-Fi, last 30 days, by download
        String wifi = rows(list);
        // The defaults are Wi-Fi, 30 days and sort by download. Maps adds up to 500+400 = 900 B
        // down and 0+900 = 900 B up, which puts it above Mail's 700 B.
        assertTrue(wifi, wifi.startsWith("Maps D: 900 B   U: 900 B|Mail D: 700 B   U: 300 B|"));

        // For the week, Maps' 20-day-old row is gone, so Maps falls to 400 B down and Mail's 700 B
        // leads.
        choose(tab, R.id.action_traffic_range_week);
        assertTrue(rows(list), rows(list).startsWith("Mail D: 700 B   U: 300 B|Maps D: 400 B   U: 900 B|"));
        // Sorting by upload puts Maps' 900 B ahead of Mail's 300 B.
        choose(tab, R.id.action_traffic_sort_upload);
        assertTrue(rows(list), rows(list).startsWith("Maps D: 400 B   U: 900 B|Mail D: 700 B   U: 300 B|"));
        choose(tab, R.id.action_traffic_mobile);
        assertTrue(rows(list), rows(list).startsWith("Mail D: 600 B   U: 100 B|Maps D: 200 B   U: 50 B|"));
        Toolbar toolbar = tab.getView().findViewById(R.id.toolbar);
        assertEquals("Mobile data - " + main.getString(R.string.traffic_range_week), toolbar.getSubtitle().toString());
        // the choices are kept
        AppSettings settings = AppSettings.getInstance(main);
        // The choices are stored as indexes: mobile is type 1, week is range 2 and upload is sort
        // 1.
        assertEquals(1, settings.getTrafficTypeIndex());
        assertEquals(2, settings.getTrafficTimeRangeIndex());
        assertEquals(1, settings.getTrafficSortIndex());

        // a swipe reloads what the stats say now
        traffic.add(new long[]{NetworkTemplate.MATCH_MOBILE, MAPS, 0, 2000, 0});
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipeRefreshLayout);
        // The swipe gesture is not simulated; the listener is read from SwipeRefreshLayout's
        // mListener field and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        idle();
        // Maps' mobile download becomes 200 + 2000 = 2200 B, shown as 2.15 KB (2200 / 1024 ≈
        // 2.148).
        assertTrue(rows(list), rows(list).contains("Maps D: 2.15 KB   U: 50 B|"));

        // Sorted by upload on mobile, Mail (100 B) is ahead of Maps (50 B), so position 0 opens
        // Mail.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppSummaryTrafficActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.mail", App.trafficApp.packageName);
        assertEquals(MAIL, App.trafficApp.uid);
    }

    AppSummaryTrafficActivity openPage(String pkg, int uid) {
        // The page takes its app from the static App.trafficApp, so this field must be set before
        // the activity is built.
        App.trafficApp = new AppInfo3();
        App.trafficApp.packageName = pkg;
        App.trafficApp.uid = uid;
        AppSummaryTrafficActivity page = Robolectric.buildActivity(AppSummaryTrafficActivity.class).setup().get();
        idle();
        return page;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void trafficPageShowsBothTotalsAndTheRecentDays() {
        AppSummaryTrafficActivity page = openPage("com.example.maps", MAPS);
        assertEquals("Maps", text(page, R.id.tvTitle));
        assertEquals(page.getString(R.string.range_month_traffic), text(page, R.id.tvDateRange));
        // The 30-day totals for Maps: Wi-Fi 500+400 down and 900 up; mobile only has today's 200
        // down and 50 up.
        assertEquals("D: 900 B\nU: 900 B", text(page, R.id.tvTrafficWifi));
        assertEquals("D: 200 B\nU: 50 B", text(page, R.id.tvTrafficMobile));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tablerowTrafficMobile).getVisibility());
        BarData data = ((BarChart) page.findViewById(R.id.barchart)).getData();
        // The chart holds 7 daily entries, with today last at index 6.
        assertEquals(7, data.getDataSetByIndex(0).getEntryCount());
        // today: Wi-Fi and mobile, down and up
        assertEquals(1550f, data.getDataSetByIndex(0).getEntryForIndex(6).getY(), 0f);
        assertEquals(0f, data.getDataSetByIndex(0).getEntryForIndex(5).getY(), 0f);
        // app info only for buyers
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // Nothing has been bought in this test, so app info stays hidden while uninstall is
        // enabled.
        assertFalse(toolbar.getMenu().findItem(R.id.action_app_info).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_uninstall).isEnabled());
    }

    @Test
    public void mobileRowHiddenOnAPhoneWithoutPhoneStateAndAppInfoShownToABuyer() {
        // The device reports telephony but READ_PHONE_STATE is not granted yet, so the mobile row
        // is expected to be hidden.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppSettings.getInstance(app).setBuyFullApp(true);
        AppSummaryTrafficActivity page = openPage("com.example.mail", MAIL);
        assertEquals(View.GONE, page.findViewById(R.id.tablerowTrafficMobile).getVisibility());
        assertEquals("D: 700 B\nU: 300 B", text(page, R.id.tvTrafficWifi));
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_app_info).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_app_info, 0);
        assertEquals("package:com.example.mail", shadowOf(page).getNextStartedActivity().getDataString());
        toolbar.getMenu().performIdentifierAction(R.id.action_permission, 0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(AppPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.mail", next.getStringExtra("packageName"));
        toolbar.getMenu().performIdentifierAction(R.id.action_uninstall, 0);
        // Each menu item starts its own intent: app settings with a package: URI, the permission
        // page with a packageName extra, and ACTION_DELETE.
        assertEquals(Intent.ACTION_DELETE, shadowOf(page).getNextStartedActivity().getAction());

        // Once READ_PHONE_STATE is granted, a fresh page shows the mobile row with Mail's 600/100.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        page = openPage("com.example.mail", MAIL);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tablerowTrafficMobile).getVisibility());
        assertEquals("D: 600 B\nU: 100 B", text(page, R.id.tvTrafficMobile));

        // With no app set, the page finishes right after setup.
        App.trafficApp = null;
        page = Robolectric.buildActivity(AppSummaryTrafficActivity.class).setup().get();
        assertTrue("no app: the page closes", page.isFinishing());
    }

    @Test
    public void simSubscriberIdIsTheSimsOrElseTheFirstListed() {
        // The stored list is separated by "; ". Without READ_PHONE_STATE the first entry is
        // returned; once the permission is granted, the TelephonyManager subscriber id wins.
        AppSettings.getInstance(app).setSubscriberIdList("310260000000009; 310260000000008");
        assertEquals("without phone state, the first listed", "310260000000009", BGService.getSimSubscriberId(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("310260000000001");
        assertEquals("310260000000001", BGService.getSimSubscriberId(app));
    }
}
