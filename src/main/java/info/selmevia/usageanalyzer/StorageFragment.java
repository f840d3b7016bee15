/*
 * Shows a device-storage screen. The list first has summary rows for internal memory and, when
 * present, non-emulated external memory, then installed apps ranked by size. Creating the view
 * builds the summary rows into the shared static storageList. An AsyncTask then measures every
 * installed app off the main thread, either with StorageStatsManager or by the length of each APK,
 * sorts the apps largest first, puts the summary rows in front and swaps the result into
 * storageList. The list adapter reads storageList directly, and each app row loads its label and
 * icon in its own background task; tapping an app opens a per-app summary screen, and static
 * helpers also build a summary dialog and a permission dialog.
 */
package info.selmevia.usageanalyzer;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.storage.StorageManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * A load starts only while the fragment's menu is visible and its context is set. The loading flag
 * allows at most one load per instance at a time.
 */
public class StorageFragment extends Fragment {
    public static int storageIcon = R.drawable.ic_storage;
    public static int storageTitle = R.string.storage;

    /**
     * Values stored through AppSettings.setStorageModeIndex when the toolbar menu switches between
     * the app view and the media view.
     */
    public static final int MODE_APPS = 0;
    public static final int MODE_MEDIA = 1;

    public static int defaultIcon = 0;

    private View rootView;

    /**
     * Holds the toolbar and is added to the list as its header, so it scrolls with the rows and
     * shifts every list position by one.
     */
    private View headerView;

    private ListView listView;
    private StorageAppAdapter adapter;
    private Menu menu;
    private Toolbar toolbar;
    /**
     * Set from getActivity in onCreateView; the load paths check it for null and return early
     * while it is unset.
     */
    private Context activity;

    private TextView emptyView;
    private TextView loadingView;

    /**
     * True from the moment a load is started until its onPostExecute or onCancelled runs.
     * startDelayedLoad refuses to start another load while it is set.
     */
    private boolean loading = false;
    /**
     * Mirrors the last value passed to setMenuVisibility, even before the view exists. The list
     * builders return no app rows while it is false.
     */
    private boolean menuVisible = false;
    /**
     * Static, so it outlives this instance, and startDelayedLoad can cancel a task left running by
     * any instance before starting its own.
     */
    private static AsyncTask<Integer, Void, Void> loadTask;

    /**
     * Shared by every instance and read directly by StorageAppAdapter, so replacing it and calling
     * notifyDataSetChanged is what refreshes the screen. It holds the summary rows first, then app
     * rows sorted largest first.
     */
    public static List<StorageItem> storageList = new ArrayList<StorageItem>();

    /**
     * Keyed by the package name with any ":" suffix removed; loadAppInfo fills it and nothing here
     * clears it.
     */
    private static Hashtable<String, AppInfo2> appInfoCache = new Hashtable<>();
    private static Hashtable<String, AppInfo2> secondaryAppInfoCache = new Hashtable<>();

    private PackageManager packageManager;

    /**
     * Size of the largest app from the last load, used to scale every row's bar. Starting at -999,
     * below any byte count, lets the first app always replace it.
     */
    private long maxSize = -999;
    /**
     * Sum of the app sizes from the last load, reset together with maxSize at the start of each
     * build.
     */
    private long totalSize = 0;

    private void setupViews() {
        initViews();
    } // end setupViews

    /**
     * Starts a background load of the app rows. It returns silently when there is no context, when
     * the fragment is not visible, or when this instance already has a load running. The new list
     * reaches the screen only through onPostExecute or onCancelled, both of which run on the main
     * thread.
     */
    private void startDelayedLoad() {
        if (activity == null) {
            return;
        }

        if (!menuVisible) {
            return;
        }

        if (loading) {
            return;
        }

        try {
            // loadTask is static, so this may cancel a task started by another instance;
            // cancel(true) also interrupts that task's background thread.
            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Set here on the main thread and cleared when the task finishes or is cancelled.
            loading = true;
            // Only doInBackground runs off the main thread. onPreExecute runs synchronously inside
            // execute, and then either onPostExecute or onCancelled follows on the main thread.
            loadTask = new AsyncTask<Integer, Void, Void>() {

                // Written in doInBackground and read in the main-thread callbacks. It stays null
                // when the builder throws or returns null.
                public ArrayList<StorageItem> items;

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    try {
                        // items can be null after a failed build. The adapter's getCount then
                        // reports zero rows, and setMenuVisibility rebuilds the summary rows the
                        // next time the fragment is shown.
                        storageList = items;

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        // The loading text is hidden whether or not the build produced rows.
                        loadingView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Cleared in finally so that a failure in the UI updates above cannot
                        // block later loads.
                        loading = false;
                    }
                }

                @Override
                protected void onCancelled() {
                    // AsyncTask calls this instead of onPostExecute for a cancelled task, so it
                    // also has to hide the loading text and clear the flag.
                    super.onCancelled();
                    try {
                        // If cancelled before doInBackground set items, storageList keeps its
                        // rows, so the load that replaces this one still finds the summary rows.
                        if (items != null) {
                            storageList = items;
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        loadingView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading = false;
                    }
                }

                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        Log.d("usageAnalyzer", "*** delayAppStorageListLoad...");

                        // buildAppListWithStats itself falls back to buildAppList below Android 8
                        // or without the stats permission, so both branches can yield APK-size
                        // rows. Any exception leaves items null.
                        if (AppUtils.useStorageStats()) {
                            items = buildAppListWithStats();
                        } else {
                            items = buildAppList();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    if (activity != null) {
                        if (packageManager == null) {
                            packageManager = activity.getPackageManager();
                        }

                        List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                        loadingView.setText(activity.getString(R.string.loading_x_apps_info, appList.size()));
                    }
                }

            }
                    .execute(1);
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the flag only when creating or starting the task threw, because no callback
            // will run in that case.
            loading = false;
        }
    }

