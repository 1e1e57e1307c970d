package ru.privara;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.privara.stub.WeatherServer;

/** Drives the app in tests as a user and the system would: the stand-in server, looper and work. */
public final class AppDriver {

    private static WeatherServer sServer;

    /** The weather stand-in, started once, with the app pointed at it. */
    public static void useServer() throws Exception {
        if (sServer == null) {
            sServer = WeatherServer.start(0);
        }
        sServer.pointAppHere();
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Chooses an item of the popup menu on screen, as a tap on it would. */
    public static void choosePopupItem(int itemId) {
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = find(window, ListView.class);
            if (list == null || list.getAdapter().getCount() == 0 || !(list.getAdapter().getItem(0) instanceof MenuItem)) {
                continue;
            }
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(null, i, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + itemId);
    }

    /** The texts shown in a view and its visible children, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets time pass, running the main looper and the enqueued service work, until the condition holds (10 s at most). */
    public static void settle(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowWorkQueue.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app did not get there in time");
    }
}
