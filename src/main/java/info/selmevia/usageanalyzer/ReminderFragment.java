/*
 * Shows a list of UsageRecord reminders with an empty view and a floating add button that opens
 * AppSelectDialog. onCreateView keeps the activity as context and runs the prepareFragment hook.
 * It then inflates fragment_reminder, and setupViews builds the list and then the button, both
 * from the inflated rootView. ReminderAdapter is backed by the fragment's own reminders list. Rows
 * are recycled, with a view holder kept in each row's tag.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/** Show reminder list */
public class ReminderFragment extends Fragment {

    /**
     * Static, so the tab title resource can be read without creating a fragment.
     */
    public static int titleRes = R.string.reminder;
    // var
    private List<UsageRecord> reminders = new ArrayList<UsageRecord>();// reminder arraylist

    // component
    private ListView reminderList;
    /**
     * Wraps the same reminders list object, so list changes appear once the adapter is notified.
     */
    private ReminderAdapter adapter;
    public int iconRes = R.drawable.ic_reminder_tab;
    private TextView emptyView;
    
    public FloatingActionButton addButton;
    
    private Context context;
    private View rootView;
    private View placeholderView;

    /** a hook which runs before setupViews **/
    private void prepareFragment() {

    }

    /** prepare fragment instance **/
    public static ReminderFragment newInstance() {
        ReminderFragment fragment = new ReminderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /** prepare add button **/
    private void setupAddButton() {
        // rootView must already be inflated; this runs from setupViews after inflation.
        addButton = rootView.findViewById(R.id.fabAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });


    }

    /** Setup the reminder list **/
    private void setupList() {
        emptyView = rootView.findViewById(R.id.emptyView);
        reminderList = rootView.findViewById(R.id.lvReminder); 
        // The empty view shows whenever the adapter count is zero.
        reminderList.setEmptyView(emptyView);

        // Each row uses reminder_list_row, which the holder expects to hold tvName, tvTime and
        // image.
        adapter = new ReminderAdapter(context, R.layout.reminder_list_row);
        reminderList.setAdapter(adapter);
    }

    /** A hook run in onCreate. */
    private void setupState() {

    }

    /** init views **/
    private void setupViews() {
        // Both calls read rootView, so setupViews is only safe after onCreateView has inflated it.
        setupList();
        setupAddButton();
    }
    
    /** Shows the app select dialog. */
    private void showAddDialog() {
        // The dialog title comes from the add_dialog_title string, and the dialog is shown under
        // the tag "dialog".
        AppSelectDialog alert = AppSelectDialog
                .newInstance(getString(R.string.add_dialog_title));
        alert.show(getFragmentManager(), "dialog");
    }
    
    public void refreshList()
    {
    }

    public void clearState()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupState();
    }

    /** on create view **/
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Stored before setupViews, because the adapter is built with this context.
        context = getActivity();

        prepareFragment();

        rootView = inflater.inflate(R.layout.fragment_reminder, container, false);
        setupViews();
        return rootView;
    }

    /** Adapter for reminders. */
    class ReminderAdapter extends ArrayAdapter<UsageRecord> {
        Context context;
        int layoutRes;

        public ReminderAdapter(Context context, int res) {
            super(context, res, reminders);
            this.context = context;
            this.layoutRes = res;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the empty view shows rather than the call failing.
            if (reminders == null) return 0;
            return reminders.size();
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            View row;
            ReminderViewHolder vHolder;
            // A row is inflated only when no recycled view is passed in; its holder is stored in
            // the tag, so reused rows skip the findViewById lookups.
            if (convert == null) {
                row = View.inflate(getContext(), layoutRes, null);
                vHolder = new ReminderViewHolder(row);
                row.setTag(vHolder);
            } else {
                row = convert;
                vHolder = (ReminderViewHolder) row.getTag();
            }
            // pos ranges from 0 to getCount minus 1, so this index stays within reminders.
            UsageRecord reminder = reminders.get(pos);

            return row;
        }

    }

    /** ViewHolder **/
    static class ReminderViewHolder {
        public TextView nameView;
        public TextView timeView;
        public ImageView iconView;

        /**
         * Looks up the three row views once for each inflated row.
         */
        public ReminderViewHolder(View base) {
            nameView = base.findViewById(R.id.tvName);
            timeView = base.findViewById(R.id.tvTime);
            iconView = base.findViewById(R.id.image);
        }
    }

}