    /**
     * Rebuilds the summary rows in place. There are two rows for internal memory, plus two for
     * external memory only when external storage exists and is not emulated, giving a list of 2 or
     * 4 rows.
     */
    private void buildSummaryItems() {
        // storageList is null after a failed load, so it is recreated before being cleared.
        if (storageList == null) {
            storageList = new ArrayList<>();
        }

        storageList.clear();

        StorageItem internalTotal = new StorageItem();
        internalTotal.label = activity.getString(R.string.internal_memory_total);
        internalTotal.value = AppUtils.formatInternalTotal();
        // These sizes exceed any real byte count and descend by one, so the descending size order
        // would place the summary rows ahead of every app row while keeping their own order.
        internalTotal.size = Long.MAX_VALUE;

        StorageItem internalFree = new StorageItem();
        internalFree.label = activity.getString(R.string.internal_memory_free);
        internalFree.value = AppUtils.getInternalFree() + " / " + AppUtils.getInternalTotal();
        internalFree.size = Long.MAX_VALUE - 1;

        StorageItem externalTotal = new StorageItem();
        externalTotal.label = activity.getString(R.string.external_memory_total);
        externalTotal.value = AppUtils.getExternalUsed() + " / " + AppUtils.getExternalTotal();
        externalTotal.size = Long.MAX_VALUE - 2;

        StorageItem externalFree = new StorageItem();
        externalFree.label = activity.getString(R.string.external_memory_free);
        externalFree.value = AppUtils.getExternalFree();
        externalFree.size = Long.MAX_VALUE - 3;

        storageList.add(internalTotal);
        storageList.add(internalFree);

        // Emulated external storage is backed by internal memory, so only separate external
        // storage gets its own rows.
        if (AppUtils.hasExternalStorage() && !AppUtils.isEmulated()) {
            storageList.add(externalTotal);
            storageList.add(externalFree);
        }

    }

    private void prepareState() {
    } // end prepareState

    /**
     * Gives each fragment an empty argument bundle; nothing in this fragment reads its arguments.
     */
    public static StorageFragment newInstance() {
        StorageFragment storageFragment = new StorageFragment();
        storageFragment.setArguments(new Bundle());

        return storageFragment;
    }

    /**
     * Maps a tap to a row of storageList. Summary rows, whose package name is empty, do nothing,
     * and an app removed since the last load only shows a toast.
     */
    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (activity != null) {
                    try {
                        // The header view added in initViews takes position 0, so list position 1
                        // maps to storageList index 0. Any exception, such as an index outside the
                        // list, is printed and the tap is ignored.
                        int pos = (position - listView.getHeaderViewsCount());

                        String packageName = storageList.get(pos).packageName;
                        if (packageName.equals("")) {
                            return;
                        }

                        StorageItem storageItem = storageList.get(pos);

                        // Installation is checked again because the list can be stale: the app may
                        // have been removed after the last load.
                        if (AppUtils.isAppInstalled(packageName, activity)) {
                            openAppSummary(activity, storageItem, false, new ArrayList<StorageItem>());
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Wires the views in a set order: the toolbar and its menu, then the list's empty view, header
     * and footer, then the summary rows and the background load, and finally the adapter and the
     * click listener.
     */
    private void initViews() {
        loadingView = (TextView) rootView.findViewById(R.id.tvLoading);

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvStorage);

        toolbar = (Toolbar) headerView.findViewById(R.id.toolbar);

        toolbar.setTitle(activity.getString(R.string.action_storage_apps));

        // Clearing first keeps a repeated call from adding the inflated menu items a second time.
        toolbar.getMenu().clear();

        // inflate menu
        toolbar.inflateMenu(R.menu.storage_menu);

        menu = toolbar.getMenu();

        updateMenuChecks(menu);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Only the two mode items store a value. Any other item just triggers the refresh
                // and the check update below.
                if (item.getItemId() == R.id.action_storage_apps) {
                    AppSettings.getInstance(activity).setStorageModeIndex(MODE_APPS);
                } else if (item.getItemId() == R.id.action_storage_media) {
                    AppSettings.getInstance(activity).setStorageModeIndex(MODE_MEDIA);
                }

                // Refreshes through the host activity's reference to its storage fragment, which
                // may be a different instance from this one. The cast requires the host to be
                // MainActivity.
                if (getActivity() != null && ((MainActivity) getActivity()).storageFragment != null) {
                    ((MainActivity) getActivity()).storageFragment.refreshFragment();
                }

                updateMenuChecks(menu);

                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });

        listView.setEmptyView(emptyView);

        // The header is added before setAdapter, because older Android versions reject header
        // views added after an adapter is set. The footer is added as not selectable, so taps on
        // it are ignored.
        listView.addHeaderView(headerView);
        View footerView = LayoutInflater.from(activity).inflate(R.layout.dummy_footer, null);
        listView.addFooterView(footerView, null, false);

        // The summary rows must exist before the load starts, because the builders copy whatever
        // storageList holds to the front of their result.
        buildSummaryItems();

        // The measured time covers only starting the task, since startDelayedLoad returns before
        // the background work ends.
        long startTimeInMillis = System.currentTimeMillis();

        startDelayedLoad();

        long endTimeInMillis = System.currentTimeMillis();

        long interval = (endTimeInMillis - startTimeInMillis);

        Log.d("usageAnalyzer", "*** storage load time: " + interval + "ms");

        // Created after the load has started. The rows it shows come from storageList, which the
        // load replaces later.
        adapter = new StorageAppAdapter(activity, R.layout.storage_list_row);
        listView.setAdapter(adapter);

        setItemClickListener();
    } // end initViews

