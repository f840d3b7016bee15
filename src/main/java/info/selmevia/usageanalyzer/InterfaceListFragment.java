/*
 * Shows the device's network interfaces as a list, with received and sent byte counts and
 * addresses for each, and opens a detail dialog when a row is tapped. onCreateView stores the
 * activity as context, inflates the root and header views, then wires up the list and the
 * pull-to-refresh. The shared interfaces field is the list's data: reloadInterfaces replaces it
 * and notifies InterfaceAdapter, which reads the field directly. On the first tap, loadSettings
 * decides once whether the dialog shows per-UID rows, per-protocol rows and ifconfig address
 * details. The dialog's DetailAdapter names app UIDs in the background and caches each label and
 * icon by UID in iconCache.
 */
package info.selmevia.usageanalyzer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

public class InterfaceListFragment extends Fragment {

	/**
	 * Activity captured in onCreateView; stays null before that, which is what refresh and the
	 * click handler check for.
	 */
	private Context context;

	private View rootView;
	private View headerView;
	private View footerView;
	private TextView emptyView;
	private ListView listView;
	private SwipeRefreshLayout swipeRefresh;
	private InterfaceAdapter adapter;
	/**
	 * Rows for the main list. InterfaceAdapter and the click handler both read this field, so
	 * reloads swap in a whole new list rather than editing it.
	 */
	private ArrayList<UsageStats2> interfaces;
	/**
	 * Address text keyed by interface name, filled by reloadInterfaces; showDetailDialog reads it
	 * to decide whether the DHCP menu item can appear.
	 */
	private Hashtable<String, String> descriptions;
	/**
	 * This field and the three flags below are set once by loadSettings on the first row tap.
	 */
	private int mode = -1;
	private int uidCategory = -1;
	private boolean showApps = false;
	private boolean showProtocols = false;
	private boolean showDetails = false;
	private Hashtable<Long, String> uidNames = new Hashtable<Long, String>();
	/**
	 * Currently open detail dialog; kept so the next showDetailDialog call can dismiss it first,
	 * leaving at most one open.
	 */
	private AlertDialog detailDialog;
	private PackageManager packageManager;
	private int cacheSize = 1024 * 1024;
	/**
	 * Keyed by UID. LruCache counts each entry as 1 when sizeOf is not overridden, so the
	 * 1,048,576 limit here is an entry count, not bytes.
	 */
	private LruCache<Long, RecentAppItem> iconCache = new LruCache<Long, RecentAppItem>(
			cacheSize);
	/**
	 * Guards loadSettings so the storage mode and stats checks run only once per fragment
	 * instance.
	 */
	private boolean settingsLoaded = false;

	/**
	 * Defaults until loadSuffixes swaps in localized strings; showBackgroundTag uses bgSuffix.
	 */
	private String bgSuffix = " (bg)";
	private String fgSuffix = " (fg)";

	/**
	 * When true, the dialog hides the full ifconfig blocks and shows only a one-line IPv4/IPv6
	 * summary.
	 */
	private boolean showAddresses = true;

