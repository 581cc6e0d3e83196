package com.velrotec.androidvms.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import vmsserver.VMSServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void liveConnectsAndLoadsTheSetup() throws Exception {
        // Closing the server in try-with-resources joins its accept thread, so its port has
        // stopped listening before the next test starts.
        try (VMSServer server = AppDriver.startServer()) {
            MainActivity main = AppDriver.startApp(AppDriver.server("Site", server.getPort(), "guest", "guest"));
            AppDriver.connect(main, 0, R.id.itemButtonLive);

            // Robolectric records the started activity without running it, so the test reads the
            // component of the intent that the main screen asked to start.
            assertEquals(LiveVideoActivity.class.getName(),
                    shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
            VMSSettings settings = VMSSettings.getInstance();
            assertEquals("Site", settings.title);
            assertEquals(server.getPort(), settings.port);
            // Sorted and numbered by channel; the device inside /* */ is left out.
            String[] titles = settings._devices.stream().map(d -> d.title).toArray(String[]::new);
            assertEquals(Arrays.asList("Door", "Lobby", "Parking", "Garden"), Arrays.asList(titles));
            for (int i = 0; i < 4; i++) {
                // The setup channel id is the position in channel order, and the ex channel is one
                // above it: for example, Parking is 2 and 3.
                assertEquals(i, settings._devices.get(i).setupChId);
                assertEquals(i + 1, settings._devices.get(i).exChId);
            }
            // Only Door and Parking are flagged as PTZ.
            assertEquals(Arrays.asList(true, false, true, false),
                    Arrays.asList(settings._devices.stream().map(d -> d.isPTZ).toArray()));
            // Group channels map to setup channel ids; the empty slot (-1) is dropped.
            assertEquals(2, settings._groups.size());
            assertEquals(Arrays.asList(0, 1), settings._groups.get(0).setupChIds);
            // The description lists channels as "#n" joined by a comma and a space.
            assertEquals("#3, #4", settings._groups.get(1).desc());
            assertEquals(1, settings.setupUserId);
        }
    }

    @Test
    public void wrongPasswordOrNoServerFails() throws Exception {
        // The port is kept outside the block so that the second half can aim at a port whose
        // server has already closed.
        int port;
        try (VMSServer server = AppDriver.startServer()) {
            port = server.getPort();
            MainActivity main = AppDriver.startApp(AppDriver.server("Bad", port, "admin", "wrong"));
            AppDriver.connect(main, 0, R.id.itemButtonPlay);
            assertEquals("Connection Failed", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).peekNextStartedActivityForResult());
        }
        // The toast is cleared so that the next assertion cannot pass on the first attempt's text.
        ShadowToast.reset();
        // The server's socket is closed by now, so this attempt meets a port that no longer
        // listens.
        MainActivity main = AppDriver.startApp(AppDriver.server("Gone", port, "admin", "1234"));
        AppDriver.connect(main, 1, R.id.itemButtonPlay);
        assertEquals("Connection Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void playOpensAfterConnecting() throws Exception {
        try (VMSServer server = AppDriver.startServer()) {
            MainActivity main = AppDriver.startApp(AppDriver.server("Site", server.getPort(), "admin", "1234"));
            AppDriver.connect(main, 0, R.id.itemButtonPlay);
            assertEquals(PlayVideoActivity.class.getName(),
                    shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
            assertEquals(0, VMSSettings.getInstance().setupUserId);
        }
    }

    @Test
    public void connectingLeavesTheListFree() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // A server that hangs up after two seconds, without a word.
            Thread peer = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            });
            peer.start();
            MainActivity main = AppDriver.startApp(AppDriver.server("Slow", listener.getLocalPort(), "admin", "1234"));
            View live = AppDriver.row(main, 0).findViewById(R.id.itemButtonLive);
            long start = System.nanoTime();
            live.performClick();
            // The click must come back in under a second, well inside the two-second hang, so the
            // connection cannot be running on the clicking thread before the click returns.
            assertTrue(System.nanoTime() - start < 1_000_000_000L);
            AppDriver.waitFor(() -> "Connection Failed".equals(ShadowToast.getTextOfLatestToast()));
            // The join lets the peer thread finish before the listener is closed.
            peer.join();
        }
    }

    @Test
    public void readingTheSetupAgainKeepsOneUserListAndAnEmptyGroupListsNothing() throws Exception {
        File file = Files.createTempFile("setup", ".ini").toFile();
        // StandardCharsets.UTF_16 writes a byte order mark first. The group "Spare" has only -1
        // slots, so its channel list ends up empty.
        Files.write(file.toPath(), ("ADD_USER = admin:1234:0\nADD_USER = guest:guest:1\n"
                + "ADD_GROUP = Spare:0:-1,-1\n").getBytes(StandardCharsets.UTF_16));
        VMSSettings settings = VMSSettings.getInstance();
        settings.read(file, "guest");
        // Reading the same file a second time must not add the users again: the list stays at two.
        settings.read(file, "guest");
        assertEquals(Arrays.asList("admin", "guest"), settings._users);
        assertEquals(1, settings.setupUserId);
        assertEquals("", settings._groups.get(0).desc());
    }

    /** The file's 4-byte lane checksum as the server sends it. */
    private static byte[] checksum(byte[] data) {
        // Each lane sums the bytes at lane, lane + 4, and so on, starting from 255 and keeping 8
        // bits, then stores the complement. For "ABCD", lane 0 is (255 + 65) & 0xff = 64, stored
        // as ~64 = 0xBF.
        byte[] sum = new byte[4];
        for (int lane = 0; lane < 4; lane++) {
            int s = 255;
            for (int i = lane; i < data.length; i += 4) {
                s = (s + (data[i] & 0xff)) & 0xff;
            }
            sum[lane] = (byte) ~s;
        }
        return sum;
    }

    /** Receives into file, from offset, what a peer sends as the given pieces, a moment apart. */
    private static boolean receive(File file, int offset, byte[]... pieces) throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    OutputStream out = s.getOutputStream();
                    for (byte[] piece : pieces) {
                        out.write(piece);
                        out.flush();
                        // The pause makes the receiver get each piece in a separate read.
                        Thread.sleep(300);
                    }
                    // The peer holds the socket open until the client sends a byte or closes, so
                    // the receive is not cut short.
                    s.getInputStream().read();
                } catch (Exception ignored) {
                }
            });
            peer.start();
            try (CFSocket socket = new CFSocket("127.0.0.1", listener.getLocalPort())) {
                return socket.receiveSmallFile(file, offset, true);
            }
        }
    }

    @Test
    public void aFileInPiecesPassesItsChecksumAndSkipsOnlyItsStart() throws Exception {
        // With the pattern i * 7 + 3, the four lanes get different sums, so a byte counted in the
        // wrong lane changes the checksum.
        byte[] data = new byte[1030];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        File file = Files.createTempFile("setup", ".ini").toFile();
        // the size and 5 bytes alone, so that the next read starts in lane 1
        assertTrue(receive(file, 2, new byte[] {(byte) 1030, 1030 >> 8, 0, 0, data[0], data[1], data[2], data[3], data[4]},
                Arrays.copyOfRange(data, 5, data.length), checksum(data)));
        // An offset of 2 keeps all data bytes except the first two, while the checksum still
        // covers all 1030 bytes.
        assertArrayEquals(Arrays.copyOfRange(data, 2, data.length), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wrongChecksumFailsAndDeletesTheFile() throws Exception {
        File file = Files.createTempFile("setup", ".ini").toFile();
        // size 4, "ABCD", then a checksum that does not match
        assertFalse(receive(file, 0, new byte[] {4, 0, 0, 0, 'A', 'B', 'C', 'D', 0, 0, 0, 0}));
        // A failed receive leaves no file behind, not even the one that createTempFile made.
        assertFalse(file.exists());
    }
}
