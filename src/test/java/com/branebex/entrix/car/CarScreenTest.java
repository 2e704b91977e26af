package com.branebex.entrix.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.stub.DoorDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarScreenTest {

    AppDriver app;
    Screen screen;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The head unit connects: CarService's session, its screen resumed. */
    void connectCar() {
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        CarService service = Robolectric.buildService(CarService.class).create().get();
        new SessionController(service.onCreateSession(), carContext, new Intent()).moveToState(Lifecycle.State.CREATED);
        screen = carContext.getCarService(TestScreenManager.class).getScreensPushed().get(0);
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
    }

    /** The rows of the template the host gets now. */
    List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (Item item : ((ListTemplate) screen.onGetTemplate()).getSingleList().getItems()) rows.add((Row) item);
        return rows;
    }

    Row row(String title) {
        return rows().stream().filter(row -> row.getTitle().toString().equals(title)).findFirst().get();
    }

    static String text(Row row) {
        StringBuilder text = new StringBuilder(row.getTitle().toString());
        row.getTexts().forEach(line -> text.append(" | ").append(line));
        return text.toString();
    }

    void click(Row row) {
        row.getOnClickDelegate().sendClick(new OnDoneCallback() { });
        app.idle(10);
    }

    void grantPermissions() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void withoutSessionOrPermissionsTheCarSaysSo() {
        connectCar();
        assertEquals(app.activity.getString(R.string.aa_error_not_logged_in_title) + " | "
                + app.activity.getString(R.string.aa_error_not_logged_in_message), text(rows().get(0)));
        app.register();
        assertEquals(app.activity.getString(R.string.aa_error_no_permissions_title) + " | "
                + app.activity.getString(R.string.aa_error_no_permissions_message), text(rows().get(0)));
    }

    @Test
    public void scanListsTheDoorsAndAnAllowedOneOpensWithItsEventQueued() {
        app.register();
        grantPermissions();
        DoorDevice portal = new DoorDevice("1234-5678", "00:11:22:33:44:01", false);
        DoorDevice trastero = new DoorDevice("4567-8901", "00:11:22:33:44:04", false);
        portal.advertise();
        trastero.advertise();
        connectCar();
        assertEquals(app.activity.getString(R.string.aa_doors_scanning), text(rows().get(0)));

        app.idle(3100); // the scan's period
        Row portalRow = row("Portal"), trasteroRow = row("Trastero");
        assertEquals(3, rows().size());
        assertEquals("Portal | 🟢 Ana Pérez", text(portalRow));
        assertEquals("Trastero | 🔴 " + app.activity.getString(R.string.doorstatus_notallowed), text(trasteroRow));
        assertEquals(null, trasteroRow.getOnClickDelegate());

        click(portalRow);
        app.waitFor(() -> EntrixApplication.getPendingEvents() != null);
        assertEquals(List.of(1), portal.commands);
        assertTrue(EntrixApplication.getPendingEvents().get(0).contains("\"CodigoDispositivo\": \"1234-5678\""));
        assertTrue(trastero.commands.isEmpty());
    }

    @Test
    public void refreshRowScansAgain() {
        app.register();
        grantPermissions();
        connectCar();
        app.idle(3100);
        assertEquals(app.activity.getString(R.string.aa_doors_no_doors), text(rows().get(0)));

        new DoorDevice("1234-5678", "00:11:22:33:44:01", false).advertise();
        List<Row> rows = rows();
        click(rows.get(rows.size() - 1));
        app.idle(3100);
        assertEquals("Portal | 🟢 Ana Pérez", text(rows().get(0)));
    }
}
