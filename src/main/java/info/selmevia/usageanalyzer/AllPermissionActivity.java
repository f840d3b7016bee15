/*
 * Lists the installed packages that request any permission in one group, chosen by the "code"
 * extra, and opens the per-app permission screen when a row is tapped. onCreate resolves the group
 * through readIntentExtras and selectGroup before any view exists. initViews then inflates the
 * layout, and setupListView wires the toolbar, list and adapter. It ends with
 * refreshPermissionList, which fills the permissions field, raises the group's counts and retitles
 * the toolbar. The adapter reads the outer permissions field directly, so replacing that list and
 * calling notifyDataSetChanged refreshes the rows. Each row loads its label, icon and granted
 * state on a background task, using caches held statically by MainActivity.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class AllPermissionActivity extends BannerAdActivity2 {
    /**
     * The activity itself, kept as a field so listeners, the adapter and background tasks can pass
     * it where a Context is needed.
     */
    private Context context = this;
    private Toolbar toolbar;
    private View rootView;
    private ListView permissionList;
    private TextView emptyText;
    private PermissionAppAdapter adapter;
    /**
     * Replaced as a whole by refreshPermissionList rather than changed in place. The click
     * listener, getCount and getView all index into whatever list this field holds at that moment.
     */
    private ArrayList<PackageDetails> permissions = new ArrayList<>();
    /**
     * Holds the raw "code" extra. It becomes null if the intent lacks that extra, and
     * readIntentExtras then treats it as empty.
     */
    private String groupCode = "";
    /**
     * Stays null unless selectGroup finds a matching record. The view setup and the row tasks read
     * it without a null check, which works because onCreate skips all view setup when no group was
     * resolved.
     */
    private AppInfoRecord selectedGroup = null;

    /**
     * Sets the activity title only. updateToolbar later writes its own title and subtitle onto the
     * R.id.toolbar view found in the layout.
     */
    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.setTitle(this.getString(R.string.all_permission));
        }
    }

    /**
     * Must run after setContentView because it looks up views by id. The list is filled last so
     * the adapter already exists when refreshPermissionList calls notifyDataSetChanged on it.
     */
    private void setupListView() {
        this.updateToolbar();

        // force the color of home button
        Drawable upArrow = getResources().getDrawable(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP keeps the arrow's own shape and alpha and paints it in the white resource
        // color.
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation click closes the screen, just as the home menu item does in
                // onOptionsItemSelected.
                finish();
            }
        });

        this.emptyText = (TextView) findViewById(R.id.emptyView);
        this.permissionList = (ListView) findViewById(R.id.lvPermission);
        // While the adapter reports zero rows, the list shows emptyText in its place.
        this.permissionList.setEmptyView(emptyText);

        // The adapter is an inner class, so its row count and row data come from the permissions
        // field, not from a list handed over here.
        this.adapter = new PermissionAppAdapter(this.context, R.layout.app_permission_group_list_row);
        this.permissionList.setAdapter(this.adapter);
        this.permissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (context != null) {
                    try {
                        // Click positions count header views, so they are shifted before indexing.
                        // With no headers the offset is zero. An index that lands outside the list
                        // throws, and the catch below swallows it.
                        position = position - permissionList.getHeaderViewsCount();
                        ApplicationInfo info = permissions.get(position).applicationInfo;
                        if (info != null) {
                            String packageName = info.packageName;
                            if (packageName != null) {
                                // show permission screen
                                AppPermissionActivity.start(context, packageName);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // First fill of the list. It also sets the toolbar title once the counts are known.
        this.refreshPermissionList();
    }

    /**
     * Looks up the toolbar every time, but sets text only once a group is selected. On Android M
     * and later the title shows grantedCount / count, e.g. "name (3 / 5)" for five matching apps,
     * three of which had the flag bit set. Older versions show only the count, and a zero count
     * shows just the name.
     */
    private void updateToolbar() {
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null && selectedGroup != null) {
                if (selectedGroup.count > 0) {
                    if (AppUtils.isAndroidMOrAbove()) {
                        toolbar.setTitle(selectedGroup.title + " (" + selectedGroup.grantedCount + " / " + selectedGroup.count + ")");
                    } else {
                        toolbar.setTitle(selectedGroup.title + " (" + selectedGroup.count + ")");
                    }
                } else {
                    toolbar.setTitle(selectedGroup.title);
                }
                // The subtitle is set in all three title cases, including when count is zero.
                toolbar.setSubtitle(selectedGroup.description);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {
        // The layout must be in place before setupListView looks up the toolbar, list and empty
        // view.
        this.setContentView(R.layout.activity_all_app_permission_group);

        this.setupListView();
    }

    /**
     * Returns true only when the intent carries a non-empty "code" that names a known group. A
     * null intent finishes the activity. A missing or unmatched code only returns false, and
     * onCreate then sets up no content and no ads.
     */
    private boolean readIntentExtras() {
        Intent intent = this.getIntent();
        if (intent != null) {
            this.groupCode = intent.getStringExtra("code");
            if (!TextUtils.isEmpty(groupCode)) {
                this.selectGroup(this.groupCode);
                if (selectedGroup != null) {
                    return true;
                }
            }
        } else {
            this.finish();
        }

        return false;
    }

    private void onBeforeCreate() {
    }

    /**
     * Each installed package is added at most once: the first requested permission that equals any
     * tag adds it and breaks out of both loops. count rises for every added package. grantedCount
     * rises only for packages targeting SDK 23 or later whose matching permissionFlags entry has bit
     * value 2 set. requestedPermissions and permissionFlags are read with the same index.
     */
    private void refreshPermissionList() {
        // Collected into a new list and assigned to permissions in one step once the scan is done.
        ArrayList<PackageDetails> temp = new ArrayList<>();
        // While no group is selected nothing changes, and the list keeps its current contents.
        if (selectedGroup != null) {
            // Every record's requestedPermissions array is read directly below, so each record
            // must carry a non-null array, plus permissionFlags of at least the same length.
            ArrayList<PackageDetails> records = AppUtils.getInstalledPackageDetails(this.context);
            for (PackageDetails record : records) {
                boolean found = false;

                // Example: with tags {A, B} and a package requesting [B, A], tag A matches at
                // index 1, so flags[1] is checked and both loops exit. Tag B then never counts the
                // same package a second time.
                for (String tag : selectedGroup.tags) {
                    for (int i = 0; i != record.requestedPermissions.length; i++) {
                        if (record.requestedPermissions[i].equals(tag)) {
                            selectedGroup.count++;
                            // For packages targeting below 23 the flags are not consulted, so they
                            // raise count but never grantedCount.
                            if (record.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                                if ((record.permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                                    selectedGroup.grantedCount++;
                                }
                            }

                            temp.add(record);
                            found = true;
                        }
                        // Breaks right after the matching index, so the flag read above used the
                        // same i as the matched permission.
                        if (found) {
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }
            // Swapping the field is enough for the adapter, which reads this field on every
            // getCount and getView call.
            this.permissions = temp;

            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }

            // Retitles the toolbar with the counts just raised above.
            this.updateToolbar();
        }
    }

    /**
     * The first record whose name equals the code wins. With no match, selectedGroup keeps its
     * previous value.
     */
    private void selectGroup(String name) {
        // Rebuilds the full group list on every call. The chosen record's count and grantedCount
        // start from whatever this build gives, and refreshPermissionList then raises them.
        ArrayList<AppInfoRecord> records = PermissionListFragment.buildPermissionList(this.context);
        for (AppInfoRecord record : records) {
            // record.name is dereferenced, so every built record needs a non-null name. A null
            // argument is allowed and never matches, since equals(null) is false.
            if (record.name.equals(name)) {
                selectedGroup = record;
                break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.initActivity(this.context, this);
        onBeforeCreate();

        // Views and ads are set up only when the extras resolve to a group.
        if (this.readIntentExtras()) {
            this.setupActionBar();
            this.initViews();

            // setup ads
            this.setupAds(this, MainActivity.appKeyOne);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action-bar Up button closes the screen, just like the toolbar navigation click.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Non-static, so it can read the activity's permissions, selectedGroup and context fields. The
     * list passed to super is the one held at construction time, while getCount and getView always
     * read the current field.
     */
    class PermissionAppAdapter extends ArrayAdapter<PackageDetails> {
        Context context;
        int layoutRes;

        public PermissionAppAdapter(Context context, int layoutRes) {
            super(context, layoutRes, permissions);

            this.context = context;
            this.layoutRes = layoutRes;
        }

        @Override
        public int getCount() {
            if (permissions == null) {
                return 0;
            } else {
                return permissions.size();
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            AppRowViewHolder viewHolder;
            // Rows are recycled. A fresh view gets a new holder stored in its tag, and a reused
            // view returns its old holder, whose packageName may still name an earlier package.
            if (view == null) {
                view = View.inflate(this.getContext(), this.layoutRes, null);
                viewHolder = new AppRowViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (AppRowViewHolder) view.getTag();
            }

            PackageDetails record = permissions.get(position);
            ApplicationInfo info = record.applicationInfo;
            // Rows with no application info or package name are returned as inflated or recycled,
            // with no fields updated.
            if (info != null && !TextUtils.isEmpty(info.packageName)) {
                viewHolder.nameView.setText(record.applicationInfo.packageName);
                // The icon is hidden until the task supplies one, so a recycled row does not
                // briefly show the previous app's icon.
                viewHolder.icon.setVisibility(View.INVISIBLE);

                // asynchronously set icon
                viewHolder.packageName = record.applicationInfo.packageName;
                if (viewHolder.packageName != null && !viewHolder.packageName.equals("")) {
                    try {
                        // Each getView call creates a new task and runs it on the shared thread
                        // pool, so several rows load in parallel. Fields written in doInBackground
                        // are read later in onPostExecute on the main thread.
                        AsyncTask<AppRowViewHolder, Void, Void> iconTask = new AsyncTask<AppRowViewHolder, Void, Void>() {
                            AppRowViewHolder holder = null;
                            public boolean granted = false;
                            public Drawable icon = null;
                            public AppInfo2 appInfo = null;
                            public String packageName = "";

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // The row may have been recycled for another package while the
                                // task ran. Results are applied only if holder.packageName still
                                // equals appInfo.packageName.
                                if (holder != null && appInfo != null) {
                                    if (holder.packageName.equals(appInfo.packageName)) {
                                        if (appInfo.appName.equals("")) {
                                            holder.nameView.setText(appInfo.packageName);
                                        } else {
                                            holder.nameView.setText(appInfo.appName);
                                        }

                                        if (icon != null) {
                                            holder.icon.setImageDrawable(icon);
                                            holder.icon.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.icon.setVisibility(View.INVISIBLE);
                                        }

                                        // Looked up on the main thread using the holder's current
                                        // package, which the check above has just confirmed still
                                        // matches appInfo.
                                        String version = AppUtils.getVersionName(context, holder.packageName);
                                        holder.versionView.setText(version);

                                        // if it is Android M+
                                        if (AppUtils.isAndroidMOrAbove()) {
                                            // record is the PackageDetails captured by the
                                            // enclosing getView call, so the SDK check uses the
                                            // package this task was started for.
                                            if (record.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                                                if (granted) {
                                                    holder.statusIcon.setImageResource(R.drawable.ic_permission_granted);
                                                } else {
                                                    holder.statusIcon.setImageResource(R.drawable.ic_permission_not_granted);
                                                }
                                            } else {
                                                holder.statusIcon.setImageResource(R.drawable.ic_permission_old_model);
                                            }
                                        } else {
                                            // Below Android M, doInBackground sets granted to true
                                            // for any matching permission, so a matched row gets
                                            // the granted icon.
                                            if (granted) {
                                                holder.statusIcon.setImageResource(R.drawable.ic_permission_granted);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(AppRowViewHolder... params) {
                                try {
                                    // Skips all loading once the activity is finishing. appInfo
                                    // then stays null, and onPostExecute changes nothing.
                                    if (AllPermissionActivity.this != null && !AllPermissionActivity.this.isFinishing()) {
                                        holder = params[0];
                                        packageName = holder.packageName;

                                        // Checks the shared cache first and stores only non-null
                                        // results, so a package whose info cannot be loaded is
                                        // fetched again on every bind.
                                        if (MainActivity.appInfoCache.get(packageName) != null) {
                                            appInfo = MainActivity.appInfoCache.get(packageName);
                                        } else {
                                            appInfo = AppUtils.getAppInfo(context, holder.packageName);
                                            if (appInfo != null) {
                                                MainActivity.appInfoCache.put(packageName, appInfo);
                                            }
                                        }

                                        if (appInfo != null) {
                                            if (MainActivity.iconCache.get(packageName) != null) {
                                                icon = MainActivity.iconCache.get(packageName);
                                            } else {
                                                icon = AppUtils.getAppIcon(context, appInfo.packageName);
                                                if (icon != null) {
                                                    MainActivity.iconCache.put(packageName, icon);
                                                }
                                            }
                                        } else {
                                            // onPostExecute applies nothing when appInfo is null,
                                            // so an icon fetched here only helps later binds
                                            // through the cache.
                                            icon = AppUtils.getAppIcon(context, packageName);
                                            if (icon != null) {
                                                MainActivity.iconCache.put(packageName, icon);
                                            }
                                        }

                                        granted = false;

                                        // get permission granted or not
                                        boolean found = false;
                                        String requestedPerm = "";
                                        // Scans permissions in request order and stops at the
                                        // first one equal to any tag. For example, requested [X,
                                        // android.permission.CAMERA] with tag
                                        // android.permission.CAMERA reads flags[1]. On devices
                                        // below M, granted ends up true for any match, whatever
                                        // the target SDK.
                                        for (int i = 0; i != record.requestedPermissions.length; i++) {
                                            requestedPerm = record.requestedPermissions[i];
                                            for (String tag : selectedGroup.tags) {
                                                if (requestedPerm.equals(tag)) {
                                                    if (record.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                                                        granted = (record.permissionFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                                                    } else {
                                                        granted = false;
                                                    }

                                                    if (!AppUtils.isAndroidMOrAbove()) {
                                                        granted = true;
                                                    }

                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (found) {
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                return null;
                            }
                        };

                        // prepare params
                        AppRowViewHolder[] params = new AppRowViewHolder[1];
                        // The holder travels as the task argument, and doInBackground saves it
                        // into the task's holder field for onPostExecute.
                        params[0] = viewHolder;

                        iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } catch (Exception ex) {
                        // If creating or starting the task throws, the label and icon are loaded
                        // on the main thread instead. The version text and status icon are not set
                        // on this path.
                        ex.printStackTrace();
                        AppInfo2 appInfo = AppUtils.getAppInfo(context, viewHolder.packageName);
                        if (appInfo != null) {
                            viewHolder.nameView.setText(appInfo.appName);
                            viewHolder.icon.setImageDrawable(AppUtils.getAppIcon(context, record.applicationInfo.packageName));
                            viewHolder.icon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            return view;
        }
    }

    /**
     * Caches a row's child views, found once per inflated row. packageName starts empty and is set
     * on each bind to mark which package the row currently shows.
     */
    static class AppRowViewHolder {
        public TextView nameView;
        public ImageView icon;
        public ImageView statusIcon;
        public TextView versionView;
        public String packageName = "";

        public AppRowViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.image);
            this.statusIcon = (ImageView) view.findViewById(R.id.ivStatus);
            this.nameView = (TextView) view.findViewById(R.id.tvName);
            this.versionView = (TextView) view.findViewById(R.id.tvVersion);
        }
    }
}
