/*
 * Exercises the car-screen flow through AppDriver: each test starts the app against the test
 * server with Bluetooth on, then may register, grant permissions and connect the car head unit.
 * Rows are compared as the strings AppDriver.carText builds, with title and text joined by " | ".
 * The first row passes from the session and permission errors to a scanning row, and then to one
 * row per advertising DoorDevice. The last row rescans when tapped. Tapping an allowed door's row
 * sends that device command 1 and leaves an event in the application's pending list.
 */
package com.branebex.entrix.car;

import static com.branebex.entrix.AppDriver.carText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import androidx.car.app.model.Row;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.stub.DoorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarScreenTest {

    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        // Bluetooth is switched on after the start, so the scan is not stopped by the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Grants each location and Bluetooth permission the scan needs. Tests call it after register,
     * so the car shows the scan rather than the permissions error.
     */
    void grantPermissions() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void withoutSessionOrPermissionsTheCarSaysSo() {
        // Connecting before any registration makes the first row the not-logged-in error.
        app.connectCar();
        assertEquals(app.activity.getString(R.string.aa_error_not_logged_in_title) + " | "
                + app.activity.getString(R.string.aa_error_not_logged_in_message), carText(app.carRows().get(0)));
        // Registered but still without permissions, the same first row turns into the permissions
        // error.
        app.register();
        assertEquals(app.activity.getString(R.string.aa_error_no_permissions_title) + " | "
                + app.activity.getString(R.string.aa_error_no_permissions_message), carText(app.carRows().get(0)));
    }

    @Test
    public void scanListsTheDoorsAndAnAllowedOneOpensWithItsEventQueued() {
        app.register();
        grantPermissions();
        DoorDevice portal = new DoorDevice("1234-5678", "00:11:22:33:44:01", false);
        DoorDevice trastero = new DoorDevice("4567-8901", "00:11:22:33:44:04", false);
        portal.advertise();
        trastero.advertise();
        // Connected after both devices advertise, so the first row shows the scanning text until
        // the scan period ends.
        app.connectCar();
        assertEquals(app.activity.getString(R.string.aa_doors_scanning), carText(app.carRows().get(0)));

        app.idle(3100); // the scan's period
        Row portalRow = app.carRow("Portal"), trasteroRow = app.carRow("Trastero");
        // The two door rows plus one more; refreshRowScansAgain taps that last row to scan again.
        assertEquals(3, app.carRows().size());
        assertEquals("Portal | 🟢 Ana Pérez", carText(portalRow));
        assertEquals("Trastero | 🔴 " + app.activity.getString(R.string.doorstatus_notallowed), carText(trasteroRow));
        // A door the user may not open gets no click delegate, so its row cannot be tapped.
        assertEquals(null, trasteroRow.getOnClickDelegate());

        app.tap(portalRow);
        // The opening runs asynchronously, so the test waits for the pending list to appear rather
        // than for a fixed time.
        app.waitFor(() -> EntrixApplication.getPendingEvents() != null);
        // Only the tapped device received a command. The queued event names that device's code.
        assertEquals(List.of(1), portal.commands);
        assertTrue(EntrixApplication.getPendingEvents().get(0).contains("\"CodigoDispositivo\": \"1234-5678\""));
        assertTrue(trastero.commands.isEmpty());
    }

    @Test
    public void refreshRowScansAgain() {
        app.register();
        grantPermissions();
        app.connectCar();
        app.idle(3100);
        // With nothing advertising, the finished scan leaves the no-doors row first.
        assertEquals(app.activity.getString(R.string.aa_doors_no_doors), carText(app.carRows().get(0)));

        // The device starts advertising only after the first scan has ended, so only a new scan
        // can list it.
        new DoorDevice("1234-5678", "00:11:22:33:44:01", false).advertise();
        List<Row> rows = app.carRows();
        // Taps the last row, the refresh row. After another scan period the door is the first row.
        app.tap(rows.get(rows.size() - 1));
        app.idle(3100);
        assertEquals("Portal | 🟢 Ana Pérez", carText(app.carRows().get(0)));
    }
}
