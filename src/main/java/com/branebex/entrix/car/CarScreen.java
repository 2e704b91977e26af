/*
 * Shows nearby doors on an Android for Cars display and lets the driver open the ones that are
 * allowed. The mode field selects which list onGetTemplate builds. Before mode is consulted, the
 * method checks for a logged-in session and then for BLE permissions. A scan starts on every
 * lifecycle resume and from each "update" row. The scan callbacks store the results in curDevices,
 * switch to MODE_DOORS and request a redraw. Tapping an allowed door sets MODE_OPENING and calls
 * Doors.openDoor. The open callback switches back to MODE_DOORS and redraws.
 */
package com.branebex.entrix.car;

import android.os.Handler;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.OnClickListener;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.branebex.entrix.data.CInstalacion;
import com.branebex.entrix.remote.BLEChecker;
import com.branebex.entrix.remote.BLEOpenDoorCommand;

import java.util.ArrayList;

public class CarScreen extends Screen implements DefaultLifecycleObserver {
    public CarScreen(CarContext c) {
        super(c);
        // Registering as a lifecycle observer is what delivers onResume, and onResume starts the
        // first scan.
        getLifecycle().addObserver(this);
    }

    /**
     * Starts in MODE_SCAN, so the first template shows the scanning row until a scan callback
     * moves the screen to MODE_DOORS. It is written from the scan and open callbacks and read
     * while templates and rows are built.
     */
    int mode = MODE_SCAN;
    private static final int MODE_SCAN = 1;
    private static final int MODE_DOORS = 2;
    private static final int MODE_OPENING = 3;

    /**
     * Stays null until a scan reports devices and is set back to null on a scan error. The
     * template treats null and an empty list the same way, showing the no-doors row.
     */
    ArrayList<Doors.DispData> curDevices = null;
    Doors.DispData openingDevice = null;

    /**
     * Wraps the message in a one-row pane with the app icon as header action.
     */
    public Template createMessageTemplate(String message) {
        Row row = new Row.Builder().setTitle(message).build();

        return new PaneTemplate.Builder(new Pane.Builder().addRow(row).build()).setHeaderAction(Action.APP_ICON).build();
    }

    public Row createListRow(String title, String subtitle, OnClickListener listener) {
        Row.Builder rowBuilder = new Row.Builder().setTitle(title);
        // A subtitle that is empty or only whitespace adds no text line; for example "  " trims to
        // "".
        if(subtitle!=null && !subtitle.trim().equals("")) rowBuilder.addText(subtitle);
        // Without a listener the row cannot be tapped, which is how the status and message rows
        // are built.
        if(listener!=null) rowBuilder.setOnClickListener(listener);
        return rowBuilder.build();
    }

