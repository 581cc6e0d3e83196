/*
 * Shows a calendar dialog for choosing a day, marking the days of the shown month that the server
 * reports in a bitmask reply. onCreate highlights the default date and requests marks for its
 * month. Each forward or back page change requests marks for the newly shown month on a background
 * socket thread, and the result is applied back on the UI thread. Day clicks and setDate share
 * mCalendarDate, which the confirm button hands to the listener before dismissing. mCalendarView
 * is only assigned in onCreate, so setDate and the reply handler rely on onCreate having run
 * first.
 */
package com.velrotec.androidvms;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.applandeo.materialcalendarview.CalendarView;
import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.exceptions.OutOfDateRangeException;
import com.velrotec.androidvms.common.VMSSettings;
import com.velrotec.androidvms.lib.CFSocket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VMSDatePickerDialog extends Dialog {

    private Calendar mCalendarDate;
    private Context mContext;
    private OnDatePickerListener mListener;
    /**
     * Event count applied last time; lets an empty reply skip setEvents when nothing was marked,
     * yet still clear old marks when the previous month had some.
     */
    private int mOldEventCount = 0;
    private CalendarView mCalendarView;

    public interface OnDatePickerListener {
        void onDatePicked(Calendar date);
    }

    /**
     * defaultDate is what the listener receives if the user confirms without clicking a day.
     */
    VMSDatePickerDialog(Context context, OnDatePickerListener listener, Calendar defaultDate) {
        super(context);
        mContext = context;
        mListener = listener;
        mCalendarDate = defaultDate;
    }

    /**
     * Replaces any earlier highlight with just this day; an out-of-range date is only printed, and
     * the highlight is still applied.
     */
    private void setDate(Calendar calendar) {
        mCalendarDate = calendar;
        try {
            mCalendarView.setDate(mCalendarDate);
        } catch (OutOfDateRangeException e) {
            e.printStackTrace();
        }
        List<Calendar> selected = new ArrayList<>();
        selected.add(mCalendarDate);
        mCalendarView.setHighlightedDays(selected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vms_date_picker);
        mCalendarView = (CalendarView)findViewById(R.id.calendarView);
        mCalendarView.setOnDayClickListener(eventDay -> {
            Calendar calendar = eventDay.getCalendar();
            setDate(calendar);
        });
        mCalendarView.setOnForwardPageChangeListener(() -> {
            prepareDateInfo(mCalendarView.getCurrentPageDate());
        });
        mCalendarView.setOnPreviousPageChangeListener(() -> {
            prepareDateInfo(mCalendarView.getCurrentPageDate());
        });

        Button btn_confirm = (Button)findViewById(R.id.button_date_confirm);
        btn_confirm.setOnClickListener(view -> {
            mListener.onDatePicked(mCalendarDate);
            dismiss();
        });
        // Must follow the findViewById above, since both calls use mCalendarView.
        setDate(mCalendarDate);
        prepareDateInfo(mCalendarDate);
    }

    private void prepareDateInfo(Calendar calendar) {
        // Socket I/O runs off the UI thread. Each page change starts its own thread, so replies
        // from quick paging can finish in any order; only the shown month's reply is applied.
        new Thread(() -> {
            prepareDateInfoInThread(calendar);
        }).start();
     }

    private void prepareDateInfoInThread(Calendar calendar) {
        // Exchange order: play-day command with the user id, then the month request, then a reply
        // into cmd, a 32-bit row count, and that many 32-bit day masks; the socket is closed on
        // exit, and any failure is printed with no marks applied.
        try (CFSocket sock = new CFSocket(VMSSettings.getInstance().addressIP,VMSSettings.getInstance().port)) {
            sock.write(new RemoteCommCommand(RemoteCommCommand.kTYPE_PLAY_DAY,(byte)VMSSettings.getInstance().setupUserId));
            Calendar startOfMonth = Calendar.getInstance();
            // Keeps year and month from the page and forces day 1, so a page date on day 17
            // becomes day 1 of that month; time of day comes from now.
            startOfMonth.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1);
            RemoteCommPlayDay cmd = new RemoteCommPlayDay(startOfMonth);
            sock.write(cmd);
            sock.read(cmd);
            RemoteCommUInt32 row = new RemoteCommUInt32(0);
            sock.read(row);
            long rows = row.getValue();
            List<EventDay> events = new ArrayList<>();
            RemoteCommUInt32 dayBits = new RemoteCommUInt32(0);
            for(int i=0;i<rows;i++) {
                sock.read(dayBits);
                long bits = dayBits.getValue();
                // each set bit marks a day of the month (offset from the 1st) that has recordings
                for(int b=0; b <=30;b++) {
                    // Bits 0 to 30 are tested, one per possible day; bits = 5 (binary 101) marks
                    // days 1 and 3.
                    if((bits & (1 << b)) > 0) {
                        Calendar markedDay = Calendar.getInstance();
                        // Day-of-month is 1 + b; for b past the month's last day the default
                        // lenient Calendar rolls over into the next month.
                        markedDay.set(startOfMonth.get(Calendar.YEAR), startOfMonth.get(Calendar.MONTH), startOfMonth.get(Calendar.DATE) + b);
                        events.add(new EventDay(markedDay,R.drawable.record));
                    }
                }
            }
            ((AppCompatActivity) mContext).runOnUiThread(() -> {
                // A reply for a month that is no longer shown comes too late and is dropped.
                Calendar page = mCalendarView.getCurrentPageDate();
                if (page.get(Calendar.YEAR) != startOfMonth.get(Calendar.YEAR)
                        || page.get(Calendar.MONTH) != startOfMonth.get(Calendar.MONTH)) return;
                if(events.size() > 0 || mOldEventCount > 0) {
                    mCalendarView.setEvents(events);
                }
                mOldEventCount = events.size();
            });
        } catch (Exception ex) {
           ex.printStackTrace();
        }
    }
}
