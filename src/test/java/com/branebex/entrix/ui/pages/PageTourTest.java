/*
 * These Robolectric tests cover the tour reached through what_is: a ViewPager of slides with a dot
 * indicator, and a contact form on slide 3. They check that the indicator hides on the form slide
 * and that the form refuses empty fields and a bad email without sending. They check that a valid
 * form reaches the server and returns to PORTADA, and that the legal link comes back to the same
 * pager and slide. setUp finds the pager once and keeps it in a field.
 */
package com.branebex.entrix.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.R;
import com.google.gson.JsonObject;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTourTest {

    AppDriver app;
    /**
     * Kept from setUp, so a later check can assert that the same instance is still in the view
     * tree after navigating away and back.
     */
    ViewPager pager;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.start();
        app.tap(R.id.what_is);
        pager = AppDriver.find(app.activity.getWindow().getDecorView(), ViewPager.class);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Jumps without smooth scrolling, then idles so the page change is handled before any
     * assertion.
     */
    void swipeTo(int slide) {
        pager.setCurrentItem(slide, false);
        app.idle(100);
    }

    /**
     * Types into t44 to t49 in order. The valid-form test shows these as name, town, phone, email,
     * postcode and comments. Fewer than six values throws ArrayIndexOutOfBoundsException.
     */
    void fill(String... values) {
        int[] ids = {R.id.t44, R.id.t45, R.id.t46, R.id.t47, R.id.t48, R.id.t49};
        for (int i = 0; i < ids.length; i++) app.type(ids[i], values[i]);
    }

    @Test
    public void theIndicatorHidesOnTheFormSlide() {
        assertEquals("TOUR", app.page());
        CirclePageIndicator indicator = AppDriver.find(app.activity.getWindow().getDecorView(), CirclePageIndicator.class);
        // Slide 3 is the form. The indicator is INVISIBLE there and VISIBLE again on slide 2.
        swipeTo(3);
        assertEquals(View.INVISIBLE, indicator.getVisibility());
        swipeTo(2);
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }

    @Test
    public void formChecksShowTheirToastAndSendNothing() {
        swipeTo(3);
        // An empty postcode and empty comments give the empty-fields toast. The second fill still
        // leaves comments empty, yet expects the email toast instead.
        fill("Ana", "Madrid", "600111222", "ana@example.com", "", "");
        app.tap(R.id.send);
        assertEquals(app.activity.getString(R.string.intro_slider4_error_emptyfields), ShadowToast.getTextOfLatestToast());
        fill("Ana", "Madrid", "600111222", "ana.example.com", "28001", "");
        app.tap(R.id.send);
        assertEquals(app.activity.getString(R.string.intro_slider4_error_novalidemail), ShadowToast.getTextOfLatestToast());
        assertTrue(app.server.requests.isEmpty());
    }

    @Test
    public void validFormReachesTheServerAndLeavesTheTour() {
        swipeTo(3);
        fill("Ana", "Madrid", "600111222", "ana@example.com", "28001", "Dos portales");
        // The LOPD box is ticked before sending. The expected Marketing value is still "0".
        app.tap(R.id.check_check_lopd);
        app.tap(R.id.send);
        app.waitFor(() -> app.message() != null);
        assertEquals(app.activity.getString(R.string.intro_slider4_success), app.message());
        assertEquals("PORTADA", app.page());
        JsonObject form = app.server.contactForms.get(0);
        assertEquals("Ana|Madrid|600111222|ana@example.com|28001|Dos portales|0",
                String.join("|", form.get("Nombre").getAsString(), form.get("Poblacion").getAsString(), form.get("Telefono").getAsString(),
                        form.get("Email").getAsString(), form.get("CodigoPostal").getAsString(), form.get("Comentarios").getAsString(),
                        form.get("Marketing").getAsString()));
    }

    @Test
    public void termsLinkGoesToLegalAndBackToTheSameSlide() {
        swipeTo(3);
        // The link is tapped by its text. Back must restore TOUR with the same pager still on
        // slide 3.
        app.tap("aviso legal");
        assertEquals("LEGAL", app.page());
        app.back();
        assertEquals("TOUR", app.page());
        assertSame(pager, AppDriver.find(app.activity.getWindow().getDecorView(), ViewPager.class));
        assertEquals(3, pager.getCurrentItem());

        app.tap("política de privacidad");
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertTrue(browser.getDataString().endsWith("/politica-privacidad-app.asp"));
        // The privacy link starts exactly one browser intent.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
