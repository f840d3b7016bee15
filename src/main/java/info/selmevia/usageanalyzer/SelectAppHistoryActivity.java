/*
 * Lets the user tick installed apps to exclude from history and saves the ticked package names as
 * a semicolon-terminated filter string. onCreate first sets a cancelled result, then applies the
 * theme, builds the views and loads the list. loadApps merges home apps, launcher apps and the
 * remaining installed apps into uniqueApps, deduplicated by package name, and records in
 * othersIndex where the third group starts. checkedStates is a parallel boolean array indexed like
 * uniqueApps: it is seeded from the stored filter and updated by the row checkboxes. The save
 * button turns the ticked entries back into a filter string, stores it through AppSettings and
 * finishes with RESULT_OK.
 */
package info.selmevia.usageanalyzer;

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

public class SelectAppHistoryActivity extends AppCompatActivity
{
    private Context context = this;
    /**
     * Static and assigned in initViews; loadApps reads it, so initViews must run first.
     */
    private static PackageManager packageManager;
    private FloatingActionButton saveButton;
    private TextView emptyView;
    private ListView listView;
    /**
     * Raised while getView sets a checkbox from code so the attached listener does not treat that
     * as a user change.
     */
    private boolean suppressCheckEvents = false;
    /**
     * Semicolon-terminated package list built by collectChecked, for example "a.b;c.d;", or empty
     * when nothing is ticked.
     */
    private String hiddenPackages = "";
    /**
     * Package names already placed in uniqueApps, so the first source that lists a package wins.
     * It is not cleared, and loadApps runs once, from onCreate.
     */
    private Hashtable<String, Boolean> seenPackages = new Hashtable<String, Boolean>();
    /**
     * Static array of the same length as uniqueApps; entry i is the tick state of the app at index
     * i.
     */
    private static boolean[] checkedStates;

    public ArrayList<ApplicationInfo> allApps = null;
    public ArrayList<ApplicationInfo> otherApps = null;
    private ArrayList<ApplicationInfo> uniqueApps = null;
    private ArrayAdapter<ApplicationInfo> adapter = null;

    /**
     * Index of the first app in the installed-apps group; getView shows the others header on that
     * row.
     */
    private int othersIndex = 0;

    /**
     * Sets the content view and wires the list, its empty view, a non-selectable footer and the
     * save button.
     */
    private void initViews()
    {
        packageManager = getPackageManager();

        setContentView(R.layout.activity_select_app);
        setTitle(getString(R.string.exclusion_list_history));
        listView = (ListView)findViewById(R.id.lvMain);
        emptyView = (TextView) findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);

        View dummyFooterView = LayoutInflater.from(context).inflate(R.layout.dummy_footer_medium, null);
        listView.addFooterView(dummyFooterView, null, false);

        saveButton = (FloatingActionButton) findViewById(R.id.fabSave);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stores the ticked packages before the result is set, then releases the list and
                // closes with RESULT_OK for the caller.
                collectChecked();
                releaseResources();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Builds uniqueApps in three passes: home activities, then launcher activities, then every
     * installed application not yet seen. It then seeds checkedStates from the stored filter and
     * attaches the adapter.
     */
    private void loadApps()
    {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        ArrayList<ResolveInfo> homeApps = (ArrayList<ResolveInfo>) packageManager.queryIntentActivities(homeIntent, 0);
        ArrayList<ResolveInfo> launcherApps = (ArrayList<ResolveInfo>) packageManager.queryIntentActivities(launcherIntent, 0);
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        uniqueApps = new ArrayList<ApplicationInfo>();

        // Home apps are added first, so a home app that also has a launcher entry appears once, in
        // the first group.
        for(ResolveInfo ri : homeApps)
        {
            // Entries without activity or application info are skipped and never reach the list.
            if(ri.activityInfo == null) continue;
            if(ri.activityInfo.applicationInfo == null) continue;

            String packageName = ri.activityInfo.applicationInfo.packageName;
            if(!seenPackages.containsKey(packageName))
            {
                uniqueApps.add(ri.activityInfo.applicationInfo);
                seenPackages.put(packageName, true);
            }
        }

        for(ResolveInfo ri : launcherApps)
        {
            if(ri.activityInfo == null) continue;
            if(ri.activityInfo.applicationInfo == null) continue;

            String packageName = ri.activityInfo.applicationInfo.packageName;
            if(!seenPackages.containsKey(packageName))
            {
                uniqueApps.add(ri.activityInfo.applicationInfo);
                seenPackages.put(packageName, true);
            }
        }

        // Equals the number of distinct home and launcher apps. For example, 3 such apps put the
        // installed-only group at index 3, where the others header appears.
        othersIndex = uniqueApps.size();
        if(othersIndex < 0) othersIndex = 0;

        for(ApplicationInfo ai : installedApps)
        {
            String packageName = ai.packageName;
            if(!seenPackages.containsKey(packageName))
            {
                uniqueApps.add(ai);
                seenPackages.put(packageName, true);
            }
        }

        seenPackages.containsKey("com.android.launcher");

        // When no filter has been stored yet, an empty one is written through AppSettings before
        // it is matched below.
        if(AppSettings.historyIgnoreFilterDefault == null)
        {
            AppSettings.getInstance(context).setHistoryIgnorePackageFilter("");
        }

        // The filter string has the form "pkg.a;pkg.b;", so each package is matched as a whole
        // entry, between semicolons.
        checkedStates = new boolean[uniqueApps.size()];

        for(int a=0;a!=checkedStates.length;++a)
        {
            String packageName = uniqueApps.get(a).packageName;

            // The filter gets a leading semicolon so the first entry is matched too. For example,
            // filter "a.b;c.d;" becomes ";a.b;c.d;". That contains ";c.d;", so c.d is ticked, but
            // not ";b;", so a package named b is not.
            if((";" + AppSettings.historyIgnoreFilterDefault).contains(";" + packageName + ";"))
                checkedStates[a] = true;
            else
                checkedStates[a] = false;
        }

        // The adapter uses the same uniqueApps list, so list positions line up with checkedStates
        // indexes.
        adapter = new AppListAdapter(this, R.layout.select_app_list_item_history, uniqueApps);
        listView.setAdapter(adapter);
    }

