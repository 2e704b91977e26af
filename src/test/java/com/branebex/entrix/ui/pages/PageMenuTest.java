/*
 * These Robolectric tests cover navigation through the header menu: the pages each option reaches,
 * the back key returning through the page history with typed text kept, and the error-log popup
 * behind the logo. setUp starts the driver without registering, so only the first test runs as a
 * registered user.
 */
package com.branebex.entrix.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.R;
import com.branebex.entrix.data.ErrorLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageMenuTest {

    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Opens the menu, taps the option by its string resource and waits only until no popup is
     * showing. The caller checks which page was reached.
     */
    void menu(int option) {
        app.tap(R.id.header_btn_menu);
        app.tap(app.activity.getString(option));
        app.waitFor(() -> app.popup() == null);
    }

    /**
     * Returns the HTML that the app last passed to loadDataWithBaseURL on that WebView, as
     * recorded by Robolectric's shadow.
     */
    String webPage(int webViewId) {
        return shadowOf((WebView) app.activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void menuReachesEachPageAndHidesTheAdminOption() {
        app.register();
        // The first tap opens the menu to check that the configuration option is absent for a
        // registered user. The second tap closes it, so that menu() can open it again.
        app.tap(R.id.header_btn_menu);
        assertNull(app.viewWithText(app.activity.getString(R.string.menu_configuracion)));
        app.tap(R.id.header_btn_menu);

        menu(R.string.menu_global);
        assertEquals("GLOBAL", app.page());
        assertTrue(webPage(R.id.global_webview).contains("</head>\n<body><h1>Entrix global</h1>"));
        menu(R.string.menu_legal);
        assertEquals("LEGAL", app.page());
        assertTrue(webPage(R.id.legal_webview).contains("</head>\n<body><h1>Aviso legal</h1>"));
        menu(R.string.menu_instalaciones);
        assertEquals("INSTALLS", app.page());
        // The privacy option starts an ACTION_VIEW intent for the browser instead of switching
        // pages.
        menu(R.string.menu_privacy);
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/politica-privacidad-app.asp"));
        // the browser option leaves the menu open
        app.tap(app.activity.getString(R.string.menu_home));
        assertEquals("PORTADA", app.page());
    }

    @Test
    public void backKeyReturnsToThePageLeftWithWhatWasTyped() {
        // The typed number has to survive a visit to LEGAL and a back. The second back must reach
        // PORTADA, so the history holds both PHONE and PORTADA.
        app.tap(R.id.already_installed);
        app.type(R.id.phone_phone, "600111222");
        menu(R.string.menu_legal);
        assertEquals("LEGAL", app.page());
        app.back();
        assertEquals("PHONE", app.page());
        assertEquals("600111222", ((TextView) app.activity.findViewById(R.id.phone_phone)).getText().toString());
        app.back();
        assertEquals("PORTADA", app.page());
    }

    @Test
    public void fiveTapsOnTheLogoShowTheErrorLog() {
        // The log is seeded before the taps, so the popup has one entry to show.
        ErrorLog.addError(-3, "Error connecting");
        app.tap(R.id.already_installed);
        // Four taps on the logo show nothing; only the fifth opens the log.
        for (int i = 0; i < 4; i++) app.tap(R.id.header_logo);
        assertNull(app.popup());
        app.tap(R.id.header_logo);
        String log = ((TextView) app.popup().findViewById(R.id.popup_message_message)).getText().toString();
        // The expected text starts with the version line, lists entries after "* " and ends with
        // the code and message in parentheses.
        assertTrue(log, log.startsWith("v. 1.0.1\n* ") && log.endsWith(": -3 (Error connecting)\n"));
    }
}
