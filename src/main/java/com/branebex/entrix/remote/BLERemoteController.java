/*
 * Scans for BLE remotes for SCAN_PERIOD (3000 ms) in one of two modes. In discovery, scanDevices
 * passes each result to a BLERemoteScanResult. In command mode, executeCommand hands results to
 * connectToDevice, which connects the command to the first device that matches its name and
 * optional address. busy and mCommand stay set while a command runs; a listener added to the
 * command clears them, and so does the scan timeout. The adapter is fetched only in scanDevices,
 * so executeCommand without a device needs a prior scanDevices call.
 */
package com.branebex.entrix.remote;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
public class BLERemoteController implements RemoteController {

    /**
     * Stays null until the first scanDevices call fetches it.
     */
    private BluetoothAdapter BLEAdapter = null;
    private Handler mHandler = null;
    private Runnable mScanRunnable = null;
    private Context mContext;
    /**
     * True only while a command runs; a discovery scan leaves it false.
     */
    private boolean busy;
    private static final long SCAN_PERIOD = 3000;
    /**
     * When non-null, scan results are matched against this command instead of going to
     * mScanResult.
     */
    private BLERemoteCommand mCommand;
    /**
     * Selects BluetoothLeScanner with a service filter (true) or the older, unfiltered startLeScan
     * (false).
     */
    private static boolean USE_NEW_API = true;
    /**
     * Devices already examined for the current command, compared by address.
     */
    private List<BluetoothDevice> deviceList;
    private BLERemoteScanResult mScanResult;

    /**
     * Mirrors mScanCallback, but with no filter every advertising device arrives here.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            BLEAdvertisedData bleadv = BLEUtil.parseAdertisedData(scanRecord);

            // Get best answer
            String deviceName = device.getName();
            // The system name is preferred; the name parsed from the advertising bytes is the
            // fallback.
            if (deviceName == null)
                deviceName = bleadv.getName();

            Log.i("onLeScan", device.toString() + " - " + deviceName + " - " + device.getType());
            if (mCommand != null) {
                connectToDevice(device, deviceName);
            } else if (mScanResult != null) {
               mScanResult.onDeviceFound(device, deviceName, rssi);
            }

        }
    };

    private BluetoothLeScanner mLEScanner = null;
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            ScanRecord record = result.getScanRecord();
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();

            // Parse advertising record to get the device name (but this may be incorrect!)
            BLEAdvertisedData bleadv = BLEUtil.parseAdertisedData(record.getBytes());

            // Get best answer
            String deviceName = device.getName();
            if (deviceName == null)
                deviceName = bleadv.getName();

            Log.i("onLeScan", device.toString() + " - " + deviceName + " - " + device.getType());
            // The discovery path does no deduplication, so the same device can reach onDeviceFound
            // many times.
            if (mCommand != null) {
                connectToDevice(device, deviceName);
            } else if (mScanResult != null) {
                mScanResult.onDeviceFound(device, deviceName, rssi);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // The failure is only logged; the listeners hear nothing until the scan timeout fires.
            Log.d("BTLib", "SCAN FAILED: " + errorCode);
        }
    };

    public BLERemoteController(Context context) {
        mContext = context;
        mCommand = null;
        mHandler = new Handler();
        busy = false;
        deviceList = new ArrayList<>();
    }

    public boolean isScanning()
    {
        return busy;
    }

    /**
     * Returns ERROR_BUSY while a command runs; otherwise clears mCommand so that results go to cb.
     */
    public int scanDevices(BLERemoteScanResult cb) {
        if (busy)
            return RemoteControllerCommand.ERROR_BUSY;

        if (BLEAdapter == null) {
            BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BLEAdapter = mBluetoothManager.getAdapter();
        }

        mCommand = null;
        mScanResult = cb;
        startScan();
        return RemoteControllerCommand.SUCCESS;
    }

    public void stopScanDevices() {
        stopScan();
    }

    public int executeCommand(RemoteControllerCommand command)
    {
        if (busy)
            return RemoteControllerCommand.ERROR_BUSY;

        // Gives ERROR_HW_NOT_CHECKED until scanDevices has fetched the adapter.
        if (BLEAdapter == null)
            return RemoteControllerCommand.ERROR_HW_NOT_CHECKED;

        // The cast admits only BLERemoteCommand; the listener added below frees the controller
        // when the command succeeds or fails.
        mCommand = (BLERemoteCommand)command;
        busy = true;
        // Addresses examined for an earlier command are examined again for this one.
        deviceList.clear();
        mCommand.addListener(new RemoteControllerCommandListener() {
                public void onProgress(RemoteControllerCommand command, int percent) {
                }
                public void onSuccess(RemoteControllerCommand command) {
                    busy = false;
                    mCommand = null;
                }
                public void onError(RemoteControllerCommand command, int error, String message) {
                    busy = false;
                    mCommand = null;
                }
            });
        // A discovery scan still running, and its timeout, end before the command's scan starts.
        stopScan();
        startScan();
        return RemoteControllerCommand.SUCCESS;
    }