    /**
     * Replaces a null list with an empty string before storing it through AppSettings.
     */
    private void saveHiddenPackages()
    {
        if(hiddenPackages == null)
        {
            hiddenPackages = "";
        }

        AppSettings.getInstance(context).setHistoryIgnorePackageFilter(hiddenPackages);
    }

    /**
     * Detaches the adapter from the list and drops the list references, then requests a garbage
     * collection.
     */
    public void releaseResources()
    {
        if (listView != null)
        {
            listView.setAdapter(null);
        }

        allApps = null;
        otherApps = null;
        adapter = null;

        System.gc();
    }

    /**
     * Walks checkedStates in list order and appends each ticked package name followed by a
     * semicolon. For example, ticks at 0 and 2 give "p0;p2;". With no ticks an empty string is
     * saved. It returns without saving when uniqueApps is null.
     */
    protected void collectChecked()
    {
        StringBuffer sbHiddenPackages = new StringBuffer();

        if(uniqueApps == null) return;

        for(int a=0;a!=checkedStates.length;++a)
        {
            if(checkedStates[a])
            {
                sbHiddenPackages.append(uniqueApps.get(a).packageName + ";");
            }
        }

        hiddenPackages = sbHiddenPackages.toString();
        saveHiddenPackages();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Leaving by back or any other route reports a cancelled result; only the save button
        // switches it to RESULT_OK.
        setResult(RESULT_CANCELED);
        // The theme is applied before initViews inflates the layout.
        AppUtils.applyTheme(context, this);
        initViews();
        // Needs packageManager and listView from initViews.
        loadApps();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        System.gc();
    }

    /**
     * Caches one row's views. packageName records which package the row currently shows, so a late
     * icon load can tell whether the row was reused.
     */
    static class AppViewHolder
    {
        public String packageName = "";
        public TextView nameView;
        public TextView groupView;
        public ImageView iconView;
        public CheckBox checkBox;

        public AppViewHolder(View view)
        {
            nameView = (TextView)view.findViewById(R.id.text);
            groupView = (TextView)view.findViewById(R.id.tvGroupName);
            iconView = (ImageView)view.findViewById(R.id.image);
            checkBox = (CheckBox)view.findViewById(R.id.cbHide);

        }
    }

    /**
     * Renders each app row with its icon, label, optional group header and tick box bound to
     * checkedStates.
     */
    class AppListAdapter extends ArrayAdapter<ApplicationInfo>
    {
        Context context;
        int layoutId;
        private final ArrayList<ApplicationInfo> apps;

        public AppListAdapter(Context context, int textViewResourceId, ArrayList<ApplicationInfo> apps)
        {
            super(context, textViewResourceId, apps);
            this.apps = apps;
            this.context = context;
            this.layoutId = textViewResourceId;
        }

        @Override
        public int getCount()
        {
            int count = 0;

            if(apps == null)
            {
                count = 0;
            }
            else
            {
                count = apps.size();
            }

            return count;
        }

