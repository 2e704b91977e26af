/*
 * Steps a caller activity through what Bluetooth LE use needs, in order: LE hardware, location
 * permissions (plus scan and connect on API 31+), background location, the GPS provider, then an
 * enabled adapter. checkHardware acts only on the first missing item, by popup, permission request
 * or settings screen. The flow resumes when the host activity forwards its results to
 * onPermissionResult and onActivityResult. Outcomes reach the BLECheckerListener as onResult with
 * an ERROR_ code, or true and 0 once the adapter is on. The permission flags are static and shared
 * by all instances; the checking flag blocks a second concurrent check.
 */
package com.branebex.entrix.remote;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.data.ErrorLog;
import com.branebex.entrix.ui.popups.Popup;
import com.branebex.entrix.ui.popups.PopupListener;

public class BLEChecker {

    /**
     * Negative codes passed to onResult on failure; success is reported as 0.
     */
    public static final int ERROR_NOBLUETOOTH = -1;
    public static final int ERROR_NOBLUETOOTHPERMISSION = -2;
    public static final int ERROR_NOGPS = -3;
    public static final int ERROR_NOGPSPERMISSION = -4;

    /**
     * Request codes tag permission requests and settings activities so the forwarded callbacks
     * know which step is answering.
     */
    private static int REQUEST_BACKGROUND_PERMISSION = 0x7639;

    private static int REQUEST_BLE_PERMISSION = 0x7638;
    private static int REQUEST_ENABLE_BT = 0x7639;
    private static int REQUEST_ENABLE_GPS = 0x7640;

    /**
     * Before API 31 only location is needed; from API 31 the scan and connect runtime permissions
     * are added.
     */
    private static String[] PERMISSIONS_BLE_SDK30 = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String[] PERMISSIONS_BLE_SDK31 = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    /**
     * Active set, read by peekPermissions and sent in the permission request; it stays the pre-31
     * set until init runs.
     */
    private static String[] PERMISSIONS_BLE = PERMISSIONS_BLE_SDK30;
    private static String[] PERMISSIONS_BACKGROUND = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    /**
     * Call before any check, or API 31+ devices would neither check nor request the scan and
     * connect permissions.
     */
    public static void init(){
        if(Build.VERSION.SDK_INT >= 31){ //Android 12, API LEVEL 31
            PERMISSIONS_BLE = PERMISSIONS_BLE_SDK31;
        }else{
            PERMISSIONS_BLE = PERMISSIONS_BLE_SDK30;
        }
    }

    /**
     * callerActivity hosts the popups, permission requests and startActivityForResult calls, so it
     * must be the activity that forwards results back here.
     */
    private BLECheckerListener mListener;
    private Activity callerActivity;
    /**
     * Refreshed by peekPermissions and set by the permission callbacks.
     */
    private static boolean hasBLEPermission=false, hasBackgroundPermission = false;
    /**
     * Set by checkHardware and cleared when a step finishes or hands off to the user; while set,
     * checkHardware returns false without calling the listener.
     */
    private boolean checking = false;

    public boolean isChecking(){
        return checking;
    }

    /*******************************************************************************************************************
     ****** SEQUENCIA DE CHEQUEO:
     *******     1 - Existe bt
     *******     2 - Permiso locaización
     *******     3 - Permiso locaización background
     *******     4 - GPS encendido
     *******     5 - Bluetooth encendido
     *******/
    public boolean peekPermissions(Context context){
        // Starts true and clears on the first permission not granted; e.g. on API 31 with scan
        // denied, the loop stops at index 2.
        hasBLEPermission = true;
        for(int i = 0;i < PERMISSIONS_BLE.length;i++){
            if (ActivityCompat.checkSelfPermission(context, PERMISSIONS_BLE[i]) != PackageManager.PERMISSION_GRANTED) {
                hasBLEPermission = false;
                break;
            }
        }
        // Background location is tracked apart because it is asked for in its own later step.
        hasBackgroundPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        return hasBLEPermission && hasBackgroundPermission;
    }

    /**
     * Returns true only when a path reaches an enabled adapter, which has already sent
     * onResult(true, 0); false means a failure or a pending user step whose answer arrives through
     * the forwarded callbacks.
     */
    public boolean checkHardware(Activity activity, BLECheckerListener listener) {
        if(checking){
            return false;
        }
        checking = true;
        boolean result = true;
        callerActivity = activity;
        mListener = listener;

        /********** Chequeo de capacidades hardware (existencia de bluetooth) **********/
        peekPermissions(callerActivity);
        // Missing LE hardware is final: logged and reported as ERROR_NOBLUETOOTH only when a
        // listener was given, and checking is cleared either way.
        if (!callerActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (listener != null) {
                ErrorLog.addError(RemoteControllerCommand.ERROR_NO_HARDWARE, "Bluetooth disabled or not present");
                listener.onResult(false,ERROR_NOBLUETOOTH);
            }
            checking = false;
            return false;
        } else if (!hasBLEPermission) {
            result = checkBLEPermission();
        }else if (!hasBackgroundPermission) {
            result = checkBackgroundPermission();
        } else if (checkGPSEnabled()) {
            result = checkBLEEnabled();
        }else{
            // GPS is off: checkGPSEnabled has already shown its prompt, and the answer comes
            // through onActivityResult.
            checking = false;
            result = false;
        }
        return result;
    }

