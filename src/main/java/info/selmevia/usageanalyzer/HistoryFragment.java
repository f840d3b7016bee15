/*
 * Shows a week of app usage as a list grouped under sticky per-day headers. It has a detail mode
 * with one row per event and a summary mode with one row per app per day. reloadData loads events
 * on a background thread, reverses them, optionally merges and sorts them, and sums per-day
 * totals. It then publishes entries, headers, sections and dayTotals to the fragment fields on the
 * UI thread, where HistoryAdapter reads them to build rows and headers. The toolbar switches mode,
 * toggles lock-time rows and opens the exclusion selector, while a per-row popup adds a package to
 * a ';'-terminated exclusion filter kept in AppSettings.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends Fragment {

    private static final boolean ENABLED = true;
    public static int title = R.string.history;
    public static int icon = R.drawable.ic_history_tab;


    private Context context;
    private View rootView;
    // UI
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private StickyListHeadersListView listView;
    private Toolbar toolbar;
    private View headerView, footerView;


    private HistoryAdapter adapter;

    /**
     * Last value passed to setMenuVisibility; onResume reloads an empty list only while this is
     * true.
     */
    private boolean menuVisible = false;

    /**
     * These stay 0 until initColors runs from onCreateView; getHeaderView colors each day header
     * from redTextColor, lightRedColor, accentColor, accentLightColor and grayColor.
     */
    private int dangerColor = 0;
    private int accentColor = 0;
    private int accentLightColor = 0;
    private int redTextColor = 0;
    private int lightRedColor = 0;
    private int grayColor = 0;

    /**
     * Limit on ';' characters in the exclusion filter without the full app. With the filter
     * "a;b;c;" the count is 3, which already reaches the limit, so the upgrade dialog is shown
     * instead of the confirmation.
     */
    private int maxExclusions = 3;


    /**
     * The one open row menu; showItemMenu dismisses it before building a new one.
     */
    private PopupMenu popupMenu;


    /**
     * Appends the package of entries[position] to the exclusion filter, a string of package names
     * that each end with ';'. Nothing happens for an empty package or one already listed.
     * Otherwise the new filter is saved, the menu count and the list are refreshed, and a toast
     * confirms.
     */
    private void addExclusion(Context context, int position, String label) {
        if (entries != null && context != null) {

            UsageEntry entry = entries.get(position);

            String temp = "";
            if (entry.packageName != null && !entry.packageName.equals("")) {


                // Prefixing ';' lets the first name match like the others: with the filter "a;b;",
                // the test for a checks whether ";a;b;" contains ";a;", which it does, so no
                // duplicate is added. The equals test covers a filter that is one bare name with
                // no ';'.
                if (AppSettings.historyIgnoreFilterDefault.equals(entry.packageName)) {
                    //already exists
                } else if ((";" + AppSettings.historyIgnoreFilterDefault).contains(";" + entry.packageName + ";")) {
                    //already exists
                } else {
                    // An empty filter becomes "pkg;"; otherwise the name goes after the existing
                    // trailing ';', so "a;" plus b gives "a;b;".
                    if (AppSettings.historyIgnoreFilterDefault.equals("")) {
                        temp = entry.packageName + ";";
                    } else {
                        temp = AppSettings.historyIgnoreFilterDefault + entry.packageName + ";";
                    }

                    AppSettings.getInstance(context).setHistoryIgnorePackageFilter(temp);

                    //reload
                    updateToolbarMenu();
                    reloadData();
                    Toast.makeText(context, context.getString(R.string.added_to_exclusion_list), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Per-day sum of duration, keyed by day title. It is replaced as a whole after each load.
     */
    private Hashtable<String, Long> dayTotals = new Hashtable<>();

    /**
     * Wires pull-to-refresh to reloadData and builds the toolbar and list; rootView and context
     * must already be set. setupToolbar runs before setupListView, so its updateTitle call finds
     * headerView still null and skips the column, and the updateTitle calls that follow set it.
     */
    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        setupToolbar();
        setupListView();
        updateTitle();
    }

    /**
     * A tap on the empty view asks MainActivity to check the usage permission, but only while
     * BGService.mainActivityShown is false, the same case in which reloadData publishes an empty
     * list. The listener is set again after every load.
     */
    private void setupEmptyClick() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BGService.mainActivityShown) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        mainActivity.checkUsagePermission();
                    }
                }
            }
        });
    }

    /**
     * accentColor and accentLightColor take a second pair of values when AppSettings.isJapanese is
     * set. This must run before any header is drawn, since the fields start at 0.
     */
    private void initColors() {
        dangerColor = Color.parseColor("#F44336");

        accentColor = Color.parseColor("#558B2F");
        accentLightColor = Color.parseColor("#DCEDC8");
        if (AppSettings.isJapanese) {
            accentColor = Color.parseColor("#0277BD");
            accentLightColor = Color.parseColor("#E1F5FE");
        }
        redTextColor = Color.parseColor("#F44336");
        lightRedColor = Color.parseColor("#FBE9E7");
        grayColor = Color.DKGRAY;


    }

    /**
     * Each call starts a new task on the thread pool, so overlapping calls each publish their own
     * result when they finish. The task's entries, headers, sections and dayTotals fields shadow
     * the fragment's, so the background work never touches what the adapter reads. Only
     * onPostExecute, on the UI thread, swaps them in.
     */
    private void reloadData() {
        try {
            AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                private List<UsageEntry> entries = new ArrayList<>();
                private ArrayList<String> headers = new ArrayList<>();
                private ArrayList<String> sections = new ArrayList<>();
                private Hashtable<String, Long> dayTotals = new Hashtable<>();

                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        // Waits 300 ms before querying; an interruption is only printed and the
                        // load goes on.
                        Thread.sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // When BGService.mainActivityShown is false no query runs, and the task
                        // publishes empty entries and dayTotals along with the empty headers and
                        // sections it started with.
                        if (BGService.mainActivityShown) {
                            String name = "";
                            List<UsageEntry> temp = UsageStatsHelper.getAppsEventsWeek(context, name, true, AppSettings.includeUninstalledAppsDefault, AppSettings.includeSystemAppsDefault);


                            // The list from UsageStatsHelper is reversed before headers are
                            // collected, so headers gets the day titles in the order they are
                            // displayed.
                            if (newestFirst) {
                                Collections.reverse(temp);
                            }

                            //populate headers
                            Hashtable<String, Boolean> titles = new Hashtable<>();
                            for (int i = 0; i != temp.size(); i++) {
                                UsageEntry tempEntry = temp.get(i);
                                if (!titles.containsKey(tempEntry.title)) {
                                    titles.put(tempEntry.title, true);
                                }


                                // headers keeps each distinct day title once, in first-seen order.
                                // getHeaderId returns this index, so all rows of one day share a
                                // header id. Example: titles Mon, Mon, Sun give headers [Mon, Sun]
                                // and ids 0, 0, 1.
                                if (headers.indexOf(tempEntry.title) == -1) {
                                    headers.add(tempEntry.title);
                                }
                            }

                            // In this list duration is in milliseconds: it is summed, formatted
                            // with formatDuration and drawn as a bar. endTime is the point in time
                            // used for formatDateTime and Calendar.
                            if (AppSettings.historyModeNumDefault == HistoryFragment.MODE_SUMMARY) {
                                // composite maps a "title-packageName" key to the first row with
                                // that key; newEntries keeps those first rows in list order.
                                Hashtable<String, UsageEntry> composite = new Hashtable<>();
                                List<UsageEntry> newEntries = new ArrayList<>();
                                if (temp.size() > 0) {
                                    for (int i = 0; i != temp.size(); i++) {
                                        UsageEntry data = temp.get(i);


                                        //check for any dup entry
                                        String id = data.title + "-" + data.packageName;

                                        // A row whose key is already in composite was folded into
                                        // an earlier row and is skipped here, so each day and
                                        // package pair yields a single row.
                                        if (!composite.containsKey(id)) {
                                            composite.put(id, data);
                                            newEntries.add(data);

                                            // Scans forward only while the day title stays the
                                            // same, so merging relies on one day's rows being
                                            // adjacent in temp. Each later row of the same package
                                            // is folded into the first one, whose duration and
                                            // count grow in place. Example: two rows for one
                                            // package on one day, with duration 60000 and 30000
                                            // and count 1 each, become one row of 90000 with count
                                            // 2.
                                            for (int j = i + 1; j != temp.size(); j++) {
                                                UsageEntry next = temp.get(j);

                                                if (!next.title.equals(data.title)) {
                                                    break;
                                                } else {
                                                    //same day, check package
                                                    if (data.packageName.equals(next.packageName)) {
                                                        //same package

                                                        data.duration += next.duration;
                                                        data.count += next.count;
                                                        composite.put(id, data);
                                                    }


                                                }

                                            }


                                        }

                                    }
                                }
                                // Rows of the same day sort by merged duration, longest first,
                                // then by package name. Rows of different days sort by endTime,
                                // latest first. Example: on one day, a row of 90000 ms comes
                                // before a row of 60000 ms, and ties fall back to alphabetical
                                // package order.
                                try {
                                    //sort it by duration
                                    Collections.sort(newEntries, new Comparator<UsageEntry>() {
                                        @Override
                                        public int compare(UsageEntry o1, UsageEntry o2) {

                                            if (o1.title.equals(o2.title)) {
                                                if (o1.duration > o2.duration) {
                                                    return -1;
                                                } else if (o1.duration < o2.duration) {
                                                    return 1;
                                                } else {
                                                    return o1.packageName.compareTo(o2.packageName);
                                                }
                                            } else {
                                                if (o1.endTime > o2.endTime) {
                                                    return -1;
                                                } else if (o1.endTime < o2.endTime) {
                                                    return 1;
                                                } else {
                                                    return o1.packageName.compareTo(o2.packageName);
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // From here on the merged summary rows replace the event list for
                                // sections, entries and the day totals.
                                temp = newEntries;
                            }


                            // sections gets one "title label" string per row, in row order, so it
                            // can hold repeats; the adapter's section methods match rows against
                            // these strings.
                            ArrayList<String> tempHeaders = new ArrayList<>();
                            ArrayList<Long> tempData = new ArrayList<>();
                            for (int i = 0; i != temp.size(); i++) {
                                tempHeaders.add(temp.get(i).title + " " + temp.get(i).label);
                                tempData.add(temp.get(i).duration);
                            }
                            sections = tempHeaders;

                            entries = temp;


                            //how much time the user used each day
                            dayTotals.clear();
                            // Sums duration per day title. Example: rows of 30 and 90 minutes on
                            // one day give 120 minutes. That total is shown in the day header and
                            // counts as 100% for the summary bars.
                            for (int i = 0; i != entries.size(); i++) {
                                UsageEntry entry = temp.get(i);
                                String day = entry.title;
                                if (dayTotals.containsKey(day)) {
                                    long newTotal = dayTotals.get(day) + entry.duration;
                                    dayTotals.put(day, newTotal);
                                } else {
                                    dayTotals.put(day, entry.duration);
                                }
                            }

                        } else {
                            // New empty collections are built so nothing from an earlier load is
                            // published.
                            entries = new ArrayList<>();
                            dayTotals = new Hashtable<>();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return null;
                }

                // Runs on the UI thread before doInBackground: the list is disabled and the
                // refresh spinner and loading text are shown until onPostExecute replaces them.
                @Override
                protected void onPreExecute() {

                    listView.setEnabled(false);
                    refreshLayout.setRefreshing(true);
                    emptyView.setText(getActivity().getString(R.string.loading));

                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    try {
                        listView.setEnabled(true);

                        Activity activity = getActivity();
                        // Results are dropped when the activity is gone or finishing. The progress
                        // bar is still hidden in the finally block, and the empty text is still
                        // set below.
                        if (activity != null && !activity.isFinishing()) {
                            HistoryFragment.this.headers = headers;
                            HistoryFragment.this.sections = sections;

                            HistoryFragment.this.entries = entries;
                            HistoryFragment.this.dayTotals = dayTotals;

                            if (adapter != null) {
                                // notifyDataSetChanged makes the adapter re-read the fields just
                                // replaced; the selection then goes back to the top row.
                                adapter.notifyDataSetChanged();
                            }

                            refreshLayout.setRefreshing(false);

                            listView.setSelection(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    try {
                        if (emptyView != null && context != null) {
                            // Replaces the loading text from onPreExecute, so an empty result
                            // reads as no history.
                            emptyView.setText(context.getString(R.string.no_history));
                        }
                        setupEmptyClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onPostExecute(aVoid);
                }
            };
            // THREAD_POOL_EXECUTOR lets this load run beside other AsyncTasks, such as the icon
            // tasks from getView, instead of queueing behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds entries to rows, heads each day with a sticky header built from headers and dayTotals,
     * and indexes rows through sections for fast scrolling. It reads the fragment's fields
     * directly, so it must run on the UI thread where reloadData publishes them.
     */
    class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
        Context context;
        int layoutResourceId;

        public HistoryAdapter(Context context, int layoutResourceId) {
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public UsageEntry getItem(int position) {
            return entries.get(position);

        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return (entries == null) ? 0 : entries.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private float getRowHeight(Context context, long value) {

            //40dp = 1hour
            float result = (float) (value / 1000.0 / 60.0 / 60.0 * 40.0);
            float minimum = 20.0f;

            result = AppUtils.dpToPx(context, result);
            minimum = AppUtils.dpToPx(context, minimum);
            if (result < minimum) {
                result = minimum;
            }
            return result;
        }

        /**
         * Sets every part of a row on each call, because a recycled row keeps whatever its last
         * binding set. RowHolder caches the row's views in its tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            View row = convertView;
            RowHolder holder = null;

            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new RowHolder(row);
                row.setTag(holder);

            } else {
                holder = (RowHolder) row.getTag();
            }


            // A recycled row may have been hidden by an earlier screen-event binding, so it is
            // made visible before the checks below decide again.
            holder.holderLayout.setVisibility(View.VISIBLE);//reset

            final UsageEntry entry = entries.get(position);
            AppInfo2 ai = AppUtils.getAppInfo(context, entry.packageName);
            holder.packageName = entry.packageName;

            String appNameText = "";

            //check if it's a lock or unlock event
            boolean isScreenOn = false;
            boolean isScreenOff = false;

            // In detail mode both screen event rows use the device-locked label and the screen-off
            // icon; summary mode keeps separate on and off labels and icons.
            String screenOnName = getString(R.string.screen_on);
            String screenOffName = getString(R.string.screen_off);
            Drawable screenOnIcon = context.getDrawable(R.drawable.ic_screen_on);
            Drawable screenOffIcon = context.getDrawable(R.drawable.ic_screen_off);
            if (AppSettings.historyModeNumDefault == MODE_DETAIL) {
                screenOnName = getString(R.string.device_locked);
                screenOffName = getString(R.string.device_locked);
                screenOnIcon = context.getDrawable(R.drawable.ic_screen_off);
                screenOffIcon = context.getDrawable(R.drawable.ic_screen_off);
            }
            // The two pseudo packages stand for screen events and have no app info. A new AppInfo2
            // is built whose appName field carries the display label, and that label is what
            // appNameView shows.
            if (entry.packageName.equals("ANDROID_SCREEN_ON")) {

                appNameText = "ANDROID_SCREEN_ON";
                isScreenOn = true;

                ai = new AppInfo2();
                ai.appName = screenOnName;
                ai.packageName = appNameText;
                ai.icon = screenOnIcon;
            } else if (entry.packageName.equals("ANDROID_SCREEN_OFF")) {

                appNameText = "ANDROID_SCREEN_OFF";
                isScreenOff = true;

                ai = new AppInfo2();
                ai.appName = screenOffName;
                ai.packageName = appNameText;
                ai.icon = screenOffIcon;
            }


            // In summary mode the splitter shows only on screen-off rows. In detail mode screen
            // event rows get gray name and time text, and app rows get black.
            if (AppSettings.historyModeNumDefault == MODE_SUMMARY) {
                if (isScreenOff) {
                    holder.splitter.setVisibility(View.VISIBLE);
                } else {
                    holder.splitter.setVisibility(View.GONE);
                }
                holder.appNameView.setTextColor(Color.BLACK);
            } else {
                holder.splitter.setVisibility(View.GONE);


                if (isScreenOn || isScreenOff) {
                    holder.appNameView.setTextColor(Color.GRAY);
                    holder.dateView.setTextColor(Color.GRAY);
                } else {
                    holder.appNameView.setTextColor(Color.BLACK);
                    holder.dateView.setTextColor(Color.BLACK);
                }
            }

            // Screen event rows get a fixed tint and all other rows a transparent background, so a
            // recycled row never keeps the tint.
            if (isScreenOn || isScreenOff) {
                holder.holderLayout.setBackgroundColor(Color.parseColor("#88EFEBE9"));
            } else {

                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
            }


            entry.event.getTimeStamp();
            // The time shown is the row's startTime, formatted as an abbreviated clock time.
            long dt = entry.startTime;
            String dateStr = DateUtils.formatDateTime(context, dt, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);

            // Without app info the row shows only the raw package name and the default icon.
            if (ai != null) {

                if (ai.appName != null) {

                    holder.appNameView.setText(ai.appName);
                } else {

                    // App info without a name falls back to "UID" followed by its uid.
                    holder.appNameView.setText("UID " + ai.uid);
                }
                holder.dateView.setText(dateStr);

                // Summary rows hide the time and show the share bar and the merged event count,
                // for example "(2)" after two events were folded together.
                if (AppSettings.historyModeNumDefault == MODE_SUMMARY) {
                    holder.dateView.setVisibility(View.GONE);
                    holder.regularBar.setVisibility(View.VISIBLE);

                    holder.appNameView.setText(ai.appName);
                    holder.accessCountView.setText("(" + entry.count + ")");
                    holder.accessCountView.setVisibility(View.VISIBLE);


                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.regularBar.setVisibility(View.GONE);
                    holder.accessCountView.setVisibility(View.GONE);

                }

                String usage = AppUtils.formatDuration(context, entry.duration);

                // Drops a leading "00:", so a formatted value such as "00:05:30" shows as "05:30".
                if (usage.startsWith("00:")) {
                    usage = usage.substring(3);
                }

                if (AppSettings.historyModeNumDefault == MODE_SUMMARY) {


                    int progress = 0;
                    // The bar shows this row's share of its day's total as a truncated percent.
                    // Example: 30 minutes of a 120-minute day gives 25. A zero total leaves the
                    // bar at 0.
                    long totalTime = dayTotals.get(entries.get(position).title);
                    if (totalTime != 0) {
                        double v = (double) entry.duration / (double) totalTime * 100.0f;
                        progress = (int) v;
                    }
                    holder.regularBar.setProgress(progress);
                    holder.regularBar.setRotation(180);//adjust to the starting from right hand side

                }
                holder.durationView.setText(usage);


                //icon
                if (ai.icon != null) {
                    holder.iconView.setImageDrawable(ai.icon);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                }
                // Screen event rows: summary mode shows them with an empty duration only when lock
                // time display is on. In detail mode, a screen-on row followed by a screen-off row
                // shows the span between the two events, and screen-off rows are hidden, so each
                // pair reads as one line. Any exception hides the row.
                if (isScreenOn || isScreenOff) {
                    try {
                        if (AppSettings.historyModeNumDefault == MODE_SUMMARY) {
                            if (AppSettings.showLockingTimeDefault) {
                                holder.durationView.setText("");
                                holder.holderLayout.setVisibility(View.VISIBLE);
                            } else {
                                holder.holderLayout.setVisibility(View.GONE);
                            }
                        } else {
                            //detail
                            if (AppSettings.showLockingTimeDefault) {

                                // The last row has no next row, so it is not paired and only
                                // clears its duration.
                                if (isScreenOn && (position != entries.size() - 1)) {
                                    UsageEntry nextEntry = entries.get(position + 1);
                                    if (nextEntry.packageName.equals("ANDROID_SCREEN_OFF")) {

                                        // The result is positive only when the screen-on row's
                                        // endTime is later than the following screen-off row's,
                                        // as in a newest-first list. Example: off at 10:00 and on
                                        // at 10:30 give 30 minutes, shown as "10:00 → 10:30".
                                        long duration = entry.endTime - nextEntry.endTime;

                                        String screenOnTime = DateUtils.formatDateTime(context, entry.endTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
                                        String screenOffTime = DateUtils.formatDateTime(context, nextEntry.endTime, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);

                                        String durationText = AppUtils.formatDuration(context, duration);
                                        AppUtils.setHtmlText(holder.durationView, "<font color=" + "#cccccc" + ">" + durationText + "</font>");

                                        AppUtils.setHtmlText(holder.appNameView, "<font color=" + "#cccccc" + ">" + screenOffTime + " <b>→</b> " + screenOnTime + "</font>");
                                        holder.dateView.setText("");
                                    } else {
                                        holder.durationView.setText("");
                                    }
                                    holder.holderLayout.setVisibility(View.VISIBLE);
                                } else if (isScreenOff) {
                                    holder.durationView.setText("");
                                    holder.holderLayout.setVisibility(View.GONE);
                                }
                            } else {
                                holder.holderLayout.setVisibility(View.GONE);
                            }
                        }


                        // Screen event rows never show the share bar.
                        holder.regularBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        holder.holderLayout.setVisibility(View.GONE);
                    }
                } else {

                    // For app rows the icon from ai is shown first. A background task then loads
                    // the icon by package name, trying MainActivity.iconCache before
                    // AppUtils.getAppIcon and caching only non-null results.
                    if (holder.packageName != null && !holder.packageName.equals("")) {

                        // load the app icon off the UI thread, using the shared cache
                        try {
                            AsyncTask<RowHolder, Void, Void> task = new AsyncTask<RowHolder, Void, Void>() {

                                public Drawable loadedIcon = null;
                                public String loadedPackage = "";
                                RowHolder target = null;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }

                                @Override
                                protected Void doInBackground(RowHolder... params) {
                                    try {
                                        // When the activity is gone or finishing, target stays
                                        // null and onPostExecute does nothing.
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            target = params[0];
                                            loadedPackage = target.packageName;

                                            if (MainActivity.iconCache.get(loadedPackage) != null) {
                                                loadedIcon = MainActivity.iconCache.get(loadedPackage);
                                            } else {
                                                loadedIcon = AppUtils.getAppIcon(context, loadedPackage);
                                                if (loadedIcon != null) {
                                                    MainActivity.iconCache.put(loadedPackage, loadedIcon);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    // The holder may have been rebound to another package while
                                    // the task ran. Comparing its current packageName with the
                                    // loaded one keeps a stale icon off a recycled row. A missing
                                    // icon leaves the view invisible.
                                    if (target != null && target.packageName.equals(loadedPackage)) {


                                        if (loadedIcon != null) {
                                            target.iconView.setImageDrawable(loadedIcon);
                                            target.iconView.setVisibility(View.VISIBLE);
                                        } else {
                                            target.iconView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            };

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        holder.appNameView.setText(entry.packageName);
                        //icon
                        holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                    }

                }


            } else {
                holder.appNameView.setText(entry.packageName);
                //icon
                holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
            }

            return row;
        }

        //===========ListHeader Section===============
        @Override
        public long getHeaderId(int position) {
            // Rows of one day share the index of their title in headers; a title that is not in
            // headers gives -1.
            String date = entries.get(position).title;
            return headers.indexOf(date);
        }

        /**
         * A negative section maps to the first row. Otherwise this returns the first row whose
         * "title label" string equals sections[section], or 0 if none matches.
         */
        @Override
        public int getPositionForSection(int section) {
            if (section < 0) {
                return 0;
            }
            String date = sections.get(section);
            for (int i = 0; i != entries.size(); i++) {
                String day = entries.get(i).title + " " + entries.get(i).label;
                if (day.equals(date)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // sections holds the same untrimmed "title label" strings, one per row.
            String date = entries.get(position).title + " " + entries.get(position).label;
            // indexOf returns the first occurrence, which is the index of the first row with this
            // string, so rows with equal strings share one section.
            return sections.indexOf(date);
        }

        @Override
        public Object[] getSections() {
            return sections.toArray();
        }

        /**
         * Builds the sticky header for the row's day. It colors the header by the weekday of that
         * row's endTime and shows the day's total from dayTotals. A title missing from dayTotals
         * hides the usage text instead of showing zero.
         */
        @Override
        public View getHeaderView(final int position, View convertView, ViewGroup parent) {
            HeaderHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.history_float_header, null);

                holder = new HeaderHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            if (!entries.get(position).title.equals("")) {
                holder.dateView.setText(entries.get(position).title);
            }

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(entries.get(position).endTime);
            // DAY_OF_WEEK is 1 for Sunday and 7 for Saturday. It is read from the row's endTime
            // in the default time zone.
            int day = c.get(Calendar.DAY_OF_WEEK);

            if (day == 1) {
                //sunday, red background
                holder.dateView.setTextColor(redTextColor);
                holder.groupLayout.setBackgroundColor(lightRedColor);
                holder.usageView.setTextColor(redTextColor);
            } else if (day == 7) {
                // saturday
                holder.dateView.setTextColor(accentColor);
                holder.groupLayout.setBackgroundColor(accentLightColor);
                holder.usageView.setTextColor(accentColor);
            } else {
                holder.dateView.setTextColor(grayColor);
                holder.groupLayout.setBackgroundColor(Color.LTGRAY);
                holder.usageView.setTextColor(grayColor);
            }

            //how long the user used each day
            if (dayTotals.containsKey(entries.get(position).title)) {
                long totalTime = dayTotals.get(entries.get(position).title);
                String formatted = AppUtils.formatDuration(context, totalTime);
                holder.usageView.setText(formatted);
                holder.usageView.setVisibility(View.VISIBLE);
            } else {
                holder.usageView.setText("");
                holder.usageView.setVisibility(View.GONE);
            }

            String date = entries.get(position).title;
            holder.dateView.setText(date);

            return convertView;
        }

    }

    /**
     * Caches the header's date, usage and background views in the header view's tag.
     */
    static class HeaderHolder {
        public TextView dateView, usageView;

        public LinearLayout groupLayout;

        public HeaderHolder(View convertView) {
            dateView = (TextView) convertView.findViewById(R.id.tvGroupDate);
            usageView = (TextView) convertView.findViewById(R.id.tvUse);
            groupLayout = (LinearLayout) convertView.findViewById(R.id.groupLayout);
        }
    }

    /**
     * Caches a row's views. packageName records which package the row was last bound to, and the
     * icon task reads it to detect recycling.
     */
    static class RowHolder {
        public String packageName = "";
        public TextView dateView, durationView, appNameView;
        public ImageView iconView;

        public ProgressBar summaryBar, regularBar;

        public TextView accessCountView;

        public View splitter;

        public LinearLayout holderLayout;

        public RowHolder(View row) {
            dateView = (TextView) row.findViewById(R.id.tvDate);
            durationView = (TextView) row.findViewById(R.id.tvDuration);
            appNameView = (TextView) row.findViewById(R.id.tvAppName);
            iconView = (ImageView) row.findViewById(R.id.image);

            summaryBar = (ProgressBar) row.findViewById(R.id.rowProgressBarSummary);
            regularBar = (ProgressBar) row.findViewById(R.id.rowProgressBarRegular);
            accessCountView = (TextView) row.findViewById(R.id.tvNumAccess);

            splitter = row.findViewById(R.id.splitter);


            holderLayout = (LinearLayout) row.findViewById(R.id.holderLayout);
        }
    }

    /**
     * These three fields and dayTotals are replaced together in reloadData's onPostExecute and
     * read by HistoryAdapter. headers holds distinct day titles, and sections holds one "title
     * label" string per row.
     */
    private List<UsageEntry> entries = new ArrayList<>();
    private ArrayList<String> headers = new ArrayList<>();

    private ArrayList<String> sections = new ArrayList<>();


    public void onTabShown() {
    }

    /**
     * Loads only when there is nothing to show, that is when entries is null or empty.
     */
    public void reloadIfEmpty() {
        try {
            if (entries == null) {
                reloadData();
            } else if (entries.size() == 0) {
                reloadData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reloadLayout() {
        reloadData();
    }


    public void onTabHidden() {

    }


    /**
     * Values of AppSettings.historyModeNumDefault: detail lists each event, and summary shows one
     * merged row per app and day.
     */
    public static final int MODE_DETAIL = 0;
    public static final int MODE_SUMMARY = 1;
    /**
     * While this is true, reloadData reverses the list from UsageStatsHelper before grouping it.
     */
    private boolean newestFirst = true;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code openAppSelector uses, so coming back from the exclusion
        // selector reloads the list.
        if (requestCode == 1001) {
            reloadData();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // context, the color fields and rootView are set in this order before initViews, which
        // looks up views in rootView and reads context.
        context = getActivity();

        initColors();

        View result = inflater.inflate(R.layout.fragment_history, container, false);


        rootView = result;


        initViews();


        return result;
    }

    private void initState() {


    }

    @Override
    public void onResume() {
        super.onResume();
        // setupToolbar clears and re-inflates the menu, so calling it on every resume refreshes
        // the check states and the exclusion count without duplicating items. The list then
        // reloads only while it is visible and empty.
        setupToolbar();
        if (menuVisible) {
            if (entries == null) {
                reloadData();
            } else if (entries.size() == 0) {
                reloadData();
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        // Only a non-null, empty list that becomes visible triggers a reload here.
        if (null != entries && menuVisible && entries.size() == 0) {
            reloadData();
        }
    }

    public static HistoryFragment newInstance() {

        Bundle args = new Bundle();

        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupListView() {
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        listView = (StickyListHeadersListView) rootView.findViewById(R.id.lvHistory);
        // setEmptyView makes the list show emptyView whenever the adapter has no rows.
        listView.setEmptyView(emptyView);

        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.history_header, null);
        updateTitle();
        listView.addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.dummy_footer, null);
        listView.addFooterView(footerView);


        adapter = new HistoryAdapter(context, R.layout.event_history_list_row);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // Click positions count the header view added above the rows, so the header
                    // count is subtracted to index entries. With one header, list position 3 is
                    // entries index 2.
                    position -= listView.getHeaderViewsCount();
                    showItemMenu(context, view, position);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Brings the inflated menu in line with the settings: visibility of the locking item,
     * exclusion count in its title, the checked mode item and the lock-time check. Does nothing
     * until setupToolbar has found the toolbar.
     */
    private void updateToolbarMenu() {

        if (toolbar != null) {
            MenuItem item_exclusion = toolbar.getMenu().findItem(R.id.action_exclusion_list_history);
            MenuItem item_detail = toolbar.getMenu().findItem(R.id.action_mode_history_detail_list);
            MenuItem item_summary = toolbar.getMenu().findItem(R.id.action_mode_history_summary_list);
            MenuItem item_locking = toolbar.getMenu().findItem(R.id.action_locking);

            if (AppUtils.hasLockingSupport()) {
                item_locking.setVisible(true);
            } else {
                item_locking.setVisible(false);
            }

            try {
                // The count is the number of pieces after splitting on ';'. split drops trailing
                // empty pieces, so "a;b;" shows (2). A filter with no ';' shows (0), and any
                // exception also falls back to (0).
                if (AppSettings.historyIgnoreFilterDefault.contains(";")) {
                    String[] split = AppSettings.historyIgnoreFilterDefault.split(";");
                    item_exclusion.setTitle(context.getString(R.string.exclusion_list_history) + "   (" + split.length + ")");
                } else {
                    item_exclusion.setTitle(context.getString(R.string.exclusion_list_history) + "   (0)");
                }
            } catch (Exception e) {
                item_exclusion.setTitle(context.getString(R.string.exclusion_list_history) + "   (0)");
            }

            //restore
            switch (AppSettings.historyModeNumDefault) {
                case MODE_DETAIL:
                    item_detail.setChecked(true);
                    break;

                case MODE_SUMMARY:
                    item_summary.setChecked(true);
                    break;
                default:
                    break;
            }

            item_locking.setChecked(AppSettings.getInstance(context).isShowLockingTimeInHistory());
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        // Clearing before inflating keeps repeated calls from adding a second copy of the menu
        // items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.history_list_menu);
        updateTitle();

        updateToolbarMenu();


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Menu actions work only while BGService.mainActivityShown is true; otherwise
                // clicks are ignored.
                if (BGService.mainActivityShown) {
                    switch (id) {

                        case R.id.action_exclusion_list_history:
                            openAppSelector();
                            break;


                        case R.id.action_locking:

                            // A checkable toolbar item does not flip its own state when clicked,
                            // so it is toggled here, then saved and applied through a reload.
                            item.setChecked(!item.isChecked());

                            AppSettings.getInstance(context).setShowLockingTimeInHistory(item.isChecked());

                            reloadData();
                            break;


                        case R.id.action_mode_history_detail_list:
                            setDetailMode();
                            refreshMenu();
                            break;


                        case R.id.action_mode_history_summary_list:
                            setSummaryMode();
                            refreshMenu();
                            break;
                    }
                }
                return false;
            }
        });
        refreshMenu();
    }

    /**
     * In summary mode the start column in the list header is hidden but keeps its space, and the
     * toolbar title gets the current mode's name appended.
     */
    private void updateTitle() {
        if (headerView != null) {
            // the start column is hidden in summary mode
            if (AppSettings.historyModeNumDefault == MODE_SUMMARY) {
                headerView.findViewById(R.id.tvStart).setVisibility(View.INVISIBLE);
            } else {
                headerView.findViewById(R.id.tvStart).setVisibility(View.VISIBLE);
            }
        }
        if (toolbar != null) {
            if (AppSettings.historyModeNumDefault == MODE_SUMMARY) {
                toolbar.setTitle(context.getString(R.string.history) + " (" + context.getString(R.string.action_mode_history_summary_list)
                        + ")");
            } else {
                toolbar.setTitle(context.getString(R.string.history) + " (" + context.getString(R.string.action_mode_history_detail_list)
                        + ")");
            }
        }
    }

    private void refreshMenu() {
    }


    /**
     * Saves the mode, then updates the menu checks and the title before reloading, so rows are
     * rebuilt for the chosen mode. Does nothing before onCreateView has set context.
     */
    private void setDetailMode() {
        if (context != null) {
            AppSettings.getInstance(context).setHistoryModeNum(MODE_DETAIL);
            updateToolbarMenu();

            updateTitle();

            reloadData();
        }
    }


    /**
     * Same steps as setDetailMode, with MODE_SUMMARY.
     */
    private void setSummaryMode() {
        if (context != null) {
            AppSettings.getInstance(context).setHistoryModeNum(MODE_SUMMARY);
            updateToolbarMenu();

            updateTitle();

            reloadData();
        }
    }

    /**
     * Asks for confirmation before adding the row's package to the exclusion list. The message is
     * the app label, or the screen-on or screen-off text for the pseudo packages. OK calls
     * addExclusion with the same position, and Cancel does nothing.
     */
    private void showExclusionDialog(final Context context, int position) {

        if (entries == null || context == null) {
            return;
        }

        UsageEntry entry = entries.get(position);

        if (entry == null || entry.packageName.equals("")) {
            return;
        }

        String title = context.getString(R.string.action_exclusion_list_history);
        String message = AppUtils.getAppLabel(context, entry.packageName);

        if (entry.packageName.equals("ANDROID_SCREEN_ON")) {
            message = getString(R.string.screen_on);
        } else if (entry.packageName.equals("ANDROID_SCREEN_OFF")) {
            message = getString(R.string.screen_off);
        }
        String positiveBtn = context.getString(R.string.ok);
        String negativeBtn = context.getString(R.string.cancel);

        final String finalMessage = message;
        final int finalPosition = position;
        AppUtils.showConfirmDialog(context, title, finalMessage, positiveBtn, negativeBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addExclusion(context, finalPosition, finalMessage);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }


    /**
     * Opens the exclusion selector with request code 1001; onActivityResult reloads when that code
     * comes back.
     */
    private void openAppSelector() {
        if (context != null) {

            Intent intent = new Intent();
            intent.setClass(context, SelectAppHistoryActivity.class);
            startActivityForResultChecked(this, intent, 1001);
        }
    }

    private void openAppDetails(int position) {
        // A position outside entries, or any other failure, is only printed.
        try {
            UsageEntry entry = entries.get(position);
            // An uninstalled app gets a toast instead of the summary. The summary receives
            // duration as the item's total time, along with the whole entries list.
            if (AppUtils.isAppInstalled(entry.packageName, context)) {
                AppUsageItem item = new AppUsageItem();
                item.usageTime = entry.duration;
                item.packageName = entry.packageName;
                AppTimeFragment.openAppSummary(context, item, false, entries);

            } else {
                Toast.makeText(context, context.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows a popup at the row's app name with a details action and an add-to-exclusion action.
     * Details needs a non-empty package, and exclusion also needs the package to be absent from
     * the filter. For the screen pseudo packages, details is disabled and exclusion hidden. The
     * position must already be relative to entries, as the click listener makes it.
     */
    public void showItemMenu(final Context context, final View view, final int position) {

        if (context != null && view != null && entries != null) {
            try {

                // Only one row menu is open at a time, so any earlier popup is dismissed first.
                if (popupMenu != null) {
                    popupMenu.dismiss();
                    popupMenu = null;
                }

                UsageEntry entry = entries.get(position);
                final String _packageName = entry.packageName;

                popupMenu = new PopupMenu(context, view.findViewById(R.id.tvAppName));

                //Inflating the Popup using xml file
                popupMenu.getMenuInflater()
                        .inflate(R.menu.history_item_menu, popupMenu.getMenu());

                MenuItem item_details = popupMenu.getMenu().findItem(R.id.action_details);
                MenuItem item_exclusion = popupMenu.getMenu().findItem(R.id.action_add_exclusion);

                // True for a lone name equal to the whole filter or for a whole ';'-ended entry.
                // This is the same test addExclusion uses to skip duplicates.
                boolean hasInExclusionList = AppSettings.historyIgnoreFilterDefault.equals(_packageName);
                if ((";" + AppSettings.historyIgnoreFilterDefault).contains(";" + _packageName + ";")) {
                    hasInExclusionList = true;
                }
                if (_packageName != null && !_packageName.equals("")) {
                    item_details.setEnabled(true);
                    if (!hasInExclusionList) {
                        item_exclusion.setEnabled(true);
                    } else {
                        item_exclusion.setEnabled(false);
                    }
                } else {
                    item_details.setEnabled(false);
                    item_exclusion.setEnabled(false);
                }

                if (_packageName.equals("ANDROID_SCREEN_ON") || _packageName.equals("ANDROID_SCREEN_OFF")) {
                    item_details.setEnabled(false);
                    item_exclusion.setVisible(false);
                }


                //registering popup with OnMenuItemClickListener
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {


                        switch (item.getItemId()) {
                            case R.id.action_details:
                                openAppDetails(position);
                                return true;


                            case R.id.action_add_exclusion:


                                // the free version allows only a limited number of exclusions
                                if (!AppSettings.buyFullAppDefault) {
                                    String text = AppSettings.historyIgnoreFilterDefault;
                                    // Each listed package ends with ';', so the number of ';' is
                                    // the number of exclusions. At maxExclusions or more, the
                                    // upgrade dialog replaces the confirmation. With the full app
                                    // this count is not checked.
                                    if (text != null && AppUtils.countChar(text, ';') >= maxExclusions) {

                                        showExclusionLimitDialog();
                                        return true;
                                    }
                                }

                                showExclusionDialog(context, position);

                                return true;

                        }
                        return false;
                    }
                });

                popupMenu.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shown when the free exclusion limit is reached; OK opens UpgradeActivity and Cancel does
     * nothing.
     */
    private void showExclusionLimitDialog() {
        String title = context.getString(R.string.upgrade);
        String msg = context.getString(R.string.upgrade_max_exclusion);
        String positiveBtn = context.getString(R.string.ok);
        String negativeBtn = context.getString(R.string.cancel);

        DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, UpgradeActivity.class);
                    startActivityChecked(HistoryFragment.this, intent);
                }
            }
        };
        DialogInterface.OnClickListener nListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        AppUtils.showConfirmDialog(context, title, msg, positiveBtn, negativeBtn, pListener, nListener);

    }

    // logs the call and skips a null intent
    public static void startActivityChecked(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        fragment.startActivity(intent);
    }

    // logs the call and skips a null intent
    public static void startActivityForResultChecked(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }

        // The result comes back to the fragment's onActivityResult with this requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }
}
