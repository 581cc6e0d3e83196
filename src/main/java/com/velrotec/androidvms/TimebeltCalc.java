/*
 * Maps seconds on a day-long time belt to horizontal pixel positions and back, and turns DST bias
 * data from the server into clock times for labels. init fixes the span as 24 hours plus margin
 * hours before and after the day. reset takes the drawing rectangle and caches pixel-per-second
 * ratios through preprocess, and applyScale, setScale and applyPan then change the zoom and the
 * centre second. x, w and sec use the zoomed ratio around the centre second, while totalX, totalW
 * and totalSec spread the whole span over the width without zoom. The cached ratios stay zero
 * until reset runs, so x returns 0 for every second before then.
 */
package com.velrotec.androidvms;

import android.graphics.RectF;
import android.util.Log;

public class TimebeltCalc {
    DSTInfo mDST;

    /**
     * Splits a second count into hour, minute and second; for example 3725 gives 1:02:05, and
     * 86400, which the callers' range checks let through, gives hour 24, wrapped to 0:00:00.
     */
    class DSTResponse {
        boolean shouldDisplay;
        int hour, minute, second;

        DSTResponse(boolean shouldDisplay, int total_sec) {
            this.shouldDisplay = shouldDisplay;
            hour = total_sec / 3600;
            minute = (total_sec - hour * 3600) / 60;
            if (hour == 24) {
                hour = 0; // 24:00:00 wraps to 00:00:00
            }
            second = total_sec % 60;
        }
    }

    /**
     * Holds the standard and DST biases for the start and end of the shown day in seconds, plus
     * the second at which DST changes; all start at 0, meaning no DST, until setInfo runs.
     */
    class DSTInfo {
        boolean isDST, hasDSTChanged;
        int changeTimeSec;

        int extraSecondsStart, extraSecondsEnd;

        int biasSecStart, biasSecEnd, biasDstSecStart, biasDstSecEnd;

        DSTInfo(int extraSecondsStart, int extraSecondsEnd) {
            this.extraSecondsStart = extraSecondsStart;
            this.extraSecondsEnd = extraSecondsEnd;
        }

        void setInfo(RemoteCommPlayTimeResponseDSTInfo info) {
            biasSecStart = info.getBiasMinStart() * 60;
            biasSecEnd = info.getBiasMinEnd() * 60;
            biasDstSecStart = info.getBiasDstMinStart() * 60;
            biasDstSecEnd = info.getBiasDstMinEnd() * 60;

            // DST counts as active when either DST bias is nonzero, and as changing during the day
            // only when the two differ, for example 0 at the start and 3600 at the end.
            isDST = (biasDstSecStart != 0 || biasDstSecEnd != 0);
            hasDSTChanged = isDST && (biasDstSecStart != biasDstSecEnd);
            // The change second from the response is offset by the start margin in seconds; it
            // stays 0 when there is no change.
            changeTimeSec = hasDSTChanged ? info.getTimeSec()
                    + extraSecondsStart : 0;

            Log.d("TimebeltCalc", "DST info (Bias:" + biasSecStart + "/ "
                    + biasSecEnd + ") (Dst Bias:" + biasDstSecStart + "/"
                    + biasDstSecEnd + ") (StartSec:" + changeTimeSec
                    + ") (isDST: " + isDST + "/hasChanged:" + hasDSTChanged
                    + ")");
        }

        // local time to daylight saving time response
        DSTResponse getDaylightTime(int sec_in_utc, int bias_sec) {
            // Before the change second, or with no change, the result is just utc minus bias.
            // After it, with bias 0, DST biases 0 and 3600, change at 7200 and input 10000, the
            // result is 10000 - 3600 = 6400; when both DST biases are nonzero, neither adjustment
            // applies.
            int res_sec = sec_in_utc - bias_sec;
            if (isDST && hasDSTChanged && sec_in_utc >= changeTimeSec) {
                if (biasDstSecStart == 0)
                    res_sec -= biasDstSecEnd;
                if (biasDstSecEnd == 0)
                    res_sec += biasDstSecStart;
            }

            // Wraps once into 0..86400; for example utc 3000 with bias 7200 gives -4200, which
            // becomes 82200, and exactly 86400 is kept for DSTResponse to wrap.
            if (res_sec < 0)
                res_sec += 86400;
            if (res_sec > 86400)
                res_sec -= 86400;
            // shouldDisplay is always false for daylight times.
            return new DSTResponse(false, res_sec);
        }

