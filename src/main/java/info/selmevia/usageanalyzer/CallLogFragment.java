/*
 * Shows the device call log as a list filtered by call type and time range, with a per-number
 * detail dialog and chart. loadCalls queries the call log provider on a background task, filters
 * rows by AppSettings.callLogFilterIndexDefault and callQueryRangeDefault, then swaps the result
 * into calls and the shared CallLogAdapter while the header shows the count and total duration.
 * Tapping a row runs queryCallsByNumber in the background and opens showCallDetailDialog, which
 * reuses CallLogAdapter for that number's calls and draws a bar chart. Queries run only while
 * setMenuVisibility has set menuVisible. Results reach the screen only through the views that
 * initViews builds.
 */
package info.selmevia.usageanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.safedk.android.utils.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Fragment for the call log tab. onCreateView builds the views, and setMenuVisibility and onResume
 * trigger loads. Filter and range choices live in AppSettings static fields, which both the list
 * query and the per-number query read on each row.
 */
public class CallLogFragment extends Fragment {

    /**
     * Rows of the main list in the reverse of the cursor's order. Each load replaces this list
     * instead of changing it, so onPostExecute must point the adapter's items at the new list.
     * loadCalls may also swap in an empty list while the fragment is hidden.
     */
    private List<CallRecord> calls = new ArrayList<>();

    public static int defaultIconRes = R.drawable.ic_person_call_log;
    public static int defaultLabelRes = R.string.phone_call;

    /**
     * While set, calls of 0 seconds or less are dropped from both the main list and the per-number
     * list, except missed calls, which always last 0 seconds.
     */
    public static boolean hideZeroDuration = true;

    private Context context;
    private View rootView;
    private ListView listView;
    private TextView emptyView;
    private TextView summaryText;
    private View headerView;
    private TextView typeText;
    private ImageView moreButton;
    private CallLogAdapter adapter;

    /**
     * Set by initFormatsAndColors before any row is bound. getView formats each row's time with
     * it, and a null value there would land in getView's catch and hide the date.
     */
    private DateFormat timeFormat = null;
    private SimpleDateFormat timeSecFormat = null;

    private boolean dataLoaded = false;

    /**
     * Both stay gray until initFormatsAndColors replaces them in onCreateView. They tint the
     * incoming and outgoing status icons.
     */
    private int outgoingColor = Color.GRAY;
    private int incomingColor = Color.GRAY;
    /**
     * Longest kept call in the main list, in seconds. Every CallLogAdapter uses it as its progress
     * bar maximum, including the one in the detail dialog.
     */
    private long maxDuration = 0;
    /**
     * Sum in seconds of the main list's kept calls. It only grows while hideZeroDuration is set,
     * and the header shows it when it is above 0.
     */
    private long totalDuration = 0;
    /**
     * Per-number counterparts of maxDuration and totalDuration. queryCallsByNumber writes them,
     * and showCallDetailDialog reads totalDurationList for the dialog subtitle.
     */
    private long maxDurationList = 0;
    private long totalDurationList = 0;
    /**
     * Mirrors the last setMenuVisibility value. loadCalls refuses to query while it is false.
     */
    private boolean menuVisible = false;
    /**
     * Set while a per-number query is running. A row tap during that time opens the item popup
     * menu instead of a second query.
     */
    private boolean itemLoading = false;
    /**
     * The loading toast appears only on the first row tap of this fragment instance, because
     * onPreExecute clears this flag after showing it.
     */
    private boolean showLoadingToast = true;
    /**
     * Set from onPreExecute until onPostExecute. loadCalls drops any request that arrives
     * meanwhile instead of queueing it, even a forced one.
     */
    private boolean loadingInProgress = false;

    private RelativeLayout permissionLayout;
    private Button permissionButton;
    private RelativeLayout listLayout;
    /**
     * Kept so that a popup still open is dismissed before a new one is built. This way at most one
     * popup of each kind is on screen.
     */
    private PopupMenu configMenu, itemMenu;

    /**
     * The only detail dialog. showCallDetailDialog dismisses the previous one through
     * dismissDetailDialog before it assigns a new one.
     */
    private AlertDialog detailDialog;

    /**
     * Values of AppSettings.callLogFilterIndexDefault. Each one keeps only the matching
     * CallLog.Calls type, and FILTER_ALL or any unknown index keeps every row.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_INCOMING = 1;
    public static final int FILTER_OUTGOING = 2;
    public static final int FILTER_MISSED = 3;
    /**
     * Values of AppSettings.callQueryRangeDefault, which map to 7, 14 and 30 days back. Value 3
     * comes from CallStatFragment.RANGE_YEAR.
     */
    public static final int RANGE_WEEK = 0;
    public static final int RANGE_TWO_WEEKS = 1;
    public static final int RANGE_MONTH = 2;

