/*
 * Reads a 24-byte little-endian frame header: 32-bit sizes at offsets 0 and 4, a 64-bit timestamp
 * at 8, a 16-bit millisecond field at 16, then six single-byte fields at 18 to 23. The caller
 * fills getBytes(), e.g. through CFSocket.read.
 */
package com.velrotec.androidvms.common;

import com.velrotec.androidvms.lib.CFStruct;

public class VideoFrameHeader extends CFStruct {

    public VideoFrameHeader() {
        _len = 24;
        _data = new byte[_len];
    }

    public long getPreviousGOPSize() {
        return getUInt32(0);
    }

    public long getFrameDataSize() {
        return getUInt32(4);
    }

    public long getTimestamp() {
        return getUInt64(8);
    }

    public int getMillisecond() {
        return getUInt16(16);
    }

    public short getEventInfo() {
        return getUInt8(18);
    }

    public short getFrameType() {
        return getUInt8(19);
    }

    public short getMediaCodec() {
        return getUInt8(20);
    }

    public short getMediaInfo() {
        return getUInt8(21);
    }

    public short getSignalSlowNetwork() {
        return getUInt8(22);
    }

    public short getLiveStatusInfo() {
        return getUInt8(23);
    }
}
