/*
 * Holds a list of Wi-Fi scan results, null until assigned.
 */
package info.selmevia.usageanalyzer;

import android.net.wifi.ScanResult;

import java.util.List;

public class WifiScanHolder {
	public List<ScanResult> wifiScanResults = null;
}
