/*
 * Lists every installed package by first install time, newest first, with rows grouped under
 * sticky headers that share one formatted time label. reload runs an AsyncTask. Its background
 * step reads PackageManager and builds and sorts the rows and the header and section lists.
 * onPostExecute swaps these into the fragment fields on the UI thread and notifies the adapter.
 * HistoryAdapter reads those fields directly and resolves names and icons per row, loading icons
 * off the UI thread through the shared MainActivity.iconCache. Loading starts from
 * setMenuVisibility or onCreateView while the list is empty, and again on each swipe to refresh.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class InstallHistoryFragment extends Fragment {


    public static int installIconRes = R.drawable.ic_install;
    public static int installTitleRes = R.string.install;

    /**
     * Set from getActivity in onCreateView. reload returns early while it is still null.
     */
    private Context context;
    private View rootView;

    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private Toolbar toolbar;

    private StickyListHeadersListView listView;
    private HistoryAdapter adapter;
    private TextView emptyText;
    /**
     * headerKeys is searched by label in getHeaderId; sectionTitles by "label className" in
     * getSectionForPosition.
     */
    private ArrayList<String> headerKeys = new ArrayList<String>();
    private ArrayList<String> sectionTitles = new ArrayList<String>();
    private View footerView;
    private View headerView;
    /**
     * Last value passed to setMenuVisibility. onCreateView reads it to start a load that an
     * earlier call could not run.
     */
    private boolean menuVisible = false;
    /**
     * Replaced as a whole in onPostExecute, never changed in place. Adapter positions are indices
     * into it.
     */
    private List<UsageInfo> items = new ArrayList<UsageInfo>();

    /**
     * Needs rootView already inflated. setupList must run before any reload, because reload uses
     * listView, emptyText and adapter.
     */
    private void setupViews(){
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe starts a full reload. onPreExecute keeps the refresh indicator on until
                // onPostExecute clears it.
                reload();
            }
        });

        setupToolbar();
        setupList();
    }

    public InstallHistoryFragment() {

    }

    private void prepare(){

    }

    /**
     * One row per installed package at its first install time, newest first. Rows of one day share
     * a label, which is the sticky header; the lists are handed over in onPostExecute.
     */
    private void reload(){
        // Before onCreateView the context is null, so an early setMenuVisibility call stops here
        // and onCreateView runs the load later.
        if (context == null) {
            return;
        }
        try {
            AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                // The task builds its own lists and hands them over only in onPostExecute, so the
                // adapter never reads a list still being filled on the worker thread.
                private List<UsageInfo> rows = new ArrayList<UsageInfo>();
                private ArrayList<String> headers = new ArrayList<String>();
                private ArrayList<String> sections = new ArrayList<String>();

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The list stays disabled until onPostExecute enables it again, even if the
                    // activity is finishing by then.
                    listView.setEnabled(false);
                    refreshLayout.setRefreshing(true);
                    emptyText.setText(context.getString(R.string.loading));
                }

                @Override
                protected Void doInBackground(Integer... params) {
                    try {
                        // Flags 0 asks for no extra package details; only packageName and
                        // firstInstallTime are read.
                        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                        for (PackageInfo pi : packages) {
                            UsageInfo info = new UsageInfo();
                            info.appName = pi.packageName;
                            // The install time goes into lastTimeUsed, so the sort and the row's
                            // time text both use it. appName holds the package name, and getView
                            // resolves the display name from it.
                            info.lastTimeUsed = pi.firstInstallTime;
                            info.label = AppUtils.formatEventTime(context, pi.firstInstallTime);
                            rows.add(info);
                        }

                        Collections.sort(rows, new Comparator<UsageInfo>() {
                            @Override
                            public int compare(UsageInfo o1, UsageInfo o2) {
                                // Sorts in descending order by comparing rather than subtracting,
                                // so large millisecond values cannot overflow an int. Times 200
                                // and 100 put 200 first.
                                return o1.lastTimeUsed > o2.lastTimeUsed ? -1 : o1.lastTimeUsed < o2.lastTimeUsed ? 1 : 0;
                            }
                        });

                        for (UsageInfo info : rows) {
                            // headers keeps labels in first-seen order. After the sort, header ids
                            // rise down the list: labels A, A, B give ids 0, 0, 1.
                            if (headers.indexOf(info.label) == -1) {
                                headers.add(info.label);
                            }
                            // sections gets one entry per row, even when labels repeat.
                            sections.add(info.label + " " + info.className);
                        }
                    } catch (Exception e) {
                        // On an exception the lists keep whatever was built so far, and
                        // onPostExecute still publishes them.
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    try {
                        listView.setEnabled(true);
                        // The lists are swapped in only while the activity is alive. The
                        // indicator, progress bar and empty text are reset either way.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            items = rows;
                            headerKeys = headers;
                            sectionTitles = sections;
                            adapter.notifyDataSetChanged();
                        }
                        refreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        // This text shows only while the adapter is empty, because emptyText is
                        // the list's empty view.
                        emptyText.setText(context.getString(R.string.no_info));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    super.onPostExecute(aVoid);
                }
            };
            // THREAD_POOL_EXECUTOR lets this run alongside other tasks. If two reloads overlap,
            // the one that finishes last sets the lists.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches an empty arguments Bundle.
     */
    public static InstallHistoryFragment newInstance(){
        InstallHistoryFragment fragment = new InstallHistoryFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }


    private void setupList() {
        // setting listview adapter
        emptyText = (TextView)rootView.findViewById(R.id.emptyView) ;
        listView = (StickyListHeadersListView) rootView.findViewById(R.id.lvInstall);
        // The empty view shows the loading and no-info texts that reload writes.
        listView.setEmptyView(emptyText);

        // inflate header
        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.install_header, null);
        listView.addHeaderView(headerView);

        // inflate footer
        footerView = inflater.inflate(R.layout.dummy_footer, null);
        listView.addFooterView(footerView);

        // The adapter keeps no copy of the data. Replacing the fragment's fields and calling
        // notifyDataSetChanged is enough to update it.
        adapter = new HistoryAdapter(context, R.layout.install_history_list_row);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {

                try {
                    listView.getHeaderViewsCount();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    private void setupToolbar(){
        this.toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        this.toolbar.getMenu().clear();
        // Clears any menu items before setting the title.
        this.toolbar.setTitle(context.getString(R.string.install));
    }


    private void init(){

    }

    public void onShown(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set here rather than in onCreate, so reload's context check blocks loading until the
        // view is built.
        this.context = getActivity();
        prepare();

        rootView = inflater.inflate(R.layout.fragment_install, container, false);

        setupViews();

        // The pager may have shown this tab before its view existed.
        if (menuVisible && items.size() == 0) {
            reload();
        }

        return rootView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        // Loads only while items is empty, so showing the tab again after a load with results does
        // not reload. An empty result keeps items empty, so each later show starts another load.
        if(this.items!=null && menuVisible==true && this.items.size()==0){
            this.reload();
        }
    }


    /**
     * Gives the sticky list its rows (BaseAdapter), header groups (getHeaderId and getHeaderView)
     * and fast-scroll sections (SectionIndexer). All three read the fragment's items, headerKeys
     * and sectionTitles by position.
     */
    class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
        int rowLayoutRes = 0;
        Context context;

        public HistoryAdapter(Context context, int textViewResourceId) {
            this.context = context;

            rowLayoutRes = textViewResourceId;
        }

        @Override
        public UsageInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryViewHolder h = null;

            if (convertView == null) {
                // A new row view gets a HistoryViewHolder in its tag. Recycled views reuse it, so
                // the holder may be handed to a new row while an icon task is still running.
                convertView = View.inflate(InstallHistoryFragment.this.getContext(), rowLayoutRes, null);
                h = new HistoryViewHolder(convertView);
                convertView.setTag(h);

            } else {
                h = (HistoryViewHolder) convertView.getTag();
            }

            UsageInfo item = items.get(position);
            // With no AppInfo2 the row falls back to the package name, the time text and the
            // default icon in the last branch.
            AppInfo2 appInfo = AppUtils.findAppInfo(context, item.appName);

            h.packageName = item.appName;
            // Formats the install time with the time shown and names abbreviated.
            String lastUseStr = DateUtils.formatDateTime(context, item.lastTimeUsed, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);

            if (appInfo != null) {
                if (appInfo.appName != null) {
                    h.appNameView.setText(appInfo.appName);
                } else {
                    // With no app name, the row falls back to a UID label built from the uid.
                    h.appNameView.setText("UID " + appInfo.uid);
                }

                h.dateView.setText(lastUseStr);
                // Sets an icon at once so a recycled view does not keep the previous row's image
                // while the task runs.
                if (appInfo.icon != null) {
                    h.iconView.setImageDrawable(appInfo.icon);
                } else {
                    h.iconView.setImageResource(R.drawable.ic_default_app_icon);
                }

                // The icon loads off the UI thread, so fast scrolling can start several tasks for
                // one recycled holder.
                // load icon
                if (h.packageName != null && !h.packageName.equals("")) {
                    try {
                        AsyncTask<HistoryViewHolder, Void, Void> iconTask = new AsyncTask<HistoryViewHolder, Void, Void>() {

                            public Drawable icon = null;
                            public String packageName = "";
                            HistoryViewHolder holder = null;

                            @Override
                            protected Void doInBackground(HistoryViewHolder... params) {
                                try {
                                    // If the activity is gone, holder stays null and onPostExecute
                                    // changes nothing.
                                    if (getActivity() == null || getActivity().isFinishing()) return null;
                                    holder = params[0];
                                    packageName = holder.packageName;
                                    // The cache is shared through MainActivity and keyed by
                                    // package name. Only non-null icons go in, so a failed load is
                                    // tried again next time.
                                    if (MainActivity.iconCache.get(packageName) != null) {
                                        icon = MainActivity.iconCache.get(packageName);
                                    } else {
                                        icon = AppUtils.loadAppIcon(context, packageName);
                                        if (icon != null) MainActivity.iconCache.put(packageName, icon);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                // before run
                                super.onPreExecute();
                            }

                            @Override
                            protected void onPostExecute(Void param) {
                                super.onPostExecute(param);

                                // Applies the icon only if the holder still shows the package
                                // captured at the start. A holder recycled for another row in the
                                // meantime keeps its newer content.
                                if (holder != null && holder.packageName.equals(packageName)) {
                                    if (icon != null) {
                                        holder.iconView.setImageDrawable(icon);
                                        holder.iconView.setVisibility(View.VISIBLE);
                                    } else {
                                        // A failed load hides the image view instead of leaving
                                        // the placeholder shown.
                                        holder.iconView.setVisibility(View.INVISIBLE);
                                    }
                                }

                            }

                        };
                        iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, h);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    h.appNameView.setText(item.appName);
                    h.iconView.setImageResource(R.drawable.ic_default_app_icon);
                }

            } else {
                h.appNameView.setText(item.appName);
                h.dateView.setText(lastUseStr);
                h.iconView.setImageResource(R.drawable.ic_default_app_icon);
                h.iconView.setVisibility(View.VISIBLE);
            }

            return convertView;
        } // getView

        /**
         * Takes sectionTitles at the index and returns the first row whose label plus " " plus
         * className matches it. A negative index, or no match, returns 0. An index past the end
         * throws from get.
         */
        @Override
        public int getPositionForSection(int itemIndex) {

            if(itemIndex<0){
                // no data
            }else {
                String needle = sectionTitles.get(itemIndex);
                for (int i = 0; i != items.size(); i++) {
                    if ((items.get(i).label + " " + items.get(i).className).equals(needle)) {
                        return i;
                    }
                }
            }

            return 0;
        }

        @Override
        public Object[] getSections() {
            return sectionTitles.toArray();
        }

        /**
         * sectionTitles holds one entry per row, so rows with equal label and className all map to
         * the index of the first of them.
         */
        @Override
        public int getSectionForPosition(int itemIndex) {

            // Returns -1 when the key is not in sectionTitles.
            return sectionTitles.indexOf(items.get(itemIndex).label + " " + items.get(itemIndex).className);

        }


        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder h = null;

            if (convertView == null) {
                // Header views are recycled the same way as rows, with a HeaderViewHolder in the
                // tag.
                convertView = View.inflate(context, R.layout.install_float_header, null);
                h = new HeaderViewHolder(convertView);
                convertView.setTag(h);

            } else {
                h = (HeaderViewHolder) convertView.getTag();
            }

            if (!items.get(position).label.equals("")) {
                h.groupDateView.setText(items.get(position).label);
            }
            h.groupDateView.setText(items.get(position).label);

            return convertView;
        }


        @Override
        public long getHeaderId(int position) {
            // headers are grouped by the item label
            String label = items.get(position).label;
            return headerKeys.indexOf(label);
        }

    }

    /**
     * packageName records which package the row shows now. The icon task compares it before
     * setting an image.
     */
    static class HistoryViewHolder {
        public TextView dateView;
        public TextView durationView;
        public TextView appNameView;
        public ImageView iconView;
        public String packageName = "";

        public HistoryViewHolder(View v) {
            this.dateView = (TextView) v.findViewById(R.id.tvDate);
            this.durationView = (TextView) v.findViewById(R.id.tvDuration);
            this.appNameView = (TextView) v.findViewById(R.id.tvAppName);
            this.iconView = (ImageView) v.findViewById(R.id.image);
        }
    }

    static class HeaderViewHolder {
        public TextView groupDateView;
        public TextView useView;
        public LinearLayout groupLayoutView;

        public HeaderViewHolder(View v) {
            this.groupDateView = (TextView) v.findViewById(R.id.tvGroupDate);
            this.useView = (TextView) v.findViewById(R.id.tvUse);
            this.groupLayoutView = (LinearLayout) v.findViewById(R.id.groupLayout);
        }
    }

}
