/*
 * Checks UpdateLocalDataWork, the periodic work that MainActivity's start enqueues. It runs on a
 * test WorkManager whose synchronous executor runs the work inside the call that marks its period
 * met. After registering through the app against the test server, the tests check three things.
 * One: the run fetches accesses again, raises the last-update time, posts the pending events and
 * empties their list. Two: a registration now tied to another device code clears the session.
 * Three: with no user, the run makes no requests.
 */
package com.branebex.entrix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.data.AppSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateLocalDataWorkTest {

    static final String PHONE = "+34600111222";
    static final String EVENT = "{ \"Telefono\": \"" + PHONE + "\", \"CodigoDispositivo\": \"1234-5678\", \"EstadoConexion\": 0 }";
    Context context = RuntimeEnvironment.getApplication();
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        // Must come before app.start, so the work enqueued at start lands on this test
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        app = new AppDriver();
        app.start();
    }

    @After
    public void tearDown() {
        app.stop();
        // Closes the test work database after each test, once the app has stopped.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    void register() {
        app.tap(R.id.already_installed);
        app.registerOnPhonePage("600111222", null);
        // Registration is complete once the app reaches the PERMISSIONS page.
        app.waitFor(() -> "PERMISSIONS".equals(app.page()));
    }

    /** Runs the periodic work that MainActivity's start enqueued. */
    WorkInfo runScheduledWork() throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosByTag(UpdateLocalDataWork.class.getName()).get();
        // The single periodic enqueue is the one work tagged with the class name.
        assertEquals(1, works.size());
        // Marking the period met runs the work at once on the synchronous executor. The info read
        // afterwards shows its state after that run.
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(works.get(0).getId());
        return WorkManager.getInstance(context).getWorkInfoById(works.get(0).getId()).get();
    }

    @Test
    public void scheduledWorkRefreshesTheAccessesAndSendsThePendingEvents() throws Exception {
        register();
        EntrixApplication.addPendingEvent(EVENT);
        long updatedBefore = AppSession.getLastUpdate();
        // Lets the clock move, so the update time set by the work must be strictly greater.
        Thread.sleep(5);
        // Counts access requests made so far, for example during registration, so only the work's
        // own request is measured.
        int accessRequests = count("ObtenerAccesos");

        runScheduledWork();

        assertEquals(accessRequests + 1, count("ObtenerAccesos"));
        assertTrue(AppSession.getLastUpdate() > updatedBefore);
        assertEquals("1234-5678", app.server.events.get(0).get("CodigoDispositivo").getAsString());
        assertNull(EntrixApplication.getPendingEvents());
    }

    @Test
    public void deviceNoLongerValidResetsTheSession() throws Exception {
        register();
        // the phone registered again from another device
        app.server.registrations.get(PHONE).addProperty("codigoTelefono", "another-device");
        runScheduledWork();
        // The session's user info is gone after the run.
        assertNull(AppSession.getUserInfo());
    }

    @Test
    public void withoutUserItSucceedsWithoutRequests() throws Exception {
        // A periodic work returns to ENQUEUED after a successful run, so this state means it
        // succeeded.
        assertEquals(WorkInfo.State.ENQUEUED, runScheduledWork().getState());
        assertTrue(app.server.requests.isEmpty());
    }

    int count(String method) {
        // Counts the recorded requests equal to the method name.
        return (int) app.server.requests.stream().filter(method::equals).count();
    }
}
