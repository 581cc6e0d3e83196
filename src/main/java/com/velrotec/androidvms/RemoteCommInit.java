/*
 * Four-byte init request: the command code at offset 0, an 8-bit value at 1 and a 16-bit value at
 * offsets 2-3, all accessed through CFStruct. The constructor sets only byte 0, so the rest stays
 * zero until the setters run.
 */
package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommInit extends CFStruct {
    public static final byte kRequestIdPwCheck = 0x10;
    public static final byte kRequestSetupFile = 0x11;
    public static final byte kRequestVideoInfo = 0x12;
    public static final byte kRequestTimeZoneInfo = 0x13;


    public RemoteCommInit(byte cmdType) {
        _len = 4;
        _data = new byte[_len];
        _data[0] = cmdType;
    }

    public void setCmd(short cmdType) {
        setUInt8(cmdType, 0);
    }
    public short getCmd() {
        return getUInt8(0);
    }

    public void setData8(short data) {
        setUInt8(data, 1);
    }
    public short getData8() {
        return getUInt8(1);
    }

    public void setData16(int data) {
        setUInt16(data, 2);
    }
    public int getData16() {
        return getUInt16(2);
    }
}
