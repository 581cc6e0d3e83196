/*
 * Holds one unsigned 32-bit value in a four-byte CFStruct buffer, stored and read at offset 0.
 */
package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommUInt32 extends CFStruct
{
    public RemoteCommUInt32(long value)
    {
        _len = 4;
        _data = new byte[_len];
        setUInt32(value, 0);
    }
    
    public long getValue()
    {
        return getUInt32(0);
    }
};
