package com.branebex.entrix.remote;

/**
 * GATT events as BLEGattCallback hands them to a command, on the main thread.
 */
public interface BLEGattListener {
    void onConnected(int error);
    void onServicesDiscovered();
    void onDisconnected(int error);
    void onWriteDataResult(boolean success);
    void onDataReceived(byte[] data);
}
