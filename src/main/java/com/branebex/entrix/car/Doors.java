/*
 * Static helpers that find nearby doors over BLE and send open commands, used by the car screen.
 * scanDevices runs a scan on a shared BLERemoteController. Each advertised name passes through
 * processDisp, which keeps the strongest reading per name, matches it to the session's devices and
 * assigns a status. addOrUpdateDisp then merges the result into the list given to the
 * ScanListener. openDoor replaces the shared controller and sends a BLEOpenDoorCommand. A failed
 * attempt is retried once a second later, and on success or a high error code a pending event is
 * queued. mRemote, mBLEChecker, mIntentSuccess and mIntentCount are static state shared by all of
 * these calls.
 */
package com.branebex.entrix.car;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.branebex.entrix.Entrix;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.CDispositivo;
import com.branebex.entrix.data.ErrorLog;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.remote.BLEChecker;
import com.branebex.entrix.remote.BLECheckerListener;
import com.branebex.entrix.remote.BLEOpenDoorCommand;
import com.branebex.entrix.remote.BLERemoteController;
import com.branebex.entrix.remote.BLERemoteScanResult;
import com.branebex.entrix.remote.RemoteControllerCommand;
import com.branebex.entrix.remote.RemoteControllerCommandListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

class Doors {
    /**
     * Created together on the first scan, and again whenever mRemote is null. mRemote is set to
     * null after each finished open command and after a failed hardware check, so the next scan
     * builds a new controller.
     */
    static BLEChecker mBLEChecker = null;
    static BLERemoteController mRemote = null;

    public static final boolean SEND_EVENTS = false;

    /**
     * Result codes passed to CommandListener.onResult.
     */
    public static final int DOORS_SUCCESS = 0;
    public static final int DOORS_ERROR_NOPERMISSIONS = 1;
    public static final int DOORS_ERROR_INVALIDDEVICETIME = 2;
    public static final int DOORS_ERROR_BTCOMM = 3;

    /**
     * Passed to ScanListener.onError when a scan ends without a usable result.
     */
    public static final int DOORS_ERROR_SCANTIMEOUT = -1;

    /**
     * processDisp only assigns NOTALLOWED, ALLOWED and ALLOWED_WARNING; the screen decides which
     * rows are tappable from these values.
     */
    public static final int DOORTYPE_NOTAVAILABLE = 0;
    public static final int DOORTYPE_NOTALLOWED = 1;
    public static final int DOORTYPE_ALLOWED = 2;
    public static final int DOORTYPE_CONFIG = 3;
    public static final int DOORTYPE_ALLOWED_WARNING = 4;

    /**
     * One matched door. deviceName is the advertised name and serves as the key when scan results
     * are merged.
     */
    public static class DispData {
        public BluetoothDevice device;
        public String displayName;
        public String deviceName;
        public String deviceAddress;
        public CDispositivo disp;
        public int status;

        /**
         * Copies all six fields into this object, so the list entry keeps its place and anything
         * holding it sees the newer scan data.
         */
        public void update(DispData other) {
            disp = other.disp;
            device = other.device;
            displayName = other.displayName;
            deviceAddress = other.deviceAddress;
            deviceName = other.deviceName;
            status = other.status;
        }
    }

    public interface ScanListener {
        void onDevicesFound(ArrayList<DispData> disps);
        void onError(int error, String errorMsg);
    }

    public interface CommandListener {
        void onResult(int errorCode, AppSession.UserInfo ui, DispData dispData, BLEOpenDoorCommand command);
    }

