/*
 * These Robolectric tests cover the phone registration page, which each test reaches from the
 * start page through already_installed. They check that a successful SMS registration stores the
 * user and what the test server received, that the prefix follows the SIM country, and that a
 * wrong code stores nothing. They also check that each form error gives its toast and sends no
 * request, and that a revoked phone, a stopped server and a newer server build each give their own
 * message. The server field of the driver is both configured and inspected.
 */
package com.branebex.entrix.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagePhoneTest {

    /**
     * The full form of the number typed as 600111222 under the +34 prefix. The session and the
     * server's registrations are keyed by this form.
     */
    static final String PHONE = "+34600111222";
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        app.tap(R.id.already_installed);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void registrationWithTheSmsCodeReachesPermissions() {
        assertEquals("PHONE", app.page());
        assertEquals("+34", ((TextView) app.activity.findViewById(R.id.phone_prefix)).getText().toString());
        // A null code, unlike the "000000x" of the wrong-code test, is the case expected to
        // succeed and reach PERMISSIONS.
        app.registerOnPhonePage("600111222", null);
        app.waitFor(() -> "PERMISSIONS".equals(app.page()));

        AppSession.UserInfo user = AppSession.getUserInfo();
        assertEquals(PHONE, user.telephone);
        // The stored user holds the five devices that the test server returns for this phone.
        assertEquals(5, user.phoneInfo.dispositivos.length);
        JsonObject registration = app.server.registrations.get(PHONE);
        // What the server received as codigoTelefono must equal the device token kept in the
        // session, along with the email and the marketing value.
        assertEquals(user.deviceToken, registration.get("codigoTelefono").getAsString());
        assertEquals("ana@example.com", registration.get("email").getAsString());
        assertEquals("1", registration.get("Marketing").getAsString());
    }

    @Test
    public void prefixComesFromTheSimCountry() {
        // The SIM country is set to fr and the page is left and re-entered, so the prefix is read
        // again and must become +33.
        shadowOf((TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        app.tap(R.id.go_to_begin);
        app.tap(R.id.already_installed);
        assertEquals("+33", ((TextView) app.activity.findViewById(R.id.phone_prefix)).getText().toString());
    }

    @Test
    public void wrongSmsCodeShowsInvalidCodeAndStoresNothing() {
        app.registerOnPhonePage("600111222", "000000x");
        app.waitFor(() -> app.message() != null);
        assertEquals(app.activity.getString(R.string.server_getsmscode_error_invalidcode), app.message());
        assertEquals("PHONE", app.page());
        assertNull(AppSession.getUserInfo());
        assertTrue(app.server.registrations.isEmpty());
    }

    @Test
    public void formChecksShowTheirToastAndSendNothing() {
        // Each send corrects the previous error: first a short number, then an incomplete email,
        // then marketing left unaccepted (the last argument). Each gives its own toast, and none
        // reaches the server.
        app.sendPhoneForm("60011", "ana@example.com", false);
        assertEquals(app.activity.getString(R.string.error_invalid_number), ShadowToast.getTextOfLatestToast());
        app.sendPhoneForm("600111222", "ana@", false);
        assertEquals(app.activity.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        app.sendPhoneForm("600111222", "ana@example.com", false);
        assertEquals(app.activity.getString(R.string.error_invalid_marketing), ShadowToast.getTextOfLatestToast());
        assertTrue(app.server.requests.isEmpty());
    }

    @Test
    public void phoneWithoutAccessesGetsTheNotExistMessage() {
        // With the phone revoked, the server answers with the not-exist error, and no SMS code is
        // issued.
        app.server.revoke(PHONE);
        app.sendPhoneForm("600111222", "ana@example.com", true);
        app.waitFor(() -> app.message() != null);
        assertEquals(app.activity.getString(R.string.server_error_notexist), app.message());
        assertTrue(app.server.smsCodes.isEmpty());
    }

    @Test
    public void unreachableServerShowsServerError8() {
        // With the server stopped, the request cannot connect, and server_error_8 is the expected
        // message.
        app.server.stop();
        app.sendPhoneForm("600111222", "ana@example.com", true);
        app.waitFor(() -> app.message() != null);
        assertEquals(app.activity.getString(R.string.server_error_8), app.message());
    }

    @Test
    public void newerBuildOnTheServerAsksToUpdateAndGoesToTheStore() {
        // A server build of 2 makes the app ask for an update. The wait needs a popup with a
        // cancel button, and OK opens the store page for the package.
        app.server.buildVersionApp = 2;
        app.registerOnPhonePage("600111222", null);
        app.waitFor(() -> app.popup() != null && app.popup().findViewById(R.id.popup_message_cancel) != null);
        assertEquals(app.activity.getString(R.string.version_newversion_msg), app.message());
        app.tap(app.popup().findViewById(R.id.popup_message_ok));
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("market://details?id=com.branebex.entrix", store.getDataString());
    }
}
