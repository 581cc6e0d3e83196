/*
 * Reads a 16-byte reply header: a 32-bit channel id and range count at offsets 0 and 4, both
 * narrowed to int, and a 64-bit base time at offset 8.
 */
package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommPlayTimeResponseHeader extends CFStruct {
    public RemoteCommPlayTimeResponseHeader() {
        _len = 8 * 2;
        _data = new byte[_len];
    }

    public int getSetupChId() { return (int)getUInt32(0); }
    public int getTimeRangeCount() { return (int)getUInt32(4); }
    public long getTimeVideoBase() { return getUInt64(8); }
};
