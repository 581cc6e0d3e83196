/*
 * Drives the live-video screen end to end against a local VMS server that each test starts fresh
 * on a free loopback port, with one stored site row pointing at it. openLiveScreen taps the row's
 * Live button and builds the LiveVideoActivity it asked for. It then makes the surface calls
 * itself and waits until the native state lists four titled live items, so each test starts from a
 * populated grid. Checks read three places: the native state text through NativeProbe, the
 * server's per-device PTZ state, and the row that MainActivity stores from the returned result.
 * @After destroys the opened screens before closing the server.
 */
package com.velrotec.androidvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrotec.androidvms.common.VMSItem;
import com.velrotec.androidvms.common.VMSSettings;
import com.velrotec.androidvms.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vmsserver.VMSServer;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    private VMSServer mServer;
    private MainActivity mMain;
    LiveVideoActivity mLive;
    LiveVideoView mView;

    @Before
    public void openLive() throws Exception {
        mServer = AppDriver.startServer();
        mMain = AppDriver.startApp(AppDriver.server("Site", mServer.getPort(), "admin", "1234"));
        mLive = openLiveScreen();
    }

    @After
    public void stopServer() throws Exception {
        AppDriver.closeAll();
        mServer.close();
    }

    LiveVideoActivity openLiveScreen() throws Exception {
        AppDriver.connect(mMain, 0, R.id.itemButtonLive);
        LiveVideoActivity live = AppDriver.openStarted(mMain, LiveVideoActivity.class);
        mView = live.findViewById(R.id.gl_live_view);
        // The GL thread's calls, which Robolectric does not make.
        mView.onSurfaceCreated(null, null);
        mView.onSurfaceChanged(null, mView.getWidth(), mView.getHeight());
        // Counting "title yes" entries, rather than matching one line, waits for four titled items
        // in any order, polling for up to about five seconds.
        AppDriver.waitFor(() -> AppDriver.count(NativeProbe.state(), "title yes") == 4);
        return live;
    }

    /** The tap point of grid tile n, below the bar that the back and menu icons make. */
    void tapTile(int n, int columns) {
        // bar is twice the 22 sp icon size, truncated to whole pixels first, and each tile is w
        // wide and 3/4 w tall. Example with two columns: tile 3 sits in column 1, row 1, so the
        // tap lands at x = 1.5 w, y = bar + 1.125 w.
        float bar = (int) mLive.spToPx(22.0f) * 2, w = mView.getWidth() / (float) columns;
        AppDriver.tap(mView, w * (n % columns + 0.5f), bar + w * 3 / 4 * (n / columns + 0.5f));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsOneLiveItemPerDevice() {
        String state = NativeProbe.state();
        String address = "127.0.0.1:" + mServer.getPort();
        assertTrue(state, state.contains("icons 6, columns 2, group all"));
        assertTrue(state, state.contains("live " + address + " setup 0 ch 0 user 0 block 0 delay 0 title yes"));
        assertTrue(state, state.contains("live " + address + " setup 3 ch 3 user 0 block 0 delay 150 title yes"));
    }

    @Test
    public void groupPickerFiltersTheGrid() {
        Button channel = mLive.findViewById(R.id.live_button_channel);
        assertEquals("All Channels", channel.getText().toString());
        channel.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView groups = ShadowDialog.getLatestDialog().findViewById(R.id.channel_recycler);
        assertEquals(3, groups.getAdapter().getItemCount());
        AppDriver.tapRow(groups, 1);

        assertEquals("Outside", channel.getText().toString());
        // The trailing newline makes the check fail if more setup ids follow 2 and 3 on the group
        // filter line.
        assertTrue(NativeProbe.state(), NativeProbe.state().contains("group 2 3\n"));
    }

    @Test
    public void layoutMenuSetsTheColumns() {
        float bar = (int) mLive.spToPx(22.0f) * 2;
        // The menu icon is the last bar-sized square at the top right, so its centre is half a bar
        // in from the right edge and half a bar down from the top.
        AppDriver.tap(mView, mView.getWidth() - bar / 2, bar / 2);
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.layout_3_column).performClick();
        assertEquals(3, mView.getColumnCount());
        assertTrue(NativeProbe.state(), NativeProbe.state().contains("columns 3"));
    }

    @Test
    public void tapSelectsAChannelAndTapsBack() {
        View ptz = mLive.findViewById(R.id.button_ptz);
        tapTile(0, 2);
        assertEquals(0, mView.getSelectedSetupChId());
        assertEquals(View.GONE, mLive.findViewById(R.id.live_button_channel).getVisibility());
        assertEquals(View.VISIBLE, ptz.getVisibility());
        tapTile(0, 2);
        assertEquals(-1, mView.getSelectedSetupChId());
        assertEquals(View.GONE, ptz.getVisibility());
        assertEquals(View.VISIBLE, mLive.findViewById(R.id.live_button_channel).getVisibility());

        // Tile 1's device gets no PTZ button even when selected, so the refusal test below sets
        // isPTZ on device 1 first.
        tapTile(1, 2);
        assertEquals(1, mView.getSelectedSetupChId());
        assertEquals(View.GONE, ptz.getVisibility());
    }

    @Test
    public void leavingStoresColumnsAndGroup() throws Exception {
        mView.setColumnCount(4);
        // The picker's listener is called directly with index 0. The stored row is expected to
        // hold group id 1, which shows as Entrance after reopening.
        mLive.channelPickerListener.onChannelPickerGroupPicked(0);
        float bar = (int) mLive.spToPx(22.0f) * 2;
        AppDriver.tap(mView, bar / 2, bar / 2); // the back icon
        assertTrue(mLive.isFinishing());
        // returnResult hands the finished screen's result code and intent to MainActivity, which
        // is expected to update the row read back as id 1.
        AppDriver.returnResult(mMain, mLive);

        VMSItem stored = AppDriver.storedRow(1);
        assertEquals(4, stored.liveColumnCount);
        assertEquals(1, stored.liveGroupId);

        AppDriver.closeAll();
        LiveVideoActivity again = openLiveScreen();
        assertEquals("Entrance", ((Button) again.findViewById(R.id.live_button_channel)).getText().toString());
        assertEquals(4, mView.getColumnCount());
    }

    private static void press(View view, float x, float y) {
        // Goes through dispatchTouchEvent rather than onTouchEvent. PTZControlView turns the down
        // and the up into a move and then a stop, both queued in order on PTZComm's worker thread.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void ptzSessionMovesTheCamera() throws Exception {
        PTZPanTiltView pad = mLive.findViewById(R.id.ptz_pantilt);
        PTZZoomView zoom = mLive.findViewById(R.id.ptz_zoom);
        View button = mLive.findViewById(R.id.button_ptz);
        // The pad becomes visible only after the session answer, which arrives on PTZComm's worker
        // thread, hence the wait below.
        tapTile(0, 2);
        button.performClick();
        AppDriver.waitFor(() -> pad.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(View.VISIBLE, mLive.findViewById(R.id.ptz_preset).getVisibility());

        // At 90% of the width on the centre line, dx is 0.4 of the width and dy is 0, so actionAt
        // picks pan right. Index 0 of device 0's server PTZ state is then expected to read 1.
        press(pad, pad.getWidth() * 0.9f, pad.getHeight() / 2f);
        AppDriver.waitFor(() -> mServer.getPTZState(0)[0] == 1);
        press(zoom, zoom.getWidth() / 2f, zoom.getHeight() * 0.1f);
        AppDriver.waitFor(() -> mServer.getPTZState(0)[2] == 1);

        mLive.findViewById(R.id.ptz_preset).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ListView presets = (ListView) content.getChildAt(0);
        // The eight rows come from the preset count in the server's session answer. Item position
        // 1 is preset 2, because the dialog numbers presets from 1.
        assertEquals(8, presets.getCount());
        shadowOf(presets).performItemClick(1);
        AppDriver.waitFor(() -> mServer.getPTZState(0)[3] == 2);

        tapTile(0, 2);
        assertEquals(View.GONE, pad.getVisibility());
        AppDriver.waitFor(() -> !pad.mPTZComm.isConnected);
    }

    @Test
    public void refusedOrDroppedPTZSessionShowsItsMessage() throws Exception {
        // The app takes Lobby for a PTZ camera; the server knows it is not one.
        VMSSettings.getInstance()._devices.get(1).isPTZ = true;
        // Marking device 1 as PTZ makes the button appear for it, so the server's refusal runs: a
        // data8 other than 1 yields the not-available message with the device title.
        tapTile(1, 2);
        mLive.findViewById(R.id.button_ptz).performClick();
        AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("PTZ is not available for Lobby", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mLive.findViewById(R.id.ptz_pantilt).getVisibility());

        // The refusal toast stays the latest text until a new one arrives, so the count tells the
        // next toast apart.
        int toasts = ShadowToast.shownToastCount();
        mServer.close();
        mLive.findViewById(R.id.button_ptz).performClick();
        AppDriver.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("PTZ connection failed"));
    }
}
