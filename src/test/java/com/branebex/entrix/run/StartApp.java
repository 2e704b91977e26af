package com.branebex.entrix.run;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branebex.entrix.AppDriver;
import com.branebex.entrix.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The README's start command: the stub server on 127.0.0.1, MainActivity started as the launcher
 * does under Robolectric with the REST URLs pointed at the server, and its screen written to
 * target/screens/start.png. Then it takes a user's actions from standard input, one a line:
 * "tap ID", "type ID TEXT", "back", "quit" (ID as in res/layout, e.g. already_installed), and
 * shows the page, the popup and the toast after each.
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
        show(app);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                switch (words[0]) {
                    case "tap": app.tap(view(app, words[1])); break;
                    case "type": ((TextView) view(app, words[1])).setText(words.length > 2 ? words[2] : ""); break;
                    case "back": app.back(); break;
                    default: System.out.println("ENTRIX: tap ID | type ID TEXT | back | quit");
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
        }
        app.stop();
    }

    static View view(AppDriver app, String name) {
        int id = app.activity.getResources().getIdentifier(name, "id", app.activity.getPackageName());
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
