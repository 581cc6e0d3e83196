/*
 * Holds one shared set of server settings. read() turns a UTF-16 key=value file into camera
 * devices, channel groups and user names, then sorts the devices by channel, numbers them from 0,
 * and has each group translate its channels through that numbering. isAddressAvailable and
 * resetTimestamp form a separate 10-second check keyed on address and port. read() empties and
 * refills the public lists in place, so holders of those lists see the new content.
 */
package com.velrotec.androidvms.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VMSSettings {
    /**
     * Created at class load; getInstance() returns this object, and DeviceGroup.prepareChannels
     * looks devices up through it.
     */
    private static VMSSettings instance = new VMSSettings();

    public String title;
    public String addressIP;
    public String addressNominal;
    public int port;
    /**
     * Index of the matching ADD_USER line among all ADD_USER lines, from 0, or -1 when read()
     * finds no match.
     */
    public int setupUserId;
    public List<IPDevice> _devices = new ArrayList<>();
    public List<DeviceGroup> _groups = new ArrayList<>();
    public List<String> _users = new ArrayList<>();

    private VMSSettings() {
        System.out.println("call EagerInitialization constructor.");
    }

    public static VMSSettings getInstance() {
        return instance;
    }


    private Timestamp timeStamp;

    /**
     * True only when address and port match the stored ones and resetTimestamp ran under 10 000 ms
     * ago; a hit restarts that window. Before any resetTimestamp it returns false. addressNominal
     * must not be null.
     */
    public boolean isAddressAvailable(String addressNominal, int port) {
        if (addressNominal.equals(this.addressNominal) && port == this.port
                && timeStamp != null) {

            Timestamp now = new Timestamp(System.currentTimeMillis());
            if (now.getTime() - timeStamp.getTime() < 10 * 1000) {
                resetTimestamp();
                return true;
            }
        }
        return false;
    }

    public void resetTimestamp() {
        timeStamp = new Timestamp(System.currentTimeMillis());
    }

    /**
     * exChId is the channel number from the file; setupChId stays -1 until read() sets it to the
     * device's 0-based position after sorting.
     */
    public class IPDevice {
        public String title;
        public int setupChId;
        public int exChId;
        public boolean isPTZ;

        public IPDevice(String title, int exCh, boolean isPTZ) {
            super();
            this.title = title;
            this.setupChId = -1;
            this.exChId = exCh;
            this.isPTZ = isPTZ;
        }
    }

    public class DeviceGroup {
        public String title;
        public List<Integer> exChIds = new ArrayList<>();
        public List<Integer> setupChIds = new ArrayList<>();

        /**
         * channels is a comma-separated list of integers; -1 entries are dropped, and a
         * non-integer token throws NumberFormatException, which read() catches, ending the read
         * there.
         */
        public DeviceGroup(String title, String channels) {
            super();
            this.title = title;

            String[] chs = channels.split(",");
            for (String lch : chs) {
                int ch = Integer.parseInt(lch);
                if (ch != -1) exChIds.add(ch);
            }
        }

        /**
         * For each exChId, appends the setupChId of the first device with that channel, skipping
         * channels with no device; e.g. exChIds [7, 3] with sorted devices 3, 5, 7 gives [2, 0].
         * Device numbering must already be done.
         */
        public void prepareChannels() {
            for (int exCh : exChIds) {
                for (IPDevice dev : VMSSettings.getInstance()._devices) {
                    if (dev.exChId == exCh) {
                        setupChIds.add(dev.setupChId);
                        break;
                    }
                }
            }
        }

        /**
         * For exChIds [3, 7] this gives "#3, #7"; the trailing ", " is cut off.
         */
        public String desc() {
            StringBuffer buffer = new StringBuffer();
            for (int exCh : exChIds) {
                buffer.append("#");
                buffer.append(exCh);
                buffer.append(", ");
            }
            // A group with no channels has nothing to list.
            return buffer.length() == 0 ? "" : buffer.substring(0, buffer.length() - 2);
        }

    }

    /**
     * A null user throws on the first ADD_USER line, and the catch below turns that into an early
     * end of reading.
     */
    public void read(File file, String user) {
        _devices.removeAll(_devices);
        _groups.removeAll(_groups);
        _users.removeAll(_users);

        boolean isComment = false;
        String line;
        String title;
        int exCh;
        String exDeviceType;
        String exGroupChannels;

        int userId = 0;
        setupUserId = -1;

        // Any exception stops reading, but the entries gathered so far are still sorted and
        // numbered below.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16"))) {

            // do reading, usually loop until end of file reading
            while ((line = reader.readLine()) != null) {
                String fileLine = line.replaceAll("\n", "").replaceAll("\r", "");
                if (fileLine.isEmpty()) continue;
                String prefix = fileLine.substring(0, 1);
                if (prefix.equals("#")) {
                    if (fileLine.length() >= 2 && fileLine.substring(fileLine.length() - 2).equals("*/")) {
                        isComment = false;
                    }
                    continue;
                }

                //check for comments
                String trimmed = fileLine.trim();
                if (trimmed.length() >= 2 && trimmed.substring(0, 2).equals("/*"))
                    isComment = true;

                if (isComment) {
                    if (trimmed.length() >= 2 && trimmed.substring(trimmed.length() - 2).equals("*/"))
                        isComment = false;
                    continue;
                }

                //divide 'key = value'
                int charIdx = trimmed.indexOf("=");
                if (charIdx == -1) continue;

                String key = trimmed.substring(0, charIdx).trim();
                String value = trimmed.substring(charIdx + 1).trim();
                // Fields are split on ":", so "ADD_GROUP = Lobby:x:1,2" gives [Lobby, x, 1,2]; a
                // line with too few fields for its key is ignored.
                String[] values = value.split(":");


                //ADD_IPDEVICE
                if (key.equals("ADD_IPDEVICE") && values.length >= 18) {
                    title = values[17].trim();
                    exCh = Integer.parseInt(values[0].trim());
                    exDeviceType = values[15].trim();

                    // Only these three type strings count as PTZ.
                    boolean isPTZ = exDeviceType.equals("ONVIF_0") || exDeviceType.equals("TRUEN_0") || exDeviceType.equals("HIKVISION_0");
                    IPDevice device = new IPDevice(title, exCh, isPTZ);
                    _devices.add(device);
                }
                //ADD_GROUP
                if (key.equals("ADD_GROUP") && values.length >= 3) {
                    title = values[0].trim();
                    exGroupChannels = values[2].trim();
                    DeviceGroup group = new DeviceGroup(title, exGroupChannels);
                    _groups.add(group);
                }

                //ADD_USER
                if (key.equals("ADD_USER") && values.length >= 1) {
                    title = values[0].trim();
                    _users.add(title);
                    // userId counts every ADD_USER line, so users A, B, C with user B give
                    // setupUserId 1; if a name repeats, the last match wins.
                    if (user.equals(title)) setupUserId = userId;
                    userId++;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //sort by channel
        _devices.sort(new Comparator<IPDevice>() {
            @Override
            public int compare(IPDevice o1, IPDevice o2) {
                if (o1.exChId == o2.exChId) return 0;
                return o1.exChId > o2.exChId ? 1 : -1;
            }
        });

        //re-init setupChId
        int setupCh = 0;
        // Channels 5, 2, 9 in file order end up with setupChIds 1, 0, 2.
        for (int i = 0; i < _devices.size(); i++) {
            _devices.get(i).setupChId = setupCh;
            setupCh++;
        }

        //group
        for (DeviceGroup group : _groups) {
            group.prepareChannels();
        }

    }

}