        /**
         * Reuses the row's holder when a recycled view is passed in. It resets the label and icon,
         * then fills them from the screen pseudo-entries, the shared icon cache or a background
         * load. Finally it sets the group header and the tick box. Any exception leaves the row
         * partly filled but still returned.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            View itemView = convertView;
            AppViewHolder viewHolder = null;

            if (itemView == null)
            {
                itemView = View.inflate(getContext(), layoutId, null);
                viewHolder = new AppViewHolder(itemView);
                itemView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (AppViewHolder) itemView.getTag();
            }

            try
            {
                final String packageName = apps.get(position).packageName;

                viewHolder.packageName = packageName;
                // Placeholders overwrite whatever a recycled row showed for its previous app until
                // the real label and icon arrive.
                viewHolder.nameView.setText("...");
                viewHolder.iconView.setImageResource(R.drawable.ic_other_apps_large);
                viewHolder.iconView.setVisibility(View.VISIBLE);

                // The ANDROID_SCREEN_ON and ANDROID_SCREEN_OFF entries take their icon from the
                // entry's icon resource and a fixed string label instead of a package lookup.
                boolean isScreenOnFilterPackageName = packageName.equals("ANDROID_SCREEN_ON");
                boolean isScreenOffFilterPackageName = packageName.equals("ANDROID_SCREEN_OFF");

                if (isScreenOnFilterPackageName || isScreenOffFilterPackageName)
                {
                    viewHolder.iconView.setImageResource(apps.get(position).icon);

                    if(isScreenOnFilterPackageName)
                        viewHolder.nameView.setText(getString(R.string.screen_on));
                    else if (isScreenOffFilterPackageName)
                        viewHolder.nameView.setText(getString(R.string.screen_off));
                }
                else
                {
                    if(viewHolder.packageName != null && !viewHolder.packageName.equals(""))
                    {
                        // On a cache hit the icon comes from MainActivity.iconCache and the label
                        // is loaded on the spot.
                        if (MainActivity.iconCache.get(packageName) != null)
                        {
                            Drawable icon = MainActivity.iconCache.get(packageName);
                            viewHolder.iconView.setImageDrawable(icon);

                            String label = AppUtils.loadAppLabel(context, packageName);
                            viewHolder.nameView.setText(label);
                        }
                        else
                        {
                            // Load async
                            try
                            {
                                // On a cache miss the label and icon load on the thread-pool
                                // executor, so several rows can load at once without blocking
                                // scrolling.
                                new AsyncTask<AppViewHolder, Void, Void>()
                                {
                                    public String label = "";
                                    public Drawable icon = null;
                                    public String packageKey = "";
                                    AppViewHolder holder = null;

                                    @Override
                                    protected void onPreExecute()
                                    {
                                        super.onPreExecute();
                                    }

                                    @Override
                                    protected Void doInBackground(AppViewHolder... holders)
                                    {
                                        try
                                        {
                                            if(SelectAppHistoryActivity.this == null) return null;
                                            // Skips the work when the activity is already
                                            // finishing.
                                            if(SelectAppHistoryActivity.this.isFinishing()) return null;

                                            holder = holders[0];
                                            packageKey = holder.packageName;

                                            label = holder.packageName;

                                            label = AppUtils.loadAppLabel(context, packageKey);

                                            if (MainActivity.iconCache.get(packageKey) != null)
                                            {
                                                icon = MainActivity.iconCache.get(packageKey);
                                            }
                                            else
                                            {
                                                // A loaded icon is put into the shared cache so the
                                                // next bind of this package takes the cache path.
                                                icon = AppUtils.loadAppIcon(context, packageKey);

                                                if(icon != null)
                                                    MainActivity.iconCache.put(packageKey, icon);
                                            }
                                        }
                                        catch (Exception ex) { ex.printStackTrace(); }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid)
                                    {
                                        super.onPostExecute(aVoid);

                                        if(holder != null)
                                        {
                                            // The row may have been reused for another package
                                            // while loading; results are applied only if it still
                                            // shows packageKey.
                                            if (holder.packageName.equals(packageKey))
                                            {
                                                if(icon != null)
                                                {
                                                    holder.iconView.setImageDrawable(icon);
                                                    holder.iconView.setVisibility(View.VISIBLE);
                                                }
                                                else
                                                {
                                                    // A package without a loadable icon gets the generic
                                                    // icon.
                                                    holder.iconView.setImageResource(R.drawable.ic_other_apps_large);
                                                    holder.iconView.setVisibility(View.VISIBLE);
                                                }

                                                holder.nameView.setText(label);
                                            }
                                        }
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, viewHolder);
                            }
                            catch(Exception ex) { ex.printStackTrace(); }
                        }
                    }
                    else
                    {
                        // A blank package name gets the default app icon and keeps the "..."
                        // label.
                        viewHolder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                    }
                }

                // Row 0 carries the installed-apps header and row othersIndex the others header.
                // If othersIndex is 0, row 0 keeps the installed-apps header because that branch
                // is checked first.
                if (position == 0)
                {
                    viewHolder.groupView.setText(context.getString(R.string.installed_apps));
                    viewHolder.groupView.setVisibility(View.VISIBLE);
                }
                else if (position == othersIndex)
                {
                    viewHolder.groupView.setText(context.getString(R.string.others));
                    viewHolder.groupView.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.groupView.setVisibility(View.GONE);
                }

                CheckBox cb = viewHolder.checkBox;
                // A recycled checkbox still has the listener from its previous row. Without the
                // flag, setChecked would write this row's state into the old row's index.
                suppressCheckEvents = true;
                cb.setChecked(checkedStates[position]);
                suppressCheckEvents = false;

                // The new listener captures this row's position, so user taps update the matching
                // checkedStates entry.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (!suppressCheckEvents)
                        {
                            Log.d("usageAnalyzer", "CHECKED: " + position);
                            checkedStates[position] = isChecked;
                        }
                    }
                });
            } catch (Exception ex) { }

            return itemView;
        }
    }
}
