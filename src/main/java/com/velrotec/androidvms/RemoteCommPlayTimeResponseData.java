/*
 * Reads an 8-byte reply with two unsigned 32-bit second values at offsets 0 and 4, narrowed to
 * int.
 */
package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommPlayTimeResponseData extends CFStruct {
    public RemoteCommPlayTimeResponseData() {
        _len = 8 * 1;
        _data = new byte[_len];
    }

    public int getVideoTimeSecond0() { return (int)getUInt32(0); }
    public int getVideoTimeSecond1() { return (int)getUInt32(4); }
};
