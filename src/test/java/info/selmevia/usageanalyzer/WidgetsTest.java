/*
 * These tests exercise the three home-screen widgets (app-time grid, bar chart and pie chart),
 * their setup screens and the services that redraw them. seedDevice installs three apps and a
 * launcher, each with one session on a different day, makes the intents for the home screen and
 * usage-access settings resolve, and grants usage access. SystemWidgetHost stands in for the
 * widget service, so provider updates reach bound widgets and collections reload. place binds an
 * id and opens the setup screen, and runJob plays JobScheduler's part. Tests then read the host's
 * inflated views, sample the chart bitmaps for colours, or count the pending jobs.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WidgetsTest.SystemWidgetHost.class)
public class WidgetsTest extends AppTestBase {

    /**
     * What the system's widget service does and Robolectric drops: a provider's update goes to all
     * its widgets, and a data change makes the host reload the widget's collection.
     */
    @Implements(AppWidgetManager.class)
    public static class SystemWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Fans out to every id bound with bindAppWidgetId, so place must bind an id before a
            // job runs, or getViewFor has nothing to show.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Re-inflating each id from its stored RemoteViews rebuilds the collection adapter,
            // which asks the view factory for its rows again; the factory test depends on this.
            for (int id : ids) {
                reconstructWidgetViewAsIfPhoneWasRotated(id);
            }
        }
    }

    /**
     * Parallel arrays: app i gets (3 − i) hours, i + 1 days ago, so Mail has 3 h yesterday, Maps 2
     * h and Chat 1 h on earlier days.
     */
    private static final String[] APPS = {"com.example.mail", "com.example.maps", "com.example.chat"};
    private static final String[] LABELS = {"Mail", "Maps", "Chat"};
    /**
     * The launcher has 30 minutes, four days ago, and resolves for the home intent, which the
     * widgets leave out of their data.
     */
    private static final String LAUNCHER = "com.example.launcher";
    private Application app;
    /**
     * The shadow of the AppWidgetManager singleton, the same object the app's code gets from
     * getInstance.
     */
    private SystemWidgetHost host;

    @Before
    public void seedDevice() {
        app = RuntimeEnvironment.getApplication();
        host = Shadow.extract(AppWidgetManager.getInstance(app));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        for (int i = 0; i < APPS.length; i++) {
            install(pm, APPS[i], LABELS[i]);
            use(APPS[i], (3 - i) * 3600_000L, i + 1);
        }
        install(pm, LAUNCHER, "Home");
        use(LAUNCHER, 1800_000L, 4);
        // Only this resolution makes the launcher package identifiable as the home app.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), resolve(LAUNCHER));
        // Lets an intent for the usage-access settings resolve to an activity.
        pm.addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), resolve("com.android.settings"));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private static void install(ShadowPackageManager pm, String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(pi);
    }

    private static ResolveInfo resolve(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        return ri;
    }

    /** One foreground session of ms at 09:00, daysAgo days back: the events and the aggregated stats. */
    private void use(String pkg, long ms, int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 9);
        long start = c.getTimeInMillis();
        ShadowUsageStatsManager usm = shadowOf(app.getSystemService(UsageStatsManager.class));
        usm.addEvent(pkg, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usm.addEvent(pkg, start + ms, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(start).setLastTimeStamp(start + ms)
                .setLastTimeUsed(start + ms).setTotalTimeInForeground(ms).build());
    }

    /** Places a widget as a launcher does: binds an id to the provider, then opens its setup screen. */
    private Activity place(int id, Class<?> provider, Class<? extends Activity> setup) {
        // Binding comes first: the setup screen and the widget's updates both look up this id on
        // the host.
        host.bindAppWidgetId(id, new ComponentName(app, provider));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, setup)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The activity is only created, not resumed; the tests check its result right after
        // onCreate.
        return Robolectric.buildActivity(setup, configure).create().get();
    }

    private static JobInfo pendingJob(Class<?> service) {
        // Returns the first pending job whose service class matches, or null; pending jobs are
        // matched by class name only.
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                return job;
            }
        }
        return null;
    }

    /** Runs the work enqueued for a widget service as JobScheduler would: the service is created and handed the work. */
    private static void runJob(Class<?> service) throws Exception {
        // Fails first if nothing was enqueued, so a test cannot pass with a widget that was never
        // redrawn.
        JobInfo job = pendingJob(service);
        assertNotNull(service.getSimpleName() + " has work enqueued", job);
        // The job is cancelled before the work runs, so later counts of pending jobs see only work
        // enqueued afterwards, such as a refresh.
        RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancel(job.getId());
        Object s = Robolectric.buildService((Class<? extends android.app.Service>) service).create().get();
        // onHandleWork is called by reflection with an empty intent, the way the service is handed
        // its work; idle() lets its posts run.
        Method work = service.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(s, new Intent());
        idle();
        // API 26+ forbids starting BGService from the background: every service checks the same predicate
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static void assertPlaced(Activity setup, int id) {
        // The standard widget setup contract: finish with RESULT_OK and echo EXTRA_APPWIDGET_ID,
        // or the launcher drops the widget.
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Lays the widget out at 320x200 dp and saves it as target/name.png. */
    private void screenshot(View widget, String name) throws Exception {
        // Host views are never laid out by a window, so an exact measure and layout is forced; at
        // xhdpi density 2 this gives 640x400 px.
        float d = app.getResources().getDisplayMetrics().density;
        widget.measure(View.MeasureSpec.makeMeasureSpec((int) (320 * d), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) (200 * d), View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Bitmap chart(int id) {
        ImageView iv = host.getViewFor(id).findViewById(R.id.ivChart);
        assertEquals(View.VISIBLE, iv.getVisibility());
        // The widget gets its chart as a bitmap drawn in the service and set on ivChart; the test
        // checks it is visible before reading it.
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    /** Number of separate runs of columns holding a pixel of exactly this colour. */
    private static int runsOf(Bitmap b, int color) {
        int runs = 0;
        boolean in = false;
        for (int x = 0; x < b.getWidth(); x++) {
            boolean has = false;
            for (int y = 0; y < b.getHeight() && !has; y++) {
                has = b.getPixel(x, y) == color;
            }
            if (has && !in) {
                runs++;
            }
            in = has;
        }
        return runs;
    }

    @Test
    public void appTimeWidgetShowsAppsWithTheirTimes() throws Exception {
        AppSettings.getInstance(app).setBuyFullApp(true);
        assertPlaced(place(1, ApptimeWidget.class, ConfigurationApptimeWidgetActivity.class), 1);
        runJob(ApptimeWidgetService.class);

        View widget = host.getViewFor(1);
        screenshot(widget, "widget-apptime");
        // The app-time widget shows the month range, and three rows because the launcher is left
        // out.
        assertEquals(app.getString(R.string.range_month), ((TextView) widget.findViewById(R.id.topBar)).getText().toString());
        GridView grid = widget.findViewById(R.id.gridviewWidget);
        assertEquals(3, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Mail", ((TextView) first.findViewById(R.id.tvAppName)).getText().toString());
        assertEquals("03:00:00", ((TextView) first.findViewById(R.id.tvAppTime)).getText().toString());

        // The widget body opens MainActivity; the refresh button enqueues new work, which the
        // second runJob both requires and runs.
        widget.findViewById(R.id.mainFragmentHolder).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        widget.findViewById(R.id.refreshLayout).performClick();
        idle();
        runJob(ApptimeWidgetService.class);
    }

    @Test
    public void appTimeWidgetKeepsItsRowsWhenAnotherWidgetsFactoryIsDestroyed() throws Exception {
        AppSettings.getInstance(app).setBuyFullApp(true);
        assertPlaced(place(1, ApptimeWidget.class, ConfigurationApptimeWidgetActivity.class), 1);
        assertPlaced(place(2, ApptimeWidget.class, ConfigurationApptimeWidgetActivity.class), 2);
        runJob(ApptimeWidgetService.class);

        // A second factory is created and destroyed, then widget 2 is reloaded; its three rows
        // show that destroying one factory does not clear what another widget shows.
        Robolectric.buildService(ApptimeRemoteViewService.class).create().get().onGetViewFactory(new Intent()).onDestroy();
        AppWidgetManager.getInstance(app).notifyAppWidgetViewDataChanged(new int[] {2}, R.id.gridviewWidget);
        GridView grid = host.getViewFor(2).findViewById(R.id.gridviewWidget);
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void barWidgetDrawsAWeekOfUsageWithoutTheLauncher() throws Exception {
        AppSettings.getInstance(app).setBuyFullApp(true);
        assertPlaced(place(2, BarchartWidget.class, ConfigurationBarchartWidgetActivity.class), 2);
        runJob(BarchartWidgetService.class);

        // The captured bitmap's bar colour is counted column by column, so each gap between bars
        // ends a run.
        screenshot(host.getViewFor(2), "widget-barchart");
        Bitmap bars = chart(2);
        // one bar per day the three apps were used; the launcher's day stays empty
        assertEquals(3, runsOf(bars, Color.parseColor("#42A5F5")));
    }

    @Test
    public void pieWidgetDrawsTheShareOfEachApp() throws Exception {
        AppSettings.getInstance(app).setBuyFullApp(true);
        assertPlaced(place(3, PiechartWidget.class, ConfigurationPiechartWidgetActivity.class), 3);
        runJob(PiechartWidgetService.class);

        screenshot(host.getViewFor(3), "widget-piechart");
        Bitmap pie = chart(3);
        // One slice for each of the three apps in the first three colours; no fourth slice, since
        // the launcher is left out.
        assertTrue(runsOf(pie, Color.parseColor("#2196F3")) > 0);
        assertTrue(runsOf(pie, Color.parseColor("#7C4DFF")) > 0);
        assertTrue(runsOf(pie, Color.parseColor("#109618")) > 0);
        assertEquals(0, runsOf(pie, Color.parseColor("#FF9900")));
    }

    private static int widgetJobsPending() {
        // Counts how many of the three widget services have work pending, from 0 to 3.
        int n = 0;
        for (Class<?> c : new Class<?>[] {ApptimeWidgetService.class, BarchartWidgetService.class, PiechartWidgetService.class}) {
            n += pendingJob(c) != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void setupScreenWithoutPurchaseOrUsageAccessDoesNotPlaceTheWidget() {
        Class<?>[][] widgets = {{ApptimeWidget.class, ConfigurationApptimeWidgetActivity.class},
                {BarchartWidget.class, ConfigurationBarchartWidgetActivity.class},
                {PiechartWidget.class, ConfigurationPiechartWidgetActivity.class}};
        // Without a purchase, every setup screen finishes at once with RESULT_CANCELED and a
        // premium-feature toast.
        for (int i = 0; i < widgets.length; i++) {
            Activity setup = place(i + 1, widgets[i][0], (Class<? extends Activity>) widgets[i][1]);
            assertTrue(setup.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
            assertEquals(app.getString(R.string.premium_feature), ShadowToast.getTextOfLatestToast());
        }
        AppSettings.getInstance(app).setBuyFullApp(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // A buyer without usage access is refused too, with a toast asking for usage statistics.
        // Neither refusal enqueues widget work.
        Activity setup = place(4, BarchartWidget.class, ConfigurationBarchartWidgetActivity.class);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertEquals(app.getString(R.string.enable_usage_statistics), ShadowToast.getTextOfLatestToast());
        assertEquals(0, widgetJobsPending());
    }

    @Test
    @Config(shadows = StoreTest.PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void setupScreenWithPlayServicesOffersTheUpgradeAndStaysUnplaced() {
        Class<?>[][] widgets = {{BarchartWidget.class, ConfigurationBarchartWidgetActivity.class},
                {PiechartWidget.class, ConfigurationPiechartWidgetActivity.class}};
        for (int i = 0; i < widgets.length; i++) {
            // With Play services present, the setup stays open behind a "Widgets" dialog, its
            // result still canceled, and the dialog's positive button opens UpgradeActivity.
            Activity setup = place(i + 1, widgets[i][0], (Class<? extends Activity>) widgets[i][1]);
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals("Widgets", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertFalse(setup.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());

            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(UpgradeActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(0, widgetJobsPending());
    }

    @Test
    public void backgroundServiceRedrawsOnStartScreenOnAndConfigurationAndClosesMainOnScreenOff() throws Exception {
        AppSettings.getInstance(app).setBuyFullApp(true);
        assertPlaced(place(1, ApptimeWidget.class, ConfigurationApptimeWidgetActivity.class), 1);
        runJob(ApptimeWidgetService.class);
        // MainActivity starts BGService, which redraws every widget and schedules the periodic job
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BGService.class.getName(), start.getComponent().getClassName());
        // Starting BGService enqueues all three widget jobs and the periodic job, which repeats
        // every 15 minutes.
        ServiceController<BGService> service = Robolectric.buildService(BGService.class, start).create().startCommand(0, 1);
        assertEquals(3, widgetJobsPending());
        assertEquals(15 * 60 * 1000L, pendingJob(UpdateWidgetJobService.class).getIntervalMillis());
        // Each trigger below starts from an empty scheduler, so every count of three comes from
        // that trigger alone.
        app.getSystemService(JobScheduler.class).cancelAll();

        install(shadowOf(app.getPackageManager()), "com.example.news", "News");
        use("com.example.news", 600_000L, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(3, widgetJobsPending());
        runJob(ApptimeWidgetService.class);
        GridView grid = host.getViewFor(1).findViewById(R.id.gridviewWidget);
        // The News app added after placement appears on screen on, giving four rows.
        assertEquals(4, grid.getAdapter().getCount());

        app.getSystemService(JobScheduler.class).cancelAll();
        service.get().onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));
        assertEquals(3, widgetJobsPending());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The screen-off broadcast closes the open MainActivity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void periodicJobAndBootRedrawWidgetsOnlyForABuyer() {
        UpdateWidgetJobService job = Robolectric.buildService(UpdateWidgetJobService.class).create().get();
        // For a non-buyer, neither the periodic job nor boot enqueues widget work, but boot still
        // schedules the periodic job.
        job.onStartJob(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, widgetJobsPending());
        assertNotNull("boot schedules the periodic job", pendingJob(UpdateWidgetJobService.class));

        AppSettings.getInstance(app).setBuyFullApp(true);
        // After purchase, both triggers enqueue all three widget jobs.
        job.onStartJob(null);
        assertEquals(3, widgetJobsPending());
        app.getSystemService(JobScheduler.class).cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(3, widgetJobsPending());
    }
}
