/*
 * These Robolectric tests cover the permissions page for a registered user. Continue first
 * requests a set that includes BLUETOOTH_SCAN, then background location, and both must be granted
 * to reach DOORS. Refusing keeps the page with a message. The answer helper replays the user's
 * reply to whatever request came last.
 */
package com.branebex.entrix.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PagePermissionsTest {

    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        app.register();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Answers the last permission request, granting it or not. */
    void answer(boolean grant) {
        // The results array is sized to the request and filled with one value, so every permission
        // in it is granted or denied together.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant, the shadow application grants first, so permission checks made while
        // handling the result see them as granted.
        if (grant) shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Gives the app time to act on the answer before the next assertion reads a request or the
        // page.
        app.idle(200);
    }

    @Test
    public void continueAsksBluetoothThenBackgroundLocationThenShowsDoors() {
        app.tap(R.id.btn_continue);
        // BLUETOOTH_SCAN is at index 2, so the first request holds at least three permissions.
        // Background location comes alone, in the request after it is answered.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[2]);
        answer(true);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(true);
        assertEquals("DOORS", app.page());
    }

    @Test
    public void refusingBluetoothStaysWithTheMessage() {
        app.tap(R.id.btn_continue);
        answer(false);
        // The literal must match the shown message exactly, spelling included.
        assertEquals("Sin los permissos solicitados no podemos continuar", app.message());
        assertEquals("PERMISSIONS", app.page());
    }
}
