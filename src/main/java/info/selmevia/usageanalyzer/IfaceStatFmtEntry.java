package info.selmevia.usageanalyzer;

/**
 * One row of /proc/net/xt_qtaguid/iface_stat_fmt.
 */
public class IfaceStatFmtEntry {

    public long total_rx_bytes = 0;
    public long total_rx_packets = 0;
    public long total_tx_bytes = 0;
    public long total_tx_packets = 0;
    public long tcpRxBytes = 0;
    public long rx_tcp_packets = 0;
    public long udpRxBytes = 0;
    public long rx_udp_packets = 0;
    public long otherRxBytes = 0;
    public long rx_other_packets = 0;
    public long tcpTxBytes = 0;
    public long tx_tcp_packets = 0;
    public long udpTxBytes = 0;
    public long tx_udp_packets = 0;
    public long otherTxBytes = 0;
    public long tx_other_packets = 0;
}
