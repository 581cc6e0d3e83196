package com.velrotec.androidvms.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.velrotec.androidvms.AppDriver;
import com.velrotec.androidvms.LiveVideoActivity;
import com.velrotec.androidvms.PlayVideoActivity;
import com.velrotec.androidvms.R;
import com.velrotec.androidvms.common.VMSSettings;
import com.velrotec.androidvms.lib.CFSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import vmsserver.VMSServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void liveConnectsAndLoadsTheSetup() throws Exception {
        try (VMSServer server = AppDriver.startServer()) {
            MainActivity main = AppDriver.startApp(AppDriver.server("Site", server.getPort(), "guest", "guest"));
            AppDriver.row(main, 0).findViewById(R.id.itemButtonLive).performClick();

            assertEquals(LiveVideoActivity.class.getName(),
                    shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
            VMSSettings settings = VMSSettings.getInstance();
            assertEquals("Site", settings.title);
            assertEquals(server.getPort(), settings.port);
            // Sorted and numbered by channel; the device inside /* */ is left out.
            String[] titles = settings._devices.stream().map(d -> d.title).toArray(String[]::new);
            assertEquals(Arrays.asList("Door", "Lobby", "Parking", "Garden"), Arrays.asList(titles));
            for (int i = 0; i < 4; i++) {
                assertEquals(i, settings._devices.get(i).setupChId);
                assertEquals(i + 1, settings._devices.get(i).exChId);
            }
            assertEquals(Arrays.asList(true, false, true, false),
                    Arrays.asList(settings._devices.stream().map(d -> d.isPTZ).toArray()));
            // Group channels map to setup channel ids; the empty slot (-1) is dropped.
            assertEquals(2, settings._groups.size());
            assertEquals(Arrays.asList(0, 1), settings._groups.get(0).setchChIds);
            assertEquals("#3, #4", settings._groups.get(1).desc());
            assertEquals(1, settings.setupUserId);
        }
    }

    @Test
    public void wrongPasswordOrNoServerFails() throws Exception {
        int port;
        try (VMSServer server = AppDriver.startServer()) {
            port = server.getPort();
            MainActivity main = AppDriver.startApp(AppDriver.server("Bad", port, "admin", "wrong"));
            AppDriver.row(main, 0).findViewById(R.id.itemButtonPlay).performClick();
            assertEquals("Connection Failed", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).peekNextStartedActivityForResult());
        }
        ShadowToast.reset();
        MainActivity main = AppDriver.startApp(AppDriver.server("Gone", port, "admin", "1234"));
        AppDriver.row(main, 1).findViewById(R.id.itemButtonPlay).performClick();
        assertEquals("Connection Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void playOpensAfterConnecting() throws Exception {
        try (VMSServer server = AppDriver.startServer()) {
            MainActivity main = AppDriver.startApp(AppDriver.server("Site", server.getPort(), "admin", "1234"));
            AppDriver.row(main, 0).findViewById(R.id.itemButtonPlay).performClick();
            assertEquals(PlayVideoActivity.class.getName(),
                    shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
            assertEquals(0, VMSSettings.getInstance().setupUserId);
        }
    }

    @Test
    public void wrongChecksumFailsAndDeletesTheFile() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    OutputStream out = s.getOutputStream();
                    // size 4, "ABCD", then a checksum that does not match
                    out.write(new byte[] {4, 0, 0, 0, 'A', 'B', 'C', 'D', 0, 0, 0, 0});
                    out.flush();
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            peer.start();
            File file = Files.createTempFile("setup", ".ini").toFile();
            CFSocket socket = new CFSocket("127.0.0.1", listener.getLocalPort());
            assertFalse(socket.receiveSmallFile(file, 0, true));
            assertFalse(file.exists());
            socket.close();
        }
    }
}
