/*
 * Serves a loopback TCP port: the accept thread starts one thread per connection, and the first
 * byte of each connection's opening four bytes chooses the login and setup exchange, the per-day
 * recording masks, one day's ranges with its DST fields, or a PTZ session. The data files are read
 * again for every login, setup, play or PTZ-session request, so edits to the data folder apply to
 * the next one. Setup channel ids are positions in the device list sorted by channel, and
 * play-time ranges are seconds counted from three hours before the requested day's local midnight.
 * PTZ positions sit in one map shared by all connections and keyed by setup channel id; each array
 * is changed under its own lock, and getPTZState hands out a copy. close returns only after the
 * accept thread has left, so a connect made after it fails.
 */
package vmsserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the VMS recording server, which commands cameras and is not rebuilt here. It
 * listens on 127.0.0.1 only and answers the app's requests from the plain files of its data
 * folder, computed for each request: setup.ini (UTF-16, the setup the app downloads, with the
 * devices, groups and users and their passwords), recordings.txt (channel, start, end in the
 * server's local time) and timezone.txt (the server's time zone).
 *
 * Start: mvn -q exec:java@vms-server [-Dexec.args="PORT DATA_FOLDER"] (default 3300 and
 * stubs/vms-server/data). Tests start it in process with new VMSServer(dataFolder, 0).
 */
public class VMSServer implements Closeable {
    static final Set<String> PTZ_TYPES = Set.of("ONVIF_0", "TRUEN_0", "HIKVISION_0");
    static final int PTZ_STOP = 0, PTZ_PAN_LEFT = 1, PTZ_PAN_RIGHT = 2, PTZ_TILT_UP = 3, PTZ_TILT_DOWN = 4,
            PTZ_ZOOM_IN = 5, PTZ_ZOOM_OUT = 6, PTZ_PRESET_GO = 7, PTZ_FINISH = 8;

    private final Path mDataDir;
    private final ServerSocket mServerSocket;
    private final Thread mAcceptThread;
    /** Per setup channel id: pan, tilt, zoom and the last preset gone to. */
    private final Map<Integer, int[]> mPTZState = new ConcurrentHashMap<>();

    static class Device {
        int exCh, presetCount;
        String type, title;
    }

    static class Setup {
        byte[] bytes;
        List<Device> devices = new ArrayList<>(); // sorted by channel: the index is the setup channel id
        Map<String, String> passwords = new HashMap<>();
    }

    static class Recording {
        int exCh;
        Instant start, end;
    }

