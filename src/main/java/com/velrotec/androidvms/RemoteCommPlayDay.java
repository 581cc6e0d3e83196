package com.velrotec.androidvms;

import com.velrotec.androidvms.lib.CFStruct;

import java.util.Calendar;

/**
 * 16-byte request covering the month of the given day, as two 8-byte time records: start, then
 * end.
 */
class RemoteCommPlayDay extends CFStruct {
    RemoteCommPlayDay(Calendar day) {
        _len = 16;
        _data = new byte[_len];

//        byte[0] year (2byte-4digit) 0
//        byte[1] month 2
//        byte[2] day 3
//        byte[3] hour 4
//        byte[4] min 5
//        byte[5] sec 6
//        byte[6] reserved 7

//        byte[7] endYear (2byte-4digit) 8
//        byte[8] endMonth 10
//        byte[9] endDay 11
//        byte[10] endHour 12
//        byte[11] endMin 13
//        byte[12] endSec 14
//        byte[13] reserved 15


        int year = day.get(Calendar.YEAR);
        int mon = day.get(Calendar.MONTH);

        Calendar cal1 = Calendar.getInstance();
        // Always starts at day 1 of the month.
        cal1.set(year, mon, 1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(cal1.getTime());
        // The end is 31 days after the 1st. A 30-day month ends on the 2nd of the next month; a
        // 31-day month ends on the 1st.
        cal2.add(Calendar.DATE, 31);

        int endYear = cal2.get(Calendar.YEAR);
        int endMon = cal2.get(Calendar.MONTH);
        int endDay = cal2.get(Calendar.DAY_OF_MONTH);

        setUInt16(year, 0);
        // Months go on the wire as 1-12.
        setUInt8((short)(mon+1), 2);
        setUInt8((short)1, 3);
        setUInt8((short)0, 4);
        setUInt8((short)0, 5);
        setUInt8((short)0, 6);
        setUInt8((short)255, 7);

        setUInt16(endYear, 8);
        setUInt8((short)(endMon+1), 10);
        setUInt8((short)endDay, 11);
        setUInt8((short)0, 12);
        setUInt8((short)0, 13);
        setUInt8((short)0, 14);
        setUInt8((short)255, 15);
    }
};
