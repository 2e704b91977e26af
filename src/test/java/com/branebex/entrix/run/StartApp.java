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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
 * the popup and the toast after each: "tap ID" or "tap TEXT" (the view showing that text), "type ID TEXT", "back", "grant" or "deny" (the
 * last permission request), "door CODE [basic]" (a door-device stand-in comes into range),
 * "nfc CODE" (a door's NFC tag is read), "quit".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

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
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<DoorDevice> doors = new ArrayList<>();
        show(app);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap":
                        String target = line.trim().substring(4).trim();
                        if (id(app, target) != 0) app.tap(view(app, target)); else app.tap(target);
                        break;
                    case "type": ((TextView) view(app, words[1])).setText(words.length > 2 ? words[2] : ""); break;
                    case "back": app.back(); break;
                    case "grant":
                    case "deny":
                        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
                        int[] results = new int[request.requestedPermissions.length];
                        Arrays.fill(results, words[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                        if (words[0].equals("grant")) shadowOf(app.activity.getApplication()).grantPermissions(request.requestedPermissions);
                        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                        break;
                    case "door":
                        DoorDevice door = new DoorDevice(words[1], String.format("00:11:22:33:44:%02X", doors.size() + 1), line.endsWith(" basic"));
                        doors.add(door);
                        door.advertise();
                        break;
                    case "nfc":
                        app.activity.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://www.app-site.example/nfc/" + words[1])));
                        break;
                    default: System.out.println("ENTRIX: tap ID|TEXT | type ID TEXT | back | grant | deny | door CODE [basic] | nfc CODE | quit");
                }
            } catch (RuntimeException | AssertionError e) {
                System.out.println("ENTRIX: " + e);
            }
            // let the server answer, the clock running
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
                Thread.sleep(15);
            }
            show(app);
            for (DoorDevice door : doors)
                if (!door.commands.isEmpty()) System.out.println("ENTRIX: door " + door.device.getName() + " received " + door.commands + " from " + door.phones);
        }
        app.stop();
    }

    static int id(AppDriver app, String name) {
        return app.activity.getResources().getIdentifier(name, "id", app.activity.getPackageName());
    }

    static View view(AppDriver app, String name) {
        int id = id(app, name);
        View popup = app.popup();
        View view = popup != null ? popup.findViewById(id) : null;
        return view != null ? view : app.activity.findViewById(id);
    }

    static void show(AppDriver app) throws Exception {
        System.out.println("ENTRIX: page " + app.page() + ", screen " + screenshot(app.activity, "start"));
        if (app.popup() != null) System.out.println("ENTRIX: popup " + texts(app.popup(), new StringBuilder()));
        if (ShadowToast.getLatestToast() != null) System.out.println("ENTRIX: toast " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    static StringBuilder texts(View view, StringBuilder out) {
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
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