    public int executeCommand(RemoteControllerCommand command, BluetoothDevice device)
    {
        // With a known device any scan is stopped and the command connects directly, without
        // scanning or a scan timeout. A command already running refuses it, as executeCommand does.
        if (busy)
            return RemoteControllerCommand.ERROR_BUSY;
        stopScan();

        mCommand = (BLERemoteCommand)command;
        busy = true;
        mCommand.addListener(new RemoteControllerCommandListener() {
            public void onProgress(RemoteControllerCommand command, int percent) {
            }
            public void onSuccess(RemoteControllerCommand command) {
                busy = false;
                mCommand = null;
            }
            public void onError(RemoteControllerCommand command, int error, String message) {
                busy = false;
                mCommand = null;
            }
        });
        // This path never touches BLEAdapter, so it works before any scanDevices call.
        mCommand.connect(device);
        return RemoteControllerCommand.SUCCESS;
    }

    private void startScan()
    {
        // The timeout is posted before the scan starts, so it fires even when starting the scan
        // fails.
        mScanRunnable = new Runnable() {
            public void run() {
                // At timeout, busy is cleared, the scanner stopped and the discovery callback
                // told. executeCommand leaves mScanResult set, so an earlier discovery callback
                // also hears a command scan's timeout.
                busy = false;
                if (!USE_NEW_API)
                    BLEAdapter.stopLeScan(mLeScanCallback);
                else
                    mLEScanner.stopScan(mScanCallback);

                if (mScanResult != null) {
                    mScanResult.onScanTimeout();
                }

                if (mCommand != null) {
                    // Report the timeout after a short delay
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mCommand.reportError(RemoteControllerCommand.ERROR_NO_REMOTE, "Error Scan timeout");
                        }
                    }, 200);
                }
            }
        };
        mHandler.postDelayed(mScanRunnable, SCAN_PERIOD);

        if (!USE_NEW_API) {
            Log.d("BTLib", "BLEAdapter Enabled: " + BLEAdapter.isEnabled());
            Log.d("BTLib", "BLEAdapter State: " + BLEAdapter.getState());
            BLEAdapter.startLeScan(mLeScanCallback);
        } else {
            mLEScanner = BLEAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            ScanFilter.Builder bld = new ScanFilter.Builder();
            // Matches only devices advertising RX_SERVICE_UUID, scanning in low-power mode.
            bld.setServiceUuid(new ParcelUuid(BLERemoteCommand.RX_SERVICE_UUID));

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(bld.build());

            mLEScanner.startScan(filters, settings, mScanCallback);
        }
    }

    /**
     * Cancels the pending timeout so it cannot report later, then stops whichever API is in use;
     * when nothing has started, only the null checks run.
     */
    private void stopScan()
    {
        if (mScanRunnable != null) {
            mHandler.removeCallbacks(mScanRunnable);
            mScanRunnable = null;
        }
        if (BLEAdapter != null) {
            if (!USE_NEW_API) {
                if (BLEAdapter != null)
                    BLEAdapter.stopLeScan(mLeScanCallback);
            } else {
                if (mLEScanner != null)
                    mLEScanner.stopScan(mScanCallback);
            }
        }
    }

    private void connectToDevice(BluetoothDevice device, String name) {
        // Each address is examined only the first time this command's scan sees it. deviceList
        // is cleared when a command starts.
        for (BluetoothDevice alreadyConnected : deviceList) {
            if (alreadyConnected.getAddress().equals(device.getAddress()))
               return;
        }
        // The device is added before the name check, so a non-matching device is not examined
        // again during this command.
        deviceList.add(device);
        Log.d("onLeScan", "Check device " + device.getAddress() + " - " + device.getType() + " - " + name);

        // A match needs a non-null name equal to the command's device id and, if the command has
        // an address, the same address. For example, with id "A" and no address, the first device
        // named "A" is taken.
        String myName = mCommand.getDeviceId();
        String myAddress = mCommand.getDeviceAddress();
        if (name == null)
            return;
        if (!name.equals(myName))
            return;
        if (myAddress != null) {
            if (!myAddress.equals(device.getAddress()))
                return;
        }
        // Stopping the scan also removes its timeout; from here on, the command's own connect
        // timeout applies.
        stopScan();
        if (BLEAdapter != null) {
            // The device is looked up again by address through the adapter before connecting.
            BluetoothDevice bleDevice = BLEAdapter.getRemoteDevice(device.getAddress());
            mCommand.connect(bleDevice);
        }
    }

}
