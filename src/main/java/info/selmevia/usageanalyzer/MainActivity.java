/*
 * Hosts one tab per module. buildTabs reads the AppSettings flags and fills parallel lists in a
 * fixed module order, and the inner TabAdapter serves pages from those lists; fragments the pager
 * already holds are reused through their module id. onCreate loads the settings before anything
 * else, starts the background service and builds the tabs, and an OK result from the settings
 * screen reloads the settings and rebuilds the tabs in place. A static reference to the live
 * activity lets finishInstance close it from elsewhere, and permission results are passed on to
 * every fragment.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main screen: one tab per module switched on in the settings, plus the consent, ads and prompts
 * of UpgradePromptActivity and ConsentAdActivity.
 */
public class MainActivity extends UpgradePromptActivity {

    // placeholder ad unit ids
    public static String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String mrecAdUnitId = "YOUR_MREC_AD_UNIT_ID";
    public static String interAdUnitId = "YOUR_INTER_AD_UNIT_ID";
    public static String appKeyOne = bannerAdUnitId;
    public static String appKeyTwo = mrecAdUnitId;
    public static String adPlacementIdReward = "YOUR_REWARD_AD_UNIT_ID";

    /**
     * From API 33 storage reading is split into image, video and audio permissions; earlier
     * versions use the single external storage permission.
     */
    public static String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    public static String[] CALL_LOG_PERMISSIONS = new String[]{Manifest.permission.READ_CALL_LOG};
    public static String[] CONTACTS_PERMISSIONS = new String[]{Manifest.permission.READ_CONTACTS};

    // shared by the tabs and pickers; LruCache is synchronized, so AsyncTask threads may use it
    public static LruCache<String, Drawable> iconCache = new LruCache<String, Drawable>(500);
    /**
     * Neither cache overrides sizeOf, so each entry counts as 1 and each cache keeps at most 500
     * entries before evicting the least recently used.
     */
    public static LruCache<String, AppInfo2> appInfoCache = new LruCache<String, AppInfo2>(500);

    /**
     * Written by the page listener on every scroll state change; it is static so it can be read
     * without a reference to the activity.
     */
    public static int scrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * A result with this code reloads the app list and pie tabs; REQUEST_SETTINGS results rebuild
     * the tab set.
     */
    private static final int REQUEST_EXCLUSION_LIST = 1001;
    private static final int REQUEST_SETTINGS = 1002;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that activity, so
     * destroying an older activity does not drop a newer one.
     */
    private static MainActivity instance;

    public AppTimeFragment usageStatsFragment;
    public PieChartFragment pieChartFragment;
    public CallLogFragment callLogFragment;
    public StorageHolderFragment storageFragment;
    public InterfaceListFragment interfaceListFragment;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabAdapter adapter;
    private List<Fragment> tabFragments = new ArrayList<>();
    private List<Integer> tabIds = new ArrayList<>();
    private List<Integer> tabIcons = new ArrayList<>();
    private List<Integer> tabTitles = new ArrayList<>();
    private HashMap<Integer, Fragment> tabsById = new HashMap<>();

