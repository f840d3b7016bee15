/*
 * Shows one row per permission category with how many installed apps request it and, on devices
 * with runtime permissions, how many hold it. buildPermissionList makes fresh category records
 * with zero counts. loadPermissions fills their counts off the main thread from
 * AppUtils.getPackageDetailsList, then replaces permissionList, which PermissionAdapter reads
 * directly for every row. A load starts when the fragment is resumed or made visible with an empty
 * list, and again on each swipe-to-refresh. Tapping a row opens AllPermissionActivity with the
 * category name as the "code" extra.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PermissionListFragment extends Fragment {

    /**
     * Activity captured in onCreateView and used for resources, package queries and starting
     * activities.
     */
    private Context context;
    private TextView emptyView;
    /**
     * Rows shown by the list. It starts empty, which is what triggers the first load, and a
     * finished load replaces it as a whole rather than editing it.
     */
    private List<AppInfoRecord> permissionList = new ArrayList<>();
    private PermissionAdapter adapter;
    private ListView listView;
    /**
     * True while a load's background step runs; loadPermissions returns early while it is set, and
     * onPostExecute clears it again.
     */
    private boolean loading = false;
    /**
     * Hidden once any load finishes; nothing in this class shows it again.
     */
    private ProgressBar progressBar;
    /**
     * Last value passed to setMenuVisibility; onResume starts a load only while this is true.
     */
    private boolean menuVisible = false;

    /**
     * Inflated layout that every findViewById here goes through, so it must be set before
     * setupViews, updateEmptyView or setToolbarTitle run.
     */
    private View rootView;

    /**
     * Tab icon and title resources, static so they can be read without creating the fragment.
     */
    public static int iconRes = R.drawable.ic_permission_tab;
    public static int titleRes = R.string.permissions;

    // newInstance constructor for creating fragment with arguments
    public static PermissionListFragment newInstance() {
        // The fragment reads no arguments, so the bundle stays empty.
        PermissionListFragment fragmentFirst = new PermissionListFragment();
        Bundle args = new Bundle();
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    private Toolbar toolbar;

    /**
     * Sets the toolbar title, then binds the list, progress bar, empty view and listeners;
     * onCreateView calls it right after inflating rootView.
     */
    private void setupViews() {
        setToolbarTitle();
        initListView();
    }

    private View placeholderView;


    /**
     * Re-binds emptyView and sets it to the "no info" text. The ListView shows it only while the
     * adapter count is 0, and onPreExecute blanks it so no message appears during a load.
     */
    private void updateEmptyView() {
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        String emptyStr = getString(R.string.no_info);
        emptyView.setText(emptyStr);
        if (emptyView != null) {
            emptyView.setText(emptyStr);
        }
    }

    /**
     * Builds a new list of categories in fixed display order, each with its manifest permission
     * tags, texts, icon and zeroed counts; a package counts toward a category if it requests any
     * one of its tags. Eleven categories are always added, and notification, image, audio and
     * video are added only when AppUtils.isAndroid13OrAbove is true, giving 15 rows. The name
     * field is the key that getView compares and that row clicks pass on, so these strings must
     * stay in step with those uses.
     */
    @NonNull
    public static ArrayList<AppInfoRecord> buildPermissionList(Context context) {
        boolean isTiramisu = AppUtils.isAndroid13OrAbove();
        ArrayList<AppInfoRecord> permissionList = new ArrayList<>();

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "location";
            appInfoRecord.title = context.getString(R.string.app_permission_location);
            appInfoRecord.description = context.getString(R.string.app_permission_location_desc);
            // A package requesting both location permissions still counts once for this category.
            appInfoRecord.tags.add("android.permission.ACCESS_COARSE_LOCATION" );
            appInfoRecord.tags.add("android.permission.ACCESS_FINE_LOCATION" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_location;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "mic";
            appInfoRecord.title = context.getString(R.string.app_permission_mic);
            appInfoRecord.description = context.getString(R.string.app_permission_mic_desc);
            appInfoRecord.tags.add("android.permission.RECORD_AUDIO" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_mic;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "camera";
            appInfoRecord.title = context.getString(R.string.app_permission_camera);
            appInfoRecord.description = context.getString(R.string.app_permission_camera_desc);
            appInfoRecord.tags.add("android.permission.CAMERA" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_cameara;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "calllog";
            appInfoRecord.title = context.getString(R.string.app_permission_call_log);
            appInfoRecord.description = context.getString(R.string.app_permission_call_log_desc);
            appInfoRecord.tags.add("android.permission.READ_CALL_LOG" );
            appInfoRecord.tags.add("android.permission.WRITE_CALL_LOG" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_call_log;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "callphone";
            appInfoRecord.title = context.getString(R.string.app_permission_call_phone);
            appInfoRecord.description = context.getString(R.string.app_permission_call_phone_desc);
            appInfoRecord.tags.add("android.permission.CALL_PHONE" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_call_phone;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "phone";
            appInfoRecord.title = context.getString(R.string.app_permission_phone_state);
            appInfoRecord.description = context.getString(R.string.app_permission_phone_state_desc);
            appInfoRecord.tags.add("android.permission.READ_PHONE_STATE" );
            appInfoRecord.tags.add("android.permission.READ_PHONE_NUMBERS" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_phone_state;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "contacts";
            appInfoRecord.title = context.getString(R.string.app_permission_contacts);
            appInfoRecord.description = context.getString(R.string.app_permission_contacts_desc);
            appInfoRecord.tags.add("android.permission.READ_CONTACTS" );
            appInfoRecord.tags.add("android.permission.WRITE_CONTACTS" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_contacts;
            permissionList.add(appInfoRecord);
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so below that the row
        // is left out.
        if (isTiramisu){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "notification";
            appInfoRecord.title = context.getString(R.string.app_permission_post_notifications);
            appInfoRecord.description = context.getString(R.string.app_permission_post_notification_desc);
            appInfoRecord.tags.add("android.permission.POST_NOTIFICATIONS" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_notification;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "sms";
            appInfoRecord.title = context.getString(R.string.app_permission_sms);
            appInfoRecord.description = context.getString(R.string.app_permission_sms_desc);
            appInfoRecord.tags.add("android.permission.READ_SMS" );
            appInfoRecord.tags.add("android.permission.SEND_SMS" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_sms;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "calendar";
            appInfoRecord.title = context.getString(R.string.app_permission_calendar);
            appInfoRecord.description = context.getString(R.string.app_permission_calendar_desc);
            appInfoRecord.tags.add("android.permission.READ_CALENDAR" );
            appInfoRecord.tags.add("android.permission.WRITE_CALENDAR" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_calendar;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "internet";
            appInfoRecord.title = context.getString(R.string.app_permission_internet);
            appInfoRecord.description = context.getString(R.string.app_permission_internet_desc);
            appInfoRecord.tags.add("android.permission.INTERNET" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_internet;
            permissionList.add(appInfoRecord);
        }

        if (true){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            // The name keeps its capital letter; it is compared and passed on exactly as written.
            appInfoRecord.name = "Storage";
            appInfoRecord.title = context.getString(R.string.app_permission_storage);
            appInfoRecord.description = context.getString(R.string.app_permission_storage_desc);
            appInfoRecord.tags.add("android.permission.READ_EXTERNAL_STORAGE" );
            appInfoRecord.tags.add("android.permission.WRITE_EXTERNAL_STORAGE" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_permission_storage;
            permissionList.add(appInfoRecord);
        }

        // The three media read permissions exist from Android 13; getView styles these rows
        // differently by their names image, audio and video.
        if (isTiramisu){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "image";
            appInfoRecord.title = context.getString(R.string.image);
            appInfoRecord.description = context.getString(R.string.permission_read_media_images_list);
            appInfoRecord.tags.add("android.permission.READ_MEDIA_IMAGES" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_image;
            permissionList.add(appInfoRecord);
        }

        if (isTiramisu){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "audio";
            appInfoRecord.title = context.getString(R.string.audio);
            appInfoRecord.description = context.getString(R.string.permission_read_media_audio_list);
            appInfoRecord.tags.add("android.permission.READ_MEDIA_AUDIO" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_audio;
            permissionList.add(appInfoRecord);
        }

        if (isTiramisu){
            AppInfoRecord appInfoRecord = new AppInfoRecord();
            appInfoRecord.name = "video";
            appInfoRecord.title = context.getString(R.string.video);
            appInfoRecord.description = context.getString(R.string.permission_read_media_video_list);
            appInfoRecord.tags.add("android.permission.READ_MEDIA_VIDEO" );
            appInfoRecord.count = 0;
            appInfoRecord.grantedCount = 0;
            appInfoRecord.iconRes = R.drawable.ic_video;
            permissionList.add(appInfoRecord);
        }

        return permissionList;
    }

    /**
     * Stores in the static BGService.mainActivityShown whether the app has usage access; onResume
     * repeats this so the flag follows changes made while the fragment was paused.
     */
    private void updateServiceState() {
        BGService.mainActivityShown = AppUtils.hasUsageAccess(context);
    }

    /**
     * Starts a background recount unless a load is already running. onPreExecute runs
     * synchronously on the calling thread, so the list is disabled, the spinner shown and the
     * empty view blanked before this returns. doInBackground builds and counts fresh records, and
     * onPostExecute publishes them. Any exception while starting is printed and nothing else
     * happens.
     */
    private void loadPermissions() {
        try {
            if (loading) {
                return;
            }

            AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                // Result of doInBackground, kept on the task so onPostExecute can publish it on
                // the main thread.
                public ArrayList<AppInfoRecord> permissions;

                @Override
                protected void onPreExecute() {
                    // Taps are blocked until onPostExecute enables the list again.
                    listView.setEnabled(false);
                    swipeRefresh.setRefreshing(true);
                    emptyView.setText("");

                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Integer... params) {
                    loading = true;
                    long startTime = System.currentTimeMillis();

                    // One snapshot of installed packages per load; every category is matched
                    // against the same list.
                    List<PackageDetails> packageDetailsList = AppUtils.getPackageDetailsList(context);

                    // Fresh records start at zero, so counts never build up across refreshes.
                    permissions = buildPermissionList(context);

                    // A single try covers all counting: an exception from any package stops
                    // counting for the remaining packages and categories, and the partial counts
                    // are still published.
                    try {

                        // For each category and package, the tags are tried in order and, within a
                        // tag, the package's requested permissions. The first hit counts the
                        // package once and ends both inner loops through found. For example, an
                        // app requesting both ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION adds
                        // 1 to location's count, not 2, and its grant state is read from the
                        // COARSE entry, the first tag matched.
                        for (AppInfoRecord appInfoRecord: permissions) {
                            for (int i = 0; i != packageDetailsList.size(); i++) {
                                PackageDetails pd = packageDetailsList.get(i);

                                boolean found = false;
                                for (String permission: appInfoRecord.tags) {

                                    // q indexes requestedPermissions and, at the same position,
                                    // permissionFlags, so the two are read as parallel arrays.
                                    for (int q = 0; q != pd.requestedPermissions.length; q++) {
                                        if (pd.requestedPermissions[q].equals(permission)){
                                            appInfoRecord.count += 1;

                                            // Only apps targeting runtime permissions report a real grant state
                                            boolean isRealGranted = pd.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M
                                                    && (pd.permissionFlags[q] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

                                            // If the device has no runtime permissions, requesting
                                            // implies holding, so grantedCount equals count. Otherwise
                                            // only an actual grant adds to grantedCount.
                                            if (!AppUtils.supportsRuntimePermissions() || isRealGranted)
                                                appInfoRecord.grantedCount += 1;
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (found)
                                        break;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    long runningTime = System.currentTimeMillis() - startTime;

                    loading = false;
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the main thread; a failure here is printed, and loading is still
                    // cleared below.
                    try {
                        listView.setEnabled(true);
                        Activity activity = getActivity();
                        // Publishes only while the fragment has a live activity; otherwise the new
                        // counts are dropped and the refresh spinner is left as it is.
                        if (activity != null && !activity.isFinishing()) {
                            // Replacing the field is enough for the adapter, because its getCount
                            // and getView read permissionList directly rather than the list given
                            // to ArrayAdapter's constructor.
                            permissionList = permissions;
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            updateEmptyView();

                            swipeRefresh.setRefreshing(false);
                            // Returns to the top after each refresh.
                            listView.smoothScrollToPosition(0);
                        }
                        // Hidden whether or not the results were published.
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    loading = false;

                    super.onPostExecute(result);
                }
            };
            // Uses the shared thread pool instead of the default serial executor, so it does not
            // wait behind other AsyncTasks in the app.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Binds the list views and their listeners and needs rootView to be inflated. Nothing loads
     * here; the first load comes from onResume or setMenuVisibility.
     */
    private void initListView() {
        progressBar= (ProgressBar) rootView.findViewById(R.id.progressBar);

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        listView = (ListView) rootView.findViewById(R.id.lvPermission);
        // The list shows emptyView instead of rows whenever the adapter reports 0 items, including
        // before the first load.
        listView.setEmptyView(emptyView);

        // The adapter reads this fragment's permissionList, so it sees every replacement.
        adapter = new PermissionAdapter(context, R.layout.apps_permission_list_row);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts header rows so the clicked position indexes permissionList; with no
                // headers, position 0 is the first category, location.
                int headerCount = listView.getHeaderViewsCount();
                position = position - headerCount;
                AppInfoRecord appDetail = permissionList.get(position);

                Intent i = new Intent();
                i.setClass(context, AllPermissionActivity.class);
                // Passes the category key, e.g. "camera", under "code".
                i.putExtra("code", appDetail.name);
                startActivitySafely(PermissionListFragment.this, i);
            }
        });

        // Each pull reruns the whole count; a pull during a running load is ignored by the loading
        // check.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPermissions();
            }
        });
    }

    private void initState() {
    }

    public void onViewReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
    }

    /**
     * Captures the activity as context first, because updateServiceState and the view setup use
     * it, then inflates the layout and binds the views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();
        updateServiceState();
        rootView = inflater.inflate(R.layout.fragment_permission, container, false);
        setupViews();
        return rootView;
    }

    /**
     * Refreshes the usage-access flag and the toolbar title, and loads only if this fragment is
     * visible and has no rows yet; a filled list is kept until the user pulls to refresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        BGService.mainActivityShown = AppUtils.hasUsageAccess(context);
        setToolbarTitle();
        if(menuVisible) {
            if(permissionList == null) {
                loadPermissions();
            }
            else if(permissionList.size() == 0) {
                loadPermissions();
            }
        }
    }

    /**
     * Records visibility for onResume and starts the first load as soon as the fragment becomes
     * visible with an empty list; hiding it does nothing more.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;

        if (permissionList != null) {
            if (visible) {
                if (permissionList.size() == 0) {
                    loadPermissions();
                }
            }
        }
    }

    /**
     * Looks up the toolbar in rootView on every call, so rootView must already be set.
     */
    public void setToolbarTitle() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(context.getString(R.string.permissions));
    }

    public void onMenuHidden() {

    }

    /**
     * ArrayAdapter whose count and rows come from the enclosing fragment's current permissionList,
     * not from its own stored list; a null list shows as zero rows.
     */
    class PermissionAdapter extends ArrayAdapter<AppInfoRecord> {
        Context context;
        int layoutRes;

        public PermissionAdapter(Context context, int resource) {
            super(context, resource, permissionList);
            this.context = context;
            this.layoutRes = resource;
        }

        @Override
        public int getCount() {
            if (permissionList == null) {
                return 0;
            } else {
                return permissionList.size();
            }
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is offered, otherwise inflates and
         * tags a new one, then fills every field from the category at position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Use the convert view if exist else create new from resource
            View row;
            ViewHolder holder;
            if (convertView == null) {
                row = View.inflate(getContext(), layoutRes, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            AppInfoRecord appDetail = permissionList.get(position);

            holder.nameView.setText(appDetail.title);
            holder.nameView.setTextColor(Color.DKGRAY);

            holder.descriptionView.setText(appDetail.description);

            // With runtime permissions the status reads granted over requesting, e.g. "3 / 7";
            // otherwise requesting implies holding, so only the count, e.g. "7", is shown.
            if (AppUtils.supportsRuntimePermissions())
                holder.statusView.setText(appDetail.grantedCount + " / " + appDetail.count);
            else
                holder.statusView.setText(appDetail.count + "");

            holder.iconView.setImageResource(appDetail.iconRes);
            // White is set on every bind because a recycled row may still carry the media
            // background from an earlier position.
            holder.itemLayout.setBackgroundColor(Color.WHITE);

            // Media rows replace the category icon with a dot and use a translucent grey
            // background with alpha 0x44.
            if (appDetail.name.equals("video") || appDetail.name.equals("audio") || appDetail.name.equals("image")){
                holder.iconView.setImageResource(R.drawable.ic_dot);
                holder.itemLayout.setBackgroundColor(Color.parseColor("#44eeeeee"));
            }

            return row;
        }

    }

    /**
     * Caches a row's child views, looked up once at inflation and stored as the row's tag.
     */
    static class ViewHolder {
        public TextView descriptionView;
        public TextView nameView;
        public TextView statusView;
        public ImageView iconView;
        public LinearLayout itemLayout;

        public ViewHolder(View base) {
            nameView = (TextView) base.findViewById(R.id.tvName);
            descriptionView = (TextView) base.findViewById(R.id.tvDescription);
            statusView = (TextView) base.findViewById(R.id.tvStatus);
            iconView = (ImageView) base.findViewById(R.id.image);
            itemLayout = (LinearLayout) base.findViewById(R.id.bgLayout);
        }
    }

    /**
     * Logs a fixed debug line through Logger, then starts the intent from the fragment; a null
     * intent is skipped after the log.
     */
    public static void startActivitySafely(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        fragment.startActivity(intent);
    }
}
