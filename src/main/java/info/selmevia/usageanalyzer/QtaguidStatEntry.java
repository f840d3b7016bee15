/*
 * Mutable record of one parsed per-uid stats row: id, tag text, uid, counter set, and received and
 * sent byte totals.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of /proc/net/xt_qtaguid/stats: idx, tag, uid, counter set and the byte counters.
 */
public class QtaguidStatEntry {

    public long id = 0;
    public String tagHex;
    public long uid = 0;
    public int counterSet = 0;
    public long rxBytes = 0;
    public long txBytes = 0;
}
