/*
 * Packs a 32-byte play-time request: date and time in bytes 0-7, timeRangeStart and timeRangeEnd
 * as 32-bit values at offsets 8 and 12, and a channel bitmap in bytes 16-31. mon is written
 * exactly as passed, with no offset.
 */
package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

public class RemoteCommPlayTime extends CFStruct {

    public RemoteCommPlayTime(int year, int mon, int day, int hour, int min, int sec,
                              int timeRangeStart, int timeRangeEnd,
                              int[] setupChIds) {
        _len = 4 * 8;
        _data = new byte[_len];

        //			byte[0] year (2byte-4digit) 0
        //			byte[1] month 2
        //			byte[2] day 3
        //			byte[3] hour 4
        //			byte[4] min 5
        //			byte[5] sec 6
        //			byte[6] reserved 7
        setUInt16(year, 0);
        setUInt8((short)mon, 2);
        setUInt8((short)day, 3);
        setUInt8((short)hour, 4);
        setUInt8((short)min, 5);
        setUInt8((short)sec, 6);
        setUInt8((short)255, 7);

        //			tInt32 timeRangeStart;
        //			tInt32 timeRangeEnd;
        setUInt32(timeRangeStart, 8);
        setUInt32(timeRangeEnd, 12);

        // Channels
        for (int setupChId : setupChIds) {
            // One bit per channel, most significant bit first: setupChId 10 sets 0x20 in byte 17;
            // ids 0-127 fit, repeats are harmless, and 128 or more indexes past the array and
            // throws.
            int index = setupChId / 8;
            int offset = setupChId % 8;
            _data[16 + index] |= 1 << (8-1-offset);
        }
    }
};
