/*
 * Forwards the GATT callbacks of one connection to a BLEGattListener by posting each one to the
 * activity's main executor, so a command's state only changes on the main thread. Connection
 * changes become onConnected or onDisconnected, a successful discovery becomes
 * onServicesDiscovered, each write completion becomes onWriteDataResult and each notification
 * becomes onDataReceived. Every event is logged through BLELogger before it is posted.
 */
package com.branebex.entrix.remote;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

/**
 * Hands the GATT events of one connection to its command, posted to the activity's main thread
 * (never run inside the GATT call that raised them).
 */
public class BLEGattCallback extends BluetoothGattCallback {

    private final Executor mMain;
    private final BLEGattListener mListener;

    public BLEGattCallback(Activity activity, BLEGattListener listener) {
        mMain = ContextCompat.getMainExecutor(activity);
        mListener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {
        BLELogger.log("GATT state " + newState + " status " + status);
        // Intermediate states such as connecting or disconnecting are logged but not forwarded.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // status is final so the posted Runnable can hand it on as the listener's error code.
            mMain.execute(new Runnable() { public void run() { mListener.onConnected(status); } });
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mMain.execute(new Runnable() { public void run() { mListener.onDisconnected(status); } });
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BLELogger.log("GATT services discovered, status " + status);
        // A failed discovery is only logged and never reaches the listener.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mMain.execute(new Runnable() { public void run() { mListener.onServicesDiscovered(); } });
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final boolean success = status == BluetoothGatt.GATT_SUCCESS;
        BLELogger.log("GATT write " + (success ? "ok" : "failed " + status));
        mMain.execute(new Runnable() { public void run() { mListener.onWriteDataResult(success); } });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The bytes are copied before posting, so the listener sees this notification's value even
        // if the array passed in is later reused.
        final byte[] data = value.clone();
        BLELogger.log("GATT received " + BLEUtil.dumpByteArray(data));
        mMain.execute(new Runnable() { public void run() { mListener.onDataReceived(data); } });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Platforms that still call the deprecated two-argument form reach the same handler, using
        // the characteristic's current value.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
}
