/*
 * Reads the kernel's qtaguid per-uid stats file and per-interface format file, and runs the
 * ifconfig command, turning each into flags, status codes, entry lists or reformatted text. The
 * file readers share one pattern. A StatsTokenReader walks the rows token by token, and header
 * rows and rows for other interfaces are skipped with finishLine. Matching rows become
 * QtaguidStatEntry or IfaceStatFmtEntry objects, and the reader is closed in finally. The ifconfig
 * helpers read the process output line by line with a Scanner, and failures are logged and turned
 * into false, empty results or a status code.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class NetStats {
    /**
     * These are the result codes of checkUidStats: ABSENT when no row has a different uid, PRESENT
     * when at least one does, and UNAVAILABLE when the stats file can't be found or read.
     */
    public static final int STATUS_ABSENT = 1;

    public static final int STATUS_PRESENT = 2;

    public static final int STATUS_UNAVAILABLE = -1;
    private static File STATS_FILE = new File("/proc/net/xt_qtaguid/stats");
    private static File IFACE_STAT_FMT_FILE = new File("/proc/net/xt_qtaguid/iface_stat_fmt");

    public static final String[] IFCONFIG_COMMAND = new String[] { "ifconfig" };

    /**
     * check if the first line of the ifconfig output is a Link encap line
     */
    public static boolean hasIfconfigLinkEncap() {
        InputStream is = null;
        Scanner sIfconfig = null;

        try {
            Process process = Runtime.getRuntime().exec(IFCONFIG_COMMAND);
            is = process.getInputStream();

            sIfconfig = new Scanner(is);

            sIfconfig.useDelimiter("\n");

            // Only the first line is examined. If that line lacks "Link encap:", or there is no
            // output, or ifconfig fails to start, the result is false.
            if (sIfconfig.hasNext()) {
                String sLine = sIfconfig.next();
                if (sLine.contains("Link encap:"))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            // Error is caught as well, so throwables that are not Exceptions also end in false
            // rather than escaping.
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (sIfconfig != null) {
                    sIfconfig.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * check if there is iface_stat_fmt
     */
    public static boolean hasIfaceStatFmt() {
        try {
            if (IFACE_STAT_FMT_FILE.exists() && IFACE_STAT_FMT_FILE.canRead()) {
                String sIfaceStatFmt = NetStats.readFileLowerCase(IFACE_STAT_FMT_FILE);
                if (sIfaceStatFmt != null) {
                    // The text is already lowercased, so the ifname header matches in any case.
                    // The "---" failure text matches neither string and gives false.
                    return sIfaceStatFmt.contains("ifname") || sIfaceStatFmt.contains("proc_net_xt_qtaguid_iface_stat_fmt");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * read the rows of the qtaguid stats file whose second column matches iface
     */
    public static ArrayList<QtaguidStatEntry> readUidStats(String iface, Context context) {
        ArrayList<QtaguidStatEntry> items = new ArrayList<QtaguidStatEntry>();

        StatsTokenReader reader = null;
        try {
            reader = new StatsTokenReader(new FileInputStream(STATS_FILE));

            while (reader.hasMoreData()) {
                String sIdx = reader.nextString();
                if (sIdx.equals("idx")) {
                    reader.finishLine();
                    continue;
                }

                // Rows whose first token is not numeric are skipped, so only tokens that
                // AppUtils.isNumeric accepts reach Long.parseLong.
                if (!AppUtils.isNumeric(sIdx)) {
                    reader.finishLine();
                    continue;
                }
                long idx = Long.parseLong(sIdx);

                String rowIface = reader.nextString();

                // Interface names are compared exactly and case-sensitively, so "wlan0" does not
                // match "WLAN0", and rows for other interfaces are skipped whole.
                if (!iface.equals(rowIface)) {
                    reader.finishLine();
                    continue;
                }

                // Column order is fixed: idx, the iface compared above, acct_tag_hex, then six
                // numbers. Reading more or fewer tokens here would shift every counter into the
                // wrong field.
                String tagHex = reader.nextString();

                long uid = reader.nextLong();
                long counterSet = reader.nextLong();
                long rxBytes = reader.nextLong();
                long rxPackets = reader.nextLong();
                long txBytes = reader.nextLong();
                long txPackets = reader.nextLong();

                reader.finishLine();

                // One entry is made per matching row, so an interface with rows for several uids,
                // tags or counter sets yields several entries. counterSet is narrowed to int when
                // stored.
                QtaguidStatEntry entry = new QtaguidStatEntry();
                entry.id = idx;
                entry.tagHex = tagHex;
                entry.uid = uid;
                entry.counterSet = (int) counterSet;
                entry.rxBytes = rxBytes;
                entry.txBytes = txBytes;

                items.add(entry);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return items;
    }

    /**
     * read iface_stat_fmt
     */
    public static ArrayList<IfaceStatFmtEntry> readIfaceStatFmt(String iface) {
        ArrayList<IfaceStatFmtEntry> items = new ArrayList<IfaceStatFmtEntry>();

        StatsTokenReader reader = null;
        try {
            reader = new StatsTokenReader(new FileInputStream(IFACE_STAT_FMT_FILE));

            while (reader.hasMoreData()) {
                String thisIfaceDef = reader.nextString();
                // The header row begins with ifname and is skipped. Here the text must match
                // exactly, unlike the lowercased test in hasIfaceStatFmt.
                if (thisIfaceDef.equals("ifname")) {
                    reader.finishLine();
                    continue;
                }

                if (!iface.equals(thisIfaceDef)) {
                    reader.finishLine();
                    continue;
                }

                // Sixteen counters follow the name in fixed order: four totals, then received
                // bytes and packets for tcp, udp and other, then sent bytes and packets for the
                // same three. The reads must keep this order.
                long totalRxBytes = reader.nextLong();
                long totalRxPackets = reader.nextLong();
                long totalTxBytes = reader.nextLong();
                long totalTxPackets = reader.nextLong();
                long tcpRxBytes = reader.nextLong();
                long tcpRxPackets = reader.nextLong();
                long udpRxBytes = reader.nextLong();
                long udpRxPackets = reader.nextLong();
                long otherRxBytes = reader.nextLong();
                long otherRxPackets = reader.nextLong();
                long tcpTxBytes = reader.nextLong();
                long tcpTxPackets = reader.nextLong();
                long udpTxBytes = reader.nextLong();
                long udpTxPackets = reader.nextLong();
                long otherTxBytes = reader.nextLong();
                long otherTxPackets = reader.nextLong();

                reader.finishLine();

                // The entry does not record the interface name, since each one belongs to the
                // iface argument.
                IfaceStatFmtEntry entry = new IfaceStatFmtEntry();
                entry.totalRxBytes = totalRxBytes;
                entry.totalRxPackets = totalRxPackets;
                entry.totalTxBytes = totalTxBytes;
                entry.totalTxPackets = totalTxPackets;
                entry.tcpRxBytes = tcpRxBytes;
                entry.tcpRxPackets = tcpRxPackets;
                entry.udpRxBytes = udpRxBytes;
                entry.udpRxPackets = udpRxPackets;
                entry.otherRxBytes = otherRxBytes;
                entry.otherRxPackets = otherRxPackets;
                entry.tcpTxBytes = tcpTxBytes;
                entry.tcpTxPackets = tcpTxPackets;
                entry.udpTxBytes = udpTxBytes;
                entry.udpTxPackets = udpTxPackets;
                entry.otherTxBytes = otherTxBytes;
                entry.otherTxPackets = otherTxPackets;

                items.add(entry);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return items;
    }

    /**
     * check if the stats file lists a row whose uid tag differs from the given uid
     */
    public static int checkUidStats(Context context, int uid) {
        // A missing or unreadable file gives STATUS_UNAVAILABLE before any open is attempted.
        if (!STATS_FILE.exists() || !STATS_FILE.canRead()) {
            return STATUS_UNAVAILABLE;
        }

        StatsTokenReader reader = null;
        try {
            reader = new StatsTokenReader(new FileInputStream(STATS_FILE));

            while (reader.hasMoreData()) {
                String sIdx = reader.nextString();
                if (sIdx.equals("idx")) {
                    reader.finishLine();
                    continue;
                }

                // Only the first four columns are read, and finishLine discards the rest of the
                // row.
                if (AppUtils.isNumeric(sIdx)) {
                    long idx = Long.parseLong(sIdx);
                    String iface = reader.nextString();
                    String tagHex = reader.nextString();
                    long tag_uid = reader.nextLong();

                    reader.finishLine();

                    // The scan stops at the first row whose uid differs from the argument. With
                    // uid 10050 and a first data row whose uid is 0, the result is STATUS_PRESENT
                    // after one row. If every row has 10050, or there are no data rows, the loop
                    // ends and STATUS_ABSENT is returned.
                    if (tag_uid != uid) {
                        return STATUS_PRESENT;
                    }
                } else {
                    reader.finishLine();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return STATUS_UNAVAILABLE;
        } catch (IOException e) {
            // A read error after the file is opened falls through to STATUS_ABSENT, while
            // FileNotFoundException gives STATUS_UNAVAILABLE.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return STATUS_ABSENT;
    }

    /**
     * read a File to a String and transfer to lower case
     */
    static String readFileLowerCase(File f) throws IOException {
        Scanner scanner = null;
        try {
            scanner = new Scanner(f);
            // The \A delimiter returns the whole file as one token, lowercased with Locale.US. An
            // empty file throws here and ends in "---".
            String data = scanner.useDelimiter("\\A").next().toLowerCase(Locale.US);
            scanner.close();

            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (scanner != null)
                scanner.close();
        }

        return "---";
    }

    /**
     * run ifconfig command
     */
    public static String runIfconfig(String iface) {
        InputStream is = null;
        Scanner s = null;

        try {
            // iface is passed as one argument without shell splitting, so "wlan0 up" reaches
            // ifconfig as a single word.
            String[] cmd = new String[] { "ifconfig", iface };
            Process p = Runtime.getRuntime().exec(cmd);
            is = p.getInputStream();

            s = new Scanner(is);

            // Lines are split on \n alone. A trailing \r stays in the line until trim removes it
            // below.
            s.useDelimiter("\n");

            StringBuilder fBuilder = new StringBuilder();
            while (s.hasNext()) {
                String sLine = s.next();

                // Lines about encapsulation, RX and TX counters, collisions or MTU are dropped,
                // leaving the address lines with their indentation trimmed.
                if (sLine.contains("Link encap:"))
                    continue;
                if (sLine.contains("RX "))
                    continue;
                if (sLine.contains("TX "))
                    continue;
                if (sLine.contains("collision"))
                    continue;

                if (sLine.contains("MTU"))
                    continue;

                fBuilder.append(sLine.trim());
                fBuilder.append("\n");
            }

            String rs = fBuilder.toString();
            // The kept line "inet addr:X  Bcast:Y  Mask:Z" becomes "inet addr", "X", "Bcast", "Y",
            // "Mask", "Z" on separate lines, so labels and values alternate. The two-space
            // patterns still match because trim removed only the outer spaces.
            rs = rs.replace("  Mask:", "\nMask\n");
            rs = rs.replace("  Bcast:", "\nBcast\n");
            // Together with the Scope: replacement below, " Scope:Link" becomes a new line "Scope"
            // followed by a line "Link".
            rs = rs.replace(" Scope", "\nScope");
            rs = rs.replace(" addr:", " addr\n");
            rs = rs.replace("Scope:", "Scope\n");

            return rs;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (s != null) {
                    s.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // This is reached only when running or reading ifconfig failed. A run that keeps no lines
        // also yields an empty string, through the builder.
        return "";
    }
}
