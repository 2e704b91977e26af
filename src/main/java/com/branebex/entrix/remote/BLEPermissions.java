/*
 * Checks and requests the runtime permissions that Bluetooth LE scanning needs, and asks the user
 * to switch on Bluetooth and location. peekPermissions builds a bitmap of HAS_BLE_PERMISSION and
 * HAS_BACKGROUND_PERMISSION, and that bitmap is reported both for immediate answers and after the
 * system dialog. The hosting Activity must forward its results to onPermissionResult and
 * onActivityResult. Listeners sit in static fields, so a newer request replaces the listener of
 * one still pending.
 */
package com.branebex.entrix.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.branebex.entrix.EntrixApplication;

import java.util.ArrayList;

@SuppressLint("MissingPermission")
public class BLEPermissions {

    private static String[] requestedPermissions;
    /**
     * Both ask methods use this request code, and onPermissionResult ignores results that carry
     * any other code.
     */
    private static int REQUEST_PERMISSIONS = 0x7800;
    /**
     * Listener for the pending permission request; onPermissionResult clears it when it delivers
     * the result.
     */
    private static CheckListener checkListener;


    public interface CheckListener {
        /**
         * bitmap combines HAS_BLE_PERMISSION and HAS_BACKGROUND_PERMISSION; 0x3 means both are
         * held.
         */
        void onPermissionsResult(int bitmap);
    }

    public static final int HAS_BLE_PERMISSION = 0x1;
    public static final int HAS_BACKGROUND_PERMISSION = 0x2;

    /**
     * onActivityResult uses these codes to tell which state to recheck.
     */
    private static int REQUEST_ENABLE_BT = 0x7639;
    private static int REQUEST_ENABLE_GPS = 0x7640;

    public interface EnableListener {
        void onEnabled(boolean enabled);
    }

    /**
     * The Bluetooth and location enable requests share this one listener.
     */
    private static EnableListener enableListener;

    /**
     * Replaces the contents of current with the foreground permissions that scanning needs: two
     * location permissions, plus BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12 (S), where
     * those permissions exist.
     */
    public static void getBluetoothPermissions(ArrayList<String> current) {
        current.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            current.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            current.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            current.add(android.Manifest.permission.BLUETOOTH_SCAN);
            current.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            current.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            current.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    // Check if all permissions have been granted
    public static int peekPermissions(Context context) {
        // The loop sets HAS_BLE_PERMISSION after each granted entry and resets to 0 at the first
        // denied one, so the bit survives only when all are granted. Background location is tested
        // apart, so with BLUETOOTH_SCAN denied but background granted the result is 0x2.
        ArrayList<String> needed = new ArrayList<>();
        int all_granted = 0;
        getBluetoothPermissions(needed);
        for (int n = 0; n < needed.size(); n++) {
            if(ActivityCompat.checkSelfPermission(context, needed.get(n)) != PackageManager.PERMISSION_GRANTED) {
                all_granted = 0;
                break;
            }
            all_granted = HAS_BLE_PERMISSION;
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            all_granted |= HAS_BACKGROUND_PERMISSION;
        return all_granted;
    }


    // Permissions - Asks for needed permissions not already granted
    public static void askForBLEPermissions(Activity context, CheckListener listener) {
        // Stored before the check so that onPermissionResult can reach it later; on the early
        // return it stays set.
        checkListener = listener;

        int all_granted = peekPermissions(context.getApplicationContext());

        if ((all_granted & HAS_BLE_PERMISSION) != 0) {
            // All very good... We can call callback now and exit
            listener.onPermissionsResult(all_granted);
            return;
        }

        ArrayList<String> needed = new ArrayList<>();
        if ((all_granted & HAS_BLE_PERMISSION) == 0) {
            getBluetoothPermissions(needed);
        }
        // Only foreground permissions are requested here; background location needs its own
        // request through askForBackgroundPermissions.
        requestedPermissions = needed.toArray(new String[0]);

        ActivityCompat.requestPermissions(
                context,
                requestedPermissions,
                REQUEST_PERMISSIONS);
    }

    /**
     * Same flow as askForBLEPermissions but for ACCESS_BACKGROUND_LOCATION alone; if it is already
     * granted, the listener gets the current bitmap at once, whatever the BLE bit is.
     */
    public static void askForBackgroundPermissions(Activity context, CheckListener listener) {
        checkListener = listener;

        int all_granted = peekPermissions(context.getApplicationContext());

        if ((all_granted & HAS_BACKGROUND_PERMISSION) != 0) {
            // All very good... We can call callback now and exit
            listener.onPermissionsResult(all_granted);
            return;
        }

        ArrayList<String> needed = new ArrayList<>();
        if ((all_granted & HAS_BACKGROUND_PERMISSION) == 0) {
            needed.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        requestedPermissions = needed.toArray(new String[0]);

        ActivityCompat.requestPermissions(
                context,
                requestedPermissions,
                REQUEST_PERMISSIONS);
    }

    /**
     * Ignores grantPermissions and grantResults and reads the actual state again through
     * peekPermissions. The listener is cleared before it is called, so a request started inside
     * the callback keeps its own listener.
     */
    public static void onPermissionResult(Context context, int requestCode, String[] grantPermissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            int all_granted = peekPermissions(context);
            if (checkListener != null) {
                CheckListener cb = checkListener;
                checkListener = null;
                cb.onPermissionsResult(all_granted);
            }
        }
    }


    /**
     * Reads the GPS provider through the application-wide context, so no Activity is needed.
     */
    public static boolean isGPSEnabled() {
        LocationManager manager = (LocationManager) EntrixApplication.context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        return enabled;
    }

    /**
     * Gives false on a device without a Bluetooth adapter, otherwise whether the adapter is on.
     */
    public static boolean isBLEEnabled() {
        BluetoothAdapter BLEAdapter = null;
        BluetoothManager mBluetoothManager = (BluetoothManager) EntrixApplication.context.getSystemService(Context.BLUETOOTH_SERVICE);
        BLEAdapter = mBluetoothManager.getAdapter();
        if (BLEAdapter == null)
            return false;
        return BLEAdapter.isEnabled();
    }

    /**
     * Opens the system location settings; onActivityResult checks the provider on return rather
     * than trusting the result code.
     */
    public static void requestEnablingGPS(Activity activity, EnableListener listener) {
        enableListener = listener;
        activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),  REQUEST_ENABLE_GPS);
    }

    public static void requestEnablingBLE(Activity activity, EnableListener listener) {
        enableListener = listener;
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // From Android 12 (S), without BLUETOOTH_CONNECT no activity is started, so the listener is
        // not called here. Below S that permission does not exist and none is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
            activity.startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
    }

    /**
     * The listener gets the real adapter or provider state, not resultCode. Both request codes
     * share the single enableListener, cleared before the call, so a new request made inside the
     * callback keeps its own listener.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            EnableListener cb = enableListener;
            enableListener = null;
            if (cb != null)
                cb.onEnabled(isBLEEnabled());
        } else
        if (requestCode == REQUEST_ENABLE_GPS) {
            EnableListener cb = enableListener;
            enableListener = null;
            if (cb != null)
                cb.onEnabled(isGPSEnabled());
        }
    }

}