        // local time to standard time response
        DSTResponse getStandardTime(int sec_in_utc, int bias_sec) {
            int res_sec = sec_in_utc - bias_sec;
            boolean shouldDisplay = false;
            // shouldDisplay becomes true in three cases: DST unchanged all day (start DST bias
            // added), after a change where DST was 0 at the start (no adjustment), and before a
            // change where DST is 0 at the end (start DST bias added); outside DST the raw
            // difference is returned without the wrap.
            if (isDST) {
                // determine if this input time is before or after changeTime.
                if (hasDSTChanged) {
                    if (sec_in_utc >= changeTimeSec) {
                        if (biasDstSecStart == 0) {
                            shouldDisplay = true;
                        }
                    } else {
                        if (biasDstSecEnd == 0) {
                            res_sec += biasDstSecStart;
                            shouldDisplay = true;
                        }
                    }
                } else { // !hasDSTChanged
                    res_sec += biasDstSecStart;
                    shouldDisplay = true;
                }

                if (res_sec < 0)
                    res_sec += 86400;
                if (res_sec > 86400)
                    res_sec -= 86400;
            }
            return new DSTResponse(shouldDisplay, res_sec);
        }
    };

    private float m_margin = 0;
    private float m_scale = 1;
    /**
     * Last rectangle given to reset, compared there to skip recomputing when it has not changed.
     */
    private RectF m_rectOld = new RectF();

    private float m_totalTimeSpanSeconds; // total sec to display in the belt
    private float m_halfTimeSpanSeconds; // total/2 sec to display in the belt
    private float m_startSecond; // start second to display
    private float m_endSecond; // end second to display
    private float m_endMarginSeconds; // the length of area that must not be displayed in the
    // end of the day
    private float m_startMarginSeconds; // the length of area that must not be displayed in the
    // beginning of the day
    private float m_DSTChangingDateDiffSeconds; // DST change time discrepency between starting day and
    // ending day

    private float m_centerSecond;

    private float m_buf_totalX_atStart;
    private float m_buf_totalX_atEnd;

    private float m_xBaseAtCenter;
    private float m_width;
    private float _totalTimeSpanSeconds_over_widthScale;
    private float _widthScale_over_totalTimeSpanSeconds;

    private float m_scaleMin;
    private float m_scaleMax;

    private float _width_over_totalTimeSpanSeconds;

    /**
     * Sets the zoom ceiling in preprocess: maximum zoom gives 10 times this many pixels per
     * second.
     */
    private float m_sp = 1;

    public void init(int bias_hour_start, int bias_hour_end,
            float pixelsPerSecond) {
        // For example, a 1-hour start and 2-hour end give a 97200-second span with half 48600 and
        // margins 3600 and 7200; the centre starts mid-span and panning is limited to 0..97200.
        mDST = new DSTInfo(bias_hour_start * 60 * 60, bias_hour_end * 60 * 60);
        m_totalTimeSpanSeconds = 24 * 60 * 60 + (bias_hour_start + bias_hour_end)
                * 60 * 60;
        m_halfTimeSpanSeconds = m_totalTimeSpanSeconds / 2;
        m_centerSecond = m_totalTimeSpanSeconds / 2;
        m_startMarginSeconds = bias_hour_start * 60 * 60;
        m_endMarginSeconds = bias_hour_end * 60 * 60;
        m_startSecond = 0;
        m_endSecond = m_totalTimeSpanSeconds;

        m_sp = pixelsPerSecond;
    }

    public void setDSTChangingDateMinuteDiscrepency(int minuteDiff) {
        // Changes only the pan limit and the end second used by the next preprocess; for example
        // -60 minutes on an 86400-second span gives 82800, and nothing is recomputed until reset,
        // applyScale or setScale.
        m_endSecond = m_totalTimeSpanSeconds + minuteDiff * 60.0f;
    }

    public void setCenterTimeSecond(int newCenterTimeSec) {
        // Sets the centre without the start and end clamping that applyPan applies.
        if (newCenterTimeSec != m_centerSecond)
            m_centerSecond = newCenterTimeSec;
    }

