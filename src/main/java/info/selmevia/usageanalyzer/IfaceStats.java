/*
 * Checks the kernel's per-interface counter file under /proc/net/xt_qtaguid for certain kinds of
 * interface and reads traffic totals for the active ones. The two substring checks load the whole
 * file through readFileLowerCase. hasWlanInterface and readIfaceStats walk it token by token with
 * a StatsTokenReader that is closed in a finally block. The public methods log errors and return
 * false, or an empty or partial list, instead of throwing them.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class IfaceStats {
    private static File IFACE_STAT_ALL_FILE = new File("/proc/net/xt_qtaguid/iface_stat_all");

    public static boolean hasNetworkInterface() {
        try {
            if (!IFACE_STAT_ALL_FILE.exists() || !IFACE_STAT_ALL_FILE.canRead())
                return false;

            String sIfaceStatAll = readFileLowerCase(IFACE_STAT_ALL_FILE);
            if (sIfaceStatAll != null) {
                // The match is a substring search over the whole lowercased file, not a test of
                // each interface name, so a listed fragment anywhere in the text counts.
                return sIfaceStatAll.contains("wlan") || sIfaceStatAll.contains("lo") || sIfaceStatAll.contains("p2p") || sIfaceStatAll.contains("eth") || sIfaceStatAll.contains("em") || sIfaceStatAll.contains("tun") || sIfaceStatAll.contains("rmnet");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public static boolean hasWlanInterface() {
        ArrayList<UsageStats2> items = new ArrayList<UsageStats2>();

        StatsTokenReader reader = null;
        try {
            reader = new StatsTokenReader(new FileInputStream(IFACE_STAT_ALL_FILE));

            while (reader.hasMoreData()) {
                String iface_define = reader.nextString();

                if (iface_define != null)
                    iface_define = iface_define.toLowerCase(Locale.US);

                Log.d("netmon", "ifd:" + iface_define);

                // eth may appear anywhere in the lowercased token, but wlan, p2p and em must start
                // it. The first hit returns true, and the finally block still closes the reader.
                if(iface_define.startsWith("wlan") || iface_define.startsWith("p2p")
                        || iface_define.contains("eth") || iface_define.startsWith("em"))
                    return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public static boolean hasRmnetInterface() {
        try {
            if (!IFACE_STAT_ALL_FILE.exists() || !IFACE_STAT_ALL_FILE.canRead())
                return false;

            String sIfaceStatAll = readFileLowerCase(IFACE_STAT_ALL_FILE);
            if (sIfaceStatAll != null) {
                // If the file can't be read, readFileLowerCase yields "---", which has no rmnet in
                // it, so the answer is false.
                return sIfaceStatAll.contains("rmnet");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public static ArrayList<UsageStats2> readIfaceStats(Context context) {
        ArrayList<UsageStats2> items = new ArrayList<UsageStats2>();

        StatsTokenReader reader = null;
        try {
            reader = new StatsTokenReader(new FileInputStream(IFACE_STAT_ALL_FILE));

            while (reader.hasMoreData()) {
                String iface_define = reader.nextString();
                int is_active = reader.nextInt();

                UsageStats2 stat = new UsageStats2();

                // These four numbers are read only to step past them, because the counters used
                // here follow them in each row.
                reader.nextLong();
                reader.nextLong();
                reader.nextLong();
                reader.nextLong();

                long rxBytes = reader.nextLong();
                long rxPackets = reader.nextLong();

                long txBytes = reader.nextLong();
                long txPackets = reader.nextLong();

                // The row is finished before the activity check, so skipping an inactive row still
                // leaves the reader at the next row.
                reader.finishLine();

                // Rows whose second column is 0 are dropped, and any other value keeps the row.
                if(is_active == 0)
                    continue;

                // The counters are carried in UsageStats2 fields: received bytes in
                // firstTimeStamp, sent bytes in lastTimeStamp, received packets in totalTime and
                // sent packets in launchCount.
                stat.firstTimeStamp = rxBytes;
                stat.lastTimeStamp = txBytes;
                stat.totalTime = rxPackets;
                stat.launchCount = txPackets;

                stat.packageName = iface_define;

                items.add(stat);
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

    static String readFileLowerCase(File f) throws IOException {
        Scanner scanner = null;
        try {
            scanner = new Scanner(f);
            // The \A delimiter makes next() return the whole file at once. An empty file makes it
            // throw, which ends in "---". Locale.US keeps lowercasing the same whatever the device
            // language.
            String data = scanner.useDelimiter("\\A").next().toLowerCase(Locale.US);
            scanner.close();

            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (scanner != null)
                scanner.close();
        }

        // None of the fragments the callers search for appears in "---", so a failed read counts
        // as absent.
        return "---";
    }
}
