package com.branebex.entrix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.Item;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import com.branebex.entrix.car.CarService;
import com.branebex.entrix.data.WSRESTDataManager;
import com.branebex.entrix.stub.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user does: the stub server on 127.0.0.1, the REST URLs pointed at it,
 * MainActivity started by the launcher intent, taps on views and popups.
 */
public class AppDriver {

    public final ApiServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Screen carScreen;

    public AppDriver() throws Exception {
        // no door stays in range from an earlier test
        ShadowBluetoothAdapter.reset();
        server = new ApiServer(0, new WSRESTDataManager().getAuthHeader(), Path.of("stubs/server/accesos.json"));
        Entrix.API_REST_URL = Entrix.API_REST_URL_BACKUP = Entrix.API_REST_TEST_URL = server.baseUrl();
    }

    public MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(600);
        return activity;
    }

    /** Closes the app and starts it again from that intent, the server going on. */
    public MainActivity restart(Intent intent) {
        controller.pause().stop().destroy();
        return start(intent);
    }

    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the network threads answer while the main looper runs, up to 10 s. */
    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String page() {
        return activity.pages.getCurPage().pageName;
    }

    public void tap(int id) {
        tap(activity.findViewById(id));
    }

    /** A tap lands on the view or, when it takes no clicks, on its first parent that does. */
    public void tap(View view) {
        assertTrue("not shown: " + view, view != null && view.isShown());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Fills the PHONE page and sends it. */
    public void sendPhoneForm(String number, String email, boolean consent) {
        type(R.id.phone_phone, number);
        type(R.id.phone_email, email);
        if (consent) tap(R.id.check_check_lopd);
        tap(R.id.send);
    }

    /**
     * Registers +34 number from the PHONE page, answering the SMS prompt with code or, given
     * null, with the code the server sent.
     */
    public void registerOnPhonePage(String number, String code) {
        sendPhoneForm(number, "ana@example.com", true);
        waitFor(() -> popup() != null && popup().findViewById(R.id.popup_message_edit) != null);
        View prompt = popup();
        ((TextView) prompt.findViewById(R.id.popup_message_edit)).setText(code != null ? code : server.smsCodes.get("+34" + number));
        tap(prompt.findViewById(R.id.popup_message_ok));
    }

    /** Registers +34600111222 from PORTADA and waits for PERMISSIONS. */
    public void register() {
        tap(R.id.already_installed);
        registerOnPhonePage("600111222", null);
        waitFor(() -> "PERMISSIONS".equals(page()));
    }

    /** The view showing that text, in the popup first, or null. */
    public View viewWithText(String text) {
        View found = popup() != null ? find(popup(), text) : null;
        return found != null ? found : find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the view showing that text or, where none does, the link with that text. */
    public void tap(String text) {
        View view = viewWithText(text);
        if (view != null) tap(view);
        else assertTrue("no view shows " + text, tapLink(activity.getWindow().getDecorView(), text));
    }

    private boolean tapLink(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
                if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
                    span.onClick(view);
                    idle(100);
                    return true;
                }
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapLink(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The first view of that type in the tree, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The head unit connects: CarService's session, its screen resumed. */
    public void connectCar() {
        TestCarContext carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        CarService service = Robolectric.buildService(CarService.class).create().get();
        new SessionController(service.onCreateSession(), carContext, new Intent()).moveToState(Lifecycle.State.CREATED);
        carScreen = carContext.getCarService(TestScreenManager.class).getScreensPushed().get(0);
        new ScreenController(carScreen).moveToState(Lifecycle.State.RESUMED);
    }

    /** The rows of the template the head unit gets now. */
    public List<Row> carRows() {
        List<Row> rows = new ArrayList<>();
        for (Item item : ((ListTemplate) carScreen.onGetTemplate()).getSingleList().getItems()) rows.add((Row) item);
        return rows;
    }

    public Row carRow(String title) {
        return carRows().stream().filter(row -> row.getTitle().toString().equals(title)).findFirst().get();
    }

    /** The row's title and texts, joined by " | ". */
    public static String carText(Row row) {
        StringBuilder text = new StringBuilder(row.getTitle().toString());
        row.getTexts().forEach(line -> text.append(" | ").append(line));
        return text.toString();
    }

    /** A tap on the car's row. */
    public void tap(Row row) {
        row.getOnClickDelegate().sendClick(new OnDoneCallback() { });
        idle(10);
    }

    /** The hardware back key, pressed and released. */
    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the popup shown last, if it is still showing. */
    public View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window != null && window.isShowing() ? window.getContentView() : null;
    }

    /** The text of the message popup showing, or null. */
    public String message() {
        View popup = popup();
        TextView text = popup == null ? null : popup.findViewById(R.id.popup_message_message);
        return text == null ? null : text.getText().toString();
    }
}
