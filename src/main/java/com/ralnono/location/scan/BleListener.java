package com.ralnono.location.scan;

import java.util.List;

/**
 * Listener for {@link BleController}
 */
public interface BleListener {

    /**
     * When the current state of the BLE adapter changes
     * @param enabled True if BLE is enabled, false otherwise
     */
    void onBleStateChanged(boolean enabled);

    /**
     * When the BLE chip needs to be activated
     */
    void onBleActivationRequired();

    /**
     * When a BLE scan has been completed
     * @param scanResults The scan results, containing the BLE AP scan results
     */
    void onBleScanCompleted(List<BleController.BleScanResult> scanResults);
}