	/**
	 * Re-reads interface counters only when the fragment is user-visible or the caller forces it;
	 * otherwise it empties the list. setupList passes false, so the first fill depends on the
	 * visibility hint, while refresh and pull-to-refresh pass true.
	 */
	private void reloadInterfaces(boolean isForceRefresh) {
		if (getUserVisibleHint() || isForceRefresh) {

			ArrayList<UsageStats2> intfs = IfaceStats.readIfaceStats(context);

			// addresses keyed by interface name
			descriptions = AppUtils.loadDescriptions(false);
			for (int i = 0; i != intfs.size(); i++) {
				UsageStats2 item = intfs.get(i);
				String ifName = item.packageName;
				// Only names found in descriptions get their appName replaced; other rows keep
				// whatever readIfaceStats put there.
				if (descriptions.containsKey(ifName)) {
					item.appName = descriptions.get(ifName);
				}
			}
			// Assigned only after every row is annotated, so the adapter never sees a half-filled
			// list.
			interfaces = intfs;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// A fresh empty list, not clear(), so any list still held by the previous caller is
			// left as it was; the list's empty view then shows.
			interfaces = new ArrayList<>();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	} // end method

	public static InterfaceListFragment newInstance() {
		InterfaceListFragment fragment = new InterfaceListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Loads data before creating InterfaceAdapter because its constructor hands the current
	 * interfaces list to ArrayAdapter. Header and footer are added before setAdapter, which older
	 * platform versions require.
	 */
	private void setupList() {

		reloadInterfaces(false);

		emptyView = rootView.findViewById(R.id.emptyView);
		listView = rootView.findViewById(R.id.lvInterface);
		listView.setEmptyView(emptyView);

		listView.addHeaderView(headerView);
		footerView = LayoutInflater.from(context).inflate(R.layout.dummy_footer, null);
		// The footer is added as not selectable, so taps on it do not reach the item click
		// listener.
		listView.addFooterView(footerView, null, false);

		adapter = new InterfaceAdapter(context, R.layout.interface_list_row);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Settings load lazily on the first tap, not during setup; if neither apps nor
				// protocols are available, taps do nothing.
				loadSettings();

				if ((showApps || showProtocols) && context != null) {
					// ListView positions count header rows. With one header, a tap on the first
					// data row arrives as 1 and becomes index 0; a tap on the header becomes -1
					// and is ignored.
					position = position - listView.getHeaderViewsCount();
					if (position < 0) {
						return;
					}

					UsageStats2 item = interfaces.get(position);
					if (item != null) {
						// find the latest UsageStats2 object
						UsageStats2 obj = findInterface(item.packageName);
						if (obj == null) {
							return;
						}

						String intfName = obj.packageName;
						// Stays empty unless per-UID stats are shown; in protocol mode
						// showDetailDialog fills this list itself.
						ArrayList<QtaguidStatEntry> rows = new ArrayList<QtaguidStatEntry>();
						if (showApps) {
							rows = NetStats.readUidStats(intfName, context);
						}

						try {
							// Orders by UID ascending and, within one UID, by higher counterSet
							// first. Example: (1000,0), (10050,0), (1000,1) sorts to (1000,1),
							// (1000,0), (10050,0).
							Collections.sort(rows, new Comparator<QtaguidStatEntry>() {
								public int compare(QtaguidStatEntry p1, QtaguidStatEntry p2) {
									if (p1.uid == p2.uid) {
										if (p1.counterSet == p2.counterSet) {
											return 0;
										} else {
											if (p1.counterSet > p2.counterSet) {
												return -1;
											} else {
												return 1;
											}
										}
									} else {
										if (p1.uid == p2.uid) {
											return 0;
										} else {
											if (p1.uid > p2.uid) {
												return 1;
											} else {
												return -1;
											}
										}
									}
								} // end method
							});
						} catch (Exception ex) {
							// If sorting throws, the error is printed and the rows are shown in
							// whatever order they are in.
							ex.printStackTrace();
						}

						if (rows != null) {
							showDetailSafely(context, obj, rows);
						}
					}
				}


			} // end method
		});

	} // end method

	/**
	 * The reload runs synchronously inside onRefresh, so the spinner is turned off as soon as
	 * reloadInterfaces returns. A forced reload ignores the visibility hint.
	 */
	private void setupRefresh() {
		swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);

		swipeRefresh
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// refresh things here
						swipeRefresh.setRefreshing(true);
						reloadInterfaces(true);
						swipeRefresh.setRefreshing(false);
					}
				});

	} // end method

	private void setupExtras() {

	}

	/**
	 * Builds and shows the detail dialog for one interface: optional ifconfig address blocks, a
	 * list of per-UID or per-protocol rows, a subtitle naming the interface type, and toolbar
	 * actions to copy addresses or show DHCP data. Any exception escapes to showDetailSafely.
	 */
	private void showDetailDialog(Context context, UsageStats2 intf,
								  ArrayList<QtaguidStatEntry> rows) {
		if (context == null) return;
		if (intf == null) return;

		// Dismisses the previous dialog first so repeated taps do not stack dialogs.
		if (this.detailDialog != null) {
			detailDialog.dismiss();
			detailDialog = null;
		}

		final String appName = intf.packageName;

		LayoutInflater inflater = LayoutInflater.from(context);

		View view = null;
		view = inflater.inflate(R.layout.interface_detail_dialog, null);

		TextView description1 = view
				.findViewById(R.id.tvInterfaceDescription1);
		TextView description2 = view
				.findViewById(R.id.tvInterfaceDescription2);
		TextView description3 = view
				.findViewById(R.id.tvInterfaceDescription3);
		LinearLayout addressHeaderLayout = view
				.findViewById(R.id.addressHeaderLayout);
		ListView lvDetail = (ListView) view.findViewById(R.id.lvDetail);
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		final View splitter = view.findViewById(R.id.vsplitter);

		TextView emptyText = (TextView) view.findViewById(R.id.emptyView);
		lvDetail.setEmptyView(emptyText);

		View headerView = inflater.inflate(
				R.layout.interface_detail_list_row_header, null);
		TextView tvName = (TextView) headerView.findViewById(R.id.tvName);
		// The first column's title follows the mode; when neither flag is set, the layout's own
		// text stays.
		if (this.showApps) {
			tvName.setText(this.getString(R.string.name_of_app));
		} else if (this.showProtocols) {
			tvName.setText(this.getString(R.string.protocol));
		}
		lvDetail.addHeaderView(headerView);

		String okText = context.getString(R.string.ok);

		boolean hasData1 = false;
		boolean hasData2 = false;
		boolean hasData = false;
		// Holds the first IPv4 value and the first IPv6 value taken from ifconfig, for the summary
		// line and the clipboard actions.
		StringPair pair = new StringPair();
		if (showDetails) {
			addressHeaderLayout.setVisibility(View.VISIBLE);

			// get the ifconfig result first
			final String text = NetStats.runIfconfig(intf.packageName);
			if (!text.equals("")) {
				String[] ss = text.split("\n");
				String ipv4Text = "";
				String ipv6Text = "";

				// parse the ipv4 and ipv6 address first;
				for (int i = 0; i != ss.length; i++) {
					ss[i] = ss[i].trim();
					int pos = i - 1;
					if (pos < 0) {
						pos = 0;
					}
					try {
						if (ss[i].contains("inet addr")
								|| ss[i].contains("Bcast")
								|| ss[i].contains("Mask")
								|| ss[pos].contains("inet addr")
								|| ss[pos].contains("Bcast")
								|| ss[pos].contains("Mask")) {
							if (ss[i].contains("addr") || ss[i].contains("Bcast")
									|| ss[i].contains("Mask")) {
								// Lines carrying a keyword are bolded and end with one newline;
								// other lines end with a blank line, which separates groups once
								// formatted as HTML.
								ipv4Text += "<b>" + ss[i] + "</b>\n";
							} else {
								ipv4Text += ss[i] + "\n\n";
							}

							if (ss[i].contains("inet addr")) {
								// Stores the line after the inet addr line, not the line itself.
								// On the last line ss[i + 1] throws, the catch below prints it,
								// and pair keeps its earlier value.
								pair.first = ss[i + 1];
								// keep this for clip board
							}
						} else {
							if (ss[i].contains("addr") || ss[i].contains("Scope")) {
								ipv6Text += "<b>" + ss[i] + "</b>\n";
							} else {
								ipv6Text += ss[i] + "\n\n";
							}

							if (ss[i].contains("inet6 addr")) {
								// Same rule for IPv6: the line after the inet6 addr line is kept.
								pair.second = ss[i + 1];
								// keep this for clip board
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} // end for

				// Labels are renamed only after the whole output is sorted into the two blocks, so
				// the keyword tests above still see the raw ifconfig words.
				ipv4Text = ipv4Text.replace("inet addr", "IPv4");
				ipv4Text = ipv4Text.replace("Bcast", "Broadcast");
				ipv6Text = ipv6Text.replace("inet6 addr", "IPv6");
				if (!ipv4Text.equals("")) {
					description1.setText(Html.fromHtml(AppUtils.formatHtml(ipv4Text)));
					description1.setVisibility(View.VISIBLE);
					hasData1 = true;
					hasData = true;
				} else {
					hasData1 = false;
					description1.setVisibility(View.GONE);
				}

				if (!ipv6Text.equals("")) {
					description2.setText(Html.fromHtml(AppUtils.formatHtml(ipv6Text)));
					description2.setVisibility(View.VISIBLE);
					hasData2 = true;
					hasData = true;
				} else {
					hasData2 = false;
					description2.setVisibility(View.GONE);
				}

				// With no text in either block, the address header is hidden as well and hasData
				// is cleared.
				if (ipv4Text.equals("") && ipv6Text.equals("")) {
					hasData = false;
					addressHeaderLayout.setVisibility(View.GONE);
				}

				// Summary mode hides both full blocks and the splitter, then shows only the kept
				// IPv4 and IPv6 values in description3.
				if (showAddresses) {
					description1.setVisibility(View.GONE);
					description2.setVisibility(View.GONE);
					splitter.setVisibility(View.GONE);
					if (hasData) {
						String summary = "";

						if (hasData1) {
							summary += "<b>IPv4: </b>" + pair.first + "\n";
						}

						if (hasData2) {
							summary += "<b>IPv6: </b>" + pair.second + "\n";
						}

						// Trim removes the trailing newline of the last summary line.
						summary = summary.trim();
						description3.setText(Html.fromHtml(AppUtils.formatHtml(summary)));
						description3.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			addressHeaderLayout.setVisibility(View.GONE);
		}


		// Protocol mode applies only when per-UID stats are off. It replaces the caller's rows
		// with three synthetic entries (TCP, UDP, others) from the first readIfaceStatFmt entry.
		// The negative UIDs are the keys DetailAdapter.getView uses to label them.
		if (showProtocols && !showApps) {
			ArrayList<IfaceStatFmtEntry> fmtRows = new ArrayList<IfaceStatFmtEntry>();
			fmtRows = NetStats.readIfaceStatFmt(intf.packageName);

			if (fmtRows.size() > 0)
			{
				rows.clear();

				IfaceStatFmtEntry fmtRow = fmtRows.get(0);

				QtaguidStatEntry item1 = new QtaguidStatEntry();
				item1.id = 99998; // unique ID

				item1.tagHex = "TCP";
				item1.uid = -99998; // used for the display,
				// also avoid dup with Others of -99999
				item1.txBytes = fmtRow.tcpTxBytes;
				item1.rxBytes = fmtRow.tcpRxBytes;
				rows.add(item1);

				QtaguidStatEntry item2 = new QtaguidStatEntry();
				item2.id = 99997; // unique ID
				item2.tagHex = "UDP";
				item2.uid = -99997; // used for the display,
				// also avoid dup with Others of -99999
				item2.txBytes = fmtRow.udpTxBytes;
				item2.rxBytes = fmtRow.udpRxBytes;
				rows.add(item2);

				QtaguidStatEntry item3 = new QtaguidStatEntry();
				item3.id = -99996; // unique ID
				item3.tagHex = "Others";
				item3.uid = -99996; // used for the display,
				// also avoid dup with Others of -99999
				item3.txBytes = fmtRow.otherTxBytes;
				item3.rxBytes = fmtRow.otherRxBytes;
				rows.add(item3);

			}

		}

		// The adapter keeps a reference to rows, so the list shows the entries built above.
		final DetailAdapter adapter = new DetailAdapter(context,
				R.layout.interface_detail_list_row, rows);
		lvDetail.setAdapter(adapter);

		// Same name-to-description rules as describeInterface. Prefix checks run before substring
		// checks, so "wlan0" matches wlan, and "v4-rmnet0", which has none of the prefixes, falls
		// through to rmnet.
		String s = "";
		if (intf.packageName.startsWith("eth")) {
			s = context.getString(R.string.ifname_eth_desc);
		} else if (intf.packageName.startsWith("lo")) {
			s = context.getString(R.string.ifname_lo_desc);
		} else if (intf.packageName.startsWith("wlan")) {
			s = context.getString(R.string.ifname_wlan_desc);
		} else if (intf.packageName.startsWith("p2p")) {
			s = context.getString(R.string.ifname_p2p_desc);
		} else if (intf.packageName.contains("rmnet")) {
			s = context.getString(R.string.ifname_rnmet_desc);
		} else if (intf.packageName.contains("dummy")) {
			s = context.getString(R.string.ifname_dummy_desc);
		} else if (intf.packageName.contains("sit")) {
			s = context.getString(R.string.ifname_sit_desc);
		} else if (intf.packageName.contains("tun")) {
			s = context.getString(R.string.ifname_tun_desc);
		}

		// Lowercased with Locale.US so the result does not depend on the device's default locale.
		if (AppSettings.otherLanguage) {
			s = s.toLowerCase(Locale.US);
		}

		// The OK button needs a callback; this one does nothing, so OK just closes the dialog.
		final Runnable onOk = new Runnable() {
			@Override
			public void run() {
			}
		};

		toolbar.setTitle(appName);
		toolbar.setSubtitle(s);

		// Inflate a menu to be displayed in the toolbar
		toolbar.inflateMenu(R.menu.interface_detail_dialog_menu);

		Menu menu = toolbar.getMenu();
		MenuItem ipv4Item = menu.findItem(R.id.action_ipv4);
		MenuItem ipv6Item = menu.findItem(R.id.action_ipv6);
		MenuItem dhcpItem = menu.findItem(R.id.action_dhcp);

		// DHCP data is offered only for wlan or eth interfaces whose stored address text equals
		// the current Wi-Fi IP, and it is enabled only while Wi-Fi is on. Text that holds two
		// lines never equals the single dotted address, so such interfaces keep the item hidden.
		if (intf.packageName.startsWith("wlan")
				|| intf.packageName.startsWith("eth"))
		{
			// force to hide this option first
			dhcpItem.setVisible(false);


			String name = "";
			if (descriptions.containsKey(intf.packageName)) {
				name = descriptions.get(intf.packageName);

				boolean isMatch = matchesWifiIp(context, name);
				if (isMatch) {
					dhcpItem.setVisible(true);
					if (AppUtils.isWifiEnabled(context)) {
						dhcpItem.setEnabled(true);
					} else {
						dhcpItem.setEnabled(false);
					}
				}
			}
		} else {
			dhcpItem.setEnabled(false);
			dhcpItem.setVisible(false);
		}

		// Each copy action is enabled only if its address block had text; both are hidden when
		// there was no ifconfig data or details are off.
		ipv4Item.setEnabled(hasData1);
		ipv6Item.setEnabled(hasData2);

		if (!hasData || !showDetails) {
			ipv4Item.setVisible(false);
			ipv6Item.setVisible(false);
		}

		// The splitter between the IPv4 and IPv6 blocks only makes sense when both are present.
		if (!hasData1 || !hasData2) {
			splitter.setVisibility(View.GONE);
		}

		// Set an OnMenuItemClickListener to handle menu item clicks
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				try {
					// Handle the menu item
					int id = menuItem.getItemId();

					if (id == R.id.action_ipv4) {
						// Copies the kept IPv4 value to the clipboard and echoes it in a toast.
						if (!pair.first.equals("")) {
							// add to clipboard
							ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData cd = ClipData.newPlainText("ipv4", pair.first);
							cm.setPrimaryClip(cd);
							Toast.makeText(context, pair.first, Toast.LENGTH_SHORT).show();
						}

					} else if (id == R.id.action_ipv6) {
						if (!pair.second.equals("")) {
							ClipboardManager cm = (ClipboardManager) context
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData cd = ClipData.newPlainText("ipv6", pair.second);
							cm.setPrimaryClip(cd);
							Toast.makeText(context, pair.second, Toast.LENGTH_SHORT).show();
						}
					} else if (id == R.id.action_dhcp) {
						// Wi-Fi is checked again at click time because it may have been turned off
						// since the dialog opened.
						if (AppUtils.isWifiEnabled(context)) {
							WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
							if (wifiManager != null) {
								DhcpInfo d = wifiManager.getDhcpInfo();
								WifiInfo wi = wifiManager.getConnectionInfo();
								if (d != null && wi != null) {
									String dialogName = "DHCP";
									String okText = context.getString(R.string.ok);
									Runnable onOk = new Runnable() {
										@Override
										public void run() {

										}
									};

									ArrayList<String> labels = new ArrayList<String>();
									ArrayList<String> values = new ArrayList<String>();

									// Formatter.formatIpAddress turns each packed IPv4 int from
									// DhcpInfo into dotted text.
									String gw = Formatter.formatIpAddress(d.gateway);
									String dns1 = Formatter.formatIpAddress(d.dns1);
									String dns2 = Formatter.formatIpAddress(d.dns2);
									String mask = Formatter.formatIpAddress(d.netmask);
									String dhcp = Formatter.formatIpAddress(d.serverAddress);
									String ip = Formatter.formatIpAddress(d.ipAddress);
									long leaseMinutes = AppUtils.normalizeLease(wifiManager.getDhcpInfo().leaseDuration);
									// The BSSID of the current connection is the value listed
									// under the MAC address label.
									String mac = wi.getBSSID();

									// labels and values are paired by index, so both
									// lists must be extended in the same order.
									labels.add(context.getString(R.string.dhcp_server));
									labels.add(context.getString(R.string.mac_address));
									labels.add(context.getString(R.string.gateway));
									labels.add(context.getString(R.string.mask));
									labels.add(context.getString(R.string.assigned_ip));
									labels.add(context.getString(R.string.dns1));
									labels.add(context.getString(R.string.dns2));
									labels.add(context.getString(R.string.lease));
									values.add(dhcp);
									values.add(mac);
									values.add(gw);
									values.add(mask);
									values.add(ip);
									values.add(dns1);
									values.add(dns2);
									values.add(leaseMinutes + " " + context.getString(R.string.min));

									LayoutInflater inflater = LayoutInflater.from(context);
									View dhcpLayout = inflater.inflate(R.layout.dhcp_info_dialog, null);

									AppUtils.showInfoTable(context, (LinearLayout) dhcpLayout, "", labels, values);

									AppUtils.showInfoDialog(context, dialogName, okText, onOk, dhcpLayout);

								}
							}

						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
		});

		// Stored so the next showDetailDialog call can dismiss this dialog.
		this.detailDialog = AppUtils.showDialog(context, appName, okText, onOk, view);

	} // end method

	/**
	 * Entry point for the click handler: returns for a null context and prints any exception from
	 * building the dialog instead of letting it leave the listener.
	 */
	private void showDetailSafely(Context c, UsageStats2 intf,
								  ArrayList<QtaguidStatEntry> rows) {
		if (c == null)
			return;
		try {
			showDetailDialog(c, intf, rows);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} // end method

	private boolean matchesWifiIp(Context context, String ip) {
		boolean isMatch = false;

		if (context == null || ip == null || ip.equals("")) {
			return false;
		}


		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				final DhcpInfo d = wm.getDhcpInfo();
				if (d != null) {
					String wifiIp = Formatter.formatIpAddress(d.ipAddress);

					if (wifiIp.equals(ip))
					{
						isMatch = true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return isMatch;
	} // end method

	/**
	 * Renders the dialog's rows: fixed labels for reserved UIDs and the synthetic protocol
	 * entries, and app labels and icons looked up by UID for the rest.
	 */
	class DetailAdapter extends ArrayAdapter<QtaguidStatEntry> {
		Context context;
		int layoutResourceId;
		ArrayList<QtaguidStatEntry> items = null;

		public DetailAdapter(Context context, int layoutResourceId,
							 ArrayList<QtaguidStatEntry> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.items = data;
		}

		@Override
		public int getCount() {
			return (this.items == null) ? 0 : this.items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row and its holder when there is one; otherwise inflates a new row
			// and tags it with a new holder.
			View row = convertView;
			DetailViewHolder holder = null;

			if (row == null) {
				row = View.inflate(getContext(), layoutResourceId, null);
				holder = new DetailViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (DetailViewHolder) row.getTag();
			}

			QtaguidStatEntry item = items.get(position);

			// Default label for a UID with no better name; the branches below overwrite it.
			holder.nameView.setText("UID " + item.uid);

			// Stamps the holder with this entry's id so async lookups and showBackgroundTag can
			// check the row still shows this entry.
			holder.appId = item.id;
			// The icon starts hidden so a recycled row never shows the previous entry's icon
			// before a branch sets a new one.
			holder.iconView.setVisibility(View.INVISIBLE);

			// Android's reserved UIDs 0 and 1000 to 1018 get fixed names and icons without a
			// package lookup.
			if (item.uid == 0) {
				holder.nameView.setText("Root");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_phone_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1000) {
				holder.nameView.setText(context.getString(R.string.system));
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_system_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1001) {
				holder.nameView.setText("Phone");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_phone_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1002) {
				holder.nameView.setText("Bluetooth");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1003) {
				holder.nameView.setText("Graphics");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1004) {
				holder.nameView.setText("Input");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1005) {
				holder.nameView.setText("Audio");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1006) {
				holder.nameView.setText("Camera");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1007) {
				holder.nameView.setText("Log");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1008) {
				holder.nameView.setText("Compass");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1009) {
				holder.nameView.setText("Mountd socket");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1010) {
				holder.nameView.setText("Wifi");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1011) {
				holder.nameView.setText("ADB");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1012) {
				holder.nameView.setText("Installing packages");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1013) {
				holder.nameView.setText("Mediaserver");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1014) {
				holder.nameView.setText("DHCP");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1015) {
				holder.nameView.setText("External storage");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1016) {
				holder.nameView.setText("Vpn");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1017) {
				holder.nameView.setText("Keystore");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == 1018) {
				holder.nameView.setText("FM Radio");
				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == -99999) {
				if (showApps) {
					holder.nameView.setText(context.getString(R.string.others));
				} else {
					holder.nameView.setText(context.getString(R.string.all_traffic));
				}

				holder.iconView.setVisibility(View.VISIBLE);
				holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
				showBackgroundTag(item, holder);
			} else if (item.uid == -99998) {
				holder.nameView.setText("TCP");
				holder.iconView.setVisibility(View.GONE);
				holder.iconView.setImageResource(R.drawable.ic_protocol);
			} else if (item.uid == -99997) {
				holder.nameView.setText("UDP");
				holder.iconView.setVisibility(View.GONE);
				holder.iconView.setImageResource(R.drawable.ic_protocol);
			} else if (item.uid == -99996) {
				holder.nameView.setText(context.getString(R.string.others));
				holder.iconView.setVisibility(View.GONE);
				holder.iconView.setImageResource(R.drawable.ic_protocol);
			} else {
				// Any other UID is treated as an app; a cache hit fills the row at once, a miss
				// starts a background lookup.
				RecentAppItem cachedItem = iconCache.get(item.uid);
				if (cachedItem == null) {
					final DetailViewHolder holder3 = holder;
					// Resolves the ApplicationInfo, label and icon off the main thread, then
					// caches them by UID. The RecentAppItem stores the label in packageName and
					// the UID in lastUsed.
					AsyncTask<DetailViewHolder, Void, Void> task = new AsyncTask<DetailViewHolder, Void, Void>() {
						private DetailViewHolder holder2;
						private ApplicationInfo appInfo;
						private String appLabel = "";
						private Drawable appIcon = null;

						@Override
						protected Void doInBackground(
								DetailViewHolder... params) {
							try {
								holder2 = params[0];
								ApplicationInfo info = AppUtils.getAppInfo(context,
										item.uid);
								appInfo = info;

								// Created on first use from the application context and then
								// shared by later tasks.
								if (packageManager == null) {
									packageManager = context
											.getApplicationContext().getPackageManager();
								}

								if (info != null) {
									appLabel = (String) packageManager
											.getApplicationLabel(info);
								} else {
									// "-" marks a UID with no ApplicationInfo; onPostExecute
									// treats it like an empty label.
									appLabel = "-";
								}
								appIcon = packageManager
										.getApplicationIcon(info);

								// cache the objects for fast display during
								// navigation
								RecentAppItem appItem = new RecentAppItem();
								appItem.lastUsed = item.uid;
								appItem.packageName = appLabel;
								appItem.icon = appIcon;

								iconCache.put(item.uid, appItem);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							return null;
						} // method

						@Override
						protected void onPostExecute(Void result) {

							// Recycled rows may now show another entry. If this holder was
							// rebound, say from id 5 to id 9, the result is not drawn, though it
							// is still cached for the next bind.
							if (holder2.appId == item.id)
							// to ensure the task matches the view
							{
								// A usable label wins; otherwise the package name is shown when
								// ApplicationInfo was found, and the "UID n" text stays when it
								// was not.
								if (!appLabel.equals("-")
										&& !appLabel.equals("")) {
									holder2.nameView.setText(appLabel);
								} else {
									// app may be uninstalled already, so show
									// the pkg name
									if (appInfo != null) {
										holder2.nameView
												.setText(appInfo.packageName);
									}
								}

								if (appIcon != null) {
									holder2.iconView.setImageDrawable(appIcon);
									holder2.iconView
											.setVisibility(View.VISIBLE);
								} else {
									holder2.iconView
											.setImageResource(R.drawable.ic_default_app_icon);
									holder2.iconView
											.setVisibility(View.VISIBLE);
								}

								showBackgroundTag(item, holder2);
							}

							super.onPostExecute(result);
						} // end method

					};
					// AsyncTask.execute runs tasks one at a time on the shared serial executor, so
					// lookups for many rows queue up.
					task.execute(holder3);
				} else {
					// Cache hit: the stored label and icon are applied immediately, with the
					// default icon when none was stored.
					String appName = cachedItem.packageName;
					Drawable appIcon = cachedItem.icon;

					holder.nameView.setText(appName);

					if (appIcon != null) {
						holder.iconView.setImageDrawable(appIcon);
						holder.iconView.setVisibility(View.VISIBLE);
					} else {
						holder.iconView
								.setImageResource(R.drawable.ic_default_app_icon);
						holder.iconView.setVisibility(View.VISIBLE);
					}

					showBackgroundTag(item, holder);
				} // end else (cached)

			}

			// Download is rxBytes and upload is txBytes.
			String download = formatBytes(item.rxBytes);
			String upload = formatBytes(item.txBytes);

			holder.downloadView.setText(download);
			holder.uploadView.setText(upload);

			return row;
		}// end method

		/**
		 * Shows the background suffix only if the holder is still bound to this entry; counterSet
		 * 0 gets the suffix, anything else hides the tag. On a mismatch the tag is left as it is.
		 */
		private void showBackgroundTag(QtaguidStatEntry entry,
									   DetailViewHolder holder) {
			// check if it is background traffic
			if (entry.id == holder.appId) {
				if (entry.counterSet == 0) {
					holder.modeView.setVisibility(View.VISIBLE);
					holder.modeView.setText(bgSuffix);
				} else {
					holder.modeView.setVisibility(View.GONE);
				}
			}
		} // end method

	} // end class helper class

	static class DetailViewHolder {
		public TextView nameView;
		public TextView downloadView;
		public TextView uploadView;
		public ImageView iconView;
		public TextView modeView;
		/**
		 * -1 until getView stamps an entry id.
		 */
		public long appId = -1;

		public DetailViewHolder(View view) {
			this.nameView = (TextView) view.findViewById(R.id.tvAppName);
			this.downloadView = (TextView) view
					.findViewById(R.id.tvDownloadByte);
			this.uploadView = (TextView) view.findViewById(R.id.tvUploadByte);
			this.modeView = (TextView) view.findViewById(R.id.tvAppMode);

			this.iconView = (ImageView) view.findViewById(R.id.image);
		} // constructor
	} // end class

	/**
	 * Binary units with the same thresholds as the main list. 1023 gives "1023B", 1536 gives "2KB"
	 * (one decimal rounds away for KB), and 1572864 gives "1.5MB". String.format uses the default
	 * locale, so the decimal separator can be a comma.
	 */
	private String formatBytes(long bytes) {
		String text = null;

		if (bytes >= 1024 * 1024 * 1024) {
			text = String.format("%.1fGB", (double) bytes / 1024.0 / 1024.0
					/ 1024.0);
		} else if (bytes >= 1024 * 1024) {
			text = String.format("%.1fMB", (double) bytes / 1024.0 / 1024.0);
		} else if (bytes >= 1024) {
			text = String.format("%.0fKB", (double) bytes / 1024.0);
		} else {
			text = String.format("%.0fB", (double) bytes);
		}

		return text;
	}

	/**
	 * Reads fresh counters and returns the first row whose name equals intfName exactly, or null
	 * if none does.
	 */
	private UsageStats2 findInterface(String intfName) {
		// find the latest UsageStats2 object
		ArrayList<UsageStats2> intfs = IfaceStats.readIfaceStats(context);
		for (int i = 0; i != intfs.size(); i++) {
			UsageStats2 obj = intfs.get(i);
			if (obj.packageName.equals(intfName)) {
				return obj;
			}
		}

		return null;
	} // end method

	/**
	 * Maps an interface name to its localized description: prefix rules for eth, lo, wlan and p2p
	 * first, then substring rules for rmnet, dummy, sit and tun. Returns "" for a null context or
	 * no match.
	 */
	private String describeInterface(Context context, String intfName) {
		if (context == null) return "";

		String s = "";
		if (intfName.startsWith("eth")) {
			s = context.getString(R.string.ifname_eth_desc);
		} else if (intfName.startsWith("lo")) {
			s = context.getString(R.string.ifname_lo_desc);
		} else if (intfName.startsWith("wlan")) {
			s = context.getString(R.string.ifname_wlan_desc);
		} else if (intfName.startsWith("p2p")) {
			s = context.getString(R.string.ifname_p2p_desc);
		} else if (intfName.contains("rmnet")) {
			s = context.getString(R.string.ifname_rnmet_desc);
		} else if (intfName.contains("dummy")) {
			s = context.getString(R.string.ifname_dummy_desc);
		} else if (intfName.contains("sit")) {
			s = context.getString(R.string.ifname_sit_desc);
		} else if (intfName.contains("tun")) {
			s = context.getString(R.string.ifname_tun_desc);
		}

		return s;
	} // end method

	/**
	 * Uses the fragment's getString, so it must run while the fragment is attached; onCreateView
	 * calls it.
	 */
	private void loadSuffixes() {
		bgSuffix = getString(R.string.bg_process);
		fgSuffix = getString(R.string.fg_process);
	} // end method

	/**
	 * Runs once. The storage mode picks the UID stats status; per-UID view is used only when that
	 * status is STATUS_PRESENT, protocol stats are probed only when per-UID is off, and ifconfig
	 * details are probed on their own. Later changes to the storage mode are not picked up.
	 */
	private void loadSettings() {
		if (!this.settingsLoaded) {

			int mode = AppUtils.getStorageModeIndex(this.context);
			this.mode = mode;
			this.uidCategory = NetStats.checkUidStats(this.context, mode);
			showApps = isUidView();

			if (!showApps) {
				showProtocols = NetStats.hasIfaceStatFmt();
			}
			showDetails = NetStats.hasIfconfigLinkEncap();

			this.settingsLoaded = true;
		}
	}

	/**
	 * ArrayAdapter gets the interfaces list at construction, but getCount and getView read the
	 * fragment's field directly, so each list swapped in by reloadInterfaces is seen after
	 * notifyDataSetChanged.
	 */
	class InterfaceAdapter extends ArrayAdapter<UsageStats2> {
		Context context;
		int layoutResourceId;

		public InterfaceAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId, interfaces);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
		}

		@Override
		public int getCount() {
			return (interfaces == null) ? 0 : interfaces.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			InterfaceViewHolder holder = null;

			if (row == null) {
				row = View.inflate(getContext(), this.layoutResourceId, null);
				holder = new InterfaceViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (InterfaceViewHolder) row.getTag();
			}

			UsageStats2 item = interfaces.get(position);

			String nameValue = item.packageName;
			holder.nameView.setText(nameValue);

			// An empty description hides the type line; otherwise it is lowercased in the same way
			// as the dialog subtitle.
			String s = describeInterface(context, item.packageName);
			if (!s.equals("")) {

				if (AppSettings.otherLanguage) {
					s = s.toLowerCase(Locale.US);
				}

				holder.networkTypeView.setText(s);
				holder.networkTypeView.setVisibility(View.VISIBLE);
			} else {
				holder.networkTypeView.setVisibility(View.GONE);
			}

			if (item.appName != null) {
				String text = item.appName.trim();
				if (text.contains("\n")) {
					// first line is ipv6, second line is ipv4
					holder.ipv4View.setText(item.appName.split("\n")[1]);
					holder.ipv4View.setVisibility(View.VISIBLE);
					holder.ipv6View.setText(item.appName.split("\n")[0]);
					holder.ipv6View.setVisibility(View.VISIBLE);
				} else {
					holder.ipv4View.setText(item.appName);
					holder.ipv4View.setVisibility(View.VISIBLE);
					holder.ipv6View.setVisibility(View.GONE);
				}
			} else {
				// No address text hides both address views.
				holder.ipv4View.setText("-");
				holder.ipv4View.setVisibility(View.GONE);
				holder.ipv6View.setVisibility(View.GONE);
			}


			String download = formatDownload(item);
			String upload = formatUpload(item);

			holder.downloadView.setText(download);
			holder.uploadView.setText(upload);

			return row;
		}// end method

		/**
		 * Received bytes are carried in the row's firstTimeStamp field and scaled like
		 * formatBytes; for example, 2147483648 gives "2.0GB".
		 */
		private String formatDownload(UsageStats2 item) {
			String text = null;
			long value = item.firstTimeStamp;

			if (value >= 1024 * 1024 * 1024) {
				text = String.format("%.1fGB", (double) value / 1024.0 / 1024.0
						/ 1024.0);
			} else if (value >= 1024 * 1024) {
				text = String.format("%.1fMB", (double) value / 1024.0 / 1024.0);
			} else if (value >= 1024) {
				text = String.format("%.0fKB", (double) value / 1024.0);
			} else {
				text = String.format("%.0fB", (double) value);
			}
			return text;
		}

		/**
		 * Sent bytes are carried in lastTimeStamp and use the same scaling as downloads.
		 */
		private String formatUpload(UsageStats2 item) {
			String text = null;
			long value = item.lastTimeStamp;

			if (value >= 1024 * 1024 * 1024) {
				text = String.format("%.1fGB", (double) value / 1024.0 / 1024.0
						/ 1024.0);
			} else if (value >= 1024 * 1024) {
				text = String.format("%.1fMB", (double) value / 1024.0 / 1024.0);
			} else if (value >= 1024) {
				text = String.format("%.0fKB", (double) value / 1024.0);
			} else {
				text = String.format("%.0fB", (double) value);
			}
			return text;
		}
	} // end class helper class

	static class InterfaceViewHolder {
		public TextView nameView;
		public TextView downloadView;
		public TextView uploadView;
		public TextView ipv4View;
		public TextView ipv6View;
		public TextView networkTypeView;

		public InterfaceViewHolder(View view) {
			this.nameView = (TextView) view.findViewById(R.id.tvName);
			this.downloadView = (TextView) view
					.findViewById(R.id.tvDownload);
			this.uploadView = (TextView) view.findViewById(R.id.tvUpload);
			this.ipv4View = (TextView) view.findViewById(R.id.tvIpV4);
			this.ipv6View = (TextView) view.findViewById(R.id.tvIpV6);
			this.networkTypeView = (TextView) view
					.findViewById(R.id.tvNetworkType);
		} // constructor
	} // end class

	public static int intfNameRes = R.string.intf_name;
	public static int intfIconRes = R.drawable.ic_intf;

	/**
	 * True only when the UID stats status is STATUS_PRESENT.
	 */
	private boolean isUidView() {
		boolean isUid = false;
		if (this.uidCategory == NetStats.STATUS_PRESENT) {
			isUid = true;
		}
		return isUid;
	} // end method

	/**
	 * True when the UID stats status is either STATUS_PRESENT or STATUS_ABSENT, unlike isUidView.
	 */
	private boolean hasUidView() {
		boolean outBool = false;

		if ((this.uidCategory == NetStats.STATUS_PRESENT || this.uidCategory == NetStats.STATUS_ABSENT)) {
			outBool = true;
		}

		return outBool;
	} // end method

	/**
	 * setupList needs rootView, headerView and context to be set already, so this must run after
	 * onCreateView assigns them.
	 */
	private void setupViews() {
		this.setupList();
		this.setupRefresh();

	} // end method

	/**
	 * Public forced reload that ignores the visibility hint; it does nothing before onCreateView
	 * has stored the context.
	 */
	public void refresh() {
		if (context != null) {
			reloadInterfaces(true);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	} // end method

	public void onReady() {
	} // end method

	public void onHidden() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupExtras();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The context is stored first because setupViews inflates the footer and builds the
		// adapter with it.
		this.context = getActivity();

		this.loadSuffixes();

		this.rootView = inflater.inflate(R.layout.fragment_interface,
				container, false);

		this.headerView = inflater.inflate(R.layout.interface_list_row_header,
				null);

		this.setupViews();

		return this.rootView;
	}

} // end class
