package com.velrotec.androidvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.utils.CalendarProperties;
import com.velrotec.androidvms.common.VMSItem;
import com.velrotec.androidvms.lib.DatabaseManager;
import com.velrotec.androidvms.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import vmsserver.VMSServer;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {
    private static final int DOOR_0800 = 3 * 3600 + 8 * 3600; // belt seconds count from 21:00 the day before
    private VMSServer mServer;
    private MainActivity mMain;
    private PlayVideoActivity mPlay;
    private PlayVideoView mView;
    private TimebeltView mBelt;

    /** A server left in playback a moment ago: 5 March 2026, noon, Door and Lobby. */
    @Before
    public void openPlay() throws Exception {
        mServer = AppDriver.startServer();
        VMSItem row = AppDriver.server("Site", mServer.getPort(), "admin", "1234");
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        row._id = (int) db.insert(row);
        row.playTimestampLast = System.currentTimeMillis();
        row.playTimestampYYYYMMDD = 20260305;
        row.playTimestampSeconds = 3 * 3600 + 12 * 3600;
        row.playChannels = "0,1";
        db.update(row);
        db.close();
        mMain = AppDriver.startApp();
        openPlayScreen();
    }

    @After
    public void close() throws Exception {
        AppDriver.closeAll();
        mServer.close();
    }

    private void openPlayScreen() throws Exception {
        AppDriver.row(mMain, 0).findViewById(R.id.itemButtonPlay).performClick();
        mPlay = AppDriver.openStarted(mMain, PlayVideoActivity.class);
        mView = mPlay.findViewById(R.id.gl_video_view);
        mBelt = mPlay.findViewById(R.id.timebelt);
        mView.onSurfaceCreated(null, null);
        mView.onSurfaceChanged(null, mView.getWidth(), mView.getHeight());
        AppDriver.waitFor(() -> AppDriver.count(NativeProbe.state(), "\nplay") == 2
                && mBelt.getNearestVideoSecond(3 * 3600) == DOOR_0800 && mBelt.mBgToDraw != null);
    }

    private static Object properties(CalendarView calendar) throws Exception {
        Field f = CalendarView.class.getDeclaredField("calendarProperties");
        f.setAccessible(true);
        return f.get(calendar);
    }

    private static void touch(View view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private void drag(float fromX, float toX) {
        touch(mBelt, MotionEvent.ACTION_DOWN, fromX, 10);
        touch(mBelt, MotionEvent.ACTION_MOVE, toX, 10);
        touch(mBelt, MotionEvent.ACTION_UP, toX, 10);
    }

    @Test
    public void datePickerMarksRecordedDaysAndSetsTheDate() throws Exception {
        Button date = mPlay.findViewById(R.id.button_date);
        assertEquals("March 5, 2026", date.getText().toString());
        date.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CalendarView calendar = dialog.findViewById(R.id.calendarView);
        CalendarProperties props = (CalendarProperties) properties(calendar);
        AppDriver.waitFor(() -> !props.getEventDays().isEmpty());
        Set<Integer> marked = new TreeSet<>();
        for (EventDay day : props.getEventDays()) {
            marked.add(day.getCalendar().get(Calendar.DAY_OF_MONTH));
        }
        assertEquals(Set.of(5, 12, 13, 20, 29), marked);

        // A tap on the 12th of the shown month: the page that holds all of March.
        ViewGroup pager = calendar.findViewById(com.applandeo.materialcalendarview.R.id.calendarViewPager);
        GridView march = null;
        int position = -1;
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            Set<Integer> marchDays = new TreeSet<>();
            for (int p = 0; p < grid.getCount(); p++) {
                Date d = (Date) grid.getAdapter().getItem(p);
                if (d.getMonth() == Calendar.MARCH) {
                    marchDays.add(d.getDate());
                    if (d.getDate() == 12) {
                        position = p;
                    }
                }
            }
            if (marchDays.size() == 31) {
                march = grid;
                break;
            }
        }
        march.performItemClick(march.getChildAt(position), position, position);
        assertEquals(12, props.getHighlightedDays().get(0).get(Calendar.DAY_OF_MONTH));

        dialog.findViewById(R.id.button_date_confirm).performClick();
        assertEquals("March 12, 2026", date.getText().toString());
        AppDriver.waitFor(() -> mBelt.getNearestVideoSecond(3 * 3600) == 3 * 3600 + 22 * 3600);
    }
}
