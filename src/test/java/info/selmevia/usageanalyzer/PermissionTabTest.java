/*
 * Checks four screens against a fixed set of fake packages installed through StorageTabTest: the
 * permissions tab, the per-group app list, the per-app permission page and the install tab.
 * Requested permissions come with flag arrays in which 2 is
 * PackageInfo.REQUESTED_PERMISSION_GRANTED and 0 means not granted. One app targets API 22, so the
 * old permission model applies to it. Rows are read by asking each adapter for views directly, and
 * icons are identified by the drawable resource they were created from.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PermissionTabTest extends AppTestBase {
    /**
     * Prefix joined to the short names below to form full permission strings.
     */
    static final String P = "android.permission.";

    @Before
    public void runTasksInline() {
        // Applied before every test, so each screen below is built with the same background task
        // handling.
        inlineAsyncTasks();
    }

    /** Cam holds camera and location; Loc holds location only; Old targets API 22. */
    static void installApps() throws Exception {
        StorageTabTest.install("com.example.cam", "Cam", 10201, 10,
                new String[]{P + "INTERNET", P + "READ_CONTACTS", P + "CAMERA", P + "ACCESS_FINE_LOCATION"}, new int[]{2, 0, 2, 2});
        StorageTabTest.install("com.example.loc", "Loc", 10202, 10,
                new String[]{P + "ACCESS_FINE_LOCATION", P + "CAMERA"}, new int[]{2, 0});
        PackageInfo old = StorageTabTest.install("com.example.old", "Old", 10203, 10,
                new String[]{P + "READ_CONTACTS", P + "CAMERA"}, new int[]{2, 2});
        // The lowered target only shows up once the changed PackageInfo is installed again.
        old.applicationInfo.targetSdkVersion = 22;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
    }

    static int iconRes(View row, int id) {
        // Reads which drawable resource the shadow recorded for the row's image, so tests can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The app itself requests call log, phone state, contacts, internet and media, none granted here. */
    @Test
    public void tabCountsRequestingAndGrantedAppsPerGroup() throws Exception {
        installApps();
        MainActivity main = StartTest.startFromLauncher();
        StorageTabTest.showTab(main, R.string.permissions);
        ListView list = main.findViewById(R.id.lvPermission);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tvName) + " " + text(row, R.id.tvStatus));
        }
        // Each row reads name, granted count, then requesting count. For Camera 1 / 3, Cam, Loc
        // and Old request it but only Cam counts as granted; Old's flag is 2 but it is on the old
        // model. Contacts 0 / 3 counts Cam, Old and the app itself. Internet 1 / 2 is Cam
        // (granted) plus the app (not granted).
        assertEquals("[Location 2 / 2, Microphone 0 / 0, Camera 1 / 3, Call log 0 / 1, Phone calls 0 / 0, "
                + "Phone state 0 / 1, Contacts 0 / 3, Notifications 0 / 0, SMS 0 / 0, Calendar 0 / 0, Internet 1 / 2, "
                + "Storage 0 / 0, Images 0 / 1, Audio 0 / 1, Video 0 / 1]", rows.toString());

        // Position 2 is the Camera row, so the click must start the group list with the code
        // "camera".
        list.performItemClick(null, 2, 0);
        assertEquals("camera", shadowOf(main).getNextStartedActivity().getStringExtra("code"));
    }

    @Test
    public void groupListsItsAppsWithGrantStateAndOpensOne() throws Exception {
        installApps();
        // The group page is opened directly with the same code extra the tab sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllPermissionActivity.class).putExtra("code", "camera");
        AllPermissionActivity group = Robolectric.buildActivity(AllPermissionActivity.class, intent).setup().get();
        assertEquals("Camera (1 / 3)", ((Toolbar) group.findViewById(R.id.toolbar)).getTitle().toString());
        ListView apps = group.findViewById(R.id.lvPermission);
        TreeMap<String, String> shown = new TreeMap<>();
        int cam = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            View row = apps.getAdapter().getView(i, null, apps);
            // Idling after each getView lets any posted icon work finish before the status
            // drawable is read.
            idle();
            int status = iconRes(row, R.id.ivStatus);
            // Maps each app to its version text and a grant word decoded from the status icon. An
            // unknown icon shows as "?" so a failing assertion names it.
            shown.put(text(row, R.id.tvName), text(row, R.id.tvVersion) + " " + (status == R.drawable.ic_permission_granted ? "granted"
                    : status == R.drawable.ic_permission_not_granted ? "not granted" : status == R.drawable.ic_permission_old_model ? "old" : "?"));
            // Remembers Cam's row position, because the adapter order is not asserted.
            cam = text(row, R.id.tvName).equals("Cam") ? i : cam;
        }
        // TreeMap keeps the names sorted, so the comparison does not depend on adapter order.
        assertEquals("{Cam=1.10201 granted, Loc=1.10202 not granted, Old=1.10203 old}", shown.toString());

        apps.performItemClick(null, cam, 0);
        Intent next = shadowOf(group).getNextStartedActivity();
        assertEquals(AppPermissionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.example.cam", next.getStringExtra("packageName"));

        Toolbar bar = group.findViewById(R.id.toolbar);
        // The up arrow is the toolbar's ImageButton child; clicking it must finish the list.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue("the up arrow closes the list", group.isFinishing());
    }

    static AppPermissionActivity openAppPermissions(String pkg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPermissionActivity.class).putExtra("packageName", pkg);
        return Robolectric.buildActivity(AppPermissionActivity.class, intent).setup().get();
    }

    static String permissionRows(AppPermissionActivity page) {
        ListView list = page.findViewById(R.id.lvPermission);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            int icon = iconRes(row, R.id.image);
            // Encodes each row as the permission name plus "+" for granted, "-" for not granted
            // and "o" for the old model.
            rows.append(text(row, R.id.tvName)).append(icon == R.drawable.ic_permission_granted ? "+"
                    : icon == R.drawable.ic_permission_not_granted ? "-" : icon == R.drawable.ic_permission_old_model ? "o" : "?").append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void appPermissionsDangerousFirstThenGranted() throws Exception {
        installApps();
        // An app that requests no permissions at all.
        StorageTabTest.install("com.example.none", "None", 10204, 10, null, null);

        AppPermissionActivity cam = openAppPermissions("com.example.cam");
        // Dangerous permissions come first, granted before not granted, then normal ones such as
        // INTERNET. The subtitle counts 3 granted of 4 requested.
        assertEquals("ACCESS_FINE_LOCATION+ CAMERA+ READ_CONTACTS- INTERNET+", permissionRows(cam));
        assertEquals("Cam", text(cam.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("Permissions: 3 / 4,  Target SDK: 33", text(cam.getWindow().getDecorView(), R.id.tvSubtitle));

        AppPermissionActivity old = openAppPermissions("com.example.old");
        // Under the old model every permission shows the o icon and the subtitle drops the counts.
        assertEquals("CAMERAo READ_CONTACTSo", permissionRows(old));
        assertEquals("Old permission model,  Target SDK: 22", text(old.getWindow().getDecorView(), R.id.tvSubtitle));

        AppPermissionActivity none = openAppPermissions("com.example.none");
        // A package with nothing requested still opens, with an empty list and 0 / 0 in the
        // subtitle.
        assertEquals(false, none.isFinishing());
        assertEquals("", permissionRows(none));
        assertEquals("Permissions: 0 / 0,  Target SDK: 33", text(none.getWindow().getDecorView(), R.id.tvSubtitle));
    }

    @Test
    public void installTabListsAppsUnderTheirInstallDayNewestFirst() throws Exception {
        installApps();
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MARCH, 4, 10, 0);
        // Cam installs at 10:00, Loc 23 hours later at 9:00 the next day, and Old 32 hours later
        // at 18:00 on that same next day. So Loc and Old share a day and Cam has its own.
        long[] times = {day.getTimeInMillis(), day.getTimeInMillis() + 23 * 3600000L, day.getTimeInMillis() + 32 * 3600000L};
        String[] pkgs = {"com.example.cam", "com.example.loc", "com.example.old"};
        for (int i = 0; i < 3; i++) {
            PackageInfo pi = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(pkgs[i], 0);
            pi.firstInstallTime = times[i];
            // Reinstalls the altered info so the package manager reports the new install times.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        }
        // The install tab is switched on before the main screen starts, so it is among the tabs
        // built.
        AppSettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(AppSettings.installKey, true).commit();
        MainActivity main = StartTest.startFromLauncher();
        StorageTabTest.showTab(main, R.string.install);

        StickyListHeadersListView list = main.findViewById(R.id.lvInstall);
        StickyListHeadersAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = adapter.getView(i, null, list);
            View header = adapter.getHeaderView(i, null, list);
            // Each entry records the header id, the header's day label, the app name and its time.
            rows.add(adapter.getHeaderId(i) + " " + text(header, R.id.tvGroupDate) + ": " + text(row, R.id.tvAppName) + " "
                    + text(row, R.id.tvDate).replace('\u202f', ' '));
        }
        idle();
        // Newest first: Old then Loc under header id 0 for the later day, then Cam under header id
        // 1.
        assertEquals("[0 Tue, Mar 5, 2024: Old 6:00 PM, 0 Tue, Mar 5, 2024: Loc 9:00 AM, 1 Mon, Mar 4, 2024: Cam 10:00 AM]",
                rows.toString());
    }
}