    public VMSServer(Path dataDir, int port) throws IOException {
        mDataDir = dataDir;
        mServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mAcceptThread = new Thread(this::acceptLoop, "vms-server");
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** The pan, tilt, zoom and last preset of a camera, by setup channel id. */
    public int[] getPTZState(int setupChId) {
        return mPTZState.computeIfAbsent(setupChId, k -> new int[4]).clone();
    }

    @Override
    public void close() throws IOException {
        mServerSocket.close();
        // A thread still inside accept() keeps the port listening; once it has left, connects fail.
        try {
            mAcceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3300;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/vms-server/data");
        VMSServer server = new VMSServer(data, port);
        log("listening on 127.0.0.1:" + server.getPort() + ", data " + data.toAbsolutePath());
        Thread.currentThread().join();
    }

    private static void log(String s) {
        System.out.println("vms-server: " + s);
    }

    private void acceptLoop() {
        while (!mServerSocket.isClosed()) {
            try {
                Socket socket = mServerSocket.accept();
                new Thread(() -> serve(socket), "vms-server-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] command = new byte[4];
            in.readFully(command);
            switch (command[0]) {
                case 0x00: serveInit(in, out); break;
                case 0x20: servePlayDay(in, out); break;
                case 0x21: servePlayTime(in, out); break;
                case 0x40: servePTZ(command, in, out); break;
                default: log("unknown command type " + command[0]);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    // ---- setup, recordings, time zone -------------------------------------------------------

    Setup readSetup() throws IOException {
        Setup setup = new Setup();
        setup.bytes = Files.readAllBytes(mDataDir.resolve("setup.ini"));
        boolean inComment = false;
        for (String line : new String(setup.bytes, StandardCharsets.UTF_16).split("\r?\n")) {
            String t = line.trim();
            if (inComment || t.startsWith("/*")) {
                inComment = !t.endsWith("*/");
                continue;
            }
            int eq = t.indexOf('=');
            if (t.startsWith("#") || eq == -1) {
                continue;
            }
            String key = t.substring(0, eq).trim();
            String[] v = t.substring(eq + 1).trim().split(":");
            if (key.equals("ADD_IPDEVICE") && v.length >= 18) {
                Device d = new Device();
                d.exCh = Integer.parseInt(v[0].trim());
                d.type = v[15].trim();
                d.presetCount = Integer.parseInt(v[16].trim());
                d.title = v[17].trim();
                setup.devices.add(d);
            } else if (key.equals("ADD_USER") && v.length >= 2) {
                setup.passwords.put(v[0].trim(), v[1].trim());
            }
        }
        setup.devices.sort(Comparator.comparingInt(d -> d.exCh));
        return setup;
    }

    ZoneId readZone() throws IOException {
        return ZoneId.of(Files.readString(mDataDir.resolve("timezone.txt")).trim());
    }

    List<Recording> readRecordings(ZoneId zone) throws IOException {
        List<Recording> list = new ArrayList<>();
        for (String line : Files.readAllLines(mDataDir.resolve("recordings.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 3 || f[0].startsWith("#")) {
                continue;
            }
            Recording r = new Recording();
            r.exCh = Integer.parseInt(f[0]);
            r.start = LocalDateTime.parse(f[1]).atZone(zone).toInstant();
            r.end = LocalDateTime.parse(f[2]).atZone(zone).toInstant();
            list.add(r);
        }
        list.sort(Comparator.comparing(r -> r.start));
        return list;
    }

    // ---- type 0x00: user check and setup file -----------------------------------------------

    private void serveInit(DataInputStream in, OutputStream out) throws IOException {
        boolean authenticated = false;
        byte[] request = new byte[4];
        while (true) {
            in.readFully(request);
            if (request[0] == 0x10) {
                String user = readText(in, 128), password = readText(in, 128);
                authenticated = password.equals(readSetup().passwords.get(user));
                log("login " + user + (authenticated ? " accepted" : " refused"));
                out.write(new byte[] {0x10, (byte) (authenticated ? 1 : 0), 0, 0});
            } else if (request[0] == 0x11 && authenticated) {
                byte[] file = readSetup().bytes;
                int[] sum = {255, 255, 255, 255};
                for (int i = 0; i < file.length; i++) {
                    sum[i % 4] = (sum[i % 4] + (file[i] & 0xff)) & 0xff;
                }
                ByteBuffer b = le(4 + file.length + 4).putInt(file.length).put(file);
                for (int lane : sum) {
                    b.put((byte) ~lane);
                }
                out.write(b.array());
                log("setup file sent, " + file.length + " bytes");
            } else {
                return;
            }
        }
    }

    private static String readText(DataInputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        in.readFully(b);
        int n = 0;
        while (n < len && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    // ---- type 0x20: which days of a span have recordings -------------------------------------

    private void servePlayDay(DataInputStream in, OutputStream out) throws IOException {
        byte[] request = new byte[16];
        in.readFully(request);
        ByteBuffer r = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate first = LocalDate.of(r.getShort(0) & 0xffff, request[2], request[3]);
        LocalDate end = LocalDate.of(r.getShort(8) & 0xffff, request[10], request[11]);
        ZoneId zone = readZone();
        Setup setup = readSetup();
        List<Recording> recordings = readRecordings(zone);

        // One day mask per device, in setup channel order: bit b is the day first + b.
        ByteBuffer b = le(16 + 4 + 4 * setup.devices.size()).put(request).putInt(setup.devices.size());
        for (Device d : setup.devices) {
            int mask = 0;
            for (int day = 0; day < 32 && first.plusDays(day).isBefore(end); day++) {
                Instant dayStart = first.plusDays(day).atStartOfDay(zone).toInstant();
                Instant dayEnd = first.plusDays(day + 1).atStartOfDay(zone).toInstant();
                for (Recording rec : recordings) {
                    if (rec.exCh == d.exCh && rec.start.isBefore(dayEnd) && rec.end.isAfter(dayStart)) {
                        mask |= 1 << day;
                    }
                }
            }
            b.putInt(mask);
        }
        out.write(b.array());
        log("recording days from " + first + " to " + end);
    }

    // ---- type 0x21: a day's recorded ranges and its DST info ---------------------------------

    private void servePlayTime(DataInputStream in, OutputStream out) throws IOException {
        byte[] request = new byte[32];
        in.readFully(request);
        ByteBuffer r = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate day = LocalDate.of(r.getShort(0) & 0xffff, request[2], request[3]);
        long spanStart = r.getInt(8) & 0xffffffffL, spanEnd = r.getInt(12) & 0xffffffffL;
        ZoneId zone = readZone();
        ZoneRules rules = zone.getRules();
        Setup setup = readSetup();
        List<Recording> recordings = readRecordings(zone);

        Instant dayStart = day.atStartOfDay(zone).toInstant();
        Instant dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant();
        ZoneOffsetTransition change = rules.nextTransition(dayStart);
        long changeSec = change != null && change.getInstant().isBefore(dayEnd)
                ? ChronoUnit.SECONDS.between(dayStart, change.getInstant()) : 0;
        short bias = (short) (-rules.getStandardOffset(dayStart).getTotalSeconds() / 60);
        ByteBuffer b = le(12).putShort(bias).putShort(bias)
                .putShort((short) -rules.getDaylightSavings(dayStart).toMinutes())
                .putShort((short) -rules.getDaylightSavings(dayEnd.minusSeconds(1)).toMinutes())
                .putInt((int) changeSec);
        out.write(b.array());

        long base = dayStart.getEpochSecond() - 3 * 3600;
        for (int id = 0; id < setup.devices.size() && id < 128; id++) {
            if ((request[16 + id / 8] & (1 << (7 - id % 8))) == 0) {
                continue;
            }
            ByteArrayOutputStream ranges = new ByteArrayOutputStream();
            int count = 0;
            for (Recording rec : recordings) {
                long s = Math.max(rec.start.getEpochSecond() - base, spanStart);
                long e = Math.min(rec.end.getEpochSecond() - base, spanEnd);
                if (rec.exCh == setup.devices.get(id).exCh && s < e) {
                    ranges.write(le(8).putInt((int) s).putInt((int) e).array());
                    count++;
                }
            }
            out.write(le(16).putInt(id).putInt(count).putLong(base).array());
            out.write(ranges.toByteArray());
        }
        log("recordings of " + day);
    }

    // ---- type 0x40: PTZ session ---------------------------------------------------------------

    private void servePTZ(byte[] command, DataInputStream in, OutputStream out) throws IOException {
        int id = command[2] & 0xff;
        List<Device> devices = readSetup().devices;
        Device d = id < devices.size() ? devices.get(id) : null;
        boolean accepted = d != null && PTZ_TYPES.contains(d.type);
        log("PTZ session for setup channel " + id + (accepted ? " accepted" : " refused"));
        out.write(le(4).put((byte) 0x40).put((byte) (accepted ? 1 : 0))
                .putShort((short) (accepted ? d.presetCount : 0)).array());
        byte[] c = new byte[4];
        while (accepted) {
            in.readFully(c);
            int action = c[2], value = c[3] & 0xff;
            if (action == PTZ_FINISH) {
                log("PTZ session for " + d.title + " ended");
                return;
            }
            int[] s = mPTZState.computeIfAbsent(id, k -> new int[4]);
            synchronized (s) {
                switch (action) {
                    case PTZ_PAN_LEFT: s[0] -= value; break;
                    case PTZ_PAN_RIGHT: s[0] += value; break;
                    case PTZ_TILT_UP: s[1] += value; break;
                    case PTZ_TILT_DOWN: s[1] -= value; break;
                    case PTZ_ZOOM_IN: s[2] += value; break;
                    case PTZ_ZOOM_OUT: s[2] -= value; break;
                    case PTZ_PRESET_GO: if (value >= 1 && value <= d.presetCount) s[3] = value; break;
                    default: break;
                }
                log("PTZ " + d.title + (action == PTZ_STOP ? " stop" : "") + ": pan " + s[0] + ", tilt " + s[1]
                        + ", zoom " + s[2] + ", preset " + s[3]);
            }
        }
    }
}
