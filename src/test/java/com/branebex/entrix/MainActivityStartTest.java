/*
 * Starts MainActivity from a launcher intent under Robolectric while the preferences still hold
 * data of an older version. It then checks that the cover page shows the version label, and that
 * start-up wiped those preferences and stamped them with the current version sentinel.
 */
package com.branebex.entrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherStartShowsPortadaWithTheVersion() {
        // preferences of an older data version are wiped at start
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The sentinel 0 marks the stored data as old, and the phone entry is what the last
        // assertion expects to be gone.
        old.edit().putInt("versionSentinel", 0).putString("phone", "600111222").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start, resume and a visible window, as a
        // launcher start would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs the main looper's tasks due within 500 ms of simulated time, so work the start
        // posted has happened before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals("PORTADA", activity.pages.getCurPage().pageName);
        TextView version = activity.findViewById(R.id.lblIntroVersion);
        assertEquals("v. 1.0", version.getText().toString());
        // Read back through the handle taken before the start: the wipe must leave the current
        // sentinel in place of the 0 written above.
        assertEquals(Entrix.VERSION_SENTINEL, old.getInt("versionSentinel", 0));
        assertFalse(old.contains("phone"));
    }
}
