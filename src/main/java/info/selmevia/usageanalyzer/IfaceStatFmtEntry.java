/*
 * Holds the byte and packet counters of one network interface: overall receive and transmit
 * totals, and the same traffic split into TCP, UDP and other. Counters that are never set stay 0.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of /proc/net/xt_qtaguid/iface_stat_fmt.
 */
public class IfaceStatFmtEntry {

    public long totalRxBytes = 0;
    public long totalRxPackets = 0;
    public long totalTxBytes = 0;
    public long totalTxPackets = 0;
    public long tcpRxBytes = 0;
    public long tcpRxPackets = 0;
    public long udpRxBytes = 0;
    public long udpRxPackets = 0;
    public long otherRxBytes = 0;
    public long otherRxPackets = 0;
    public long tcpTxBytes = 0;
    public long tcpTxPackets = 0;
    public long udpTxBytes = 0;
    public long udpTxPackets = 0;
    public long otherTxBytes = 0;
    public long otherTxPackets = 0;
}
