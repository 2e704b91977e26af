/*
 * Runs a remote command over a Bluetooth LE GATT connection. connect opens the link and starts a
 * 3000 ms timeout, onConnected triggers service discovery, and onServicesDiscovered cancels the
 * timeout, enables notifications on the TX characteristic and starts the command. writeData sends
 * by writing the RX characteristic. mCommStatus decides how a disconnect ends: COMM_SUCCESS
 * becomes success, and COMM_ENDED means the outcome was already reported.
 */
package com.branebex.entrix.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

public class BLERemoteCommand extends RemoteControllerCommand implements BLEGattListener  {

    /**
     * Standard Client Characteristic Configuration descriptor, written to switch notifications on.
     */
    final public static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * BLERemoteController also filters its newer-API scan on RX_SERVICE_UUID, so only devices
     * offering this service are found that way.
     */
    final public static UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    final public static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    final public static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    final public static int COMM_START = 1;
    final public static int COMM_SUCCESS = 999;
    final public static int COMM_ENDED = 1000;
    /**
     * Starts at COMM_START; onDisconnected reports success only if the status is COMM_SUCCESS by
     * then.
     */
    protected int mCommStatus;
    public final static int CONNECT_TIMEOUT = 3000;
    /**
     * When non-null, BLERemoteController connects only to a device with this address.
     */
    String deviceAddress;
    private Handler mConnectHandler = null;
    private Runnable mConnectRunnable = null;

    protected BluetoothGatt mGatt = null;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public BLERemoteCommand(Activity activity, RemoteControllerCommandListener cb, String address, String deviceAddress)
    {
        super(activity, cb, address);
        mCommStatus = COMM_START;
        this.deviceAddress = deviceAddress;
    }

    /**
     * The timeout covers both connecting and service discovery, because only onServicesDiscovered
     * or onDisconnected removes it. new Handler() binds to the calling thread's Looper, so connect
     * must run on a thread that has one.
     */
    public BluetoothGatt connect(BluetoothDevice device)
    {
        mConnectHandler = new Handler();
        mConnectRunnable = new Runnable() {
            public void run() {
                mCommStatus = COMM_ENDED;
                if (mGatt != null) {
                    mGatt.disconnect();
                    if (mGatt != null)
                        mGatt.close();
                    mGatt = null;
                }
                onConnectTimeout();
            }
        };
        mConnectHandler.postDelayed(mConnectRunnable, CONNECT_TIMEOUT);
        BLEGattCallback gattCallback = new BLEGattCallback(mAppActivity, this);
        mGatt = device.connectGatt(mAppActivity, false, gattCallback);
        // Clears the cached services right after connectGatt so that discovery reads them from the
        // device.
        refreshDeviceCache(mGatt);
        return mGatt;
    }

    public void disconnect()
    {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    // Clears the cached GATT services through the hidden "refresh" method
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean result = false;
        try {
            Method localMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                result = (Boolean) localMethod.invoke(gatt, new Object[0]);
            }
        }
        catch (Exception localException) {
            // Any failure, including a missing method, is logged and gives false; the connection
            // goes on regardless.
            Log.e("BTLib", "An exception occured while refreshing device");
        }
        return result;
    }

    /**
     * The error code is not examined; discovery starts whenever a GATT is still held.
     */
    @SuppressLint("MissingPermission")
    public void onConnected(int error)
    {
        // Connection established
        // Now we need to discover services
        // This will route back to onServicesDiscovered
        if (mGatt != null)
            mGatt.discoverServices();
    }

    @SuppressLint("MissingPermission")
    public void onServicesDiscovered()
    {
        // Stops the connect timeout first so that it cannot cut off the command that follows.
        mConnectHandler.removeCallbacks(mConnectRunnable);
        initGattServices();
        // Runs even when initGattServices returned early because the service or characteristic was
        // missing.
        startCommand(null);
    }

    public void onConnectTimeout()
    {
        mCommStatus = COMM_ENDED;
        reportError(ERROR_CONNECTING, "Error connecting");
    }

    /**
     * Maps a GATT disconnect status to readable text; for example, 8 gives the out-of-range
     * timeout message and 5 gives "UNKNOWN (5)".
     */
    public static String parseConnectionStatusError(int error) {
        String ret = "SUCCESS";
        switch (error) {
            case 0: ret = "SUCCESS"; break;
            case 1: ret = "GATT CONN L2C FAILURE"; break;
            case 8: ret = "GATT CONN TIMEOUT (DEVICE WENT OUT OF RANGE)"; break;
            case 19: ret = "GATT CONN TERMINATE PEER USER (DEVICE DISCONNECTED US?)"; break;
            case 22: ret = "GATT CONN TERMINATE LOCAL HOST (BOND LOST?)"; break;
            case 34: ret = "GATT CONN LMP TIMEOUT"; break;
            case 62: ret = "GATT CONN FAIL ESTABLISH"; break;
            case 133: ret = "GATT ERROR DEVICE NOT REACHABLE"; break;
            case 256: ret = "GATT CONN CANCEL "; break;
            default: ret = "UNKNOWN (" + error + ")"; break;
        }
        return ret;
    }

    public void onDisconnected(int error)
    {
        Log.d("BTLib RemoteCommand", "onDisconnected");
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mConnectHandler.removeCallbacks(mConnectRunnable);
        // COMM_SUCCESS turns into COMM_ENDED plus a success report. COMM_ENDED, set by a timeout
        // that already reported, stays silent so nothing is reported twice. Any other status
        // reports a lost connection with the reason text.
        if (mCommStatus == COMM_SUCCESS) {
            mCommStatus = COMM_ENDED;
            reportSuccess();
        } else if (mCommStatus != COMM_ENDED) {
            reportError(ERROR_LOST_CONNECTION, "Error disconnected (forced) (" + mCommStatus + ", " + parseConnectionStatusError(error) + ")");
        }
    }

    private void initGattServices() {
        if (mGatt == null) {
            return;
        }

        BluetoothGattService rxService = mGatt.getService(RX_SERVICE_UUID);
        if (rxService == null) {
            return;
        }
        BluetoothGattCharacteristic txChar = rxService.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            return;
        }
        // Notifications need both the local flag and the CCCD write; the write itself completes
        // later through the GATT callback.
        mGatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor txDescriptor = txChar.getDescriptor(CCCD);
        txDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mGatt.writeDescriptor(txDescriptor);
    }

    @SuppressLint("MissingPermission")
    protected boolean writeData(byte[] data) {
        if (mGatt == null) {
            Log.e("ERROR", "writeRXCharacteristic error");
            return false;
        }

        BluetoothGattService rxService = mGatt.getService(RX_SERVICE_UUID);
        if (rxService == null) {
            return false;
        }
        BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            return false;
        }
        rxChar.setValue(data);
        // True means only that the write was started, not that the device received it.
        boolean status = mGatt.writeCharacteristic(rxChar);
        Log.d("BTLib RemoteCommand", "write TXchar - status=" + status);

        return status;
    }

    /**
     * Both hooks are empty in this class, so write results and incoming data are ignored unless
     * overridden.
     */
    public void onWriteDataResult(boolean success)
    {
    }

    public void onDataReceived(byte[] data)
    {
    }
}
