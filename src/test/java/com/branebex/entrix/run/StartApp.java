/*
 * Runs a scripted session of the app as a JUnit test, so the Robolectric runner supplies the
 * Android environment while commands come from standard input. start() brings the app up with
 * Bluetooth and GPS on, prints its state, then dispatches each input line. After every line it
 * runs the main looper in short steps interleaved with real sleeps, prints the state again and
 * reports commands any door has received. id and view resolve layout names, searching the popup
 * before the page. show gathers the printed state, and uses screenshot to redraw the window into
 * one PNG that every step overwrites. swipe and texts simulate a drag and collect visible text.
 */
package com.branebex.entrix.run;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.car.app.model.Row;
import androidx.viewpager.widget.ViewPager;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.MainActivity;
import com.branebex.entrix.stub.DoorDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README's start command: the stub server on 127.0.0.1, MainActivity started as the launcher
 * does under Robolectric with the REST URLs pointed at the server, and its screen written to
 * target/screens/start.png. Bluetooth and location are on. Then it takes a user's actions from
 * standard input, one a line (ID as in res/layout, e.g. already_installed), and shows the page,
 * the popup, the toast, the activities started, the showing web page's text and the car's rows
 * after each: "tap ID" or "tap TEXT" (the view or link showing that text; "x5" after it taps
 * five times at once), "type ID TEXT", "swipe left|right", "back", "grant" or "deny" (the
 * last permission request), "door CODE [basic]" (a door-device stand-in comes into range),
 * "nfc CODE" (a door's NFC tag is read), "sms PHONE" (the code sent to PHONE is typed into the
 * prompt), "car" (the head unit connects) and "car TITLE" (a tap on its row), "quit".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs StartApp through JUnitCore and prints each failure's trace. The exit status is 0 only
     * if every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        app.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the GPS provider on, the doors page does not stop at its location message.
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Holds every door added in the session, so each can be reported after every step. Its
        // size also numbers the next device address.
        List<DoorDevice> doors = new ArrayList<>();
        show(app);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // The split limit of 3 keeps the text of "type ID TEXT" whole, spaces included.
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap":
                        // Everything after "tap" is the target, so a text with spaces stays one
                        // target.
                        String target = line.trim().substring(4).trim();
                        int times = 1;
                        // A trailing " xN" is the repeat count: "btn_continue x3" gives times 3
                        // from the digits after " x", and the target "btn_continue".
                        if (target.matches(".+ x\\d+")) {
                            times = Integer.parseInt(target.substring(target.lastIndexOf(" x") + 2));
                            target = target.substring(0, target.lastIndexOf(" x"));
                        }
                        // A name that resolves to a resource id is tapped as that view. Otherwise
                        // AppDriver taps by shown text, because id returns 0 for unknown names.
                        for (int i = 0; i < times; i++) if (id(app, target) != 0) app.tap(view(app, target)); else app.tap(target);
                        break;
                    case "swipe": swipe(app, words[1].equals("left")); break;
                    // With no text after the ID, the field is cleared.
                    case "type": ((TextView) view(app, words[1])).setText(words.length > 2 ? words[2] : ""); break;
                    case "back": app.back(); break;
                    case "grant":
                    case "deny":
                        // Answers the activity's last permission request with one result for all
                        // of its permissions. With no request made yet, request is null and the
                        // catch below prints the error.
                        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
                        int[] results = new int[request.requestedPermissions.length];
                        Arrays.fill(results, words[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                        // A grant is also recorded on the application, so later permission checks
                        // agree with the result the callback gets.
                        if (words[0].equals("grant")) shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
                        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                        break;
                    case "door":
                        // The first door gets 00:11:22:33:44:01 and later ones count up in hex. A
                        // line ending in " basic" sets the third argument.
                        DoorDevice door = new DoorDevice(words[1], String.format("00:11:22:33:44:%02X", doors.size() + 1), line.endsWith(" basic"));
                        doors.add(door);
                        door.advertise();
                        break;
                    case "nfc":
                        // Delivers the tag as an NDEF-discovered intent whose URI ends in the
                        // code, the form PageDoorsTest.nfc uses.
                        app.activity.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://www.app-site.example/nfc/" + words[1])));
                        break;
                    // Types the code the test server recorded for that phone into the popup's edit
                    // field.
                    case "sms": ((TextView) view(app, "popup_message_edit")).setText(app.server.smsCodes.get(words[1])); break;
                    case "car":
                        // "car" alone connects the head unit. With a title, the row showing that
                        // title is tapped.
                        if (words.length == 1) app.connectCar(); else app.tap(app.carRow(line.trim().substring(4).trim()));
                        break;
                    default: System.out.println("ENTRIX: tap ID|TEXT [xN] | type ID TEXT | swipe left|right | back | grant | deny | door CODE [basic] | nfc CODE | sms PHONE | car [TITLE] | quit");
                }
            } catch (RuntimeException | AssertionError e) {
                // A failing command is printed and the session continues with the next line.
                System.out.println("ENTRIX: " + e);
            }
            // let the server answer, the clock running
            for (int i = 0; i < 100; i++) {
                // 100 rounds of 15 ms of looper time and 15 ms of real sleep, about 1.5 s each
                // way. This lets server replies and background threads post back and have their
                // tasks run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
                Thread.sleep(15);
            }
            show(app);
            // Door command lists are never cleared, so a door that received commands is reported
            // again after every later step.
            for (DoorDevice door : doors)
                if (!door.commands.isEmpty()) System.out.println("ENTRIX: door " + door.device.getName() + " received " + door.commands + " from " + door.phones);
        }
        app.stop();
    }

    static int id(AppDriver app, String name) {
        // getIdentifier returns 0 when no id has this name.
        return app.activity.getResources().getIdentifier(name, "id", app.activity.getPackageName());
    }

    static View view(AppDriver app, String name) {
        int id = id(app, name);
        View popup = app.popup();
        // The popup is searched first, so an id present in both resolves to the popup's view.
        View view = popup != null ? popup.findViewById(id) : null;
        return view != null ? view : app.activity.findViewById(id);
    }

    static void show(AppDriver app) throws Exception {
        // Each call redraws the screen into target/screens/start.png, replacing the previous
        // picture.
        System.out.println("ENTRIX: page " + app.page() + ", screen " + screenshot(app.activity, "start"));
        if (app.popup() != null) System.out.println("ENTRIX: popup " + texts(app.popup(), new StringBuilder()));
        if (ShadowToast.getLatestToast() != null) System.out.println("ENTRIX: toast " + ShadowToast.getTextOfLatestToast());
        // Clearing the toasts keeps one toast from being printed again after later commands.
        ShadowToast.reset();
        // Drains the queue of started activities, so each intent is printed once.
        for (Intent intent; (intent = shadowOf(app.activity).getNextStartedActivity()) != null; )
            System.out.println("ENTRIX: intent " + intent.getAction() + (intent.getData() != null ? " " + intent.getDataString() : ""));
        WebView web = AppDriver.find(app.activity.getWindow().getDecorView(), WebView.class);
        // The head section and all tags are replaced by spaces and runs of whitespace collapsed,
        // leaving the loaded page's text on one line.
        if (web != null && web.isShown())
            System.out.println("ENTRIX: web " + shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        // Car rows appear only once a car screen exists, that is after a "car" command. Tappable
        // rows are marked.
        if (app.carScreen != null)
            for (Row row : app.carRows()) System.out.println("ENTRIX: car " + AppDriver.carText(row) + (row.getOnClickDelegate() != null ? " (tap)" : ""));
    }

    /** A finger drags across the showing pager, to the next slide (left) or the one before (right). */
    static void swipe(AppDriver app, boolean left) {
        ViewPager pager = AppDriver.find(app.activity.getWindow().getDecorView(), ViewPager.class);
        // Throws so the command loop prints the problem instead of dispatching touches to nothing.
        if (pager == null || !pager.isShown()) throw new IllegalStateException("no pager showing");
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // Drags through the vertical middle of the pager, from 80% to 20% of its width for left
        // and the reverse for right. For a pager 1000 px wide at x 0, left goes from 800 to 200.
        float y = at[1] + pager.getHeight() / 2f, from = at[0] + pager.getWidth() * (left ? 0.8f : 0.2f), to = at[0] + pager.getWidth() * (left ? 0.2f : 0.8f);
        long down = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN, nine MOVEs, then UP, each a tenth of the way further.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, from + (to - from) * i / 10, y, 0);
            app.activity.dispatchTouchEvent(event);
            // MotionEvent.obtain takes events from a pool, so each is given back after dispatch.
            event.recycle();
        }
    }

    static StringBuilder texts(View view, StringBuilder out) {
        // Only shown, non-empty TextViews are collected, in depth-first child order, so hidden
        // popup fields are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.append("[").append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static File screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at the display size first makes the drawing cover the full
        // screen, whatever layout came before.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens under the working directory when missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
