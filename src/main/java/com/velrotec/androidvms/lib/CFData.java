/*
 * A growable byte buffer that tracks how many of its bytes hold data, plus one opaque int tag;
 * capacity grows in 256-byte steps and never shrinks.
 */
package com.velrotec.androidvms.lib;

// adjustable size data

public class CFData
{
    private byte[] _buf = null;           // pointer to data buffer
    private int     _bufSize = 0;          // size of data buffer
    private int     _dataLength = 0;       // length of data
    private int     _bufSizeUnit = 0x100;  // memory is controlled in this unit
    private int     _dataInfo = 0; //user data


    public byte[] getBytes()	{return _buf;}
    public int getDataLength()	{return _dataLength;}
    public void setDataLength(int len)	{_dataLength = len;}
    public int getDataInfo()	{return _dataInfo;}
    public void setDataInfo(int dataInfo)	{_dataInfo = dataInfo;}

    /**
     * Rounds size up to a multiple of 256, e.g. 300 gives 512 bytes; old contents are discarded.
     */
    public void allocate(int size)
    {
        int nUnit = size/_bufSizeUnit;
        if(size % _bufSizeUnit != 0)
            nUnit += 1;
        _buf = new byte[nUnit*_bufSizeUnit];
        _bufSize = nUnit*_bufSizeUnit;
    }

    /**
     * Grows only when size exceeds capacity. copy=true means the caller will overwrite, so old
     * data is not kept; copy=false saves and restores the first _dataLength bytes.
     */
    public void adjust(int size, boolean copy)
    {
        if (size > _bufSize)
        {
            byte[] buf = null;
            if (_dataLength > 0 && !copy)
            {
                buf = new byte[_dataLength];
                System.arraycopy(_buf, 0, buf, 0, _dataLength);
            }
            allocate(size);
            if (_dataLength > 0 && !copy)
                System.arraycopy(buf, 0, _buf, 0, _dataLength);
        }
    }

    // set a new data
    public void copy(byte[] buf, int len)
    {
        // A len of 0 or less leaves the old data and length untouched, unlike copy(CFData), which
        // resets the length to 0.
        if (len > 0)
        {
            adjust(len, true);

            System.arraycopy(buf, 0, _buf, 0, len);
            _dataLength = len;
        }
    }

    // set a new data
    public void copy(CFData data)
    {
        byte[] buf = data.getBytes();
        int len = data.getDataLength();
        if (len > 0)
            copy(buf, len);
        else
            _dataLength = 0;

        _dataInfo = data.getDataInfo();
    }

    public void append(byte[] buf, int len)
    {
        if (len > 0)
        {
            // Keeps old data while growing: appending 10 bytes to 250 reallocates to 512 and keeps
            // all 250.
            adjust(_dataLength+len, false);

            System.arraycopy(buf, 0, _buf, _dataLength, len);
            _dataLength += len;
        }
    }

}