    /**
     * Returns false with no callback when the controller is already scanning; otherwise returns
     * true and reports later. The list is reported on the first found device that arrives more
     * than 1000 ms after the start. For example, finds at 300 ms and 800 ms are only collected,
     * and a find at 1200 ms stops the scan and reports all three.
     */
    public static boolean scanDevices(boolean checkHardware, ScanListener listener) {
        if(mRemote!=null && mRemote.isScanning()) {
            return false;
        }

        if(mRemote==null) {
            mRemote = new BLERemoteController(EntrixApplication.context);
            mBLEChecker = new BLEChecker();
        }

        // A fresh list for each scan, shared by that scan's callbacks and handed to the listener.
        final ArrayList<DispData> items = new ArrayList<DispData>();

        if(checkHardware) {
            mBLEChecker.checkHardware(Entrix.theApp, new BLECheckerListener() {
                @Override
                public void onResult(boolean success, int errorCode) {
                    if(success) {
                        final long tsStartScan = System.currentTimeMillis();
                        // Best RSSI seen per advertised name during this scan, used by processDisp
                        // to drop weaker repeats.
                        final HashMap<String, Integer> devices = new HashMap<String, Integer>();

                        mRemote.scanDevices(new BLERemoteScanResult() {
                            @Override
                            public void onDeviceFound(BluetoothDevice device, String name, int rssi) {
                                Log.d("ENTRIX", "SCAN DEVICE FOUND");
                                processDisp(device, name, rssi, devices, items);
                                if (System.currentTimeMillis() - tsStartScan > 1000) {
                                    if (mRemote != null) mRemote.stopScanDevices();
                                    listener.onDevicesFound(items);
                                }
                            }

                            @Override
                            public void onScanTimeout() {
                                listener.onError(DOORS_ERROR_SCANTIMEOUT, "Scan timeout");
                            }
                        });
                    } else {
                        // Dropping the controller makes the next scan build a new one. Only
                        // ERROR_NOGPSPERMISSION reaches the listener, as DOORS_ERROR_NOPERMISSIONS;
                        // other failures produce no callback.
                        mRemote = null;
                        if(errorCode == BLEChecker.ERROR_NOGPSPERMISSION) {
                            listener.onError(DOORS_ERROR_NOPERMISSIONS, "NO GPS PERMISSION");
                        }
                    }
                }
            });
        } else {
            final long tsStartScan = System.currentTimeMillis();
            final HashMap<String, Integer> devices = new HashMap<String, Integer>();

            mRemote.scanDevices(new BLERemoteScanResult() {
                @Override
                public void onDeviceFound(BluetoothDevice device, String name, int rssi) {
                    Log.d("ENTRIX", "SCAN DEVICE FOUND D");
                    processDisp(device, name, rssi, devices, items);
                    if (System.currentTimeMillis() - tsStartScan > 1000) {
                        if (mRemote != null) mRemote.stopScanDevices();
                        listener.onDevicesFound(items);
                    }
                }

                @Override
                public void onScanTimeout() {
                    // On timeout, a partial list is still reported if any door matched. For
                    // example, a single match at 500 ms with no later advertisement arrives here
                    // as onDevicesFound; only no match gives the timeout error.
                    if (mRemote != null) mRemote.stopScanDevices();

                    if(items.size()>0) {
                        listener.onDevicesFound(items);
                    } else {
                        listener.onError(DOORS_ERROR_SCANTIMEOUT, "Scan timeout");
                    }
                }
            });
        }

        return true;
    }

