/*
 * Base for fixed-size binary records: a subclass sets _len and allocates _data, and the protected
 * getters and setters read or write little-endian integers at byte offsets, lowest byte first.
 */
package com.velrotec.androidvms.lib;

abstract public class CFStruct
{
    // field of structure

    protected byte[] _data = null;           // pointer to data buffer
    protected int	_len;            	// size of data buffer

    public byte[] getBytes()	{return _data;}
    public int getLength()		{return _len;}

    // get byte-field
    //     : unsigned int
    protected short getUInt8(int offset) {
        // Java bytes are signed, so adding 256 maps -1 to 255; the result is 0 to 255.
        int val = (_data[offset] < 0) ? 256+_data[offset] : _data[offset];
        return (short)val;
    }

    //     : unsigned int
    protected void setUInt8(short val, int offset)
    { _data[offset] = (byte)(val & 0x000000ff); }


    //     : short
    protected short getInt16(int offset)
    {
        short result = 0;
        for (int i = 0; i < 2; i++)
        {
            int val = (_data[offset + i] < 0) ? 256 + _data[offset + i] : _data[offset + i];
            // Bytes 0x34, 0x12 give 0x1234; the compound assignment narrows to short, so 0xFF,
            // 0xFF gives -1.
            result |= (val << (i * 8));
        }
        return result;
    }
    protected void setInt16(short val, int offset)
    {
        _data[offset+0] =	(byte)(0x000000ff & (val));
        _data[offset+1] =	(byte)((0x0000ff00 & (val)) >> 8);
    }

    //     : unsigned int
    protected int getUInt16(int offset)
    {
        // Same assembly as getInt16 but kept in an int, so 0xFF, 0xFF gives 65535.
        int result = 0;
        for (int i = 0; i < 2; i++)
        {
            int val = (_data[offset + i] < 0) ? 256 + _data[offset + i] : _data[offset + i];
            result |= (val << (i * 8));
        }
        return result;
    }
    protected void setUInt16(int val, int offset)
    {
        _data[offset+0] =	(byte)(0x000000ff & (val));
        _data[offset+1] =	(byte)((0x0000ff00 & (val)) >> 8);
    }

    //     : unsigned long

    protected long getUInt32(int offset)
    {
        long result = 0;
        for (int i = 0; i < 4; i++)
        {
            int val = (_data[offset + i] < 0) ? 256 + _data[offset + i] : _data[offset + i];
            // Widening to long before the shift keeps byte 3 from making the value negative, so
            // the result is 0 to 4294967295.
            result |= ((long)val << (i * 8));
        }
        return result;
    }
    protected void setUInt32(long val, int offset)
    {
        // Only the low 32 bits of val are stored.
        _data[offset+0] =	(byte)(0x000000ff & (val));
        _data[offset+1] =	(byte)((0x0000ff00 & (val)) >> 8);
        _data[offset+2] =	(byte)((0x00ff0000 & (val)) >> 16);
        _data[offset+3] =	(byte)((0xff000000 & (val)) >> 24);
    }

    protected void setUInt64(long nval, int offset)
    {
        _data[offset+0] =	(byte)(0x00000000000000ffL & nval);
        _data[offset+1] =	(byte)((0x000000000000ff00L & nval) >> 8);
        _data[offset+2] =	(byte)((0x0000000000ff0000L & nval) >> 16);
        _data[offset+3] =	(byte)((0x00000000ff000000L & nval) >> 24);
        _data[offset+4] =	(byte)((0x000000ff00000000L & nval) >> 32);
        _data[offset+5] =	(byte)((0x0000ff0000000000L & nval) >> 40);
        _data[offset+6] =	(byte)((0x00ff000000000000L & nval) >> 48);
        _data[offset+7] =	(byte)((0xff00000000000000L & nval) >> 56);
    }

    //     : unsigned long
    protected long getUInt64(int offset)
    {
        long result = 0;
        for (int i = 0; i < 8; i++)
        {
            // All 64 bits are used, so a top byte of 0x80 or more yields a negative long.
            int val = (_data[offset + i] < 0) ? 256 + _data[offset + i] : _data[offset + i];
            result |= ((long)val << (i * 8));
        }
        return result;
    }

}