    /**
     * Uses Doors.scanDevices without the hardware check. If a scan is already running, scanDevices
     * returns false with no callback, and the return value is ignored here.
     */
    private void launchScan() {
        Doors.scanDevices(false, new Doors.ScanListener() {
            @Override
            public void onDevicesFound(ArrayList<Doors.DispData> devices) {
                Log.d("ENTRIX", "ON CAR SCAN DEVICES FOUND: " + devices.size());
                curDevices = devices;
                // Both outcomes move to MODE_DOORS, so an error also leaves the scanning state and
                // shows the device list branch.
                mode = MODE_DOORS;
                // Posting to the car context's main looper makes invalidate run on that looper,
                // whatever thread the scan callback arrives on.
                new Handler(getCarContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }

            @Override
            public void onError(int error, String errorMsg) {
                Log.d("ENTRIX", "ON CAR SCAN DEVICES ERROR: " + error);
                // Clearing the list makes the next template show the no-doors row rather than
                // results from an earlier scan.
                curDevices = null;
                mode = MODE_DOORS;
                new Handler(getCarContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        });
    }

    @Override
    public Template onGetTemplate() {
        if(AppSession.getUserInfo() == null) {
            ItemList.Builder ilb = new ItemList.Builder();
            ilb.addItem(createListRow(getCarContext().getString(R.string.aa_error_not_logged_in_title), getCarContext().getString(R.string.aa_error_not_logged_in_message), null));
            ilb.addItem(createListRow(getCarContext().getString(R.string.aa_update), null, new OnClickListener() {
                @Override
                public void onClick() {
                    launchScan();
                }
            }));
            return new ListTemplate.Builder()
                    .setSingleList(ilb.build())
                    .setTitle("Entrix")
                    .setHeaderAction(Action.APP_ICON).build();
        }

        BLEChecker bc = new BLEChecker();
        // When the permission check reports false, a scan is not shown as running. Only a message
        // and the update row appear.
        if(!bc.peekPermissions(getCarContext())) {
            ItemList.Builder ilb = new ItemList.Builder();
            ilb.addItem(createListRow(getCarContext().getString(R.string.aa_error_no_permissions_title), getCarContext().getString(R.string.aa_error_no_permissions_message), null));
            ilb.addItem(createListRow(getCarContext().getString(R.string.aa_update), null, new OnClickListener() {
                @Override
                public void onClick() {
                    launchScan();
                }
            }));
            return new ListTemplate.Builder()
                    .setSingleList(ilb.build())
                    .setTitle("Entrix")
                    .setHeaderAction(Action.APP_ICON).build();
        }

        if(mode == MODE_SCAN) {
            ItemList.Builder ilb = new ItemList.Builder();
            ilb.addItem(createListRow(getCarContext().getString(R.string.aa_doors_scanning), null, null));
            ilb.addItem(createListRow(getCarContext().getString(R.string.aa_update), null, new OnClickListener() {
                @Override
                public void onClick() {
                    launchScan();
                }
            }));
            return new ListTemplate.Builder()
                    .setSingleList(ilb.build())
                    .setTitle("Entrix")
                    .setHeaderAction(Action.APP_ICON).build();
        }

        // MODE_OPENING draws the same list, but createDeviceRow only attaches tap handlers in
        // MODE_DOORS, so door rows cannot be tapped while a door is opening.
        if(mode == MODE_DOORS || mode == MODE_OPENING) {
            if(curDevices==null || curDevices.size()==0) {
                ItemList.Builder ilb = new ItemList.Builder();
                ilb.addItem(createListRow(getCarContext().getString(R.string.aa_doors_no_doors), null, null));
                ilb.addItem(createListRow(getCarContext().getString(R.string.aa_update), null, new OnClickListener() {
                    @Override
                    public void onClick() {
                        launchScan();
                    }
                }));
                return new ListTemplate.Builder()
                        .setSingleList(ilb.build())
                        .setTitle("Entrix")
                        .setHeaderAction(Action.APP_ICON).build();
            } else {
                ItemList.Builder ilb = new ItemList.Builder();
                for (int i=0; i<curDevices.size(); i++) {
                    Row row = createDeviceRow(curDevices.get(i));
                    // createDeviceRow returns null once the session is gone; such rows are
                    // skipped, leaving just the update row.
                    if(row != null) ilb.addItem(row);
                }
                ilb.addItem(createListRow(getCarContext().getString(R.string.aa_update), null, new OnClickListener() {
                    @Override
                    public void onClick() {
                        launchScan();
                    }
                }));
                return new ListTemplate.Builder()
                        .setSingleList(ilb.build())
                        .setTitle("Entrix")
                        .setHeaderAction(Action.APP_ICON).build();
            }
        }

        // Fallback for any mode value other than the three constants.
        ItemList.Builder ilb = new ItemList.Builder();
        ilb.addItem(createListRow(getCarContext().getString(R.string.aa_error_general_title), getCarContext().getString(R.string.aa_error_general_message), null));
        ilb.addItem(createListRow(getCarContext().getString(R.string.aa_update), null, new OnClickListener() {
            @Override
            public void onClick() {
                launchScan();
            }
        }));
        return new ListTemplate.Builder()
                .setSingleList(ilb.build())
                .setTitle("Entrix")
                .setHeaderAction(Action.APP_ICON).build();
    }

    /**
     * Builds one row from the door's name and status. The second line shows the installation's
     * contact, found through dispData.disp.instalacion; it is empty when the lookup gives null.
     */
    private Row createDeviceRow(Doors.DispData dispData) {
        AppSession.UserInfo ui = AppSession.getUserInfo();
        if(ui==null) return null;

        CInstalacion inst = ui.phoneInfo.instalaciones.get(dispData.disp.instalacion);

        String nombre = inst!=null?inst.contacto:"";

        Row.Builder builder = new Row.Builder()
                .setTitle(dispData.disp.nombre);
        switch(dispData.status) {
            case Doors.DOORTYPE_ALLOWED:
            case Doors.DOORTYPE_ALLOWED_WARNING:
                builder.addText("🟢 " + nombre);
                break;
            // Config-type doors show only the title, with no status text.
            case Doors.DOORTYPE_CONFIG:
                break;
            case Doors.DOORTYPE_NOTAVAILABLE:
                builder.addText(nombre);
                builder.addText("🔴 " + getCarContext().getString(R.string.doorstatus_notavailable));
                break;
            case Doors.DOORTYPE_NOTALLOWED:
                builder.addText("🔴 "+ getCarContext().getString(R.string.doorstatus_notallowed));
                break;
        }

        // Only allowed doors, with or without warning, get a tap handler, and only while the
        // screen is in MODE_DOORS.
        if(mode==MODE_DOORS && (dispData.status==Doors.DOORTYPE_ALLOWED || dispData.status==Doors.DOORTYPE_ALLOWED_WARNING)) {
            builder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick() {
                    // A row built before the mode changed can still be tapped, so this guard stops
                    // a second open while one is running.
                    if(mode == MODE_OPENING) return;

                    mode = MODE_OPENING;
                    openingDevice = dispData;
                    // Redrawing now rebuilds the rows without tap handlers for the duration of the
                    // open.
                    invalidate();
                    Doors.openDoor(AppSession.getUserInfo(), dispData, new Doors.CommandListener() {
                        @Override
                        public void onResult(int errorCode, AppSession.UserInfo ui, Doors.DispData dispData, BLEOpenDoorCommand openDoorCommand) {
                            // Success and every error code both return to MODE_DOORS; the outcome
                            // is only logged.
                            mode = MODE_DOORS;
                            invalidate();
                            if(errorCode==Doors.DOORS_SUCCESS) {
                                Log.d("ENTRIX", "DOOR OPENED!!!");
                            } else {
                                Log.d("ENTRIX", "DOOR ERROR!!!");
                            }
                        }
                    });
                }
            });
        }

        return builder.build();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        launchScan();
    }
}
