package com.branebex.entrix.remote;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

/**
 * Hands the GATT events of one connection to its command on the activity's main thread.
 */
public class BLEGattCallback extends BluetoothGattCallback {

    private final Activity mActivity;
    private final BLEGattListener mListener;

    public BLEGattCallback(Activity activity, BLEGattListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
        BLELogger.log("GATT state " + newState + " status " + status);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mActivity.runOnUiThread(new Runnable() { public void run() { mListener.onConnected(status); } });
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mActivity.runOnUiThread(new Runnable() { public void run() { mListener.onDisconnected(status); } });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BLELogger.log("GATT services discovered, status " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActivity.runOnUiThread(new Runnable() { public void run() { mListener.onServicesDiscovered(); } });
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final boolean success = status == BluetoothGatt.GATT_SUCCESS;
        BLELogger.log("GATT write " + (success ? "ok" : "failed " + status));
        mActivity.runOnUiThread(new Runnable() { public void run() { mListener.onWriteDataResult(success); } });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        final byte[] data = value.clone();
        BLELogger.log("GATT received " + BLEUtil.dumpByteArray(data));
        mActivity.runOnUiThread(new Runnable() { public void run() { mListener.onDataReceived(data); } });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
}
