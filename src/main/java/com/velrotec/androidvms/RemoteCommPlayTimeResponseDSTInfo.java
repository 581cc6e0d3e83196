/*
 * Reads a 12-byte reply: four signed 16-bit minute biases at offsets 0-6 and an unsigned 32-bit
 * time at offset 8, cast to int so values above Integer.MAX_VALUE turn negative.
 */
package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommPlayTimeResponseDSTInfo extends CFStruct {
    public RemoteCommPlayTimeResponseDSTInfo() {
        _len = 4 * 3;
        _data = new byte[_len];
    }

    public int getBiasMinStart() { return getInt16(0); }
    public int getBiasMinEnd() { return getInt16(2); }
    public int getBiasDstMinStart() { return getInt16(4); }
    public int getBiasDstMinEnd() { return getInt16(6); }

    public int getTimeSec() { return (int)getUInt32(8); }
};