    private void initState() {
    } // end initState

    /**
     * Checks the menu item that matches AppSettings.storageModeIndexDefault; any other value
     * leaves both items as they are. A null menu or a missing item is skipped.
     */
    private void updateMenuChecks(Menu menu) {
        if (menu != null) {

            try {

                MenuItem actionApps = menu.findItem(R.id.action_storage_apps);
                MenuItem actionMedia = menu.findItem(R.id.action_storage_media);


                int storageModeIndex = AppSettings.storageModeIndexDefault;

                if (storageModeIndex == MODE_APPS) {
                    if (actionApps != null) {
                        actionApps.setChecked(true);
                    }
                } else if (storageModeIndex == MODE_MEDIA) {
                    if (actionMedia != null) {
                        actionMedia.setChecked(true);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and shows a dialog listing the app's requested platform permissions, under a header
     * with the app name, the icon, and either the granted count or the old-model notice. A null
     * argument or an empty package name shows nothing. Any exception, for instance from a null
     * requestedPermissions array, is printed and no dialog is shown.
     */
    private static void showPermissionDialog(final Context activity, String packageName, AppInfo2 app, PackageComponents packageComponents) {
        try {
            if (activity == null) {
                return;
            }
            if (packageName == null || packageName.equals("")) {
                return;
            }
            if (app == null) {
                return;
            }
            if (packageComponents == null) {
                return;
            }

            View view = LayoutInflater.from(activity).inflate(R.layout.app_summary_permission, null);

            TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
            ListView lvPermissions = (ListView) view.findViewById(R.id.lvPermission);
            lvPermissions.setEmptyView(emptyView);

            ArrayList<ToggleState> permissionList = new ArrayList<>();

            // This counts every requested permission, but only names starting with
            // "android.permission." reach the list and the granted count.
            int totalPermission = packageComponents.requestedPermissions.length;
            int grantedPermission = 0;

            // requestedPermissionsFlags is indexed alongside requestedPermissions, so it must be at
            // least as long.
            for (int i = 0; i != totalPermission; i++) {
                ToggleState state = new ToggleState();

                state.label = packageComponents.requestedPermissions[i];
                // bit 2 marks a granted permission
                state.checked = (packageComponents.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

                // Other namespaces are dropped, so the subtitle's total is the list size, not
                // totalPermission. For example, 10 requested permissions, 7 of them platform ones
                // with 4 granted, give "4 / 7".
                if (state.label.startsWith("android.permission.")) {
                    if (state.checked) {
                        grantedPermission = grantedPermission + 1;
                    }

                    // The dangerous check runs on the converted name, and PermissionAdapter later
                    // works from this converted label too.
                    state.label = AppUtils.getPermissionName(activity, state.label);

                    state.dangerous = AppUtils.isDangerousPermission(state.label);

                    permissionList.add(state);
                }
            }

            // Orders dangerous permissions first, then granted before not granted, then
            // alphabetically by label. For example, a dangerous, denied "B" precedes a harmless,
            // granted "A", and two dangerous, granted labels "A" and "B" keep that order.
            Collections.sort(permissionList, new Comparator<ToggleState>() {
                @Override
                public int compare(ToggleState lhs, ToggleState rhs) {
                    if (lhs.dangerous && !rhs.dangerous) {
                        return -1;
                    } else if (!lhs.dangerous && rhs.dangerous) {
                        return 1;
                    } else {
                        if (lhs.checked && !rhs.checked) {
                            return -1;
                        } else if (!lhs.checked && rhs.checked) {
                            return 1;
                        } else {
                            return lhs.label.compareTo(rhs.label);
                        }
                    }
                }
            });

            PermissionAdapter permissionAdapter = new PermissionAdapter(activity, R.layout.dialog_permission_list_row, permissionList, packageComponents);

            // init view
            String title = app.appName;
            String btnText = activity.getString(R.string.ok);
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
            TextView tvSubtitle = (TextView) toolbar.findViewById(R.id.tvSubtitle);

            ImageView logo = (ImageView) toolbar.findViewById(R.id.logo);
            tvTitle.setText(title);

            // Below API 23 permissions are granted at install time, so no granted count is shown.
            if (packageComponents.targetSdkVersion < Build.VERSION_CODES.M) {
                tvSubtitle.setText(activity.getString(R.string.old_permission_model) + ",  " + activity.getString(R.string.target_sdk) + ": " + packageComponents.targetSdkVersion);
            } else {
                tvSubtitle.setText(activity.getString(R.string.permissions) + ": " + grantedPermission + " / " + permissionList.size() + ",  " + activity.getString(R.string.target_sdk) + ": " + packageComponents.targetSdkVersion);
            }

            logo.setImageDrawable(AppUtils.loadIcon(activity, packageName));
            toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

            lvPermissions.setAdapter(permissionAdapter);

            // The OK button's listener does nothing on click.
            AppUtils.showCustomDialog(activity, btnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, view);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows an app's details in a dialog: name and icon in a toolbar with app-info and uninstall
     * actions, APK size, install and update times, and counts of activities and services. It
     * returns without a dialog when the context or item is null, or when AppUtils finds no app
     * info. When the package reports requested permissions, a second button opens
     * AppPermissionActivity for it.
     */
    public static void showAppSummaryDialog(final Context activity, StorageItem storageItem, boolean useIconCache, ArrayList<StorageItem> moduleCache) {
        if (activity == null) {
            return;
        }

        if (storageItem == null) {
            return;
        }
        // Copied into a final local so the anonymous listeners below can capture it.
        final StorageItem item = storageItem;

        PackageComponents packageComponents = AppUtils.getPackageComponents(activity, item.packageName);

        AppInfo2 appInfo = AppUtils.getAppInfo(activity, item.packageName);

        // Called before the null check below, so the package state is refreshed even when no app
        // info is found.
        AppUtils.refreshPackageState(activity, item.packageName);

        if (appInfo == null) {
            return;
        }

        String title = appInfo.appName;
        String buttonText = activity.getString(R.string.ok);
        String buttonText2 = activity.getString(R.string.permissions);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (activity != null && item != null) {
                    AppPermissionActivity.start(activity, item.packageName);
                }
            }
        };

        Resources res = activity.getResources();
        String[] chartTypeArray = res.getStringArray(R.array.chartType);

        View view = LayoutInflater.from(activity).inflate(R.layout.storage_app_summary_dialog, null);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
        ImageView logo = (ImageView) toolbar.findViewById(R.id.logo);

        TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
        LinearLayout chartHolderLayout = (LinearLayout) view.findViewById(R.id.chartHolderLayout);


        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(activity, R.layout.align_right_spinner, chartTypeArray) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                return view;
            }
        };


        toolbar.inflateMenu(R.menu.storage_app_summary_menu);

        Menu menu = toolbar.getMenu();

        MenuItem actionAppInfo = menu.findItem(R.id.action_app_info);

        // Both actions act on appInfo's package name and return false.
        actionAppInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AppUtils.openAppInfo(activity, appInfo.packageName);

                return false;
            }
        });

        MenuItem actionUninstall = menu.findItem(R.id.action_uninstall);

        actionUninstall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AppUtils.uninstallApp(activity, appInfo.packageName);

                return false;
            }
        });

        // For system apps the uninstall action stays in the menu but is disabled.
        if (AppUtils.isSystemApp(activity, appInfo.packageName)) {
            actionUninstall.setEnabled(false);
        } else {
            actionUninstall.setEnabled(true);
        }

        tvTitle.setText(title);
        logo.setImageDrawable(AppUtils.loadIcon(activity, storageItem.packageName));
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

        TextView tvInstalledTime = (TextView) view.findViewById(R.id.tvInstalledTime);
        TextView tvUsedTime = (TextView) view.findViewById(R.id.tvUsedTime);
        TextView tvUsedSpace = (TextView) view.findViewById(R.id.tvUsedSpace);
        TextView tvService = (TextView) view.findViewById(R.id.tvService);
        TextView tvActivity = (TextView) view.findViewById(R.id.tvActivity);
        TextView tvUpdateTime = (TextView) view.findViewById(R.id.tvUpdateTime);

        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);

        TableRow rowInstalledTime = (TableRow) view.findViewById(R.id.tablerowInstalledTime);
        TableRow rowUsedTime = (TableRow) view.findViewById(R.id.tablerowUsedTime);
        TableRow rowUsedSpace = (TableRow) view.findViewById(R.id.tablerowUsedSpace);
        TableRow rowActivity = (TableRow) view.findViewById(R.id.tablerowActivity);
        TableRow rowService = (TableRow) view.findViewById(R.id.tablerowService);
        TableRow rowUpdateTime = (TableRow) view.findViewById(R.id.tablerowUpdateTime);


        // The used-time row is always hidden in this dialog.
        rowUsedTime.setVisibility(View.GONE);


        // The size shown is only the length of the APK file at publicSourceDir; File.length gives
        // 0 for a missing file. A package without ApplicationInfo hides the row.
        ApplicationInfo ai = AppUtils.getApplicationInfo(activity, appInfo.packageName);
        if (ai != null) {
            File f = new File(ai.publicSourceDir);
            long appSize = f.length();
            String sAppSize = AppUtils.formatSize(appSize);

            tvUsedSpace.setText(sAppSize);
            rowUsedSpace.setVisibility(View.VISIBLE);
        } else {
            rowUsedSpace.setVisibility(View.GONE);
        }


        long firstInstallTime = AppUtils.getFirstInstallTime(activity, appInfo.packageName);


        tvInstalledTime.setText(DateUtils.formatDateTime(activity, firstInstallTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));

        long lastUpdateTime = AppUtils.getLastUpdateTime(activity, appInfo.packageName);

        // Equal times mean the app has not been updated since it was installed, so the update row
        // is hidden.
        if (lastUpdateTime != firstInstallTime) {
            tvUpdateTime.setText(DateUtils.formatDateTime(activity, lastUpdateTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            rowUpdateTime.setVisibility(View.VISIBLE);
        } else {
            rowUpdateTime.setVisibility(View.GONE);
        }


        // Appending "" turns the int counts into text; setText given an int would look it up as a
        // resource id.
        tvActivity.setText(packageComponents.activityCount + "");

        tvService.setText(packageComponents.serviceCount + "");

        // The permissions button is offered only when requestedPermissions is present.
        if (packageComponents.requestedPermissions != null) {
            AppUtils.showDialogWithTwoButtons(activity, buttonText, buttonText2, listener, listener2, view);
        } else {
            AppUtils.showCustomDialog(activity, buttonText, listener, view);
        }
    }

    /**
     * Resolves the app's components and info and refreshes its package state. When app info
     * exists, it opens AppSummaryStorageActivity with the package name as the "packageName" extra,
     * the only data passed. The result of the component lookup is discarded here.
     */
    public static void openAppSummary(final Context activity, StorageItem storageItem, boolean useIconCache, ArrayList<StorageItem> moduleCache) {
        if (activity == null) {
            return;
        }

        if (storageItem == null) {
            return;
        }

        AppUtils.getPackageComponents(activity, storageItem.packageName);

        AppInfo2 appInfo = AppUtils.getAppInfo(activity, storageItem.packageName);

        AppUtils.refreshPackageState(activity, storageItem.packageName);

        if (appInfo == null) {
            return;
        }

        Intent myIntent = new Intent();
        myIntent.setClass(activity, AppSummaryStorageActivity.class);
        myIntent.putExtra("packageName", storageItem.packageName);
        startActivitySafely(activity, myIntent);
    }

    /**
     * Returns app info for a package name, which may carry a ":" suffix, caching it by the name
     * before the colon. For example, "com.example.app:remote" looks up "com.example.app" and is
     * named with that app's label followed directly by "remote". When a name is not installed, the
     * lookup is retried without its last dot segment, so "com.example.app.widget" can resolve
     * through "com.example.app"; a name with no dot then yields null.
     */
    public AppInfo2 loadAppInfo(final Context context, String packageName) {
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        boolean hasSuffix = false;
        String suffix = "";
        // Only the first two parts are used: "a:b:c" gives "a" with suffix "b". A name ending in
        // ":" splits into one part, and arr[1] then throws.
        if (packageName.contains(":")) {
            String arr[] = packageName.split(":");
            packageName = arr[0];
            suffix = arr[1];

            hasSuffix = true;
        }


        if (appInfoCache.containsKey(packageName)) {
            return appInfoCache.get(packageName);
        }

        ApplicationInfo info = null;

        boolean hasException = false;
        String tmpPackageName = packageName;
        try {
            info = packageManager.getApplicationInfo(packageName, 0);

        } catch (PackageManager.NameNotFoundException e) {
            hasException = true;
        }

        // try again with the last name segment removed
        if (hasException) {
            try {
                tmpPackageName = packageName.substring(0, packageName.lastIndexOf("."));
                info = packageManager.getApplicationInfo(tmpPackageName, 0);
            } catch (Exception e) {
                info = null;
            }
        }

        if (info == null) {
            return null;
        }

        // In the fallback case the entry keeps the requested package name but takes its icon, uid
        // and label from the shorter package that did resolve.
        if (hasException) {

            AppInfo2 appInfo = new AppInfo2();
            appInfo.packageName = packageName;
            appInfo.icon = packageManager.getApplicationIcon(info);
            appInfo.uid = info.uid;

            if (hasSuffix) {
                appInfo.appName = AppUtils.getAppLabel(context, tmpPackageName) + suffix;
            } else {
                appInfo.appName = AppUtils.getAppLabel(context, tmpPackageName);
            }

            // Cached under the requested name, so the next call with the same name skips the
            // retry.
            appInfoCache.put(packageName, appInfo);

            return appInfo;

        } else {
            AppInfo2 appInfo = new AppInfo2();
            appInfo.packageName = packageName;
            appInfo.icon = packageManager.getApplicationIcon(info);
            appInfo.uid = info.uid;

            if (hasSuffix) {
                appInfo.appName = AppUtils.getAppLabel(context, packageName) + suffix;
            } else {
                appInfo.appName = AppUtils.getAppLabel(context, packageName);
            }

            appInfoCache.put(packageName, appInfo);

            return appInfo;
        }

    } // end loadAppInfo

    /**
     * Builds app rows from APK file lengths, showing cache and data as "-", sorted largest first
     * and preceded by the current summary rows. It returns null without a context and an empty
     * list while the fragment is hidden. As a side effect it updates maxSize and totalSize, which
     * the adapter uses for bar lengths.
     */
    public ArrayList<StorageItem> buildAppList() {
        if (activity == null) {
            return null;
        }

        if (packageManager == null) {
            packageManager = activity.getPackageManager();
        }

        ArrayList<StorageItem> storageList2 = new ArrayList<StorageItem>();

        if (menuVisible) {

            List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            // totalSize and maxSize are reset for each load.
            totalSize = 0;
            maxSize = -999;

            for (ApplicationInfo ai : appList) {

                // publicSourceDir is the base APK, so split APKs and app data are not counted in
                // this size.
                File f = new File(ai.publicSourceDir);
                long appSize = f.length();

                StorageItem item = new StorageItem();
                item.packageName = ai.packageName;
                item.cacheSizeText = "-";
                item.dataSizeText = "-";
                item.appSizeText = AppUtils.formatSize(appSize);
                item.size = appSize;
                item.totalSizeText = AppUtils.formatSize(appSize);

                if (item.size > maxSize) {
                    maxSize = item.size;
                }

                totalSize += item.size;

                storageList2.add(item);
            }

            try {
                if (storageList2.size() > 0) {
                    // Returns -1 when item1 is larger, so larger sizes come first; for example, a
                    // 5 MB app is placed before a 2 MB one. Equal sizes compare as 0.
                    Collections.sort(storageList2, new Comparator<StorageItem>() {
                        @Override
                        public int compare(StorageItem item1, StorageItem item2) {
                            return item1.size < item2.size ? 1 : item1.size > item2.size ? -1 : 0;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // summary items go in front of the app rows
            for (int i2 = 0; i2 != storageList.size(); i2++) {
                StorageItem item = storageList.get(i2);
                storageList2.add(i2, item);
            }


        }

        return storageList2;
    } // end buildAppList


    /**
     * Gives the same result shape as buildAppList, but each size comes from StorageStatsManager
     * for the primary storage volume and the current user: app bytes plus data bytes, with cache,
     * data and app sizes also shown separately. Below Android 8, or when the stats permission
     * check fails, it returns buildAppList's result instead.
     */
    public ArrayList<StorageItem> buildAppListWithStats() {

        if (activity == null) {
            return null;
        }

        if (packageManager == null) {
            packageManager = activity.getPackageManager();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return buildAppList(); // For Android 8+ only
        }

        if (!AppUtils.hasStorageStatsPermission(activity)) {
            return buildAppList();
        }


        ArrayList<StorageItem> storageList2 = new ArrayList<StorageItem>();

        if (menuVisible) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) activity.getSystemService(Context.STORAGE_STATS_SERVICE);
            UUID uuid = StorageManager.UUID_DEFAULT;

            List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            totalSize = 0;
            maxSize = -999;

            for (ApplicationInfo ai : appList) {
                StorageStats stats = null;
                try {
                    // Packages can share a uid, so each is asked for its own size.
                    stats = storageStatsManager.queryStatsForPackage(uuid, ai.packageName, Process.myUserHandle());
                } catch (IOException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // A package that could not be queried, such as one uninstalled during the loop, is
                // left out rather than shown with a zero size.
                if (stats == null) {
                    continue;
                }

                StorageItem item = new StorageItem();
                item.packageName = ai.packageName;
                item.cacheSizeText = AppUtils.formatBytes(stats.getCacheBytes(), 2);
                item.dataSizeText = AppUtils.formatBytes(stats.getDataBytes(), 2);
                item.appSizeText = AppUtils.formatBytes(stats.getAppBytes(), 2);
                item.totalSizeText = AppUtils.formatBytes(stats.getDataBytes() + stats.getAppBytes(), 2);
                // For example, 40 MB of app code and 60 MB of data give a size of 100 MB, which
                // also becomes maxSize if no other app is larger.
                item.size = (stats.getDataBytes() + stats.getAppBytes());

                if (item.size > maxSize) {
                    maxSize = item.size;
                }

                totalSize += item.size;

                storageList2.add(item);
            }

            try {
                if (storageList2.size() > 0) {
                    Collections.sort(storageList2, new Comparator<StorageItem>() {
                        @Override
                        public int compare(StorageItem item1, StorageItem item2) {
                            return item1.size < item2.size ? 1 : item1.size > item2.size ? -1 : 0;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // summary items go in front of the app rows
            for (int i2 = 0; i2 != storageList.size(); i2++) {
                StorageItem item = storageList.get(i2);
                storageList2.add(i2, item);
            }

        }

        return storageList2;
    } // end buildAppListWithStats

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
    } // end onCreate

    /**
     * Captures the host activity before building the views, since initViews and the load depend on
     * it. The header is inflated without a parent because initViews later adds it to the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = getActivity();

        prepareState();

        rootView = inflater.inflate(R.layout.fragment_storage, container, false);

        headerView = inflater.inflate(R.layout.storage_list_row_header, null);

        setupViews();

        return rootView;
    } // end onCreateView


    /**
     * Acts as the visibility hook. On show, a null list is rebuilt and loaded, and a list of 0, 2,
     * 4 or 6 rows is treated as having no app rows yet and reloaded; an empty list first gets its
     * summary rows. On hide, the loading text is shown again while the list still has one of those
     * counts. Apart from storing the flag, it does nothing until onCreateView has set activity.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        this.menuVisible = menuVisible;
        if (activity != null) {
            if (menuVisible) {
                if (storageList == null) {
                    buildSummaryItems();
                    startDelayedLoad();
                } else if (storageList.size() == 0 || storageList.size() == 2 || storageList.size() == 4 || storageList.size() == 6) {

                    Log.d("usageAnalyzer", "***  menuVisible - storageList: " + storageList.size());

                    if (storageList.size() == 0) {
                        buildSummaryItems();
                    }

                    startDelayedLoad();
                }
            } else {
                if (storageList != null) {
                    if (loadingView != null && (storageList.size() == 2 || storageList.size() == 4 || storageList.size() == 6)) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    } // end setMenuVisibility

    public void onReady() {
    }

    /**
     * Starts the activity unless the intent is null; the log line is written in either case. The
     * context must not be null.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * List adapter over the static storageList. getCount and getView read the field at call time
     * rather than the list passed to super, so reassigning storageList takes effect after
     * notifyDataSetChanged. Summary rows show a label, a value and a grey storage icon; app rows
     * show a bar scaled against maxSize and get their name and icon from a background task.
     */
    class StorageAppAdapter extends ArrayAdapter<StorageItem> {

        Context context;

        int layoutResourceId;

        public StorageAppAdapter(Context context, int resource) {
            super(context, resource, storageList);

            this.context = context;
            layoutResourceId = resource;
        }

        @Override
        public int getCount() {
            // A null list, left by a failed load, shows as an empty list.
            if (storageList == null) {
                return 0;
            } else {
                return storageList.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            StorageViewHolder holder;

            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);

                holder = new StorageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (StorageViewHolder) convertView.getTag();
            }

            // ListView's header wrapper passes a position already adjusted for the header, so it
            // indexes storageList directly.
            StorageItem space = storageList.get(position);
            holder.packageName = space.packageName;

            // Negative sizes are clamped to 0 in the stored item itself, so the bar never goes
            // below empty.
            if (space.size < 0) {
                space.size = 0;
            }
            // summary rows have no package name
            if (holder.packageName.equals("")) {
                holder.nameView.setText(space.label);
                holder.descriptionView.setText(space.value);

                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_storage);

                holder.iconView.setColorFilter(Color.GRAY);

                holder.progressBar.setVisibility(View.GONE);
            } else {

                int progress = 0;

                // A zero maxSize, as when every app measured 0 bytes, leaves the bar at 0 instead
                // of dividing by zero.
                if (maxSize != 0) {
                    // Bar length is relative to the largest app, not to the disk. For example, 25
                    // MB against a maxSize of 100 MB gives 25. maxSize is the largest app of the
                    // last load.
                    progress = (int) ((double) space.size / (double) maxSize * 100);
                }

                holder.progressBar.setProgress(progress);
                // Rotating by 180 degrees makes the bar fill from the opposite edge.
                holder.progressBar.setRotation(180);
                holder.progressBar.setVisibility(View.VISIBLE);

                // A recycled row may have been a summary row, so its grey filter is removed.
                holder.iconView.setColorFilter(null);

                // An empty label falls back to the package name until the icon task sets the app
                // name.
                if (space.label.equals("")) {
                    holder.nameView.setText(space.packageName);
                } else {
                    holder.nameView.setText(space.label);
                }
                holder.descriptionView.setText(space.totalSizeText);

                // Hidden until the icon task delivers an icon, so a recycled row does not show the
                // previous app's icon in the meantime.
                holder.iconView.setVisibility(View.INVISIBLE);

                if (holder.packageName != null && !holder.packageName.equals("")) {
                    try {

                        // One task is started per bound row and run on the shared thread pool, so
                        // icon loads proceed in parallel. It looks in MainActivity's appInfoCache
                        // and iconCache first and stores what it builds there.
                        AsyncTask<StorageViewHolder, Void, Void> iconTask = new AsyncTask<StorageViewHolder, Void, Void>() {

                            public Drawable icon = null;
                            public AppInfo2 appInfo = null;
                            public String packageName = "";
                            StorageViewHolder target = null;

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // The holder may have been rebound to another package by the time
                                // this runs, so results are applied only when the holder's current
                                // package still matches.
                                if (target != null && appInfo != null && target.packageName.equals(appInfo.packageName)) {

                                    if (appInfo.appName.equals("")) {
                                        target.nameView.setText(appInfo.packageName);
                                    } else {
                                        target.nameView.setText(appInfo.appName);
                                    }

                                    if (icon != null) {
                                        target.iconView.setImageDrawable(icon);
                                        target.iconView.setVisibility(View.VISIBLE);
                                    } else {
                                        target.iconView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                            }

                            @Override
                            protected Void doInBackground(StorageViewHolder... params) {
                                try {
                                    // A detached fragment or a finishing activity skips the work,
                                    // leaving the row's name and its hidden icon as they are.
                                    if (getActivity() == null || getActivity().isFinishing()) {
                                        return null;
                                    }

                                    target = params[0];

                                    packageName = target.packageName;

                                    if (MainActivity.appInfoCache.get(packageName) != null) {
                                        appInfo = MainActivity.appInfoCache.get(packageName);
                                    } else {
                                        appInfo = AppUtils.buildAppInfo(context, target.packageName);

                                        if (appInfo != null) {
                                            MainActivity.appInfoCache.put(packageName, appInfo);
                                        }
                                    }

                                    if (appInfo != null) {
                                        if (MainActivity.iconCache.get(packageName) != null) {
                                            icon = MainActivity.iconCache.get(packageName);
                                        } else {

                                            icon = AppUtils.loadIcon(context, appInfo.packageName);
                                            if (icon != null) {
                                                MainActivity.iconCache.put(packageName, icon);
                                            }
                                        }
                                    } else {
                                        // Without app info the icon is still loaded and cached by
                                        // package name, but onPostExecute does not apply it, since
                                        // it requires appInfo.
                                        icon = AppUtils.loadIcon(context, packageName);

                                        if (icon != null) {
                                            MainActivity.iconCache.put(packageName, icon);
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }
                        };

                        // The holder is passed as the task parameter. If starting the task throws,
                        // the catch below looks the app up synchronously on the main thread.
                        iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);

                    } catch (Exception e) {
                        e.printStackTrace();

                        // Runs on the main thread and leaves the row unchanged when no app info
                        // can be built.
                        AppInfo2 appInfo2 = AppUtils.buildAppInfo(context, holder.packageName);

                        if (appInfo2 != null) {
                            holder.nameView.setText(appInfo2.appName);
                            holder.iconView.setImageDrawable(AppUtils.loadIcon(context, space.packageName));
                            holder.iconView.setVisibility(View.VISIBLE);
                        }

                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById. packageName records which
     * package the row currently shows, for the icon task's match check.
     */
    static class StorageViewHolder {

        public ImageView iconView;
        public TextView nameView;
        public TextView descriptionView;
        public ProgressBar progressBar;
        public String packageName = "";

        public StorageViewHolder(View view) {

            iconView = (ImageView) view.findViewById(R.id.image);
            nameView = (TextView) view.findViewById(R.id.tvName);
            descriptionView = (TextView) view.findViewById(R.id.tvDescription);
            progressBar = (ProgressBar) view.findViewById(R.id.rowProgressBarRegular);
        }
    }

    /**
     * Renders the permission dialog's rows from the list it was given. The icon, background and
     * text color are chosen from the granted flag, the dangerous flag and the app's target SDK.
     */
    public static class PermissionAdapter extends ArrayAdapter<ToggleState> {

        Context context;
        int layoutResourceId;
        private final ArrayList<ToggleState> permissions;
        private final PackageComponents packageComponents;

        public PermissionAdapter(Context context, int layoutResourceId, ArrayList<ToggleState> arr, PackageComponents packageComponents) {
            super(context, layoutResourceId, arr);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.permissions = arr;
            this.packageComponents = packageComponents;
        }

        @Override
        public int getCount() {
            // A null list shows no rows.
            if (this.permissions == null) {
                return 0;
            } else {
                return this.permissions.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PermissionViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(this.getContext(), layoutResourceId, null);

                holder = new PermissionViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PermissionViewHolder) convertView.getTag();
            }

            ToggleState item2 = this.permissions.get(position);

            String permission = item2.label;

            // Compares the already converted label, so this matches only when the name produced by
            // the dialog is exactly this text.
            boolean usageStats = permission.equals("PACKAGE_USAGE_STATS");

            holder.nameView.setText(AppUtils.getPermissionLabel(context, permission));

            boolean isDangerousPermission = AppUtils.isDangerousPermission(permission);

            // From Android 6 onward, granted and denied rows differ in icon and background. For
            // older targets every row gets the old-model icon and a transparent background, with
            // text colored as a denied row would be.
            if (packageComponents.targetSdkVersion >= Build.VERSION_CODES.M) {

                if (item2.checked) {
                    holder.imageView.setImageResource(R.drawable.ic_permission_granted);
                    // Every branch sets the icon, the background and the text color, because a
                    // recycled row would otherwise keep the previous permission's look.
                    holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
                    if (isDangerousPermission) {
                        holder.nameView.setTextColor(Color.parseColor("#F44336"));
                    } else {
                        holder.nameView.setTextColor(Color.GRAY);
                    }

                } else {
                    holder.imageView.setImageResource(R.drawable.ic_permission_not_granted);
                    holder.holderLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
                    if (isDangerousPermission) {
                        holder.nameView.setTextColor(Color.parseColor("#BF360C"));
                    } else {
                        holder.nameView.setTextColor(Color.LTGRAY);
                    }
                }
            } else {
                holder.imageView.setImageResource(R.drawable.ic_permission_old_model);
                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);

                if (isDangerousPermission) {
                    holder.nameView.setTextColor(Color.parseColor("#BF360C"));
                } else {
                    holder.nameView.setTextColor(Color.LTGRAY);
                }
            }

            // Replaces the icon chosen above for this one permission while keeping its colors.
            if (usageStats) {
                holder.imageView.setImageResource(R.drawable.ic_permission_old_model);
            }

            return convertView;
        }
    }

    /**
     * Holds one permission row's views for reuse through the row's tag.
     */
    static class PermissionViewHolder {

        public TextView nameView;
        public ImageView imageView;
        public LinearLayout holderLayout;

        public PermissionViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.tvName);
            imageView = (ImageView) convertView.findViewById(R.id.image);
            holderLayout = (LinearLayout) convertView.findViewById(R.id.holderLayout);
        }
    }
}
