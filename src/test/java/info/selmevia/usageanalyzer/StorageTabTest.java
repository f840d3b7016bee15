/*
 * Robolectric tests of MainActivity's Storage tab, in its apps mode and its media mode. Storage
 * figures come from two fakes, both cleared before each test. ShadowStats answers
 * StorageStatsManager from the static BY_PACKAGE map. FakeMediaStore is registered under the media
 * authority and answers from its static ROWS list. Helpers install fake packages backed by sparse
 * files, set usage access, switch the pager to a tab and bind list rows, so each test fills the
 * fakes, starts from the launcher and compares row texts. Loads run inline unless a test swaps the
 * AsyncTask executor.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

@Config(shadows = StorageTabTest.ShadowStats.class)
public class StorageTabTest extends AppTestBase {

    /** Robolectric fakes no storage stats: app, data and cache bytes per package; a uid sums its packages. */
    @Implements(StorageStatsManager.class)
    public static class ShadowStats {
        /**
         * Maps a package name to its {code, data, cache} bytes. A package absent from the map has
         * no stats.
         */
        static final Map<String, long[]> BY_PACKAGE = new HashMap<>();

        @Implementation
        protected StorageStats queryStatsForPackage(UUID uuid, String pkg, UserHandle user) throws IOException {
            // A package missing from the map throws IOException, which is what the app receives
            // for a package it cannot size.
            long[] bytes = BY_PACKAGE.get(pkg);
            if (bytes == null) {
                throw new IOException("no stats for " + pkg);
            }
            StorageStats stats = new StorageStats();
            stats.codeBytes = bytes[0];
            stats.dataBytes = bytes[1];
            stats.cacheBytes = bytes[2];
            return stats;
        }

        /**
         * Adds up queryStatsForPackage over every package sharing the uid, so one missing package
         * makes the whole uid fail. For One and Two below it would give 2 MiB of code and 2 MiB of
         * data.
         */
        @Implementation
        protected StorageStats queryStatsForUid(UUID uuid, int uid) throws IOException {
            StorageStats sum = new StorageStats();
            for (String pkg : RuntimeEnvironment.getApplication().getPackageManager().getPackagesForUid(uid)) {
                StorageStats stats = queryStatsForPackage(uuid, pkg, null);
                sum.codeBytes += stats.codeBytes;
                sum.dataBytes += stats.dataBytes;
                sum.cacheBytes += stats.cacheBytes;
            }
            return sum;
        }
    }

    /** MediaStore rows {collection, title, path, mime, size}; only the external volume has files. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Each row is {collection, title, path, mime, size}, and a row's list index plus one is
         * its _id.
         */
        static final List<String[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> path = uri.getPathSegments();
            // Only URIs whose first path segment is external return rows. Any other volume gets an
            // empty cursor with the requested columns.
            for (int id = 0; id < ROWS.size() && path.get(0).equals("external"); id++) {
                String[] row = ROWS.get(id);
                // A row matches when its collection equals the URI's second segment, such as audio
                // or images.
                boolean match = path.get(1).equals(row[0]);
                // For the file collection, each selection argument minus its first character is
                // also tried as a suffix of the path. A file query can therefore match rows from
                // any collection, and one match is enough.
                for (int i = 0; path.get(1).equals("file") && i < args.length; i++) {
                    match |= row[2].endsWith(args[i].substring(1));
                }
                if (match) {
                    Object[] values = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        String column = projection[c];
                        // Fills the requested columns in order: _id, title, _data, mime_type, and
                        // _size parsed to long, with 0L for any other column.
                        values[c] = column.equals("_id") ? (Object) (id + 1) : column.equals("title") ? row[1]
                                : column.equals("_data") ? row[2] : column.equals("mime_type") ? row[3]
                                : column.equals("_size") ? (Object) Long.parseLong(row[4]) : (Object) 0L;
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void runTasksInline() {
        // The fakes keep their data in static fields, so they are emptied before each test, and
        // then AppTestBase's inlineAsyncTasks is applied.
        ShadowStats.BY_PACKAGE.clear();
        FakeMediaStore.ROWS.clear();
        inlineAsyncTasks();
    }

    static File file(String name, long bytes) throws IOException {
        // Creates a file of the given length under the cache directory's files folder. setLength
        // sizes the file without writing content, and an existing file of that name is resized.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "files");
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(bytes);
        }
        return f;
    }

    /**
     * Registers a package with the shadow PackageManager whose APK is a real file of apkBytes
     * bytes, so its File length reads apkBytes. It also sets the uid, label, target SDK 33,
     * permissions and a blue icon.
     */
    static PackageInfo install(String pkg, String label, int uid, long apkBytes, String[] permissions, int[] flags) throws IOException {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1." + uid;
        pi.requestedPermissions = permissions;
        pi.requestedPermissionsFlags = flags;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = file(pkg + ".apk", apkBytes).getPath();
        pi.applicationInfo.publicSourceDir = pi.applicationInfo.sourceDir;
        pi.applicationInfo.targetSdkVersion = 33;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        return pi;
    }

    /**
     * Sets this app's GET_USAGE_STATS app-op. The tests switch it between allowed and ignored to
     * choose how apps are sized.
     */
    static void setUsageAccess(int mode) {
        shadowOf((AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                        RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    /**
     * Finds the pager page whose title equals the string and shows it without animation. A missing
     * title fails the test.
     */
    static void showTab(MainActivity main, int titleRes) {
        ViewPager pager = main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (main.getString(titleRes).equals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
                idle();
                return;
            }
        }
        fail("no tab " + main.getString(titleRes));
    }

    /** Binds list item `position` (headers not counted) and runs its icon and name task. */
    static View bind(ListView list, int position) {
        // Adapter positions count header views, so the header count is added to position.
        View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        idle();
        return row;
    }

    /** The bound row's name and description. */
    static String row(ListView list, int position) {
        View row = bind(list, position);
        return ((TextView) row.findViewById(R.id.tvName)).getText() + "|"
                + ((TextView) row.findViewById(R.id.tvDescription)).getText();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets a component's package, its name (the package plus a dot plus the given name) and its
     * ApplicationInfo, then returns the same object.
     */
    static <T extends android.content.pm.ComponentInfo> T component(T info, PackageInfo pi, String name) {
        info.packageName = pi.packageName;
        info.name = pi.packageName + "." + name;
        info.applicationInfo = pi.applicationInfo;
        return info;
    }

    /** Three apps: Small (APK 3000 B), Big (APK 1000 B, most data), Mid. */
    static void installThreeApps() throws IOException {
        // Big's APK is the smallest but its data is the largest, so the order of the apps flips
        // between full stats and APK sizes.
        PackageInfo big = install("com.example.big", "Big", 10102, 1000, new String[]{"android.permission.CAMERA", "android.permission.INTERNET"}, new int[]{2, 2});
        big.firstInstallTime = 1700000000000L;
        big.lastUpdateTime = 1710000000000L;
        big.activities = new ActivityInfo[]{component(new ActivityInfo(), big, "A1"), component(new ActivityInfo(), big, "A2")};
        big.services = new ServiceInfo[]{component(new ServiceInfo(), big, "S1")};
        big.receivers = new ActivityInfo[]{component(new ActivityInfo(), big, "R1"), component(new ActivityInfo(), big, "R2"), component(new ActivityInfo(), big, "R3")};
        // Big is installed again once its install and update times and its activities, services
        // and receivers are filled in, since the summary page reads them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(big);
        install("com.example.small", "Small", 10101, 3000, null, null);
        install("com.example.mid", "Mid", 10103, 2000, null, null);
        // Totals: Small is 3000+500+7 = 3507 B, Big is 1000 + 4 MiB + 3 KiB = 4198376 B, and Mid
        // is 2000 + 1 MiB + 7 = 1050583 B.
        ShadowStats.BY_PACKAGE.put("com.example.small", new long[]{3000, 500, 7});
        ShadowStats.BY_PACKAGE.put("com.example.big", new long[]{1000, 4 << 20, 3 << 10});
        ShadowStats.BY_PACKAGE.put("com.example.mid", new long[]{2000, 1 << 20, 7});
    }

    @Test
    public void appsModeListsStorageThenAppsLargestFirst() throws Exception {
        installThreeApps();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // With Robolectric's 4096-byte blocks, data is 262144 blocks = 1 GiB with 65536 free = 256
        // MiB, and external is 524288 blocks = 2 GiB with 512 MiB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 65536, 65536);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 131072, 131072);
        // The external rows are shown here, with the storage set mounted and not emulated. Other
        // tests do not set these, and in them the apps begin at row 2.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(false);
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);

        ListView list = main.findViewById(R.id.lvStorage);
        assertEquals("Internal storage|1.00 GB", row(list, 0));
        assertEquals("Internal free|256.00 MB / 1.00 GB", row(list, 1));
        assertEquals("External storage|1.50 GB / 2.00 GB", row(list, 2));
        assertEquals("External free|512.00 MB", row(list, 3));
        // Apps follow the four summary rows, largest first: 4198376 B is 4.00 MB, 1050583 B is
        // 1.00 MB and 3507 B is 3.42 KB.
        assertEquals("Big|4.00 MB", row(list, 4));
        assertEquals("Mid|1.00 MB", row(list, 5));
        assertEquals("Small|3.42 KB", row(list, 6));
        assertEquals(7, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View mid = bind(list, 5);
        // The expected 25 is 1050583 / 4198376 ≈ 0.25, Mid's total against Big's, which is the
        // largest row.
        assertEquals(25, ((android.widget.ProgressBar) mid.findViewById(R.id.rowProgressBarRegular)).getProgress());
        assertEquals(View.VISIBLE, mid.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void tappingAnAppOpensItsStoragePage() throws Exception {
        installThreeApps();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);
        ListView list = main.findViewById(R.id.lvStorage);
        assertTrue(row(list, 2), row(list, 2).startsWith("Big|"));
        // performItemClick takes an adapter position, so the header count is added as in bind.
        list.performItemClick(null, 2 + list.getHeaderViewsCount(), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppSummaryStorageActivity.class.getName(), intent.getComponent().getClassName());

        AppSummaryStorageActivity page = Robolectric.buildActivity(AppSummaryStorageActivity.class, intent).setup().get();
        assertEquals("Big", text(page, R.id.tvTitle));
        // The timestamps set in installThreeApps must appear formatted with their years.
        assertTrue(text(page, R.id.tvInstall).contains("2023"));
        assertTrue(text(page, R.id.tvUpdate).contains("2024"));
        // The page shows Big's code, data and cache separately: 1000 B, 4 MiB, and 3072 B = 3.00
        // KB.
        assertEquals("1000 B", text(page, R.id.tvApp));
        assertEquals("4.00 MB", text(page, R.id.tvData));
        assertEquals("3.00 KB", text(page, R.id.tvCache));
        // The counts are two activities, one service, three receivers and two requested
        // permissions, joined with spaces.
        assertEquals("2 1 3 2", text(page, R.id.tvActivity) + " " + text(page, R.id.tvService) + " "
                + text(page, R.id.tvReceiver) + " " + text(page, R.id.tvPermission));
        assertEquals("33 (Android 13)", text(page, R.id.tvTargetSdk));
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_uninstall, 0);
        Intent uninstall = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.big", uninstall.getAction() + " " + uninstall.getData());
    }

    @Test
    public void packagesSharingAUidShowTheirOwnSizes() throws Exception {
        install("com.example.one", "One", 10104, 100, null, null);
        install("com.example.two", "Two", 10104, 100, null, null);
        // One and Two share uid 10104, so a per-uid query would give both 4 MB. The rows require
        // per-package sizes: 1+2 MiB and 1 MiB.
        ShadowStats.BY_PACKAGE.put("com.example.one", new long[]{1 << 20, 2 << 20, 0});
        ShadowStats.BY_PACKAGE.put("com.example.two", new long[]{1 << 20, 0, 0});
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);
        ListView list = main.findViewById(R.id.lvStorage);
        assertEquals("One|3.00 MB", row(list, 2));
        assertEquals("Two|1.00 MB", row(list, 3));

        // The page is opened directly with the packageName extra, without going through the list.
        Intent intent = new Intent(main, AppSummaryStorageActivity.class).putExtra("packageName", "com.example.two");
        AppSummaryStorageActivity page = Robolectric.buildActivity(AppSummaryStorageActivity.class, intent).setup().get();
        assertEquals("1.00 MB 0 B", text(page, R.id.tvApp) + " " + text(page, R.id.tvData));
    }

    @Test
    public void aLoadCancelledBeforeItRanKeepsTheSummaryRows() throws Exception {
        installThreeApps();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        final List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the first window's load has not started when the
        // second window begins its own.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                queued.add(command);
            }
        });
        // the first window's load waits its turn; a second window's load cancels it
        showTab(StartTest.startFromLauncher(), R.string.storage);
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);
        // Inline running is restored, and the queued tasks then run in order on this thread. Row 2
        // must still be Big once all of them have run.
        inlineAsyncTasks();
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
        idle();
        ListView list = main.findViewById(R.id.lvStorage);
        assertEquals("Big|4.00 MB", row(list, 2));
    }

    @Test
    public void withoutUsageAccessAppsAreSizedByTheirApk() throws Exception {
        installThreeApps();
        // MODE_IGNORED denies usage access, so only APK file lengths count: 3000 B = 2.93 KB, 2000
        // B = 1.95 KB and 1000 B. This reverses the order seen with full stats.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);
        ListView list = main.findViewById(R.id.lvStorage);
        List<String> rows = new ArrayList<>();
        // Binds every row of storageList and checks only the relative order of the three apps, not
        // their positions.
        for (int i = 0; i < StorageFragment.storageList.size(); i++) {
            rows.add(row(list, i));
        }
        assertTrue(rows.toString(), rows.indexOf("Small|2.93 KB") < rows.indexOf("Mid|1.95 KB"));
        assertTrue(rows.toString(), rows.indexOf("Mid|1.95 KB") < rows.indexOf("Big|1000 B"));
    }

    static Toolbar headerBar(MainActivity main, int listId) {
        ListView list = main.findViewById(listId);
        // Adapter position 0 is the list's header view, which holds the toolbar with the mode
        // menu.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.toolbar);
    }

    @Test
    public void menuSwitchesBetweenAppsAndMedia() throws Exception {
        installThreeApps();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);
        // Choosing media stores mode index 1 and swaps lvStorage for lvMedia, whose menu then
        // shows media as checked. With no media rows, Audio counts 0.
        headerBar(main, R.id.lvStorage).getMenu().performIdentifierAction(R.id.action_storage_media, 0);
        idle();
        assertEquals(1, AppSettings.getSharedPreferences(main).getInt(AppSettings.storageModeIndexKey, 0));
        assertEquals(null, main.findViewById(R.id.lvStorage));
        assertTrue(headerBar(main, R.id.lvMedia).getMenu().findItem(R.id.action_storage_media).isChecked());
        assertEquals("Audio  (0)", row((ListView) main.findViewById(R.id.lvMedia), 0).split("\\|")[0]);

        // Choosing apps stores index 0 and brings back the app list with Big at row 2.
        headerBar(main, R.id.lvMedia).getMenu().performIdentifierAction(R.id.action_storage_apps, 0);
        idle();
        assertEquals(0, AppSettings.getSharedPreferences(main).getInt(AppSettings.storageModeIndexKey, 1));
        assertEquals(null, main.findViewById(R.id.lvMedia));
        ListView list = main.findViewById(R.id.lvStorage);
        assertEquals("Big|4.00 MB", row(list, 2));
    }

    @Test
    public void mediaModeShowsTypesAndExtensionsAndListsFiles() throws Exception {
        // Eight rows over audio, images and file. b.MP3 differs from a.mp3 only in the case of its
        // extension.
        String[][] media = {{"audio", "a", "a.mp3", "audio/mpeg", "300"}, {"audio", "b", "b.MP3", "audio/mpeg", "200"},
                {"audio", "c", "c.ogg", "audio/ogg", "100"}, {"images", "x", "x.jpg", "image/jpeg", "1000"},
                {"images", "z", "z.jpg", "image/jpeg", "5000"}, {"images", "y", "y.png", "image/png", "3000"},
                {"file", "r", "r.pdf", "application/pdf", "50"}, {"file", "s", "s.docx", "application/msword", "70"}};
        for (String[] m : media) {
            // Each path is replaced by a real file of the row's size under the cache directory.
            m[2] = file(m[2], Long.parseLong(m[4])).getPath();
            FakeMediaStore.ROWS.add(m);
        }
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.STORAGE_PERMISSIONS);
        // Mode index 1 makes the tab open in media mode directly.
        AppSettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(AppSettings.storageModeIndexKey, 1).commit();
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);

        ListView list = main.findViewById(R.id.lvMedia);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < MediaFragment.items.size(); i++) {
            rows.add(row(list, i));
        }
        // Each type row is followed by its extensions, largest first, and b.MP3 falls under MP3.
        // Audio MP3 is 300+200 = 500 B, images total 9000 B = 8.79 KB, JPG is 6000 B = 5.86 KB,
        // PNG is 3000 B = 2.93 KB, and Video has no size text.
        assertEquals("[Audio  (3)|600 B,   -   MP3  (2)|500 B,   -   OGG  (1)|100 B, Images  (3)|8.79 KB, "
                + "  -   JPG  (2)|5.86 KB,   -   PNG  (1)|2.93 KB, Video  (0)|, Documents  (2)|120 B, "
                + "  -   DOCX  (1)|70 B,   -   PDF  (1)|50 B]", rows.toString());

        // Position 4 is the JPG row. Its dialog lists the two jpg files largest first, so z at
        // 5000 B = 4.88 KB comes first.
        list.performItemClick(null, 4 + list.getHeaderViewsCount(), 0);
        idle();
        // The dialog's root view is reached through its sub-list, and the title is then read from
        // that root.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.lvSubmedia).getRootView();
        ListView files = dialog.findViewById(R.id.lvSubmedia);
        assertEquals("File type : jpg", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        View first = files.getAdapter().getView(0, null, files);
        idle();
        assertEquals("z 4.88 KB " + media[4][2], ((TextView) first.findViewById(R.id.tvName)).getText() + " "
                + ((TextView) first.findViewById(R.id.tvDescription)).getText() + " "
                + ((TextView) first.findViewById(R.id.tvSubtitle)).getText());
        assertEquals(2, files.getAdapter().getCount() - files.getFooterViewsCount());
        files.performItemClick(first, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The content URI must be queryable: column 0 holds the file name and column 1 its size.
        try (Cursor file = main.getContentResolver().query(open.getData(), null, null, null, null)) {
            file.moveToFirst();
            assertEquals("z.jpg 5000", file.getString(0) + " " + file.getLong(1));
        }
        assertEquals("image/jpeg", open.getType());
    }

    @Test
    public void aFailedMediaReloadKeepsItsRows() throws Exception {
        FakeMediaStore.ROWS.add(new String[]{"audio", "a", file("a.mp3", 300).getPath(), "audio/mpeg", "300"});
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.STORAGE_PERMISSIONS);
        AppSettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(AppSettings.storageModeIndexKey, 1).commit();
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);
        // a row without a file path makes building the list throw
        FakeMediaStore.ROWS.add(new String[]{"audio", "b", null, "audio/mpeg", "200"});
        // refresh() must fail on the null path and leave the one-row list in place, and that row
        // must survive leaving the page and showing it again.
        main.storageFragment.mediaFragment.refresh();
        idle();
        ListView list = main.findViewById(R.id.lvMedia);
        assertEquals("Audio  (1)|300 B", row(list, 0));
        // leaving the page and coming back
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
        idle();
        showTab(main, R.string.storage);
        assertEquals("Audio  (1)|300 B", row(list, 0));
    }

    @Test
    public void withoutMediaPermissionTheButtonAsksAndTheResultReloads() throws Exception {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        AppSettings.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(AppSettings.storageModeIndexKey, 1).commit();
        MainActivity main = StartTest.startFromLauncher();
        showTab(main, R.string.storage);
        View media = main.storageFragment.mediaFragment.getView();
        assertEquals(View.VISIBLE, media.findViewById(R.id.permissionLayout).getVisibility());
        assertEquals(View.GONE, media.findViewById(R.id.listLayout).getVisibility());
        ArrayList<View> message = new ArrayList<>();
        // findViewsWithText collects the views in the permission layout that show the message, and
        // exactly one must match.
        media.findViewById(R.id.permissionLayout).findViewsWithText(message, main.getString(R.string.media_permission_required), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());

        // The button requests the storage permissions with request code 12351, which the test
        // passes back below.
        media.findViewById(R.id.btnPermission).performClick();
        assertEquals(12351, shadowOf(main).getLastRequestedPermission().requestCode);
        FakeMediaStore.ROWS.add(new String[]{"audio", "a", file("a.mp3", 300).getPath(), "audio/mpeg", "300"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.STORAGE_PERMISSIONS);
        // A new int array is zero-filled, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted. The result reloads the list, hiding the prompt and showing
        // the row added above.
        int[] granted = new int[MainActivity.STORAGE_PERMISSIONS.length];
        main.onRequestPermissionsResult(12351, MainActivity.STORAGE_PERMISSIONS, granted);
        idle();
        assertEquals(View.GONE, media.findViewById(R.id.permissionLayout).getVisibility());
        assertEquals(View.VISIBLE, media.findViewById(R.id.listLayout).getVisibility());
        assertEquals("Audio  (1)|300 B", row((ListView) main.findViewById(R.id.lvMedia), 0));
    }
}
