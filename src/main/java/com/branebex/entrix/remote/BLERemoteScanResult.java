/*
 * Receives discovery scan results: each device found, then the timeout.
 */
package com.branebex.entrix.remote;

import android.bluetooth.BluetoothDevice;

public interface BLERemoteScanResult {
    public void onDeviceFound(BluetoothDevice device, String name, int rssi);
    public void onScanTimeout();
}