    /**
     * Rereads the permissions; if still missing, the popup leads to a system request for the whole
     * PERMISSIONS_BLE set, answered in onPermissionResult. If now granted, it goes straight to the
     * adapter check.
     */
    private boolean checkBLEPermission(){
        /***** Check Permission to Location *****/
        boolean result = true;
        peekPermissions(callerActivity);
        if (!hasBLEPermission) {
            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.error_location_Unauthorized), new PopupListener() {
                        @Override
                        public void onClose(Popup popup) {

                        }

                        @Override
                        public void onCommand(Popup popup, int command, Object data) {
                            // Any command from the popup starts the request, not only a yes.
                            ActivityCompat.requestPermissions(callerActivity, PERMISSIONS_BLE,REQUEST_BLE_PERMISSION);
                        }
                    });
            result = false;
        } else {
            result = checkBLEEnabled();
        }
        return result;
    }

    /**
     * When background location is missing, asks through a popup and a system request that resumes
     * in onPermissionResult; when granted, runs the GPS check and, only if GPS is on, the adapter
     * check.
     */
    private boolean checkBackgroundPermission(){
        boolean result = true;
        /***** Check Background Permission to Location *****/
        if (ActivityCompat.checkSelfPermission(callerActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.background_permission), new PopupListener() {
                @Override
                public void onClose(Popup popup) {

                }

                @Override
                public void onCommand(Popup popup, int command, Object data) {
                    ActivityCompat.requestPermissions(callerActivity, PERMISSIONS_BACKGROUND, REQUEST_BACKGROUND_PERMISSION);
                }
            });
            result = false;
        } else {
            hasBackgroundPermission = true;
            result = checkGPSEnabled() && checkBLEEnabled();
        }
        return result;
    }

    public void onPermissionResult(int requestCode,String[] permissions,int[] grantResult){
        if(requestCode == REQUEST_BLE_PERMISSION){
            // Granted only if the answer covers as many permissions as were requested and none is
            // denied; e.g. four requested on API 31 but three answered fails even if all three are
            // granted.
            boolean allGranted = permissions.length == PERMISSIONS_BLE.length;
            for(int i = 0;i < grantResult.length;i++){
                if(grantResult[i] != PackageManager.PERMISSION_GRANTED){
                    allGranted = false;
                    break;
                }
            }
            if(allGranted){
                hasBLEPermission = true;
                checkBackgroundPermission();
            }else{
                // A denial is reported as ERROR_NOGPSPERMISSION and ends the check.
                checking = false;
                if(mListener != null){
                    ErrorLog.addError(RemoteControllerCommand.ERROR_NO_HARDWARE,"Bluetooth disabled or not present");
                    mListener.onResult(false,ERROR_NOGPSPERMISSION);
                }
            }
        }else if(requestCode == REQUEST_BACKGROUND_PERMISSION){
            if(grantResult.length == 1 && grantResult[0] == PackageManager.PERMISSION_GRANTED){
                hasBackgroundPermission = true;
            }
            // The GPS and adapter checks run whether or not background location was granted.
            if(checkGPSEnabled()){
                checkBLEEnabled();
            }
        }
    }


    /***** Gps Location *****/
    private boolean checkGPSEnabled(){
        // When the GPS provider is off, shows a yes/no prompt whose yes opens the location
        // settings screen, handled later under REQUEST_ENABLE_GPS. Clears checking in both cases,
        // so a new check can start while the prompt is open.
        boolean result = true;
        LocationManager manager = (LocationManager) EntrixApplication.context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Entrix.theApp.QueryMessage(EntrixApplication.context.getString(R.string.error_location_PoweredOff), new PopupListener() {
                public void onClose(Popup p) {
                }

                public void onCommand(Popup p, int command, Object data) {
                    if (command == PopupListener.CMD_YES) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        callerActivity.startActivityForResult(intent, REQUEST_ENABLE_GPS);
                    }
                }
            });
            checking = false;
            result = false;
        }else{
            checking = false;
        }
        return result;
    }

    /***** BLE *****/
    private boolean checkBLEEnabled() {
        // An enabled adapter sends onResult(true, 0) and returns true. A missing or disabled
        // adapter starts the system enable request and returns false without calling the listener;
        // the answer arrives in onActivityResult.
        boolean result = true;
        /******* Check BLUETOOTH activated state *******/
        BluetoothManager btManager = (BluetoothManager) callerActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        Log.d("BTLib", "BLEAdapter: " + btAdapter);

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (btAdapter == null || !btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // BLUETOOTH_CONNECT exists from Android 12 (API 31); below that no permission is needed.
            if (Build.VERSION.SDK_INT < 31 || ActivityCompat.checkSelfPermission(callerActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                callerActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            checking = false;
            result = false;
        } else {
            if (mListener != null) {
                mListener.onResult(true, 0);
            }
            checking = false;
        }
        return result;
    }

    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Only a cancel counts as refusal; any other result code is taken as Bluetooth on. The
            // listener is then dropped so later results do not reach it.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (mListener != null) {
                    ErrorLog.addError(RemoteControllerCommand.ERROR_NO_HARDWARE,"Bluetooth disabled or not present");
                    mListener.onResult(false,ERROR_NOBLUETOOTH);
                }
            }else {
                if (mListener != null) {
                    mListener.onResult(true, 0);
                }
            }
            mListener = null;
        }else if(requestCode == REQUEST_ENABLE_GPS) {
            // The location settings screen returns no result, so the provider's state decides.
            if (!BLEPermissions.isGPSEnabled()) {
                if (mListener != null) {
                    ErrorLog.addError(RemoteControllerCommand.ERROR_NO_HARDWARE,"GPS disabled or not present");
                    mListener.onResult(false,ERROR_NOGPS);
                }
            }else{
                // GPS is now on, so the adapter check decides what the listener hears.
                checkBLEEnabled();
            }
        }
    }
}