    /**
     * Does nothing when no activity is live; otherwise it finishes that activity and forgets it.
     */
    public static void finishInstance() {
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    /**
     * Opens the usage-access settings; BGService restarts this screen once access is granted.
     */
    public void checkUsagePermission() {
        // If no activity handles the intent, startActivity throws and the BGService call after it
        // is skipped.
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            BGService.showMainAfterPermissionCheck();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startBGService() {
        try {
            // The service is started only while BGService.appContext is still null.
            if (BGService.appContext == null) {
                Intent intent = new Intent();
                intent.setClass(this, BGService.class);
                startService(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A fragment the pager already added (after a rebuild or a restore) is reused, so the public
     * fields point at the fragment that is shown.
     */
    private Fragment findTab(int id) {
        // FragmentPagerAdapter tags each fragment it adds as "android:switcher:" plus the pager id
        // plus the item id, and getItemId returns the module number, so this finds the module's
        // existing page.
        Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + id);
        // Falls back to the fragment created in an earlier build that the pager has not added yet.
        return f != null ? f : tabsById.get(id);
    }

    /**
     * The lists grow together at the same index, and TabAdapter reads them by position, so they
     * must always keep the same length and order. tabsById is never cleared, so a module that was
     * switched off gets its old fragment back when it is switched on again.
     */
    private void addTab(int id, Fragment fragment, int iconRes, int titleRes) {
        tabsById.put(id, fragment);
        tabFragments.add(fragment);
        tabIds.add(id);
        tabIcons.add(iconRes);
        tabTitles.add(titleRes);
    }

    private void buildTabs() {
        // The public fields are reset so that a module now switched off leaves no field pointing
        // at its old fragment.
        tabFragments.clear();
        tabIds.clear();
        tabIcons.clear();
        tabTitles.clear();
        usageStatsFragment = null;
        pieChartFragment = null;
        callLogFragment = null;
        storageFragment = null;
        interfaceListFragment = null;
        Fragment f;

        // The order of these checks sets the tab order, while the ids 0 to 10 stay fixed per
        // module. Example: with only the call log and storage on, positions 0 and 1 hold ids 4 and
        // 7.
        if (AppSettings.appsGridDefault) {
            f = findTab(0);
            // The cast holds because id 0 is only ever registered with an AppTimeFragment; the
            // same is true for each id below.
            usageStatsFragment = f != null ? (AppTimeFragment) f : AppTimeFragment.newInstance();
            addTab(0, usageStatsFragment, AppTimeFragment.TAB_ICON, AppTimeFragment.TAB_TITLE);
        }
        if (AppSettings.appsPieChartDefault) {
            f = findTab(1);
            pieChartFragment = f != null ? (PieChartFragment) f : PieChartFragment.newInstance();
            addTab(1, pieChartFragment, PieChartFragment.TAB_ICON, PieChartFragment.TAB_TITLE);
        }
        if (AppSettings.appsBarChartDefault) {
            f = findTab(2);
            addTab(2, f != null ? f : HistoryChartFragment.newInstance(), HistoryChartFragment.tabIconRes, HistoryChartFragment.titleRes);
        }
        if (AppSettings.appsHistoryDefault) {
            f = findTab(3);
            addTab(3, f != null ? f : HistoryFragment.newInstance(), HistoryFragment.icon, HistoryFragment.title);
        }
        if (AppSettings.callLogDefault) {
            f = findTab(4);
            callLogFragment = f != null ? (CallLogFragment) f : CallLogFragment.newInstance();
            addTab(4, callLogFragment, CallLogFragment.defaultIconRes, CallLogFragment.defaultLabelRes);
        }
        if (AppSettings.callChartDefault) {
            f = findTab(5);
            addTab(5, f != null ? f : CallStatFragment.newInstance(), CallStatFragment.ICON_RES_ID, CallStatFragment.TITLE_RES_ID);
        }
        if (AppSettings.installDefault) {
            f = findTab(6);
            addTab(6, f != null ? f : InstallHistoryFragment.newInstance(), InstallHistoryFragment.installIconRes, InstallHistoryFragment.installTitleRes);
        }
        if (AppSettings.storageDefault) {
            f = findTab(7);
            storageFragment = f != null ? (StorageHolderFragment) f : StorageHolderFragment.newInstance();
            addTab(7, storageFragment, StorageHolderFragment.iconRes, StorageHolderFragment.titleRes);
        }
        if (AppSettings.appTrafficDefault) {
            f = findTab(8);
            addTab(8, f != null ? f : AppTrafficFragment.newInstance(), AppTrafficFragment.iconRes, AppTrafficFragment.titleRes);
        }
        if (AppSettings.modulePermissionDefault) {
            f = findTab(9);
            addTab(9, f != null ? f : PermissionListFragment.newInstance(), PermissionListFragment.iconRes, PermissionListFragment.titleRes);
        }
        // This tab depends on what BGService found on the device, not on a setting.
        if (BGService.hasInterfaceStats) {
            f = findTab(10);
            interfaceListFragment = f != null ? (InterfaceListFragment) f : InterfaceListFragment.newInstance();
            addTab(10, interfaceListFragment, InterfaceListFragment.intfIconRes, InterfaceListFragment.intfNameRes);
        }

        // The first call creates the adapter and binds the tabs to the pager. Later calls only
        // notify it, so getItemPosition drops the pages that were removed and moves the ones that
        // remain.
        if (adapter == null) {
            adapter = new TabAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Pages are never detached: StorageHolderFragment puts its children in this activity's
        // FragmentManager, inside its own view.
        viewPager.setOffscreenPageLimit(Math.max(1, adapter.getCount()));

        // Icons are set after binding or notifying, because TabLayout rebuilds its tabs from the
        // page titles and those rebuilt tabs carry no icons.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null && i < tabIcons.size()) {
                tab.setIcon(tabIcons.get(i));
            }
        }
    }

    private void setupTabs() {
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabLayout);
        buildTabs();

        // Restores the position saved by onPageSelected. A position outside the current set, such
        // as 5 when only 3 tabs remain, is ignored and the pager stays on the first page.
        int page = AppSettings.lastViewPageNumDefault;
        if (page >= 0 && page < adapter.getCount()) {
            viewPager.setCurrentItem(page, false);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The saved value is the tab position, not the module id.
                AppSettings.getInstance(MainActivity.this).setLastViewPageNum(position);
                // the interfaces tab reads its files only while it is shown
                if (interfaceListFragment != null && tabFragments.get(position) == interfaceListFragment) {
                    interfaceListFragment.refresh();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Mirrors the pager state into the static field.
                scrollState = state;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // UpgradePromptActivity.onCreate reads the static Defaults, so they are loaded first.
        AppSettings.getInstance(this).loadSettings();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered only after setContentView, so finishInstance never sees a half-built
        // activity.
        instance = this;

        startBGService();
        BGService.refreshPermissionState(this);
        // Records whether usage access was already granted when this screen opened.
        BGService.mainActivityShown = AppUtils.hasUsageAccess(this);

        // The pager and tabs must exist before the first tab build, so setupTabs comes after
        // setContentView.
        setupTabs();
        prepareConsent();
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity may already have replaced the reference; it is left alone in that
        // case.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflated first: ConsentAdActivity looks for its consent items in its override
        getMenuInflater().inflate(R.menu.main, menu);
        // The store icon is placed in the bar only when the setting asks for it; otherwise it
        // stays in the overflow menu.
        menu.findItem(R.id.action_store).setShowAsAction(AppSettings.showStoreIconDefault
                ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_store) {
            startActivity(new Intent(this, UpgradeActivity.class));
        } else if (id == R.id.action_settings) {
            // Opened for a result so that REQUEST_SETTINGS can rebuild the tabs when the user
            // saves.
            startActivityForResult(new Intent(this, AppPreferenceActivity.class), REQUEST_SETTINGS);
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.action_share) {
            BGService.shareApp(this, getPackageName());
        }
        // The superclass result is returned for every item, including the ones handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXCLUSION_LIST) {
            if (usageStatsFragment != null) {
                usageStatsFragment.loadApps();
                usageStatsFragment.setupToolbarMenu();
            }
            // the pie tab shows the same list, with the same exclusion count in its menu
            if (pieChartFragment != null) {
                pieChartFragment.redrawChart();
                pieChartFragment.setupToolbarMenu();
            }
        } else if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            // The settings are reloaded before the rebuild because buildTabs reads the static
            // flags, and invalidateOptionsMenu reapplies the store icon setting. A cancelled
            // settings screen changes nothing.
            AppSettings.getInstance(this).loadSettings();
            buildTabs();
            invalidateOptionsMenu();
        }
    }

    /**
     * The tabs request permissions through ActivityCompat on this activity, so the result is
     * passed on to every fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment in the activity's manager receives the result, including children that
        // StorageHolderFragment adds, so each must check requestCode itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Item ids are the module numbers, so a module keeps its fragment when the tab set changes.
     */
    private class TabAdapter extends FragmentPagerAdapter {
        TabAdapter(FragmentManager fm) {
            // With this behaviour, pages that are not shown get setUserVisibleHint(false) rather
            // than having their lifecycle held back.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The module number is used as the fragment tag suffix, which is what lets findTab
            // find the page again.
            return tabIds.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Fragment equality is identity, so a fragment no longer in the list returns
            // POSITION_NONE and the pager removes it, while a kept fragment reports its new index.
            int i = tabFragments.indexOf(object);
            return i >= 0 ? i : POSITION_NONE;
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are string resource ids taken from the same position in the parallel list.
            return getString(tabTitles.get(position));
        }
    }
}
