package com.velrotec.androidvms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.common.VMSItem;
import com.velrotec.androidvms.lib.DatabaseManager;
import com.velrotec.androidvms.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import vmsserver.VMSServer;

/** Drives the app as a user does: the launcher start, list rows, taps, and results going back. */
public final class AppDriver {
    private AppDriver() {
    }

    /** The stand-in server with its shipped data, on a free loopback port. */
    public static VMSServer startServer() throws IOException {
        return new VMSServer(Paths.get("stubs/vms-server/data"), 0);
    }

    public static VMSItem server(String title, int port, String user, String password) {
        return new VMSItem(title, "127.0.0.1", port, user, password, 0, true, 2, 2, 0L, 0, 0, 1F, "", 0, 0, false);
    }

    /** Stores the rows, then starts MainActivity from the package's launch intent. */
    public static MainActivity startApp(VMSItem... rows) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        for (VMSItem row : rows) {
            db.insert(row);
        }
        db.close();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velrotec.androidvms");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    public static VMSItem storedRow(int id) {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        VMSItem item = db.getInfo(id);
        db.close();
        return item;
    }

    /** A tap on row n of a picker's list. */
    public static void tapRow(RecyclerView list, int index) {
        View row = list.getChildAt(index);
        float x = row.getX() + 5, y = row.getY() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static View row(MainActivity main, int index) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(index);
    }

    /** Taps a row's Live or Play button and waits until the app opens a screen or shows a toast. */
    public static void connect(MainActivity main, int index, int button) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        row(main, index).findViewById(button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null
                || ShadowToast.shownToastCount() > toasts);
    }

    private static final List<ActivityController<?>> sOpened = new ArrayList<>();

    /** Starts the activity that the last click asked for, as the system would. */
    public static <T extends Activity> T openStarted(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        sOpened.add(controller);
        return controller.get();
    }

    /** Pauses and destroys what openStarted opened, as leaving the app does. */
    public static void closeAll() {
        for (ActivityController<?> controller : sOpened) {
            controller.pause().stop().destroy();
        }
        sOpened.clear();
        ShadowLooper.idleMainLooper();
    }

    public static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Hands the result of a finished activity back to MainActivity.onActivityResult. */
    public static void returnResult(MainActivity main, Activity finished) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    public static void tap(View view, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper until the condition holds, for work done on the app's own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