    /**
     * Turns one advertisement into a DispData when its name matches a session device. The name
     * must equal "EN" followed by the device code with hyphens removed; for example, code "12-34"
     * matches "EN1234".
     */
    private static void processDisp(BluetoothDevice device, String name, int rssi, HashMap<String, Integer> devices, ArrayList<DispData> items) {
        // Positive RSSI readings are shifted into the negative range
        if(rssi>0) rssi = rssi-128;

        AppSession.UserInfo ui = AppSession.getUserInfo();
        // Without a session nothing is recorded, not even the RSSI for this name.
        if(ui==null) return;
        Log.d("ENTRIX", "ENCONTRADO: " + name + " (" + rssi + ")");
        if(devices.containsKey(name)) {
            int curVal = devices.get(name);
            // Only strictly weaker readings are dropped. With -60 stored, a reading of -70 returns
            // here, while -60 or -55 is stored and processed again.
            if(curVal > rssi) return;
        }
        devices.put(name, rssi);
        Log.d("ENTRIX", "AÑADIDO: " + name + " (" + rssi + ")");
        // Every session device whose code yields this name is processed, so each match is added or
        // updated.
        for(int i=0; i<ui.phoneInfo.dispositivos.length; i++) {
            CDispositivo d = ui.phoneInfo.dispositivos[i];
            if(("EN" + d.codigo.replace("-", "")).equals(name)) {
                DispData dd = new DispData();
                dd.device = device;
                dd.displayName = d.nombre;
                dd.deviceName = name;
                dd.deviceAddress = device.getAddress();
                dd.disp = d;
                // The schedule check comes first: outside hours gives NOTALLOWED regardless of
                // update state. Inside hours, an update error also gives NOTALLOWED, an update
                // warning gives ALLOWED_WARNING, and anything else gives ALLOWED.
                if(d.enHorario() != CDispositivo.HORARIO_OK) dd.status = DOORTYPE_NOTALLOWED;
                else {
                    if(d.getLastUpdate() == CDispositivo.NEEDUPDATE_ERROR) dd.status = DOORTYPE_NOTALLOWED;
                    else {
                        if(d.getLastUpdate() == CDispositivo.NEEDUPDATE_WARNING) dd.status = DOORTYPE_ALLOWED_WARNING;
                        else dd.status = DOORTYPE_ALLOWED;
                    }
                }
                addOrUpdateDisp(dd, items);
            }
        }
    }

    /**
     * Every entry with the same deviceName is updated in place, and the new entry is appended only
     * when none matched, so repeated advertisements do not duplicate rows.
     */
    private static void addOrUpdateDisp(DispData dd, ArrayList<DispData> items) {
        boolean found = false;
        for(int i=0;i<items.size();i++) {
            if(items.get(i).deviceName.equals(dd.deviceName)) { items.get(i).update(dd); found = true; }
        }

        if(!found) items.add(dd);
    }

    /**
     * Shared across attempts. mIntentSuccess is reset at the start of each openDoor call and makes
     * later errors for that attempt ignored. A retry is scheduled only while mIntentCount is 0.
     */
    static boolean mIntentSuccess = false;
    static int mIntentCount = 0;