    public int secondAtCenter() {
        return (int) m_centerSecond;
    }

    public void reset(RectF rects) {
        // The caller's RectF object itself is kept below, so a later call with that same object
        // compares equal and returns here even if its contents changed in between.
        if (m_rectOld.equals(rects))
            return;
        // The centre second is drawn at half the rectangle width.
        m_xBaseAtCenter = rects.width() * 0.5f;

        m_width = rects.width() - m_margin * 2;
        preprocess();

        m_rectOld = rects;
    }

    private void preprocess() {
        // With span 86400, width 1000 and m_sp 1 the ceiling is 864, and 1000 * 864 / 86400 = 10
        // pixels per second; scale 1 fits the whole span in the width, and only the upper bound is
        // enforced here.
        m_scaleMax = m_totalTimeSpanSeconds / m_width * 10 * m_sp;
        m_scaleMin = 1;
        if (m_scale > m_scaleMax)
            m_scale = m_scaleMax;
        // Both ratios are cached so x, w, sec and applyPan each need a single multiplication.
        _totalTimeSpanSeconds_over_widthScale = m_totalTimeSpanSeconds
                / (m_width * m_scale);
        _widthScale_over_totalTimeSpanSeconds = m_width * m_scale
                / m_totalTimeSpanSeconds;

        _width_over_totalTimeSpanSeconds = m_width / m_totalTimeSpanSeconds;

        m_buf_totalX_atStart = totalX((int)m_startSecond);
        m_buf_totalX_atEnd = totalX((int)m_endSecond);
    }

    public float getZoomScale() {
        return m_scale;
    }

    public void setZoomScale(float newScale) {
        // Neither clamped nor applied until the next preprocess.
        m_scale = newScale;
    }

    public void applyScale(float scale) {
        // A factor of 1 skips the recompute; other factors multiply the current scale, for example
        // 864 times 2 is clamped back to 864.
        if (scale == 1)
            return;

        m_scale *= scale;
        if (m_scale < m_scaleMin)
            m_scale = m_scaleMin;
        if (m_scale > m_scaleMax)
            m_scale = m_scaleMax;

        preprocess();
    }

    public void setScale(float scale) {
        m_scale = scale;
        if (m_scale < m_scaleMin)
            m_scale = m_scaleMin;
        if (m_scale > m_scaleMax)
            m_scale = m_scaleMax;

        preprocess();
    }

    public void applyPan(float dist) {
        if (dist == 0)
            return;

        // A drag of dist pixels moves the centre the opposite way by the matching seconds; at
        // scale 1 with width 1000 and span 86400, 100 px moves it back 8640 seconds before it is
        // held within start..end.
        m_centerSecond -= dist * _totalTimeSpanSeconds_over_widthScale;
        if (m_centerSecond < m_startSecond)
            m_centerSecond = m_startSecond;
        if (m_centerSecond > m_endSecond)
            m_centerSecond = m_endSecond;
    }

    public float x(int sec) {
        // The inverse of sec: the centre second lands at m_xBaseAtCenter, and other seconds are
        // scaled by width times zoom over span.
        return m_xBaseAtCenter + (sec - m_centerSecond)
                * _widthScale_over_totalTimeSpanSeconds;
    }

    public float w(int sec1, int sec2) {
        // Signed result, negative when sec1 is earlier than sec2.
        return (sec1 - sec2) * _widthScale_over_totalTimeSpanSeconds;
    }

    public int sec(float x) {
        return (int) ((x - m_xBaseAtCenter)
                * _totalTimeSpanSeconds_over_widthScale + m_centerSecond);
    }

    public int totalSec(float x) {
        // The inverse of totalX.
        return (int) ((x - m_xBaseAtCenter) / _width_over_totalTimeSpanSeconds
                + m_halfTimeSpanSeconds - m_startMarginSeconds);
    }

    public float totalX(int sec) {
        // Ignores zoom and panning: with no margins, width 1000 and span 86400, second 0 maps to 0
        // and 43200 maps to 500.
        return m_xBaseAtCenter + (sec - m_halfTimeSpanSeconds + m_startMarginSeconds)
                * _width_over_totalTimeSpanSeconds;
    }

    public float totalW(int sec1, int sec2) {
        return (sec1 - sec2) * _width_over_totalTimeSpanSeconds;
    }
}
