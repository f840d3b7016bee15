package info.selmevia.usageanalyzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/** Shows cell information of the current network */
public class CellInfoFragment extends Fragment {

    // SIM data
    private String mcc;               // mobile country code
    private String mnc;               // mobile network code
    private int lac, cid;
    private List<NeighboringCellInfo> neighbors;
    private TelephonyManager telephony;

    // cell info
    private List<CellEntry> cells = new ArrayList<CellEntry>();

    // components
    private CellInfoAdapter adapter;
    private ListView cellList;
    private TextView emptyView;
    private View placeholderView;

    private Context context;
    private View rootView;

    /** Setup the cell list **/
    private void setupList() {
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        cellList = (ListView)rootView.findViewById(R.id.lvCell);
        cellList.setEmptyView(emptyView);

        // Uses context from onCreateView. The adapter is backed by the cells list.
        adapter = new CellInfoAdapter(context, R.layout.cell_list_row);
        cellList.setAdapter(adapter);
    }

    /** Start the listener for data **/
    private void startListening() {
        // The null check makes the listener register only once per fragment instance. telephony is
        // set before listening starts, because the callbacks read it.
        if (telephony == null) {
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // set events; one call with both, since each call replaces the events listened to
            telephony.listen(signalListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /** Listener for cell location and signal strength changes. */
    @SuppressLint("MissingPermission")
    public PhoneStateListener signalListener = new PhoneStateListener() {

        // Each change in cell location rebuilds the info and shows a new toast.
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            showCellInfo();
        }

        // Each change in signal strength also triggers a full showCellInfo and a toast, so toasts
        // can repeat often.
        @Override
        public void onSignalStrengthsChanged(SignalStrength sig) {
            super.onSignalStrengthsChanged(sig);
            showCellInfo();
        }
    };

    /** Prepare fragment : get instance **/
    public static CellInfoFragment newInstance() {
        CellInfoFragment fragment = new CellInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /** A hook run in onCreate. */
    private void setupState() {

    }

    /** Refresh adapter**/
    public void refreshAdapter() {
        // The adapter exists only after onCreateView, so a call before then does nothing.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /** Shows the operator codes and the current cell location in a toast **/
    protected void showCellInfo() {
        // StringBuilder to show output info
        StringBuilder sb = new StringBuilder();

        // The first three characters of the operator string are taken as the MCC and the rest as
        // the MNC. For example, "12345" gives "123" and "45". Without network service the string
        // is empty, and both codes stay empty.
        mcc = telephony.getNetworkOperator().length() < 3 ? "" : telephony.getNetworkOperator().substring(0, 3);
        mnc = telephony.getNetworkOperator().substring(mcc.length());
        Log.i("usageAnalyzer", mcc + " " + mnc);
        sb.append("Mobile Country Code: " + mcc + "\r\n");
        sb.append("Mobile Network Code: " + mnc + "\r\n");

        // The cast to GsmCellLocation happens only when the phone type is GSM. Other types get a
        // fixed line instead.
        if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            // get current cell location
            GsmCellLocation location = (GsmCellLocation) telephony.getCellLocation();
            // Not registered on a cell (or no location permission) gives no location; -1 as
            // GsmCellLocation uses for an unknown value.
            lac = location != null ? location.getLac() : -1;
            cid = location != null ? location.getCid() : -1;
            Log.i("usageAnalyzer", "Current Location LAC:" + lac + ", CID:" + cid);

            sb.append("Current Location Area Code: " + lac + "\r\n");
            sb.append("Current Location Cell ID: " + cid + "\r\n");

        } else {
            sb.append("It's not a GSM phone!\r\n");
        }

        // This line is always appended, whatever the phone type.
        sb.append("No Neighbor Cell Info!");

        // The lines are joined with "\r\n" and shown in one long toast.
        Toast.makeText(context, sb.toString(), Toast.LENGTH_LONG).show();
    }

    /** init views**/
    private void initViews() {
        setupList();
    }

    // ----------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupState();
    }

    /** on create view **/
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The context must be set before startListening, which uses it to get the
        // TelephonyManager.
        context = getActivity();
        startListening();

        rootView = inflater.inflate(R.layout.fragment_cell, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener was registered once in onCreateView; leaving it keeps this fragment alive.
        if (telephony != null) telephony.listen(signalListener, PhoneStateListener.LISTEN_NONE);
    }

    // ----------------------------------------------------------------------------------
    // -- Adapters

    /** The adapter to show array of cell info into its cell row. */
    class CellInfoAdapter extends ArrayAdapter<CellEntry> {
        Context context;
        int layoutRes;

        public CellInfoAdapter(Context context, int res) {
            super(context, res, cells);
            this.context = context;
            this.layoutRes = res;
        }

        @Override
        public int getCount() {
            // A null cells list reports 0 rows, so the empty view appears.
            if (cells == null) return 0;
            return cells.size();
        }

        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            View row;
            CellViewHolder vHolder;
            // Recycled rows reuse the CellViewHolder stored in their tag.
            if (convert == null) {
                row = View.inflate(getContext(), layoutRes, null);
                vHolder = new CellViewHolder(row);
                row.setTag(vHolder);
            } else {
                row = convert;
                vHolder = (CellViewHolder) row.getTag();
            }
            CellEntry entry = cells.get(pos);

            return row;
        }
    }

    static class CellViewHolder {
        public TextView nameView;
        public TextView dbmView;
        public ImageView iconView;

        public CellViewHolder(View base) {
            nameView = (TextView) base.findViewById(R.id.tvName);
            dbmView = (TextView) base.findViewById(R.id.tvDBM);
            iconView = (ImageView) base.findViewById(R.id.image);
        }
    }

}
