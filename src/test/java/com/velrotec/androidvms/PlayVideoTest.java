/*
 * Drives the playback screen end to end against a fresh local VMS server. @Before stores a site
 * row whose play state was saved moments ago, at noon on a stored day with channels 0 and 1. It
 * then starts the app without adding rows and opens PlayVideoActivity through the row's Play
 * button. openPlayScreen makes the surface calls and waits for two play items, Door's recordings
 * on the time belt and a built belt background. Tests check the native state read through
 * NativeProbe, the belt's own getters, and the row stored on leaving.
 */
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
import com.velrotec.androidvms.common.VMSSettings;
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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import vmsserver.VMSServer;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {
    /**
     * Example: 08:00 is 8 hours after midnight plus the 3 hours from 21:00, so 11 × 3600 = 39600.
     */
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
        // insert's returned id is put on the row before update; this first row is later read back
        // as id 1.
        row._id = (int) db.insert(row);
        row.playTimestampLast = System.currentTimeMillis();
        row.playTimestampYYYYMMDD = 20260305;
        // 3 + 12 hours is 54000 belt seconds, which is noon.
        row.playTimestampSeconds = 3 * 3600 + 12 * 3600;
        row.playChannels = "0,1";
        db.update(row);
        db.close();
        // No rows are passed, because the row is already stored; passing it again would insert a
        // second row.
        mMain = AppDriver.startApp();
        openPlayScreen();
    }

    @After
    public void close() throws Exception {
        AppDriver.closeAll();
        mServer.close();
    }

    private void openPlayScreen() throws Exception {
        AppDriver.connect(mMain, 0, R.id.itemButtonPlay);
        mPlay = AppDriver.openStarted(mMain, PlayVideoActivity.class);
        mView = mPlay.findViewById(R.id.gl_video_view);
        mBelt = mPlay.findViewById(R.id.timebelt);
        mView.onSurfaceCreated(null, null);
        mView.onSurfaceChanged(null, mView.getWidth(), mView.getHeight());
        // "\nplay" only matches lines that begin with play. A nearest recording at 39600, looked
        // up from 10800 (belt midnight), shows that Door's recordings are loaded.
        AppDriver.waitFor(() -> AppDriver.count(NativeProbe.state(), "\nplay") == 2
                && mBelt.getNearestVideoSecond(3 * 3600) == DOOR_0800 && mBelt.mBgToDraw != null);
    }

    /**
     * calendarProperties is private in the calendar view, so reflection reads it to reach the
     * event and highlighted days.
     */
    private static Object properties(CalendarView calendar) throws Exception {
        Field f = CalendarView.class.getDeclaredField("calendarProperties");
        f.setAccessible(true);
        return f.get(calendar);
    }

    private static void touch(View view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        ShadowLooper.idleMainLooper();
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
        // The event days arrive after the recorded-days query, so the test waits for them.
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
        // Each pager page is a grid that also shows spill-over days of the neighbouring months, so
        // the wanted page is the one listing all 31 days of Calendar.MARCH. Any page holding the
        // 12th overwrites position, and the break keeps the value from the full month's page.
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
        // After confirming, the belt reloads for the 12th. The nearest recording after belt
        // midnight is 22:00, so 3 + 22 hours gives 90000 seconds.
        AppDriver.waitFor(() -> mBelt.getNearestVideoSecond(3 * 3600) == 3 * 3600 + 22 * 3600);
    }

    @Test
    public void datePickerClosesItsConnection() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(5000);
            // Pointing the settings port at this listener sends the date picker's month query here
            // instead of to the server.
            VMSSettings.getInstance().port = listener.getLocalPort();
            mPlay.findViewById(R.id.button_date).performClick();
            try (Socket s = listener.accept()) {
                // No answer: the month query ends, and the app hangs up.
                s.shutdownOutput();
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                while (in.read() != -1) {
                }
            }
        }
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void channelPickerRebuildsThePlayItems() throws Exception {
        Button channel = mPlay.findViewById(R.id.play_button_channel);
        // The button numbers channels from 1, so channels 0 and 1 show as Ch#1, 2.
        assertEquals("Ch#1, 2", channel.getText().toString());
        channel.performClick();
        ShadowLooper.idleMainLooper();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView list = picker.findViewById(R.id.channel_recycler);
        assertEquals("1)Door", ((CheckBox) list.getChildAt(0)).getText().toString());
        ((CheckBox) list.getChildAt(1)).setChecked(false);
        ((CheckBox) list.getChildAt(2)).setChecked(true);
        picker.findViewById(R.id.button_channel_confirm).performClick();

        // Unchecking row 1 and checking row 2 leaves channels 0 and 2, shown as Ch#1, 3.
        assertEquals("Ch#1, 3", channel.getText().toString());
        String state = NativeProbe.state();
        assertTrue(state, state.contains("play 127.0.0.1:" + mServer.getPort() + " setup 0 ch 0 user 0 block 0 delay 0"));
        // The second play item takes tile index 1, while its setup id is 2, the channel just
        // checked.
        assertTrue(state, state.contains("play 127.0.0.1:" + mServer.getPort() + " setup 2 ch 1 user 0 block 0 delay 100"));
        assertEquals(2, AppDriver.count(state, "\nplay"));

        // The mode button turns to the group list, where a tap picks a group.
        channel.performClick();
        ShadowLooper.idleMainLooper();
        picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.channelPickerModeButton).performClick();
        ShadowLooper.idleMainLooper();
        // In group mode a tap on a row picks the group by itself, and confirm stays disabled.
        assertFalse(picker.findViewById(R.id.button_channel_confirm).isEnabled());
        AppDriver.tapRow(picker.findViewById(R.id.channel_recycler), 1);
        assertEquals("Outside", channel.getText().toString());
        assertTrue(NativeProbe.state().contains("setup 3 ch 1"));

        channel.performClick();
        ShadowLooper.idleMainLooper();
        picker = ShadowDialog.getLatestDialog();
        // Here the picker is expected to reopen in group mode, so this press brings back the
        // checkboxes that the loop below unchecks.
        picker.findViewById(R.id.channelPickerModeButton).performClick();
        ShadowLooper.idleMainLooper();
        list = picker.findViewById(R.id.channel_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            ((CheckBox) list.getChildAt(i)).setChecked(false);
        }
        picker.findViewById(R.id.button_channel_confirm).performClick();
        assertEquals("No Channel", channel.getText().toString());
        assertEquals(0, AppDriver.count(NativeProbe.state(), "\nplay"));
    }

    @Test
    public void timebeltScrubsPlaysPausesAndZooms() throws Exception {
        // The belt showed noon's frame when it was ready: its base is 21:00 the day before.
        long base = Long.parseLong(NativeProbe.state().replaceAll("(?s).*frame (-?\\d+).*", "$1"))
                - 3 * 3600 - 12 * 3600;
        // The belt's width is treated as 108000 seconds. For example, 1080 pixels gives 100
        // seconds per pixel, so three hours is a 108-pixel drag.
        float secondsPerPixel = 108000f / mBelt.getWidth();
        // Drag right by three hours: 09:00, inside Door's 08:00-09:30, shows its frame...
        touch(mBelt, MotionEvent.ACTION_DOWN, 100, 10);
        touch(mBelt, MotionEvent.ACTION_MOVE, 100 + 3 * 3600 / secondsPerPixel, 10);
        touch(mBelt, MotionEvent.ACTION_MOVE, 100 + 3 * 3600 / secondsPerPixel, 10);
        int nine = 3 * 3600 + 9 * 3600;
        // Dragging right moves the centre back in time: from noon's 54000, 10800 seconds earlier
        // is 43200, which is 09:00. One pixel's worth of error is allowed.
        assertEquals(nine, mBelt.getCalcSecondAtCenter(), secondsPerPixel);
        // While the finger is down the clock is stopped. The expected frame is base + centre
        // second, with base found above as the ready frame minus noon's 54000.
        assertTrue(NativeProbe.state().startsWith("clock stopped, frame " + (base + mBelt.getCalcSecondAtCenter())));
        touch(mBelt, MotionEvent.ACTION_UP, 100 + 3 * 3600 / secondsPerPixel, 10);
        // ...and lifting there plays from it; the belt follows the clock.
        int start = mBelt.getCalcSecondAtCenter();
        AppDriver.waitFor(() -> mBelt.getCalcSecondAtCenter() > start);
        assertTrue(NativeProbe.state().startsWith("clock playing"));

        // The button pauses, and a second press resumes.
        float buttonX = mBelt.getWidth() - 5, buttonY = mBelt.getHeight() - 5;
        // The play/pause button sits in the belt's bottom-right corner, and the tap lands 5 pixels
        // in from both edges.
        touch(mBelt, MotionEvent.ACTION_DOWN, buttonX, buttonY);
        touch(mBelt, MotionEvent.ACTION_UP, buttonX, buttonY);
        assertTrue(NativeProbe.state().startsWith("clock paused"));
        int paused = mBelt.getCalcSecondAtCenter();
        // Over 1.2 seconds a running clock would move the centre, so an unchanged value shows the
        // pause.
        Thread.sleep(1200);
        assertEquals(paused, mBelt.getCalcSecondAtCenter());
        touch(mBelt, MotionEvent.ACTION_DOWN, buttonX, buttonY);
        touch(mBelt, MotionEvent.ACTION_UP, buttonX, buttonY);
        AppDriver.waitFor(() -> mBelt.getCalcSecondAtCenter() > paused);

        // Scrubbing to 10:30, where nothing is recorded, clears the video.
        touch(mBelt, MotionEvent.ACTION_DOWN, 100, 10);
        // Dragging left by 1.5 hours moves the centre forward to about 10:30, where nothing is
        // recorded, so the frame is -1.
        touch(mBelt, MotionEvent.ACTION_MOVE, 100 - 1.5f * 3600 / secondsPerPixel, 10);
        touch(mBelt, MotionEvent.ACTION_MOVE, 100 - 1.5f * 3600 / secondsPerPixel, 10);
        assertTrue(NativeProbe.state(), NativeProbe.state().startsWith("clock stopped, frame -1"));

        // Two fingers spreading from 100 to 200 pixels double the zoom.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int spread : new int[] {100, 200}) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 50;
            at[1].x = 50 + spread;
            // Each move carries two pointers, at x 50 and at 50 + spread. Between the two moves
            // the spacing grows from 100 to 200 pixels, and the belt is expected to end at zoom 2.
            mBelt.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(2f, mBelt.getZoomScale(), 0.01f);
    }

    @Test
    public void tapsSelectAChannelAndOpenTheLayoutMenu() throws Exception {
        // A tile is half the view's width and 3/4 of that tall. Lobby's tile is in column 1 of row
        // 0, so it is tapped at x 1.5 tiles and y bar + 3/8 tile.
        float bar = (int) mPlay.spToPx(22.0f) * 2, tile = mView.getWidth() / 2f;
        // Lobby, the second tile: the belt now looks for Lobby's recordings only.
        AppDriver.tap(mView, tile * 1.5f, bar + tile * 3 / 8);
        assertEquals(View.GONE, mPlay.findViewById(R.id.button_date).getVisibility());
        // With Lobby selected, the nearest recording after belt midnight is noon, 54000. Clearing
        // the selection brings back Door's 39600.
        assertEquals(3 * 3600 + 12 * 3600, mBelt.getNearestVideoSecond(3 * 3600));
        AppDriver.tap(mView, tile * 1.5f, bar + tile * 3 / 8);
        assertEquals(View.VISIBLE, mPlay.findViewById(R.id.button_date).getVisibility());
        assertEquals(DOOR_0800, mBelt.getNearestVideoSecond(3 * 3600));

        // Half a bar in from the right edge and half a bar down from the top hits the layout menu
        // icon.
        AppDriver.tap(mView, mView.getWidth() - bar / 2, bar / 2);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_1_column).performClick();
        assertEquals(1, mView.getColumnCount());
    }

    @Test
    public void leavingStoresTheStateAndPlayRestoresIt() throws Exception {
        // 40000 belt seconds is 29200 seconds after midnight, which is 08:06:40.
        mBelt.setCalcSecondAtCenter(40000);
        mBelt.setZoomScale(2.5f);
        mView.setColumnCount(3);
        mPlay.onBackPressed();
        // onBackPressed finishes the screen, and returnResult hands its result to MainActivity,
        // which is expected to store it in row 1.
        AppDriver.returnResult(mMain, mPlay);
        VMSItem stored = AppDriver.storedRow(1);
        assertEquals(20260305, stored.playTimestampYYYYMMDD);
        assertEquals(40000, stored.playTimestampSeconds);
        assertEquals(2.5f, stored.playTimebeltZoomScale, 0f);
        assertEquals("0,1", stored.playChannels);
        assertEquals(0, stored.playGroupId);
        assertEquals(3, stored.playColumnCount);

        AppDriver.closeAll();
        openPlayScreen();
        assertEquals("March 5, 2026", ((Button) mPlay.findViewById(R.id.button_date)).getText().toString());
        assertEquals(40000, mBelt.getCalcSecondAtCenter());
        assertEquals(2.5f, mBelt.getZoomScale(), 0f);
        assertEquals("Ch#1, 2", ((Button) mPlay.findViewById(R.id.play_button_channel)).getText().toString());
        assertEquals(3, mView.getColumnCount());
    }
}
