/*
 * Builds a four-byte command for the remote server in CFStruct's _data buffer. The constants are
 * command type codes grouped by high nibble: 0x0_ init, 0x1_ live, 0x2_ play day, time and fps,
 * 0x3_ play frame, video and preview, and 0x40 PTZ. The setters and getters read and write the
 * same four bytes as unsigned 8-bit values.
 */
package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommCommand extends CFStruct {
    public static final byte kTYPE_INIT = 0x00;
    public static final byte kTYPE_LIVE_SYNC = 0x10;
    public static final byte kTYPE_LIVE_VIDEO = 0x11;
    public static final byte kTYPE_PLAY_DAY = 0x20;
    public static final byte kTYPE_PLAY_TIME = 0x21;
    public static final byte kTYPE_PLAY_FPS = 0x22;
    public static final byte kTYPE_PLAY_FRAME = 0x30;
    public static final byte kTYPE_PLAY_VIDEO = 0x31;
    public static final byte kTYPE_PLAY_PREVIEW = 0x32;
    public static final byte kTYPE_PTZ = 0x40;


    // Byte[0] - Command type
    // Byte[1] - User id index
    // Byte[2] - Data A
    // Byte[3] - Data B
    public RemoteCommCommand(byte cmdType, byte userIdIdx) {
        _len = 4;
        _data = new byte[_len];
        _data[0] = cmdType;
        _data[1] = userIdIdx;
        _data[2] = 0;
        _data[3] = 0;
    }
    /**
     * Same layout, but with both data bytes given instead of zero.
     */
    public RemoteCommCommand(byte cmdType, byte userIdIdx, byte dataA, byte dataB) {
        _len = 4;
        _data = new byte[_len];
        _data[0] = cmdType;
        _data[1] = userIdIdx;
        _data[2] = dataA;
        _data[3] = dataB;
    }


    public void setCmdType(byte cmdType) {
        setUInt8((short)cmdType, 0);
    }
    public byte getCmdType() {
        // getUInt8 yields 0-255, and the byte cast turns 128-255 back into negative values,
        // matching the signed byte constants.
        return (byte)getUInt8(0);
    }

    public void setUserIdIdx(short userIdIdx) {
        setUInt8(userIdIdx, 1);
    }
    public short getUserIdIdx() {
        return getUInt8(1);
    }

    public void setDataA(short dataA) {
        setUInt8(dataA, 2);
    }
    public short getDataA() {
        return getUInt8(2);
    }

    public void setDataB(short dataB) {
        setUInt8(dataB, 3);
    }
    public short getDataB() {
        return getUInt8(3);
    }
};
