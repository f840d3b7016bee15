/*
 * Checks the network interfaces tab, its detail dialog, and the static readers in IfaceStats and
 * NetStats. Stats text is written into a temporary folder, and the readers' static File fields are
 * pointed at those files. Tapping an interface shows per-uid rows when the per-uid file exists,
 * and per-protocol rows from the format file when it is missing. The last test shows that a row
 * too short for its tokens ends a read, keeping only the rows before it.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The network interfaces tab, its detail dialog, and the readers of the xt_qtaguid files. */
public class InterfaceTest extends AppTestBase {
    /**
     * Shared first line of the per-uid stats text; only the data rows below it are counted.
     */
    static final String STATS_HEADER = "idx iface acct_tag_hex uid_tag_int cnt_set rx_bytes rx_packets tx_bytes"
            + " tx_packets rx_tcp_bytes rx_tcp_packets rx_udp_bytes rx_udp_packets rx_other_bytes rx_other_packets"
            + " tx_tcp_bytes tx_tcp_packets tx_udp_bytes tx_udp_packets tx_other_bytes tx_other_packets\n";
    /**
     * A row is idx, iface, tag, uid, counter set, rx bytes, rx packets, tx bytes and tx packets,
     * followed by these twelve zero counters and the line end: 21 tokens, as in the header.
     */
    static final String ZEROS = " 0 0 0 0 0 0 0 0 0 0 0 0\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        inlineAsyncTasks();
    }

    /** Writes the file and points the reader's static File field at it (null: a missing file). */
    void file(Class<?> reader, String field, String text) throws IOException {
        // The file name is the field name, so several reader fields can point into the same folder
        // without clashing.
        File f = new File(tmp.getRoot(), field);
        if (text != null) {
            FileWriter w = new FileWriter(f);
            w.write(text);
            w.close();
        }
        ReflectionHelpers.setStaticField(reader, field, f);
    }

    /**
     * Columns are name, a flag, four zeros, rx bytes, rx packets, tx bytes and tx packets. The
     * expected tab leaves out dummy0, whose flag is 0.
     */
    void ifaceStatAll() throws IOException {
        file(IfaceStats.class, "IFACE_STAT_ALL_FILE", "wlan0 1 0 0 0 0 3145728 10 2048 5\n"
                + "rmnet0 1 0 0 0 0 5120 4 1024 2\ndummy0 0 0 0 0 0 9 9 9 9\n");
    }

    static String rows(ListView list, int... ids) {
        StringBuilder s = new StringBuilder();
        List<View> views = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            views.add(list.getAdapter().getView(i, null, list));
        }
        // Idles after all rows are built, so anything the adapter posts while binding is done
        // before the texts are read.
        idle();
        for (View row : views) {
            for (int id : ids) {
                TextView tv = row.findViewById(id);
                s.append(tv.getVisibility() == View.VISIBLE ? tv.getText() : "").append(' ');
            }
            s.append('|');
        }
        return s.toString();
    }

    @Test
    public void interfacesTabListsActiveInterfacesAndATapShowsPerAppRows() throws IOException {
        ifaceStatAll();
        file(NetStats.class, "STATS_FILE", STATS_HEADER
                + "2 wlan0 0x0 10101 1 5000 10 2000 8" + ZEROS
                + "3 wlan0 0x0 10101 0 1024 2 512 1" + ZEROS
                + "4 wlan0 0x0 1000 1 300 3 200 2" + ZEROS
                + "5 rmnet0 0x0 10101 1 77 1 66 1" + ZEROS);
        // Uid 10101 gets the label Mail; the expected rows show uid 1000 as System.
        TrafficTest.install(app, "com.example.mail", "Mail", 10101);

        MainActivity main = StartTest.startFromLauncher();
        assertTrue(BGService.hasInterfaceStats);
        Fragment tab = TrafficTest.openTab(main, R.string.intf_name);
        assertTrue(tab == main.interfaceListFragment);
        ListView list = tab.getView().findViewById(R.id.lvInterface);
        // 3145728 B shows as 3.0MB, 2048 as 2KB, 5120 as 5KB and 1024 as 1KB.
        assertEquals("wlan0 wi-fi 3.0MB 2KB |rmnet0 mobile data 5KB 1KB |",
                rows(list, R.id.tvName, R.id.tvNetworkType, R.id.tvDownload, R.id.tvUpload));

        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wlan0 dialog ignores the rmnet0 row of the same uid. Counter set 1 rows carry no
        // mode text, and set 0 is marked (bg).
        assertTrue(dialog.isShowing());
        assertEquals("wlan0", ((Toolbar) dialog.findViewById(R.id.toolbar)).getTitle().toString());
        // by uid, the foreground set before the background one
        assertEquals("System  300B 200B |Mail  5KB 2KB |Mail  (bg) 1KB 512B |",
                rows((ListView) dialog.findViewById(R.id.lvDetail), R.id.tvAppName, R.id.tvAppMode,
                        R.id.tvDownloadByte, R.id.tvUploadByte));

        // a swipe reads the file again
        file(IfaceStats.class, "IFACE_STAT_ALL_FILE", "wlan0 1 0 0 0 0 4096 10 1024 5\n");
        SwipeRefreshLayout swipe = tab.getView().findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is private, so it is fetched by reflection and called as a swipe
        // would call it; with inline tasks the list is updated before the next line.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // 4096 B is 4KB down and 1024 B is 1KB up; rmnet0 is gone because the new file lists only
        // wlan0.
        assertEquals("wlan0 4KB 1KB |", rows(list, R.id.tvName, R.id.tvDownload, R.id.tvUpload));
    }

    @Test
    public void withoutPerUidStatsATapShowsProtocolRows() throws IOException {
        ifaceStatAll();
        file(NetStats.class, "STATS_FILE", null);
        // After ifname come four totals, then bytes and packets for TCP, UDP and other, received
        // then sent. wlan0's received bytes are 100, 200 and 300, and its sent bytes 400, 500 and
        // 600.
        file(NetStats.class, "IFACE_STAT_FMT_FILE", "ifname total_skb_rx_bytes total_skb_rx_packets"
                + " total_skb_tx_bytes total_skb_tx_packets rx_tcp_bytes rx_tcp_packets rx_udp_bytes rx_udp_packets"
                + " rx_other_bytes rx_other_packets tx_tcp_bytes tx_tcp_packets tx_udp_bytes tx_udp_packets"
                + " tx_other_bytes tx_other_packets\n"
                + "rmnet0 1 1 1 1 10 1 20 1 30 1 40 1 50 1 60 1\n"
                + "wlan0 9 9 9 9 100 1 200 1 300 1 400 1 500 1 600 1\n");
        MainActivity main = StartTest.startFromLauncher();
        Fragment tab = TrafficTest.openTab(main, R.string.intf_name);
        ListView list = tab.getView().findViewById(R.id.lvInterface);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("TCP 100B 400B |UDP 200B 500B |" + main.getString(R.string.others) + " 300B 600B |",
                rows((ListView) dialog.findViewById(R.id.lvDetail), R.id.tvAppName,
                        R.id.tvDownloadByte, R.id.tvUploadByte));
    }

    @Test
    public void readersParseEachFileAndKeepTheRowsBeforeAShortLine() throws IOException {
        file(IfaceStats.class, "IFACE_STAT_ALL_FILE", null);
        assertFalse(IfaceStats.hasNetworkInterface());
        // rmnet0's line ends after four tokens, which stops the read, so p2p0 after it is lost and
        // only wlan0 comes back.
        file(IfaceStats.class, "IFACE_STAT_ALL_FILE", "wlan0 1 0 0 0 0 100 2 300 4\nrmnet0 1 0 0\np2p0 1 0 0 0 0 1 1 1 1\n");
        assertTrue(IfaceStats.hasNetworkInterface());
        List<UsageStats2> ifaces = IfaceStats.readIfaceStats(app);
        assertEquals(1, ifaces.size());
        assertEquals("wlan0", ifaces.get(0).packageName);
        // The reader stores rx bytes, rx packets, tx bytes and tx packets in firstTimeStamp,
        // totalTime, lastTimeStamp and launchCount.
        assertEquals(100, ifaces.get(0).firstTimeStamp);
        assertEquals(2, ifaces.get(0).totalTime);
        assertEquals(300, ifaces.get(0).lastTimeStamp);
        assertEquals(4, ifaces.get(0).launchCount);
        assertTrue(IfaceStats.hasWlanInterface());
        // loopback and cellular ppp0 are no wlan
        file(IfaceStats.class, "IFACE_STAT_ALL_FILE", "lo 1 0 0 0 0 1 1 1 1\nppp0 1 0 0 0 0 1 1 1 1\n");
        assertFalse(IfaceStats.hasWlanInterface());

        file(NetStats.class, "STATS_FILE", null);
        // A missing file, and below a folder, both count as unavailable rather than absent.
        assertEquals(NetStats.STATUS_UNAVAILABLE, NetStats.checkUidStats(app, 0));
        // readable, but it does not open (a folder)
        ReflectionHelpers.setStaticField(NetStats.class, "STATS_FILE", tmp.newFolder());
        assertEquals(NetStats.STATUS_UNAVAILABLE, NetStats.checkUidStats(app, 0));
        // STATUS_PRESENT once a row of another uid than the one given is visible
        file(NetStats.class, "STATS_FILE", STATS_HEADER + "2 wlan0 0x0 0 1 5 1 6 1" + ZEROS);
        assertEquals(NetStats.STATUS_ABSENT, NetStats.checkUidStats(app, 0));
        assertEquals(NetStats.STATUS_PRESENT, NetStats.checkUidStats(app, 1));
        file(NetStats.class, "STATS_FILE", STATS_HEADER + "2 wlan0 0x0 0 1 5 1 6 1" + ZEROS
                + "3 rmnet0 0x0 0 0 7 1 8 1" + ZEROS + "4 wlan0 0x2a 0 0 9 1 10 1" + ZEROS + "5 wlan0 0x0 10101 1 3\n"
                + "6 wlan0 0x0 10102 1 4 1 4 1" + ZEROS);
        // Reading for wlan0 skips rmnet0's row 3, keeps rows 2 and 4, and stops at row 5, which is
        // cut after rx bytes, so row 6 never arrives.
        List<QtaguidStatEntry> rows = NetStats.readUidStats("wlan0", app);
        assertEquals(2, rows.size());
        QtaguidStatEntry r = rows.get(1);
        assertEquals(4, r.id);
        assertEquals("0x2a", r.tagHex);
        assertEquals(0, r.uid);
        assertEquals(0, r.counterSet);
        assertEquals(9, r.rxBytes);
        assertEquals(10, r.txBytes);

        // The header is skipped whatever it says. wlan0's tokens after the name are 1 to 16, so
        // TCP, UDP and other rx bytes are 5, 7 and 9, and tx bytes 11, 13 and 15.
        file(NetStats.class, "IFACE_STAT_FMT_FILE", "ifname x\nwlan0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16\nrmnet0 1 2\n");
        assertTrue(NetStats.hasIfaceStatFmt());
        List<IfaceStatFmtEntry> fmt = NetStats.readIfaceStatFmt("wlan0");
        assertEquals(5, fmt.get(0).tcpRxBytes);
        assertEquals(7, fmt.get(0).udpRxBytes);
        assertEquals(9, fmt.get(0).otherRxBytes);
        assertEquals(11, fmt.get(0).tcpTxBytes);
        assertEquals(13, fmt.get(0).udpTxBytes);
        assertEquals(15, fmt.get(0).otherTxBytes);
        // rmnet0's line is too short to parse, so it yields no entry.
        assertEquals(0, NetStats.readIfaceStatFmt("rmnet0").size());
    }
}
