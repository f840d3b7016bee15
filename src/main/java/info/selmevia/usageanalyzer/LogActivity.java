/*
 * Shows the stored log entries in a list and lets the user reload them or delete them all. Each
 * load opens LogDatabase, copies every row into the logEntries field and closes the database
 * again. LogAdapter reads that field directly, so after a reload the list shows the new entries
 * even though the adapter was built around the earlier list. The reload runs from onCreate, from
 * the swipe gesture and from the refresh menu item, and it also runs after the clear action.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends AppCompatActivity {

    /**
     * Context passed to each LogDatabase that is opened and to the adapter.
     */
    private Context c = this;
    private ListView logListView;
    private LogAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * Starts empty and is replaced by a new list on each load, not filled in place.
     */
    private List<LogEntry> logEntries = new ArrayList<>();
    private View contentView;
    private void initContent(){
        setContentView(R.layout.activity_log);
        refreshList();
    }

    /**
     * Deletes every row and closes the database before reloading, so the now-empty list and its
     * empty view are shown.
     */
    private void clearLog(){
        LogDatabase logDB = new LogDatabase(c);
        logDB.deleteAll();
        logDB.close();
        refreshList();
    }

    /**
     * Calls notifyDataSetChanged on the adapter that existed before the reload; refreshList then
     * sets a new adapter anyway.
     */
    private void loadEntries(){
        LogDatabase logDB = new LogDatabase(c);
        logEntries = logDB.getAllLogs();
        logDB.close();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loading comes first so the new adapter's first getCount sees the fresh list. Each call looks
     * up the views again, sets a new adapter and replaces the swipe listener.
     */
    private void refreshList() {

        loadEntries();
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        emptyView = findViewById(R.id.emptyView);
        logListView = findViewById(R.id.lvLog);
        // The list shows emptyView whenever the adapter's getCount returns 0.
        logListView.setEmptyView(emptyView);

        adapter = new LogAdapter(c, R.layout.log_list_row);
        logListView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
                // The reload above finishes before this line returns, so the spinner is stopped
                // only after the new entries are loaded.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clear) {
            clearLog();
        } else if (id == R.id.action_refresh) {
            refreshList();
        }
        // Both actions still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }


    /**
     * An inner class, so it reads the activity's current logEntries field instead of its own copy.
     */
    class LogAdapter extends ArrayAdapter<LogEntry>{
        Context context;
        int layoutResId;

        public LogAdapter(Context context, int layoutResId) {
            super(context, layoutResId, logEntries);
            this.context = context;
            this.layoutResId = layoutResId;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, which makes the list show the empty view.
            if(logEntries == null)
                return 0;

            return logEntries.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder = null;
            if (v == null) {

                // Inflated without a parent; the holder is stored as the tag so a recycled row
                // skips the view lookups.
                v = View.inflate(getContext(), layoutResId, null);

                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            LogEntry entry = logEntries.get(position);

            String createDate = entry.getCreateDate();
            // For a date like "2024-05-01 12:30:00" this shows "12:30:00". A date with no space
            // throws here.
            String createTime = createDate.split(" ")[1];
            // The tag and the message are shown as stored, with no trimming.
            String tag = entry.getTag();
            String message = entry.getMessage();

            holder.dateView.setText(createTime);
            holder.tagView.setText(tag);
            holder.messageView.setText(message);

            // The first match wins. A message holding both "RESTARTED BY SYSTEM" and "### FATAL
            // EXCEPTION:" is shown black.
            if (message.contains("RESTARTED BY SYSTEM")){

                holder.messageView.setTextColor(Color.BLACK);

            }else if (message.equals("*** BGService:updateWidget()")) {

                holder.messageView.setTextColor(Color.GREEN);

            }else if (message.contains("onHandleIntent")){

                holder.messageView.setTextColor(Color.BLUE);

            }else if (message.contains("### FATAL EXCEPTION:")){

                holder.messageView.setTextColor(Color.RED);

            } else {

                // Every branch sets a colour, so a recycled row never keeps the colour of the
                // message it showed before.
                holder.messageView.setTextColor(Color.DKGRAY);

            }

            return v;
        }
    }

    /**
     * Keeps the three text views of one row, found once when the row is inflated.
     */
    static class ViewHolder {
        public TextView dateView;
        public TextView tagView;
        public TextView messageView;
        public ViewHolder(View v) {
            dateView = v.findViewById(R.id.tvDate);
            tagView = v.findViewById(R.id.tvTag);
            messageView = v.findViewById(R.id.tvMessage);
        }
    }
}