    /**
     * Caches a row's child views. getView stores it as the row's tag, so a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView dateView;
        public TextView timeView;
        public TextView numberView;
        public TextView durationView;
        public TextView phoneNumView;
        public ImageView photoView;
        public ImageView statusView;
        public ProgressBar progressBar;
        public LinearLayout holderLayout;

        /**
         * Looks up each child by id in the row layout. A layout lacking an id leaves that field
         * null, and getView would then fail on it.
         */
        public ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.tvName);
            dateView = (TextView) v.findViewById(R.id.tvDate);
            timeView = (TextView) v.findViewById(R.id.tvTime);
            numberView = (TextView) v.findViewById(R.id.tvNumber);
            durationView = (TextView) v.findViewById(R.id.tvDuration);
            phoneNumView = (TextView) v.findViewById(R.id.tvPhoneNum);
            photoView = (ImageView) v.findViewById(R.id.image);
            statusView = (ImageView) v.findViewById(R.id.status);
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar);
            holderLayout = (LinearLayout) v.findViewById(R.id.holderLayout);
        }
    }

    /**
     * Binds CallRecord rows for both the main list, where highlightId is "", and the detail
     * dialog, where it is the tapped call's id. As an inner class it reads the fragment's
     * timeFormat, colors and maxDuration, and calls getString.
     */
    class CallLogAdapter extends ArrayAdapter<CallRecord> {
        Context context;
        int layoutRes;
        /**
         * Read directly by getCount and getView. loadCalls reassigns it and then calls
         * notifyDataSetChanged, which bypasses the list the superclass got in the constructor.
         */
        List<CallRecord> items;
        String highlightId;

        public CallLogAdapter(Context context, int textViewResourceId, List<CallRecord> items, String highlightId) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.layoutRes = textViewResourceId;
            this.items = items;
            this.highlightId = highlightId;
        }

        /**
         * Parses the same constant on each call and yields the light gray used for duration text.
         */
        private int grayColor() {
            return Color.parseColor("#aaaaaa");
        }

        /**
         * Counts the items field rather than the superclass list, so the row count follows
         * whatever list loadCalls last assigned. A null list gives 0 rows.
         */
        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A null convertView means a new row: it is inflated and its holder saved as the tag.
            // Otherwise the existing holder is reused from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CallRecord item = items.get(position);

            // A non-empty cached name shows in bold with the number beneath it. Without a name,
            // the number takes the name line, with an empty number line. For example, name null
            // and number "" shows the unknown label in normal weight.
            if (item.name != null) {
                holder.nameView.setText(item.name);
                holder.numberView.setText(item.number);
                holder.nameView.setTypeface(null, Typeface.BOLD);
            } else if (item.number != null) {
                if (!item.number.equals("")) {
                    holder.nameView.setText(item.number);
                } else {
                    holder.nameView.setText(getString(R.string.unknown));
                }
                holder.numberView.setText("");
                holder.nameView.setTypeface(null, Typeface.NORMAL);
            } else {
                holder.nameView.setText(getString(R.string.unknown));
                holder.numberView.setText("");
                holder.nameView.setTypeface(null, Typeface.NORMAL);
            }

            // date -------------------------------------------------
            if (item.date != null && !item.date.equals("") && AppUtils.isNumeric(item.date)) {
                // A parse failure, or a null timeFormat, is caught and only hides the date view.
                // The time view keeps whatever text it had.
                try {
                    long millis = Long.parseLong(item.date);

                    Calendar ci = Calendar.getInstance();
                    ci.setTimeInMillis(millis);
                    int yeari = ci.get(Calendar.YEAR);
                    int monthi = ci.get(Calendar.MONTH);
                    int dayi = ci.get(Calendar.DATE);

                    Calendar current = Calendar.getInstance();
                    int yearCurrent = current.get(Calendar.YEAR);
                    int monthCurrent = current.get(Calendar.MONTH);
                    int dayCurrent = current.get(Calendar.DATE);

                    String timeString = timeFormat.format(millis);

                    // Weekday and date come from DateUtils in the device's locale with abbreviated
                    // names. Surrounding whitespace is trimmed.
                    holder.dateView.setText(DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL).trim());
                    holder.timeView.setText(timeString);
                    holder.dateView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    holder.dateView.setVisibility(View.GONE);
                }
            } else {
                holder.dateView.setVisibility(View.GONE);
            }

            // duration -----------------------------------------
            String duration = "";

            // Both -1 and 0 leave the text empty, so the row ends in a bare dash. Seconds become
            // milliseconds for AppUtils.formatDuration, so 75 seconds is passed as 75000.
            if (item.duration != -1 && item.duration != 0) {
                duration = AppUtils.formatDuration(context, item.duration * 1000);
            }

            // Both values are cast from long to int. The bar's maximum is the main list's longest
            // call, so with maxDuration 600 a 150-second call fills a quarter of the bar.
            holder.progressBar.setMax((int)maxDuration);
            holder.progressBar.setProgress((int)item.duration);

            // Only incoming, outgoing and missed calls get a status icon. Any other type hides the
            // icon and shows no duration text.
            switch (item.type) {
                case CallLog.Calls.INCOMING_TYPE:
                    holder.statusView.setImageResource(R.drawable.ic_incoming);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setColorFilter(incomingColor);
                    holder.dateView.setTextColor(Color.GRAY);

                    holder.durationView.setText(getString(R.string.incoming) + " - " + duration);
                    holder.durationView.setTextColor(grayColor());
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    holder.statusView.setImageResource(R.drawable.ic_outgoing);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setColorFilter(outgoingColor);
                    holder.dateView.setTextColor(Color.GRAY);

                    holder.durationView.setText(getString(R.string.outgoing) + " - " + duration);
                    holder.durationView.setTextColor(grayColor());
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    holder.statusView.setImageResource(R.drawable.ic_missed_incoming);
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setColorFilter(Color.RED);
                    holder.dateView.setTextColor(Color.RED);

                    // Missed calls show only the missed label, in red, without the duration
                    // string.
                    holder.durationView.setText(getString(R.string.missed));
                    holder.durationView.setTextColor(Color.RED);
                    break;
                default:
                    holder.statusView.setVisibility(View.GONE);
                    holder.statusView.setColorFilter(Color.GRAY);
                    holder.dateView.setTextColor(Color.GRAY);

                    holder.durationView.setText("");
                    holder.durationView.setTextColor(grayColor());
                    break;
            }

            // photo
            loadContactPhoto(context, holder.photoView, item.name, item.number);

            // Tints the row whose call id equals highlightId. The detail dialog passes the id
            // of the tapped record.
            if (item.id.equals(highlightId)) {
                holder.holderLayout.setBackgroundColor(Color.parseColor("#55A7FFEB"));
            } else {
                holder.holderLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // Phone number line: shows the number, or the unknown label when the number is null or
            // empty.
            if (item.number != null && !item.number.equals("")) {
                holder.phoneNumView.setText(item.number);
            } else {
                holder.phoneNumView.setText(getString(R.string.unknown));
            }

            // The phone number line stays visible only when a non-empty cached name exists, so a
            // name-less row does not show the number twice.
            if (item.name != null) {
                if (item.name.equals("")) {
                    holder.phoneNumView.setVisibility(View.GONE);
                } else {
                    holder.phoneNumView.setVisibility(View.VISIBLE);
                }
            } else {
                holder.phoneNumView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Picks a row avatar in a fixed order. A null or empty name gets a light gray person icon.
         * Missing contacts permission gets a green-tinted icon. Otherwise the thumbnail comes from
         * thumbnailCache or AppUtils.loadContactThumbnail, and the green icon is the fallback. An
         * exception in the lookup also gives the green icon, and any other exception the gray one.
         */
        private void loadContactPhoto(Context context, ImageView imageView, String name, String phoneNumber) {
            try {
                if (name == null) {
                    imageView.setImageResource(R.drawable.ic_person_call);
                    imageView.setColorFilter(Color.LTGRAY);
                    return;
                } else if (name.equals("")) {
                    imageView.setImageResource(R.drawable.ic_person_call);
                    imageView.setColorFilter(Color.LTGRAY);
                    return;
                } else {
                    if (!PermissionUtils.hasPermissions(context, MainActivity.CONTACTS_PERMISSIONS)) {
                        imageView.setImageResource(R.drawable.ic_person_call);
                        imageView.setColorFilter(Color.parseColor("#00C853"));
                        return;
                    }
                }

                try {
                    Bitmap thumbnail = null;

                    // A named record with a null number skips the lookup and falls through to the
                    // green icon.
                    if (phoneNumber != null)
                    {
                        // The cache key is the raw number string. The same contact stored under
                        // two number formats is looked up and cached twice.
                        thumbnail = thumbnailCache.get(phoneNumber);

                        if (thumbnail == null )
                        {
                            thumbnail = AppUtils.loadContactThumbnail(context, phoneNumber);

                            // Only found thumbnails are cached. A number without a photo is looked
                            // up again on every bind.
                            if (thumbnail != null) {
                                // Add thumbnail to cache
                                thumbnailCache.put(phoneNumber, thumbnail);
                            }
                        }
                    }

                    if (thumbnail != null) {
                        imageView.setImageBitmap(thumbnail);
                        imageView.clearColorFilter();
                    } else {
                        imageView.setImageResource(R.drawable.ic_person_call);
                        imageView.setColorFilter(Color.parseColor("#00C853"));
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    imageView.setImageResource(R.drawable.ic_person_call);
                    imageView.setColorFilter(Color.parseColor("#00C853"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                imageView.setImageResource(R.drawable.ic_person_call);
                imageView.setColorFilter(Color.LTGRAY);
            }
        }
    }

    /**
     * Heap limit in kilobytes. The thumbnail cache gets one eighth of it: a 256 MB limit gives
     * 262144 KB, so the cache holds 32768 KB.
     */
    public static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    public static final int cacheSizeKb = maxMemoryKb / 8;
    /**
     * Static, so every adapter of every instance of this fragment in the process shares one cache.
     * The least recently used thumbnails are evicted once the summed sizes exceed cacheSizeKb.
     */
    public static LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(cacheSizeKb) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    /**
     * Dismisses only a dialog that is showing. Any exception, for example from a window that is
     * already gone, is printed and ignored.
     */
    private void dismissDetailDialog() {
        try {
            if (detailDialog != null && detailDialog.isShowing()) {
                detailDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUi() {
        initViews();
    }

    /**
     * Builds the list screen. onCreateView, requestCallLogPermission when permission is already
     * granted, and the permission-result runnable all call it, so it can run again on the same
     * root view. Each run installs a new adapter and new listeners.
     */
    private void initViews() {
        // Runs before emptyView is looked up, so on the first run no loading text is set. While
        // the fragment is hidden, this call only empties calls.
        loadCalls(true);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        listView = (ListView) rootView.findViewById(R.id.lvCall);

        LayoutInflater inflater = LayoutInflater.from(context);
        // On a second run the header already in the list is kept, so the fields below point at
        // the header that is shown.
        if (listView.getHeaderViewsCount() == 0) {
            headerView = inflater.inflate(R.layout.calllog_list_row_header, null);
        }
        summaryText = (TextView) headerView.findViewById(R.id.tvName);
        typeText = (TextView) headerView.findViewById(R.id.tvType);
        moreButton = (ImageView) headerView.findViewById(R.id.ivMore);

        if (listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(headerView);
        }

        permissionLayout = (RelativeLayout) rootView.findViewById(R.id.permissionLayout);
        permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
        listLayout = (RelativeLayout) rootView.findViewById(R.id.listLayout);

        // A tap on the type label acts as a tap on the more button, so both open the config menu.
        typeText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moreButton.performClick();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showConfigMenu (context, v);
            }
        });

        View v = inflater.inflate(R.layout.dummy_footer, null);
        // The footer is added as not selectable, so taps on it never reach the item click
        // listener. As with the header, a second run keeps the single footer.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(v, null, false);
        }

        // A new adapter on each run, bound to the current calls list with no row highlighted.
        adapter = new CallLogAdapter(context, R.layout.calllog_list_row, calls, "");
        listView.setAdapter(adapter);

        // Header and footer positions are counted by the ListView. The header's offset must be
        // subtracted to index calls.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // A header tap gives -1. calls.get then throws, and the catch below clears
                    // itemLoading, so nothing opens.
                    int actualPosition = position - listView.getHeaderViewsCount();
                    final CallRecord record = calls.get(actualPosition);

                    // During a running per-number query, or without a record or context, the tap
                    // opens the call and SMS popup for this row instead. showItemMenu itself
                    // returns at once when context is null.
                    if (record == null || context == null || itemLoading) {
                        showItemMenu(context, view, actualPosition);
                        return;
                    }

                    final String number = record.number;

                    // Rows without a number open nothing, since the per-number query would have
                    // nothing to match.
                    if (number == null || number.equals("")) {
                        return;
                    }

                    // Set before the task starts, so taps that arrive before onPostExecute or
                    // onCancelled go to the item menu.
                    itemLoading = true;

                    AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                        List<CallRecord> results = new ArrayList<>();

                        @Override
                        protected Void doInBackground(Integer... params) {
                            // number
                            results = queryCallsByNumber(context, record.number);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            // Passes the tapped call's id as the highlight, so that call is tinted
                            // among the number's other calls. itemLoading is cleared only after
                            // the dialog is built.
                            showCallDetailDialog(context, record, results, actualPosition, record.id);
                            itemLoading = false;
                        }

                        @Override
                        protected void onCancelled(Void result) {
                            super.onCancelled(result);
                            itemLoading = false;
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            if (context != null && showLoadingToast) {
                                Toast.makeText(context, context.getString(R.string.loading), Toast.LENGTH_SHORT).show();
                                showLoadingToast = false;
                            }
                        }
                    };

                    Integer[] params = new Integer[1];
                    params[0] = 1;

                    task.execute(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    itemLoading = false;
                }
            }
        });

        // The permission button requests call log access, or rebuilds the views when access is
        // already granted.
        permissionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestCallLogPermission();
            }
        });

        // Without call log permission the list is hidden and the permission prompt shown in its
        // place. refreshPermissionLayout repeats this check on resume.
        if (!hasCallLogPermission()) {
            listLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            listLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        }

        updateTypeLabel();
    }

    private void editCallLog(Context context, int position) {
    }

    /**
     * Request code 12350 is the one onRequestPermissionsResult matches to continue the flow.
     */
    private void requestCallLogPermission() {
        if (!hasCallLogPermission()) {
            ActivityCompat.requestPermissions(getActivity(), MainActivity.CALL_LOG_PERMISSIONS, 12350);
        } else {
            initViews();
        }
    }

    /**
     * The time format is fixed at 24 hours, not the user's 12 or 24 hour setting. Outgoing and
     * incoming calls get their icon colors here.
     */
    private void initFormatsAndColors() {
        timeFormat = new SimpleDateFormat("HH:mm");
        timeSecFormat = new SimpleDateFormat("HH:mm:ss");
        outgoingColor = Color.parseColor("#1B5E20");
        incomingColor = Color.parseColor("#304FFE");
    }

    @SuppressLint("Range")
    private List<CallRecord> queryCallsByNumber(Context context, String phoneNumber) {
        List<CallRecord> callRecords = new ArrayList<>();
        // Reset before the early return, so a refused query leaves both at 0 and the dialog
        // subtitle shows only the count.
        maxDurationList = 0;
        totalDurationList = 0;

        if (context == null || !PermissionUtils.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS)) {
            return callRecords;
        }

        if (AppUtils.canQueryCallLog(context)) {
            // read
            Uri CALL_LOG_URI = Uri.parse("content://call_log/calls");
            Cursor cursor = null;
            Calendar now = Calendar.getInstance();
            long backtoTimestamp = 0;
            int calendarUnit = Calendar.DAY_OF_YEAR;
            int days = 0;

            // For example, RANGE_TWO_WEEKS moves now back 14 days. Only calls with a DATE strictly
            // after that moment in milliseconds are returned.
            switch (AppSettings.callQueryRangeDefault) {
                case RANGE_WEEK:
                    calendarUnit = Calendar.DAY_OF_YEAR;
                    days = -7;
                    break;
                case RANGE_TWO_WEEKS:
                    calendarUnit = Calendar.DAY_OF_YEAR;
                    days = -14;
                    break;
                case RANGE_MONTH:
                    calendarUnit = Calendar.DAY_OF_YEAR;
                    days = -30;
                    break;
                // Range 3 is one year. Its name is CallStatFragment.RANGE_YEAR, as both call tabs
                // share the range setting.
                case CallStatFragment.RANGE_YEAR:
                    calendarUnit = Calendar.DAY_OF_YEAR;
                    days = -365;
                    break;
            }

            // an unknown range leaves the lower bound at 0
            if (days != 0) {
                now.add(calendarUnit, days);
                backtoTimestamp = now.getTimeInMillis();
            }

            // Selection arguments bind as strings. number = ? is an exact text match, so the same
            // number stored with and without a country prefix counts as two numbers.
            String[] args = {backtoTimestamp + "", phoneNumber};

            // A null projection returns every column, and a null sort order leaves ordering to the
            // provider.
            cursor = context.getContentResolver().query(CALL_LOG_URI, null, CallLog.Calls.DATE + " > ? AND number = ?", args, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String photo = "";

                    if (AppUtils.isCachedPhotoUriSupported()) {
                        photo = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                    }

                    String cachedPhoto = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                    String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                    int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                    long subScriptionId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));

                    // Each row is logged at verbose level under tag usageAnalyzer with its id,
                    // cached name and number.
                    String summary = id + ": " + name + " (" + number + ") - ";

                    switch (type) {
                        case CallLog.Calls.INCOMING_TYPE:
                            Log.v("usageAnalyzer", summary + ": INCOMING");
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            Log.v("usageAnalyzer", summary + ": OUTGOING");
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            Log.v("usageAnalyzer", summary + ": MISSED");
                            break;
                    }

                    // For example, filter index 2 keeps only OUTGOING_TYPE rows. An index outside
                    // 0 to 3 keeps every row.
                    boolean add = false;

                    if (AppSettings.callLogFilterIndexDefault == FILTER_ALL) {
                        add = true;
                    } else if (AppSettings.callLogFilterIndexDefault == FILTER_INCOMING) {
                        if (type == CallLog.Calls.INCOMING_TYPE) {
                            add = true;
                        }
                    } else if (AppSettings.callLogFilterIndexDefault == FILTER_OUTGOING) {
                        if (type == CallLog.Calls.OUTGOING_TYPE) {
                            add = true;
                        }
                    } else if (AppSettings.callLogFilterIndexDefault == FILTER_MISSED) {
                        if (type == CallLog.Calls.MISSED_TYPE) {
                            add = true;
                        }
                    } else {
                        add = true;
                    }

                    if (add) {
                        CallRecord callRecord = new CallRecord();
                        callRecord.name = name;
                        callRecord.id = id;
                        callRecord.date = date;
                        callRecord.number = number;
                        callRecord.duration = duration;
                        callRecord.photoUri = photo;
                        callRecord.photoId = cachedPhoto;
                        callRecord.type = type;
                        callRecord.subscriptionId = subScriptionId;

                        // The maximum starts at 0, and the records that hideZeroDuration drops
                        // last 0 seconds or less, so they never raise it.
                        if (callRecord.duration > maxDurationList) {
                            maxDurationList = callRecord.duration;
                        }

                        // Same rule as the main list. Without hideZeroDuration the total stays 0
                        // while every record is kept.
                        if (hideZeroDuration) {
                            if (callRecord.duration > 0 || type == CallLog.Calls.MISSED_TYPE) {
                                totalDurationList += callRecord.duration;
                                callRecords.add(callRecord);
                            }
                        } else {
                            callRecords.add(callRecord);
                        }
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        // Reverses the order in which the cursor returned the rows.
        Collections.reverse(callRecords);

        return callRecords;
    }

    @SuppressLint("Range")
    private void loadCalls(boolean force) {
        // The loading text is set even when the method returns below without starting a query.
        if (emptyView != null) {
            emptyView.setText(context.getString(R.string.loading));
        }

        // An empty list counts as forced, so a tab with no calls is queried again each time it
        // becomes visible.
        if (calls.size() == 0) {
            force = true;
        }

        // Loading runs only while menuVisible is set, and only setMenuVisibility sets it. When the
        // fragment becomes visible, setMenuVisibility calls back in with force false. A forced
        // reload asked for meanwhile (a choice on the call statistics tab) empties the list, so
        // that call loads again.
        if (context == null || !menuVisible) {
            if (force) {
                calls = new ArrayList<>();
            }
            return;
        }

        // Without call log permission nothing is queried and calls keeps its current content.
        if (PermissionUtils.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS)) {
            // A non-forced request with rows already present keeps the current list, as on each
            // return to the tab.
            if (calls.size() > 0 && !force) {
                return;
            }

            // A request during a running load is dropped, so a filter choice made meanwhile shows
            // only on the next load.
            if (!loadingInProgress) {
                AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                    List<CallRecord> results = new ArrayList<>();
                    long startTime = 0;

                    // Runs on the main thread before the query. It zeroes both totals so the
                    // background loop can add from scratch.
                    @Override
                    protected void onPreExecute() {
                        startTime = System.currentTimeMillis();
                        maxDuration = 0;
                        totalDuration = 0;
                        loadingInProgress = true;

                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        // When AppUtils.canQueryCallLog says no, results stays empty and
                        // onPostExecute shows the no-info text.
                        if (AppUtils.canQueryCallLog(context)) {
                            // read
                            Uri CALL_LOG_URI = Uri.parse("content://call_log/calls");
                            Cursor cursor = null;
                            Calendar now = Calendar.getInstance();
                            long backtoTimestamp = 0;
                            int calendarUnit = Calendar.DAY_OF_YEAR;
                            int days = 0;

                            switch (AppSettings.callQueryRangeDefault) {
                                case RANGE_WEEK:
                                    calendarUnit = Calendar.DAY_OF_YEAR;
                                    days = -7;
                                    break;
                                case RANGE_TWO_WEEKS:
                                    calendarUnit = Calendar.DAY_OF_YEAR;
                                    days = -14;
                                    break;
                                case RANGE_MONTH:
                                    calendarUnit = Calendar.DAY_OF_YEAR;
                                    days = -30;
                                    break;
                                case CallStatFragment.RANGE_YEAR:
                                    calendarUnit = Calendar.DAY_OF_YEAR;
                                    days = -365;
                                    break;
                            }

                            // an unknown range leaves the lower bound at 0
                            if (days != 0) {
                                now.add(calendarUnit, days);
                                backtoTimestamp = now.getTimeInMillis();
                            }

                            String[] args = {backtoTimestamp + ""};

                            // Only the date bound is applied here, with no number filter. Type
                            // filtering happens per row below.
                            cursor = context.getContentResolver().query(CALL_LOG_URI, null, CallLog.Calls.DATE + " > ? ", args, null);

                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));

                                    String photo = "";

                                    if (AppUtils.isCachedPhotoUriSupported()) {
                                        photo = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                                    }

                                    String cachedPhoto = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));
                                    String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
                                    int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
                                    long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                                    long subScriptionId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));

                                    String summary = id + ": " + name + " (" + number + ") - ";

                                    switch (type) {
                                        case CallLog.Calls.INCOMING_TYPE:
                                            Log.v("usageAnalyzer", summary + ": INCOMING");
                                            break;
                                        case CallLog.Calls.OUTGOING_TYPE:
                                            Log.v("usageAnalyzer", summary + ": OUTGOING");
                                            break;
                                        case CallLog.Calls.MISSED_TYPE:
                                            Log.v("usageAnalyzer", summary + ": MISSED");
                                            break;
                                    }

                                    boolean add = false;

                                    // The filter setting is read again for each row. A row with an
                                    // unknown index is kept.
                                    if (AppSettings.callLogFilterIndexDefault == FILTER_ALL) {
                                        add = true;
                                    } else if (AppSettings.callLogFilterIndexDefault == FILTER_INCOMING) {
                                        if (type == CallLog.Calls.INCOMING_TYPE) {
                                            add = true;
                                        }
                                    } else if (AppSettings.callLogFilterIndexDefault == FILTER_OUTGOING) {
                                        if (type == CallLog.Calls.OUTGOING_TYPE) {
                                            add = true;
                                        }
                                    } else if (AppSettings.callLogFilterIndexDefault == FILTER_MISSED) {
                                        if (type == CallLog.Calls.MISSED_TYPE) {
                                            add = true;
                                        }
                                    } else {
                                        add = true;
                                    }

                                    if (add) {
                                        CallRecord callRecord = new CallRecord();
                                        callRecord.name = name;
                                        callRecord.id = id;
                                        callRecord.date = date;
                                        callRecord.number = number;
                                        callRecord.duration = duration;
                                        callRecord.photoUri = photo;
                                        callRecord.photoId = cachedPhoto;
                                        callRecord.type = type;
                                        callRecord.subscriptionId = subScriptionId;

                                        // The maximum starts at 0 in onPreExecute, and dropped
                                        // records last 0 seconds or less, so only kept calls can
                                        // raise it.
                                        if (callRecord.duration > maxDuration) {
                                            maxDuration = callRecord.duration;
                                        }

                                        // With hideZeroDuration set, records of 0 seconds or less
                                        // other than missed calls are left out, and only kept
                                        // records add to totalDuration. With it cleared, every
                                        // record is kept but totalDuration stays 0, so the header
                                        // shows only the count.
                                        if (hideZeroDuration) {
                                            if (callRecord.duration > 0 || type == CallLog.Calls.MISSED_TYPE) {
                                                totalDuration += callRecord.duration;
                                                results.add(callRecord);
                                            }
                                        } else {
                                            results.add(callRecord);
                                        }
                                    }
                                } while (cursor.moveToNext());

                                dataLoaded = true;
                            }

                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // Reverses the order in which the cursor returned the rows before they are
                        // published.
                        Collections.reverse(results);

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        loadingInProgress = false;
                        calls = results;

                        if (adapter != null) {
                            // The adapter reads its items field, not the list it was built with,
                            // so the new list must be assigned here before the refresh.
                            adapter.items = calls;
                            adapter.notifyDataSetChanged();
                        }

                        long endTime = System.currentTimeMillis();

                        if (summaryText != null) {
                            // totalDuration is in seconds and becomes milliseconds for
                            // formatDuration. A leading "00:" is cut, so a text of "00:45" would
                            // become "45".
                            String durationStr = AppUtils.formatDuration(context, totalDuration * 1000);
                            if (durationStr.startsWith("00:"))
                            {
                                durationStr = durationStr.substring(3);
                            }

                            // Two characters left means only a seconds figure remains after the
                            // cut. Each branch appends R.string.short_second.
                            if (durationStr.length() == 2) {
                                if (AppSettings.isChinese) {
                                    durationStr = durationStr + context.getString(R.string.short_second);
                                } else if (AppSettings.isJapanese) {
                                    durationStr = durationStr + context.getString(R.string.short_second);
                                } else {
                                    durationStr = durationStr + context.getString(R.string.short_second);
                                }
                            }

                            // For example, 12 calls with a nonzero total show the count, a slash
                            // and the duration. With a total of 0, as when hideZeroDuration is
                            // off, only the count appears.
                            if (totalDuration > 0) {
                                summaryText.setText(context.getString(R.string.call_name, calls.size()) + "  /  " + durationStr);
                            } else {
                                summaryText.setText(context.getString(R.string.call_name, calls.size()));
                            }
                        }

                        updateTypeLabel();

                        // With no calls the no-info text replaces the loading text. Otherwise the
                        // empty view is hidden.
                        if (listView != null && calls.size() == 0) {
                            if (emptyView != null) {
                                emptyView.setText(context.getString(R.string.no_info));
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (emptyView != null) {
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                    }
                };

                Integer[] params = new Integer[1];
                params[0] = 1;

                task.execute(params);
            }
        }
    }

    /**
     * Replaces the chart area's content with a new BarChart every time, then fills it with
     * per-number totals from CallChartHelper.buildCallTotals. A null context, dialog view or
     * holder returns without drawing.
     */
    private void showChart(final Context context, final LinearLayout chartHolderLayout, CallRecord record, View dialogView) {
        if (context == null || dialogView == null || chartHolderLayout == null) {
            return;
        }

        chartHolderLayout.removeAllViews();
        final BarChart chart = new BarChart(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        chartHolderLayout.addView(chart, params);

        chart.clear();

        chart.setExtraOffsets(10, 10, 10, 10);
        chart.invalidate();

        Hashtable<Integer, Long> timeTable = new Hashtable<>();

        // Mode 0 is passed as 0, and any other stored mode is passed to buildCallTotals as 1.
        // renderChart still gets the raw setting.
        if (AppSettings.callLogChartDistributionModeDefault == 0) {
            timeTable = CallChartHelper.buildCallTotals(context, record.number, 0);
        } else {
            timeTable = CallChartHelper.buildCallTotals(context, record.number, 1);
        }

        CallChartHelper.renderChart(context, chart, Color.parseColor("#42A5F5"), 13, timeTable, "", AppSettings.callLogChartDistributionModeDefault);
    }

    /**
     * Creates the fragment with an empty arguments bundle. The fragment reads all its state from
     * AppSettings rather than from arguments.
     */
    public static CallLogFragment newInstance() {
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initState() { }

    /**
     * Shows the current call type filter on the header label. It needs both rootView and context,
     * and an unknown filter index shows the generic type label.
     */
    private void updateTypeLabel() {
        if (rootView == null || context == null) {
            return;
        }

        if (typeText != null) {
            if (AppSettings.callLogFilterIndexDefault == FILTER_ALL) {
                typeText.setText(context.getString(R.string.all));
            } else if (AppSettings.callLogFilterIndexDefault == FILTER_INCOMING) {
                typeText.setText(context.getString(R.string.incoming));
            } else if (AppSettings.callLogFilterIndexDefault == FILTER_OUTGOING) {
                typeText.setText(context.getString(R.string.outgoing));
            } else if (AppSettings.callLogFilterIndexDefault == FILTER_MISSED) {
                typeText.setText(context.getString(R.string.missed));
            } else {
                typeText.setText(context.getString(R.string.type));
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call. A
     * missing handler is caught and ignored.
     */
    private void dialCall(String number) {
        try {
            // A null or empty number returns before any intent is built, so the dialer never opens
            // empty.
            if (number == null || number.equals("")) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            startFragmentActivity(this, intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the messaging app on an sms: URI for the number, without sending anything. An empty
     * number returns early, and a start failure is printed and ignored.
     */
    private void sendSms(String number) {
        try {
            if (number == null || number.equals("")) {
                return;
            }

            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
            startFragmentActivity(this, smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows every call for one number together with a chart. position indexes calls, the main list
     * the record came from; the call button dials the record's number, which a reload of that list
     * does not change. highlightId is a call id.
     */
    private void showCallDetailDialog(final Context context, final CallRecord record, List<CallRecord> list, final int position, final String highlightId) {
        try {
            // A null record throws on record.number and is caught below, so no dialog appears.
            if (calls == null || context == null || record.number == null || record.number.equals("")) {
                return;
            }

            // Any dialog still showing is dismissed first, so only the newest one stays on screen.
            dismissDetailDialog();

            // The chartType array labels the spinner. Positions 0 and 1 map to chart distribution
            // modes 0 and 1.
            String[] chartTypeArray = getResources().getStringArray (R.array.chartType);
            final String title = context.getString(R.string.call);
            final String okText = context.getString(R.string.ok);
            final String callText = context.getString(R.string.call);
            LayoutInflater mInflater = LayoutInflater.from(context);
            View view = mInflater.inflate(R.layout.dialog_person_call_detail_list, null, false);

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ListView lvDetail = (ListView)view.findViewById(R.id.lvDetail);

            TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
            Spinner typeSpinner = (Spinner) view.findViewById(R.id.typeSpinner);
            lvDetail.setEmptyView(emptyView);

            final LinearLayout chartHolderLayout = (LinearLayout) view.findViewById(R.id.chartHolderLayout);
            // The chart is drawn once with the stored mode before the spinner gets a listener.
            showChart(context, chartHolderLayout, record, view);

            // Built with only a layout resource, so ArrayAdapter uses align_right_spinner for both
            // the closed spinner and its dropdown rows.
            ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.align_right_spinner, chartTypeArray) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    return view;
                }
            };

            typeSpinner.setAdapter(adapter);

            // Stored mode 0 selects position 0, and any other mode selects position 1.
            if (AppSettings.callLogChartDistributionModeDefault == 0) {
                typeSpinner.setSelection(0);
            } else {
                typeSpinner.setSelection(1);
            }

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                      @Override
                                                      public void onItemSelected(AdapterView<?> adapterView, View view, int typePos, long l) {
                                                          try {
                                                              // The mode is saved before the chart is redrawn,
                                                              // because showChart reads it back from AppSettings.
                                                              // A position above 1 saves mode 0.
                                                              if (typePos == 0) {
                                                                  AppSettings.getInstance(context).setCallLogChartDistributionMode(0);
                                                              } else if (typePos == 1) {
                                                                  AppSettings.getInstance(context).setCallLogChartDistributionMode(1);
                                                              } else {
                                                                  AppSettings.getInstance(context).setCallLogChartDistributionMode(0);
                                                              }

                                                              // view here is the selected spinner item, passed as
                                                              // showChart's dialog view, which showChart only
                                                              // checks for null.
                                                              showChart(context, chartHolderLayout, record, view);
                                                          } catch (Exception e) {
                                                              e.printStackTrace();
                                                          }
                                                      }

                                                      @Override
                                                      public void onNothingSelected(AdapterView<?> adapterView) {}
                                                  }
            );

            // The detail rows use the same adapter class with the tapped call's id highlighted.
            // Their bars still scale by the main list's maxDuration.
            CallLogAdapter logAdapter = new CallLogAdapter(context, R.layout.calllog_list_row, list, highlightId);
            lvDetail.setAdapter(logAdapter);

            // The title is the cached name when there is one, else the phone number label and the
            // number.
            if (!(record.name == null || record.name.equals(""))) {
                toolbar.setTitle(record.name);
            } else {
                toolbar.setTitle(context.getString(R.string.phone_number) + ": " + record.number);
            }

            // Uses the total that queryCallsByNumber computed for this list. The cut and seconds
            // suffix follow the same steps as the main header.
            String durationStr = AppUtils.formatDuration(context, totalDurationList * 1000);
            if (durationStr.startsWith("00:"))
            {
                durationStr = durationStr.substring(3);
            }

            if (durationStr.length() == 2) {
                if (AppSettings.isChinese) {
                    durationStr = durationStr + context.getString(R.string.short_second);
                } else if (AppSettings.isJapanese) {
                    durationStr = durationStr + context.getString(R.string.short_second);
                } else {
                    durationStr = durationStr + context.getString(R.string.short_second);
                }
            }

            // The subtitle gives the call count, plus the total duration when it is above 0.
            if (totalDurationList > 0) {
                toolbar.setSubtitle(getString(R.string.call_name, list.size()) + "  /  " + durationStr);
            } else {
                toolbar.setSubtitle(getString(R.string.call_name, list.size()));
            }

            // The positive action dials the record's number. The other action does nothing.
            detailDialog = AppUtils.showViewDialog(
                    context,
                    title,
                    okText,
                    callText,
                    new Runnable() {
                        public void run() {}
                    },
                    new Runnable() {
                        public void run() {
                            dialCall(record.number);
                        }
                    }, view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDataLoaded() { }

    public void onDataReset() { }

    public void reload(boolean force)
    {
        loadCalls(force);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // call log permission request
        if (requestCode == 12350) {
            if (getActivity() != null) {
                Runnable callLogRunnable = new Runnable() {
                    public void run() {
                        initViews();
                    }
                };

                String message = getString(R.string.phone_call_log_permission_required);
                PermissionUtils.checkAndRequestWithRecovery(getActivity(), callLogRunnable, message, requestCode, MainActivity.CALL_LOG_PERMISSIONS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        initFormatsAndColors();
        rootView = inflater.inflate(R.layout.fragment_call_log, container, false);
        initUi();

        return rootView;
    }

    private boolean hasCallLogPermission()
    {
        if (context != null && PermissionUtils.hasPermissions(context, MainActivity.CALL_LOG_PERMISSIONS)) {
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        reload(true);

        refreshPermissionLayout();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        if (menuVisible) {
            loadCalls(false);
        }
    }

    /**
     * Swaps the list and the permission prompt to match the current grant, then refreshes the type
     * label. Any exception is printed and ignored.
     */
    private void refreshPermissionLayout() {
        try {
            if (permissionLayout != null && permissionLayout != null) {
                if (!hasCallLogPermission()) {
                    listLayout.setVisibility(View.GONE);
                    permissionLayout.setVisibility(View.VISIBLE);
                } else {
                    listLayout.setVisibility(View.VISIBLE);
                    permissionLayout.setVisibility(View.GONE);
                }
            }

            updateTypeLabel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows call and SMS actions for calls at position, anchored on the row's duration text. The
     * edit action is hidden, and call and SMS are disabled for a row without a number.
     */
    public void showItemMenu(final Context context, final View anchor, final int position) {
        if (context == null || anchor == null || calls == null) {
            return;
        }

        try {
            // A previous item menu is dismissed first, so only one is open.
            if (itemMenu != null) {
                itemMenu.dismiss();
                itemMenu = null;
            }

            // An out-of-range position throws here and is caught below, so no menu appears.
            final String number = calls.get(position).number;

            itemMenu = new PopupMenu(context, anchor.findViewById(R.id.tvDuration));
            MenuInflater inflater = itemMenu.getMenuInflater();
            inflater.inflate(R.menu.calllog_item_menu, itemMenu.getMenu());

            MenuItem miCall = itemMenu.getMenu().findItem(R.id.action_call);
            MenuItem miSms = itemMenu.getMenu().findItem(R.id.action_sms);
            MenuItem miEdit = itemMenu.getMenu().findItem(R.id.action_edit);

            miEdit.setVisible(false);

            if (number == null || number.equals("")) {
                miCall.setEnabled(false);
                miSms.setEnabled(false);
            } else {
                miCall.setEnabled(true);
                miSms.setEnabled(true);
            }

            itemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();

                    switch (id) {
                        case R.id.action_call : {
                            dialCall(number);
                            return true;
                        }

                        case R.id.action_sms : {
                            sendSms(number);

                            return true;
                        }

                        case R.id.action_edit : {
                            editCallLog(context, position);

                            return true;
                        }
                    }

                    return false;
                }
            });

            itemMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the filter and range choices with the current ones checked. Picking one stores it
     * through AppSettings and forces a reload.
     */
    public void showConfigMenu(final Context context, final View anchor) {
        if (context == null || anchor == null) {
            return;
        }

        try {
            if (configMenu != null) {
                configMenu.dismiss();
                configMenu = null;
            }

            configMenu = new PopupMenu(context, anchor);
            MenuInflater inflater = configMenu.getMenuInflater();
            inflater.inflate(R.menu.calllog_fragment_config_popup_menu, configMenu.getMenu());
            MenuItem miAll = configMenu.getMenu().findItem(R.id.action_all);
            MenuItem miIncoming = configMenu.getMenu().findItem(R.id.action_incoming);
            MenuItem miOutgoing = configMenu.getMenu().findItem(R.id.action_outgoing);
            MenuItem miMissed = configMenu.getMenu().findItem(R.id.action_missed);
            MenuItem miRangeYear = configMenu.getMenu().findItem(R.id.action_range_year);
            MenuItem miRangeMonth = configMenu.getMenu().findItem(R.id.action_range_month);
            MenuItem miRangeWeek2 = configMenu.getMenu().findItem(R.id.action_range_week2);
            MenuItem miRangeWeek1 = configMenu.getMenu().findItem(R.id.action_range_week);

            // An unknown range checks the year item.
            switch (AppSettings.callQueryRangeDefault) {
                case RANGE_WEEK:
                    if (miRangeWeek1 != null) {
                        miRangeWeek1.setChecked(true);
                    }
                    break;
                case RANGE_TWO_WEEKS:
                    if (miRangeWeek2 != null) {
                        miRangeWeek2.setChecked(true);
                    }
                    break;
                case RANGE_MONTH:
                    if (miRangeMonth != null) {
                        miRangeMonth.setChecked(true);
                    }
                    break;
                case CallStatFragment.RANGE_YEAR:
                    if (miRangeYear != null) {
                        miRangeYear.setChecked(true);
                    }
                    break;
                default:
                    if (miRangeYear != null) {
                        miRangeYear.setChecked(true);
                    }
                    break;
            }

            // An unknown filter index leaves every filter item unchecked.
            if (AppSettings.callLogFilterIndexDefault == FILTER_ALL) {
                miAll.setChecked(true);
            } else if (AppSettings.callLogFilterIndexDefault == FILTER_INCOMING) {
                miIncoming.setChecked(true);
            } else if (AppSettings.callLogFilterIndexDefault == FILTER_OUTGOING) {
                miOutgoing.setChecked(true);
            } else if (AppSettings.callLogFilterIndexDefault == FILTER_MISSED) {
                miMissed.setChecked(true);
            }

            configMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();

                    switch (id) {
                        case R.id.action_all:
                            // loadCalls reads AppSettings.callLogFilterIndexDefault, so the new
                            // filter applies only once that field reflects the stored choice.
                            AppSettings.getInstance(context).setCallLogFilterIndex(FILTER_ALL);
                            loadCalls(true);
                            return true;

                        case R.id.action_incoming:
                            AppSettings.getInstance(context).setCallLogFilterIndex(FILTER_INCOMING);
                            loadCalls(true);
                            return true;

                        case R.id.action_outgoing:
                            AppSettings.getInstance(context).setCallLogFilterIndex(FILTER_OUTGOING);
                            loadCalls(true);
                            return true;

                        case R.id.action_missed:
                            AppSettings.getInstance(context).setCallLogFilterIndex(FILTER_MISSED);
                            loadCalls(true);
                            return true;

                        // reload
                        case R.id.action_range_week:
                            AppSettings.getInstance(CallLogFragment.this.context).setCallQueryRange(RANGE_WEEK);
                            loadCalls(true);
                            return true;

                        case R.id.action_range_week2:
                            AppSettings.getInstance(CallLogFragment.this.context).setCallQueryRange(RANGE_TWO_WEEKS);
                            loadCalls(true);
                            return true;

                        case R.id.action_range_month:
                            AppSettings.getInstance(CallLogFragment.this.context).setCallQueryRange(RANGE_MONTH);
                            loadCalls(true);
                            return true;

                        case R.id.action_range_year:
                            AppSettings.getInstance(CallLogFragment.this.context).setCallQueryRange(CallStatFragment.RANGE_YEAR);
                            loadCalls(true);
                            return true;
                    }

                    return false;
                }
            });

            configMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a fixed debug line, then starts the activity from the fragment. A null intent does
     * nothing. Start failures reach the caller, and dialCall and sendSms catch them.
     */
    public static void startFragmentActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
