/*
 * Shows a checkable list of apps and saves the checked package names as the hide list in
 * AppSettings. onCreate applies the theme and builds the views, then loadApps gathers apps in
 * three deduplicated passes and seeds one checkbox state per row from the current hide list. The
 * adapter loads labels and icons lazily through MainActivity.iconCache and writes checkbox changes
 * into the static checkedStates array. The save button turns that array into a package string,
 * stores it and finishes with RESULT_OK.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SelectAppActivity extends AppCompatActivity {

    private ListView listView;
    private FloatingActionButton saveButton;
    private TextView emptyView;
    private Context context = this;
    private static  PackageManager packageManager;
    /**
     * True while getView sets a recycled row's checkbox, whose previously attached listener still
     * captures the old position; the flag stops that listener from copying the new value into the
     * old index.
     */
    private boolean suppressListener = false;
    /**
     * One entry per appList row in the same index order; true means the package is on the hide
     * list.
     */
    private static boolean[] checkedStates;
    private String selectedPackages = "";
    /**
     * Package names already added to appList; the first pass that sees a package wins, so an app
     * with both home and launcher activities appears once, in the home part.
     */
    private Hashtable<String, Boolean> seenPackages = new Hashtable<>();

    public ArrayList<ApplicationInfo> installedApps = null;
    public ArrayList<ApplicationInfo> otherApps = null;
    private ArrayList<ApplicationInfo> appList = null;
    private ArrayAdapter<ApplicationInfo> adapter = null;
    /**
     * Index of the first row that came only from getInstalledApplications, where getView shows the
     * others header. Example: 2 home apps and 30 further launcher apps give 32.
     */
    private int othersStart = 0;

    /**
     * Must run before loadApps, which uses the packageManager and listView set here. The save
     * button collects and stores the selection, detaches the adapter, then finishes with
     * RESULT_OK.
     */
    private void setupViews() {

        packageManager = getPackageManager();

        setContentView(R.layout.activity_select_app);
        setTitle(context.getString(R.string.exclusion_list_history));

        listView = (ListView) this.findViewById(R.id.lvMain);
        emptyView = (TextView) this.findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);

        // Adds a footer view below the rows that cannot be selected (isSelectable false).
        View footer1 = LayoutInflater.from(context).inflate(R.layout.dummy_footer_medium, null);
        listView.addFooterView(footer1, null, false);

        saveButton = (FloatingActionButton) this.findViewById(R.id.fabSave);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                collectSelection();
                releaseViews();
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Builds appList in display order: apps with a home activity, then apps with a launcher
     * activity, then every remaining installed application, keeping the first occurrence of each
     * package. Rows from the first two passes sit under the installed apps header and the rest
     * under others.
     */
    private void loadApps() {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> homeList = packageManager.queryIntentActivities(homeIntent, 0);
        List<ResolveInfo> launcherList = packageManager.queryIntentActivities(launcherIntent, 0);
        List<ApplicationInfo> allApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


        this.appList = new ArrayList<ApplicationInfo>();

        for (ResolveInfo resolveInfo : homeList) {
            if(resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null) {
                String packageStr = resolveInfo.activityInfo.applicationInfo.packageName;
                if(!this.seenPackages.containsKey(packageStr)) {
                    this.appList.add(resolveInfo.activityInfo.applicationInfo);
                    this.seenPackages.put(packageStr, true);
                }
            }
        }
        for (ResolveInfo resolveInfo : launcherList) {
            if(resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null) {
                String packageStr = resolveInfo.activityInfo.applicationInfo.packageName;
                if(!this.seenPackages.containsKey(packageStr)) {
                    this.appList.add(resolveInfo.activityInfo.applicationInfo);
                    this.seenPackages.put(packageStr, true);
                }
            }
        }
        this.othersStart = this.appList.size();
        if(this.othersStart < 0)
            this.othersStart = 0;

        for (ApplicationInfo applicationInfo : allApps) {
            String packageStr = applicationInfo.packageName;
            if(!this.seenPackages.containsKey(packageStr)) {
                this.appList.add(applicationInfo);
                this.seenPackages.put(packageStr, true);
            }
        }

        this.seenPackages.containsKey("com.android.launcher");

        if (AppSettings.hideListDefault == null) {
            AppSettings.getInstance(context).setHideList("");
        }

        checkedStates = new boolean[appList.size()];
        for (int i = 0; i != checkedStates.length; i++) {
            String packageName = appList.get(i).packageName;
            // The hide list holds names each followed by ';'. Prefixing ';' lets the first name
            // match and blocks partial matches: ";a.b;c.d;" contains ";c.d;" for package c.d, but
            // not ";b;" for package b.
            if ((";" + AppSettings.hideListDefault).contains(";" + packageName + ";")) {
                checkedStates[i] = true;
            } else {
                checkedStates[i] = false;
            }
        }

        this.adapter = new AppListAdapter(this, R.layout.select_app_list_item_history, this.appList);
        listView.setAdapter(adapter);
    }

    private void saveSelection() {
        if(selectedPackages == null)
            selectedPackages = "";
        AppSettings.getInstance(context).setHideList(selectedPackages);
    }

    /**
     * Detaches the adapter and drops its reference; appList and the static checkedStates keep
     * their contents.
     */
    public void releaseViews()
    {
        if(listView != null)
            listView.setAdapter(null);
        installedApps = null;
        otherApps = null;
        adapter = null;
        System.gc();
    }

    /**
     * Walks checkedStates against appList and appends each checked package name followed by ';'.
     * Example: rows 0 and 3 checked for a.b and c.d give "a.b;c.d;". Does nothing if appList was
     * never built.
     */
    protected void collectSelection() {
        StringBuffer selection = new StringBuffer();
        if (this.appList != null) {
            for (int i = 0; i != checkedStates.length; i++) {
                if (checkedStates[i]) {
                    String packageName = appList.get(i).packageName;
                    selection.append(packageName + ";");
                }
            }

            this.selectedPackages = selection.toString();
            saveSelection();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so leaving by any way other than the save button reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        AppUtils.applyTheme(context, this);

        setupViews();
        loadApps();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.gc();
    }

    /**
     * Binds rows from appList and recycles views through a ViewHolder tag. Checkbox state is read
     * from and written back to checkedStates by row position.
     */
    class AppListAdapter extends ArrayAdapter<ApplicationInfo> {

        private final ArrayList<ApplicationInfo> items;
        int layoutResId;
        Context context;

        public AppListAdapter(Context context, int layoutResourceId, ArrayList<ApplicationInfo> data) {
            super(context, layoutResourceId, data);
            this.items = data;
            this.context = context;
            this.layoutResId = layoutResourceId;
        }

        @Override
        public int getCount() {
            if (this.items == null)
                return 0;

            return this.items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            String packageName = "";
            ViewHolder holder = null;

            if (row == null) {
                row = View.inflate(getContext(), layoutResId, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder)row.getTag();
            }

            try {
                packageName = this.items.get(position).packageName;
                holder.packageName = packageName;
                // A placeholder label and generic icon are set first so a recycled row does not
                // keep showing the previous app while its data loads.
                holder.labelView.setText("...");
                holder.iconView.setImageResource(R.drawable.ic_other_apps_large );
                holder.iconView.setVisibility(View.VISIBLE);
                // Rows with an empty or null package name get the default app icon and keep the
                // "..." label.
                if(holder.packageName == null || holder.packageName.equals(""))
                {
                    holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                }
                else
                {
                    // Cache hit: the icon comes from the cache and the label is looked up right
                    // here on the UI thread.
                    if (MainActivity.iconCache.get(packageName) != null) {
                        Drawable icon = MainActivity.iconCache.get(packageName);
                        holder.iconView.setImageDrawable(icon);
                        String appName = AppUtils.getAppName(context, packageName);
                        holder.labelView.setText(appName);
                    }
                    else {

                        // executeOnExecutor with THREAD_POOL_EXECUTOR lets several rows load at
                        // once instead of queuing on AsyncTask's serial default executor.
                        try {
                            // Loads the app label and icon off the UI thread
                            new AsyncTask<ViewHolder, Void, Void>() {
                                // Results carried from doInBackground to onPostExecute.
                                public Drawable icon = null;
                                public String packageName = "";
                                public String appName = "";
                                ViewHolder holder = null;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }

                                @Override
                                protected Void doInBackground(ViewHolder... obj) {

                                    try {
                                        // Returns before setting holder when the activity is
                                        // finishing, so onPostExecute then changes nothing because
                                        // holder stays null.
                                        if(SelectAppActivity.this == null || SelectAppActivity.this.isFinishing())
                                        {
                                            return null;
                                        }
                                        // Captures the package bound at start, since the row may
                                        // be rebound to another app before the task ends.
                                        this.holder = obj[0];
                                        this.packageName = this.holder.packageName;
                                        // The package name remains the label if getAppName throws.
                                        this.appName = this.packageName;
                                        this.appName = AppUtils.getAppName(context, this.packageName);
                                        if (MainActivity.iconCache.get(packageName) != null) {
                                            this.icon = MainActivity.iconCache.get(packageName);
                                        } else {
                                            this.icon = AppUtils.getAppIcon(context, this.packageName);
                                            if (this.icon != null) {
                                                // Only non-null icons are cached, so a failed lookup
                                                // is tried again the next time the row binds.
                                                MainActivity.iconCache.put(packageName, this.icon);
                                            }
                                        }
                                    }
                                    catch (Exception exception) {
                                        exception.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    // Applies results only if the holder still shows the same
                                    // package, so a row recycled for another app keeps its own
                                    // content. A missing icon falls back to the generic icon.
                                    if (this.holder != null && this.holder.packageName.equals(packageName)) {
                                        if(icon != null)
                                        {
                                            this.holder.iconView.setImageDrawable(icon);
                                            this.holder.iconView.setVisibility(View.VISIBLE);
                                        }
                                        else{
                                            this.holder.iconView.setImageResource(R.drawable.ic_other_apps_large);
                                            this.holder.iconView.setVisibility(View.VISIBLE);
                                        }
                                        this.holder.labelView.setText(this.appName);
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }


                // Position 0 starts the installed apps group and othersStart the others group. If
                // no app had a home or launcher activity, othersStart is 0 and the first branch
                // wins, so only the installed apps header shows.
                if (position == 0) {
                    holder.groupView.setText(context.getString(R.string.installed_apps));
                    holder.groupView.setVisibility(View.VISIBLE);
                } else if (position == othersStart) {
                    holder.groupView.setText(context.getString(R.string.others));
                    holder.groupView.setVisibility(View.VISIBLE);
                } else {
                    holder.groupView.setVisibility(View.GONE);
                }

                final CheckBox checkBox = holder.checkBox;
                suppressListener = true;
                checkBox.setChecked(checkedStates[position]);
                suppressListener = false;

                // A new listener is attached on every bind, capturing this row's position and
                // replacing the one from the previous bind.
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!suppressListener) {
                            Log.d("usageAnalyzer", "CHECKED: " + position);
                            checkedStates[position] = isChecked;
                        }
                    }
                });
            }
            catch (Exception e) {
            }
            return row;
        }
    }

    /**
     * Holds a row's child views plus the package it is bound to; the background loader compares
     * that package to decide whether its result still applies.
     */
    static class ViewHolder {
        public TextView labelView;
        public TextView groupView;
        public CheckBox checkBox;
        public ImageView iconView;
        public String packageName = "";

        public ViewHolder(View view) {
            labelView = view.findViewById(R.id.text);
            groupView = view.findViewById(R.id.tvGroupName);
            iconView = view.findViewById(R.id.image);
            checkBox = view.findViewById(R.id.cbHide);

        }
    }
}
