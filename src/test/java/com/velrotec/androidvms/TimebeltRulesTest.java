package com.velrotec.androidvms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.velrotec.androidvms.common.VMSSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vmsserver.VMSServer;

@RunWith(RobolectricTestRunner.class)
public class TimebeltRulesTest {

    /** A 320 x 120 belt holding the given day of the stand-in server, for the given setup channels. */
    private static TimebeltView belt(VMSServer server, int year, int month, int day, int... setupChIds)
            throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        TimebeltView belt = loading(server.getPort(), ready, year, month, day, setupChIds);
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        // A render asked for before the render thread waits is not queued, so the wait asks again
        // (a negative time only clears the playing state, which is already clear).
        AppDriver.waitFor(() -> {
            belt.setTime(-1);
            return belt.mBgToDraw != null;
        });
        return belt;
    }

    /** A 320 x 120 belt that has asked the server on port for the day; ready counts down once it has it. */
    private static TimebeltView loading(int port, CountDownLatch ready, int year, int month, int day,
            int... setupChIds) {
        VMSSettings.getInstance().addressIP = "127.0.0.1";
        VMSSettings.getInstance().port = port;
        TimebeltView belt = new TimebeltView(RuntimeEnvironment.getApplication(), null);
        belt.setPixelInfo(1, 1);
        belt.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        belt.layout(0, 0, 320, 120);
        belt.setDelegate(new TimebeltView.OnTimebeltDelegate() {
            public void onTimebeltReady(long timeWhenReady) { ready.countDown(); }
            public void onTimebeltTouchDown(long timeToDisplay) { }
            public void onTimebeltTouchMove(long newTime) { }
            public void onTimebeltTouchMoveToClearVideo() { }
            public void onTimebeltTouchUp(long startTime, long endTime) { }
            public void onTimebeltIntendToPause() { }
            public void onTimebeltIntendToResume() { }
        });
        belt.receive(year, month, day, setupChIds);
        return belt;
    }

    /** Drags the belt as far toward the day's end as it goes and returns the centre second. */
    private static int dragToTheEnd(TimebeltView belt) {
        // 300 pixels at the whole belt's scale is about 28 hours.
        belt.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        belt.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 10, 0));
        return belt.getCalcSecondAtCenter();
    }

    @Test
    public void dstDaysLastTwentyThreeAndTwentyFiveHours() throws Exception {
        try (VMSServer server = AppDriver.startServer()) {
            // The belt spans 3 h before and after the day: 108000 s on a 24-hour day.
            assertEquals(108000, dragToTheEnd(belt(server, 2026, 3, 5, 0)));
            assertEquals(108000 - 3600, dragToTheEnd(belt(server, 2026, 3, 29, 2)));
            assertEquals(108000 + 3600, dragToTheEnd(belt(server, 2026, 10, 25, 2)));
        }
    }

    @Test
    public void nearestVideoSecondFollowsTheRanges() throws Exception {
        try (VMSServer server = AppDriver.startServer()) {
            // 29 March: Parking 01:00 CET to 05:00 CEST, three hours later; Garden 14:00-14:30 CEST.
            TimebeltView belt = belt(server, 2026, 3, 29, 2, 3);
            int parking = 3 * 3600 + 3600, parkingEnd = parking + 3 * 3600, garden = 3 * 3600 + 13 * 3600;
            assertEquals(parking, belt.getNearestVideoSecond(0));
            assertEquals(parking + 100, belt.getNearestVideoSecond(parking + 100));
            assertEquals(garden, belt.getNearestVideoSecond(parkingEnd));
            assertEquals(-1, belt.getNearestVideoSecond(garden + 1800));
            belt.setSelectedIdx(1);
            assertEquals(garden, belt.getNearestVideoSecond(0));
        }
    }

    @Test
    public void aBeltStillLoadingDrawsAndFindsNothing() throws Exception {
        TimebeltView fresh = new TimebeltView(RuntimeEnvironment.getApplication(), null);
        fresh.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            TimebeltView belt = loading(listener.getLocalPort(), new CountDownLatch(1), 2026, 3, 5, 0, 1);
            try (Socket s = listener.accept()) {
                // The DST info, then nothing yet for the two channels.
                s.getOutputStream().write(new byte[12]);
                Thread.sleep(300);
                assertEquals(-1, belt.getNearestVideoSecond(0));
                belt.showFrame(3 * 3600);
            }
        }
    }

    @Test
    public void beltsAndSeparatorsFillTheirArea() {
        TimebeltCalcHeight calc = new TimebeltCalcHeight();
        // 100 px between a 10 px top and a 5 px bottom margin, 6 px separators
        calc.init(115, 60, 6, 10, 5);
        calc.calc(3);
        assertEquals(10, calc.y(0), 0.001f);
        assertEquals(calc.y(0) + calc.h() + 6, calc.y(1), 0.001f);
        assertEquals(110, calc.y(2) + calc.h(), 0.001f);
    }

    @Test
    public void clockShowsSummerTimeAfterTheChange() {
        // The DST info of 29 March: standard bias -60, summer time from 02:00 CET (7200 s) on.
        RemoteCommPlayTimeResponseDSTInfo info = new RemoteCommPlayTimeResponseDSTInfo();
        byte[] b = info.getBytes();
        b[0] = b[2] = (byte) 0xC4;
        b[1] = b[3] = b[7] = (byte) 0xFF;
        b[6] = (byte) 0xC4;
        b[8] = (byte) 0x20;
        b[9] = (byte) 0x1C;
        TimebeltCalc calc = new TimebeltCalc();
        calc.init(3, 3, 1);
        calc.reset(new RectF(0, 0, 320, 120));
        calc.mDST.setInfo(info);

        TimebeltCalc.DSTResponse before = calc.mDST.getDaylightTime(10800 + 3600, 10800);
        assertEquals(1, before.hour);
        assertFalse(calc.mDST.getStandardTime(10800 + 3600, 10800).shouldDisplay);
        TimebeltCalc.DSTResponse after = calc.mDST.getDaylightTime(10800 + 4 * 3600, 10800);
        TimebeltCalc.DSTResponse standard = calc.mDST.getStandardTime(10800 + 4 * 3600, 10800);
        assertEquals(5, after.hour);
        assertTrue(standard.shouldDisplay);
        assertEquals(4, standard.hour);
    }

    @Test
    public void playTimeRequestSetsChannelBitsMostSignificantFirst() {
        byte[] b = new RemoteCommPlayTime(2026, 3, 5, 0, 0, 0, 10800, 97200, new int[] {0, 9, 15}).getBytes();
        assertEquals((byte) 0x80, b[16]);
        assertEquals((byte) 0x41, b[17]);
        assertEquals(0, b[18]);
    }
}