    public static void openDoor(AppSession.UserInfo ui, DispData dispData, CommandListener listener) {
        mIntentSuccess = false;

        // A device whose last update is in the error state is not contacted, and the listener gets
        // no result.
        if(dispData.disp.getLastUpdate() == CDispositivo.NEEDUPDATE_ERROR) return;

        // Each attempt builds its own controller and replaces the shared one, whose scan stops.
        if (mRemote != null) mRemote.stopScanDevices();
        mRemote = new BLERemoteController(Entrix.theApp);

        // The command carries the device record, the advertised name, the BLE address and the
        // user's telephone.
        BLEOpenDoorCommand command = new BLEOpenDoorCommand(Entrix.theApp, dispData.disp, dispData.deviceName, dispData.deviceAddress, ui.telephone, new RemoteControllerCommandListener() {
            @Override
            public void onSuccess(RemoteControllerCommand command) {
                // Clearing the shared controller makes the next scan build a new one. Setting the
                // flag makes any later error from this attempt return early.
                mRemote = null;
                mIntentSuccess = true;

                BLEOpenDoorCommand openDoorCommand = (BLEOpenDoorCommand)command;
                // Queues an event from the ACK fields; the listener passed here does nothing.
                sendEvent(dispData.disp.codigo, ui.telephone, openDoorCommand.ACKDate, (int)openDoorCommand.ACKTimeInterval, openDoorCommand.ACKStatus, new WSRESTDataManager.CompletionListener() {
                    @Override
                    public void onCompleted(int errorCode, Object result) {
                    }
                });

                // Non-basic devices also pass any returned history to sendEntrixEvents, and the
                // caller is notified last.
                if(dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC) {
                    if(openDoorCommand.ACKHistory!=null && openDoorCommand.ACKHistory.size()>0) {
                        sendEntrixEvents(openDoorCommand.ACKHistory, dispData.disp.codigo, ui.telephone);
                    }
                }

                listener.onResult(DOORS_SUCCESS, ui, dispData, openDoorCommand);
            }

            @Override
            public void onError(RemoteControllerCommand command, int error, String message) {
                mRemote = null;

                // An error that arrives after this attempt already succeeded is ignored.
                if(mIntentSuccess) return;

                BLEOpenDoorCommand openDoorCommand = (BLEOpenDoorCommand)command;

                // 101: device clock does not match
                if(error==101 && dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC) {
                    listener.onResult(DOORS_ERROR_INVALIDDEVICETIME, ui, dispData, openDoorCommand);
                } else {
                    // The first failure schedules one more call to openDoor with the same
                    // arguments, 1000 ms later on the main looper. That call resets mIntentSuccess
                    // and builds a new controller.
                    if(mIntentCount==0) {
                        mIntentCount++;
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openDoor(ui, dispData, listener);
                            }
                        }, 1000);
                    } else {
                        if (error==101 && dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC) {
                            Entrix.theApp.MessageBox(Entrix.theApp.getString(R.string.doors_error_timemismatch));
                            listener.onResult(DOORS_ERROR_INVALIDDEVICETIME, ui, dispData, openDoorCommand);
                        } else {
                            // Codes above 100 are reported as BTCOMM and still queue an event and
                            // any history. Lower codes are written to ErrorLog before BTCOMM is
                            // reported.
                            if (error > 100) {
                                listener.onResult(DOORS_ERROR_BTCOMM, ui, dispData, openDoorCommand);
                                sendEvent(dispData.disp.codigo, ui.telephone, openDoorCommand.ACKDate, (int) openDoorCommand.ACKTimeInterval, openDoorCommand.ACKStatus, new WSRESTDataManager.CompletionListener() {
                                    @Override
                                    public void onCompleted(int errorCode, Object result) {
                                    }
                                });

                                if (dispData.disp.entrixType != CDispositivo.ENTRIX_TYPE_BASIC) {
                                    if (openDoorCommand.ACKHistory != null && openDoorCommand.ACKHistory.size() > 0) {
                                        sendEntrixEvents(openDoorCommand.ACKHistory, dispData.disp.codigo, ui.telephone);
                                    }
                                }
                            } else {
                                ErrorLog.addError(error, message);
                                listener.onResult(DOORS_ERROR_BTCOMM, ui, dispData, openDoorCommand);
                            }
                        }
                    }
                }
            }

            @Override
            public void onProgress(RemoteControllerCommand command, int progress) {}
        });

        // The command goes to the BluetoothDevice kept from the scan.
        mRemote.executeCommand(command, dispData.device);
    }

    /**
     * Builds the event JSON by string concatenation and hands it to
     * EntrixApplication.addPendingEvent. FechaEvento is the phone's current time and FechaReloj
     * the device time, both in "yyyy/MM/dd HH:mm:ss" in the default time zone. ackDate is in
     * seconds and is multiplied by 1000; for example, 1,000 becomes 1,000,000 ms. Any exception is
     * swallowed.
     */
    private static void sendEvent(String codigoDispositivo, String telefono, long ackDate, int interval, int connectionMode, WSRESTDataManager.CompletionListener listener) {
        try {
            SimpleDateFormat f1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String currentDate = f1.format(new Date());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ackDate * 1000);
            String deviceTime = f1.format(c.getTime());
            String eventData = "{ \"Telefono\": \"" + telefono + "\", \"CodigoDispositivo\": \"" + codigoDispositivo + "\", \"FechaEvento\": \"" + currentDate + "\", " +
                    "\"FechaReloj\": \"" + deviceTime + "\", \"EstadoConexion\": " + connectionMode + ", \"Desviacion\": " + interval +
                    " }";
            Log.d("ENTRIX", "ENVIAR EVENTO: " + eventData);
            Log.d("ENTRIX", "ADDING PENDING EVENT... ");
            EntrixApplication.addPendingEvent(eventData);
        } catch(Exception ex) {
        }
    }

    private static void sendEntrixEvents(ArrayList<BLEOpenDoorCommand.ACKHistoryItem> events, String codigoDispositivo, String telefono) {
    }
}
