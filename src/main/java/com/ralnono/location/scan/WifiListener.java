package com.ralnono.location.scan;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Listener for {@link WifiController}
 */
public interface WifiListener {

    /**
     * When the current state of the Wifi adapter changes
     * @param enabled True if Wifi is enabled, false otherwise
     */
    public void onWifiStateChanged(boolean enabled);

    /**
     * When Wifi needs to be activated
     */
    public void onWifiDisabled();

    /**
     * When Wifi scan results are available
     * @param scanResults The list of detected Wifi aps
     */
    public void onScanResults(final List<ScanResult> scanResults);
}
