/*
 * These Robolectric tests drive the app through AppDriver to the installs page as a registered
 * user and check what it shows and does. The first test checks the sort order of the installs, the
 * doors of one install and the schedule popup of one door. The second test covers the
 * call-permission request before dialling. The third test revokes the phone on the test server and
 * expects the session to be reset back to PORTADA. setUp builds, starts and registers a fresh
 * driver for each test, and tearDown stops it.
 */
package com.branebex.entrix.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PageInstallsTest {

    /**
     * Assigned anew in setUp, so each test gets its own driver.
     */
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        // The last test needs a stored user, because it asserts that AppSession.getUserInfo()
        // becomes null afterwards.
        app.register();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Opens the page through the header menu by the item's text. It then waits until the page is
     * INSTALLS and no popup is showing, so the assertions never read a popup that covers the list.
     */
    void openInstalls() {
        app.tap(R.id.header_btn_menu);
        app.tap(app.activity.getString(R.string.menu_instalaciones));
        app.waitFor(() -> "INSTALLS".equals(app.page()) && app.popup() == null);
    }

    @Test
    public void installsAreSortedAndATapShowsTheirDoorsAndSchedule() {
        openInstalls();
        // Children 1 and 3 are the two rows, so reading Club Norte before Comunidad Sol shows the
        // installs come out sorted.
        LinearLayout list = app.activity.findViewById(R.id.installs_list);
        // separator, row, separator, row, separator
        assertEquals("Club Norte", ((TextView) list.getChildAt(1).findViewById(R.id.installs_list_item_name)).getText().toString());
        assertEquals("Comunidad Sol", ((TextView) list.getChildAt(3).findViewById(R.id.installs_list_item_name)).getText().toString());

        // Tapping an install's name by text leads to INSTALLDOORS, with two door rows for Club
        // Norte.
        app.tap("Club Norte");
        app.waitFor(() -> "INSTALLDOORS".equals(app.page()) && app.popup() == null);
        LinearLayout doors = app.activity.findViewById(R.id.installdoors_list);
        assertEquals(2, doors.getChildCount());

        // Tapping the door opens a popup with one row per day, here Lunes and Miércoles.
        app.tap("Gimnasio");
        LinearLayout rows = app.popup().findViewById(R.id.popup_message_message_container);
        assertEquals(2, rows.getChildCount());
        assertEquals("Lunes", ((TextView) rows.getChildAt(0).findViewById(R.id.popup_schedule_left)).getText().toString());
        assertEquals("08:00-09:00,\u00A018:00-20:30", ((TextView) rows.getChildAt(0).findViewById(R.id.popup_schedule_right)).getText().toString());
        assertEquals("Miércoles", ((TextView) rows.getChildAt(1).findViewById(R.id.popup_schedule_left)).getText().toString());
        assertEquals("Válido del 1-1-2020 al 31-12-2030.\nNo válido en festivos.",
                ((TextView) app.popup().findViewById(R.id.popup_message_footer)).getText().toString());
    }

    @Test
    public void phoneTapAsksForCallPermissionThenDials() {
        openInstalls();
        // CALL_PHONE has not been granted yet, so the tap must first request it.
        app.tap("+34910000002");
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS. The assertNull that follows shows that no call intent was
        // started before the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app.activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // The permission is granted in the shadow application before the result is delivered, so a
        // check of the granted state agrees with the result array. The call must then go to the
        // number tapped before the grant.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+34910000002", call.getDataString());

        // granted: the next tap dials at once
        app.tap("+34910000001");
        assertEquals("tel:+34910000001", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void lostAccessResetsTheSessionAndShowsPortada() {
        // The menu is tapped inline rather than through openInstalls, because that helper waits
        // for no popup and the INSTALLS page, and this case ends in a message popup.
        app.server.revoke("+34600111222");
        app.tap(R.id.header_btn_menu);
        app.tap(app.activity.getString(R.string.menu_instalaciones));
        app.waitFor(() -> app.message() != null);
        assertEquals(app.activity.getString(R.string.doors_error_nopermission), app.message());
        // Confirming the message is what clears the stored user and returns to PORTADA.
        app.tap(app.popup().findViewById(R.id.popup_message_ok));
        assertNull(AppSession.getUserInfo());
        assertEquals("PORTADA", app.page());
    }
}
