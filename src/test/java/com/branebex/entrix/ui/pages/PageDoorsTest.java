/*
 * Tests the doors page against DoorDevice instances advertising over the shadow Bluetooth adapter
 * and the test server. Every test starts with all permissions granted, Bluetooth and GPS on, and a
 * registered user on PERMISSIONS. showDoors then moves to DOORS, which starts a scan. The tests
 * cover an allowed opening and the events that reach the server, and denies sent to devices out of
 * schedule, with and without the phone frame. They also cover clock mismatch, device error codes
 * and retries, outdated accesses, pending-event resend on resume, the missing-adapter,
 * missing-location and missing-permission messages, and NFC-triggered openings.
 */
package com.branebex.entrix.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.Entrix;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.data.ErrorLog;
import com.branebex.entrix.remote.BLEDenyDoorCommand;
import com.branebex.entrix.remote.BLEOpenDoorCommand;
import com.branebex.entrix.stub.DoorDevice;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageDoorsTest {

    static final String PHONE = "+34600111222";
    AppDriver app;
    DoorDevice portal;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        // Grants before registering, so the doors page never stops at a permissions request.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        gps(true);
        // Created but not advertising; each test decides whether and how the device shows up.
        portal = new DoorDevice("1234-5678", "00:11:22:33:44:01", false);
        app.register();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    void gps(boolean on) {
        LocationManager location = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Continues from PERMISSIONS to DOORS, which scans. */
    void showDoors() {
        app.tap(R.id.btn_continue);
        app.waitFor(() -> "DOORS".equals(app.page()));
    }

    void tapDoor(String name) {
        // The scan fills the list asynchronously, so the test waits for a row showing the name
        // before tapping it.
        app.waitFor(() -> app.viewWithText(name) != null);
        app.tap(name);
    }

    @Test
    public void allowedDoorOpensAndTheServerGetsTheEventAndTheDeviceHistory() {
        // A history record held on the device with a phone, a Unix time in seconds and 0. The
        // opening relays it to the server as a device event.
        portal.history.add(new DoorDevice.Access("+34600999888", 1767261600L, 0));
        portal.advertise();
        showDoors();
        LinearLayout list = app.activity.findViewById(R.id.doors_list);
        assertEquals(1, list.getChildCount());
        // One advertising door gives one row, showing the installer's name.
        assertEquals("Ana Pérez", ((TextView) list.getChildAt(0).findViewById(R.id.doors_list_item_installer)).getText().toString());

        tapDoor("Portal");
        app.waitFor(() -> app.server.events.size() == 1 && app.server.deviceEvents.size() == 1);
        // The device got only the open command, framed with the user's phone.
        assertEquals(List.of(BLEOpenDoorCommand.CMD_OPEN_DOOR), portal.commands);
        assertEquals(List.of(PHONE), portal.phones);
        JsonObject event = app.server.events.get(0);
        assertEquals("1234-5678", event.get("CodigoDispositivo").getAsString());
        assertEquals(0, event.get("EstadoConexion").getAsInt());
        // The device clock matches, so the reported deviation stays under 5.
        assertTrue(Math.abs(event.get("Desviacion").getAsInt()) < 5);
        assertEquals("+34600999888", app.server.deviceEvents.get(0).get("Telefono").getAsString());
        // A successful opening leaves no popup.
        assertNull(app.popup());
    }

    @Test
    public void outOfScheduleShowsTheScheduleAndSendsTheDenyForItsFirmware() {
        DoorDevice trastero = new DoorDevice("4567-8901", "00:11:22:33:44:04", false);
        DoorDevice piscina = new DoorDevice("5678-9012", "00:11:22:33:44:05", false);
        trastero.advertise();
        piscina.advertise();
        showDoors();

        tapDoor("Trastero");
        // Out of schedule, the popup shows the schedule header.
        assertEquals(app.activity.getString(R.string.horario), ((TextView) app.popup().findViewById(R.id.popup_message_header)).getText().toString());
        // The deny command goes out while the popup is showing.
        app.waitFor(() -> trastero.phones.size() == 1);
        assertEquals(List.of(BLEDenyDoorCommand.CMD_DENY_DOOR), trastero.commands);
        assertEquals(PHONE, trastero.phones.get(0));
        app.tap(app.popup().findViewById(R.id.popup_message_ok));

        // firmware 8: the deny command without the phone frame
        tapDoor("Piscina");
        app.waitFor(() -> piscina.commands.size() == 1);
        // Half a second more, for any second command or phone frame to arrive.
        app.idle(500);
        assertEquals(List.of(BLEDenyDoorCommand.CMD_DENY_DOOR), piscina.commands);
        assertTrue(piscina.phones.isEmpty());
        // Neither denied opening posted an event to the server.
        assertTrue(app.server.events.isEmpty());
    }

    @Test
    public void wrongDeviceClockShowsTheClockMessageAndSendsTheEventWithoutRetry() {
        portal.clockOffset = 3600;
        portal.advertise();
        showDoors();
        tapDoor("Portal");
        app.waitFor(() -> app.message() != null && app.server.events.size() == 1);
        assertEquals(app.activity.getString(R.string.doors_error_timemismatch), app.message());
        // The mismatch is reported to the server with EstadoConexion 101.
        assertEquals(101, app.server.events.get(0).get("EstadoConexion").getAsInt());
        app.idle(2000);
        // After 2 s more, the device still saw one connection, so a clock mismatch is not retried.
        assertEquals(1, portal.connections);
    }

    @Test
    public void deviceErrorCodeIsShownInTheMessage() {
        portal.status = 105;
        portal.advertise();
        showDoors();
        tapDoor("Portal");
        app.waitFor(() -> app.message() != null);
        // The device's status code is written into the error message.
        assertEquals("El dispositivo ha respondido con el error 105.", app.message());
    }

    @Test
    public void silentDeviceIsTriedTwiceThenTheFailureIsShownAndLogged() {
        portal.silent = true;
        portal.advertise();
        showDoors();
        tapDoor("Portal");
        app.waitFor(() -> app.message() != null);
        assertEquals(app.activity.getString(R.string.doors_error_btcommandfailed), app.message());
        // A device that never answers is connected twice before the failure is shown. The error
        // log records code -3.
        assertEquals(2, portal.connections);
        assertTrue(ErrorLog.getErrorLog().contains(": -3 (Error connecting)"));
    }

    @Test
    public void outdatedAccessesBlockTheOpening() {
        portal.advertise();
        showDoors();
        // three days without reaching the server
        Entrix.API_REST_URL = Entrix.API_REST_URL_BACKUP = "http://127.0.0.1:1/api";
        // Sets the last update 73 hours back, past three days, while the server is unreachable, so
        // no refresh can move it forward.
        app.activity.getSharedPreferences(Entrix.USER_PREFERENCES, 0).edit()
                .putLong(Entrix.UPK_LASTUPDATED, System.currentTimeMillis() - 73L * 3600 * 1000).commit();
        tapDoor("Portal");
        assertEquals(app.activity.getString(R.string.updatedata_error), app.message());
        // The block happens before any Bluetooth connection.
        assertEquals(0, portal.connections);
    }

    @Test
    public void failedEventPostIsKeptAndSentOnTheNextResume() {
        portal.advertise();
        showDoors();
        // Kept to point the app back at the test server once the post has failed.
        String server = Entrix.API_REST_URL;
        // Port 1 refuses connections, so the event post fails and the event is kept pending.
        Entrix.API_REST_URL = Entrix.API_REST_URL_BACKUP = "http://127.0.0.1:1/api";
        tapDoor("Portal");
        app.waitFor(() -> EntrixApplication.getPendingEvents() != null);
        Entrix.API_REST_URL = Entrix.API_REST_URL_BACKUP = server;
        String later = "{ \"Telefono\": \"+34600111222\", \"CodigoDispositivo\": \"9999-0000\", \"EstadoConexion\": 0 }";
        synchronized (app.server.events) {
            // The resume resends the kept event.
            app.controller.pause().resume();
            // stored while the post is in flight: the server holds its reply until this block ends
            EntrixApplication.addPendingEvent(later);
        }
        app.waitFor(() -> app.server.events.size() == 1);
        assertEquals("1234-5678", app.server.events.get(0).get("CodigoDispositivo").getAsString());
        // Only the event pending at the resume is sent and removed. The one added while the post
        // was held stays as the single pending event.
        app.waitFor(() -> EntrixApplication.getPendingEvents() != null && EntrixApplication.getPendingEvents().size() == 1);
        assertEquals(later, EntrixApplication.getPendingEvents().get(0));
    }

    @Test
    public void noDoorInRangeShowsThePlaceholderAndTheHint() {
        showDoors();
        LinearLayout list = app.activity.findViewById(R.id.doors_list);
        // With no door, the list holds only the placeholder row.
        assertEquals(1, list.getChildCount());
        assertEquals(app.activity.getString(R.string.doors_nodoorsmessage), ((TextView) app.activity.findViewById(R.id.doors_hint)).getText().toString());
    }

    @Test
    public void bluetoothOffLocationOffAndMissingPermissionEachShowTheirMessage() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        showDoors();
        // With Bluetooth off, the page shows its message instead of scanning.
        assertEquals(app.activity.getString(R.string.doors_nobluetooth), app.message());
        app.tap(app.popup().findViewById(R.id.popup_message_ok));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        gps(false);
        Thread.sleep(1100); // a resume within a second of the last refresh is skipped
        app.controller.pause().resume();
        assertEquals(app.activity.getString(R.string.doors_nogeoloc), app.message());
        app.tap(app.popup().findViewById(R.id.popup_message_ok));

        gps(true);
        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        Thread.sleep(1100); // a resume within a second of the last refresh is skipped
        app.controller.pause().resume();
        assertEquals(app.activity.getString(R.string.doors_nopermissions), app.message());
    }

    /**
     * An NDEF-discovered intent whose URI ends in the tag code. The tests expect A1B2C3 to select
     * the portal.
     */
    static Intent nfc(String code) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://www.app-site.example/nfc/" + code));
    }

    @Test
    public void nfcTagOpensItsDoorAtStartAndWhileShowingDoors() {
        portal.advertise();
        // Restarting from the tag's intent opens the door and leaves the app on DOORS.
        app.restart(nfc("A1B2C3"));
        app.waitFor(() -> portal.commands.size() == 1);
        assertEquals("DOORS", app.page());

        // A tag read while DOORS is showing opens the door again. Each opening posts its own
        // event.
        app.activity.onNewIntent(nfc("A1B2C3"));
        app.waitFor(() -> portal.commands.size() == 2);
        app.waitFor(() -> app.server.events.size() == 2);
    }

    @Test
    public void nfcTagOfADoorTheScanHasNotFoundOpensItOnTheRescan() {
        showDoors();
        app.idle(4000); // the first scan times out with no door in range
        portal.advertise();
        // The tag arrives after the scan that missed the door, and the opening happens once a
        // rescan finds it.
        app.activity.onNewIntent(nfc("A1B2C3"));
        app.waitFor(() -> portal.commands.size() == 1);
    }
}
