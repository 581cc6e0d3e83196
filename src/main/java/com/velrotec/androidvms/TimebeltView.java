/*
 * Shows a horizontal, zoomable recording timeline for one day plus three hours either side, with
 * the recorded ranges of each channel, a centre cursor, a clock display and a play/pause button.
 * receive fetches the ranges and DST info on a worker thread and fills mChannelInfo,
 * mBaseTimestamp and the day bounds. Every state change calls invokeGenerateBgBitmap, which wakes
 * a render thread that draws into one of two bitmaps, publishes it as mBgToDraw and posts an
 * invalidate, so onDraw only copies a finished bitmap. Touch input pans or scales the shared
 * mCalc, and the results go to the host through OnTimebeltDelegate as absolute timestamps
 * (mBaseTimestamp plus timeline seconds).
 */
package com.velrotec.androidvms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.velrotec.androidvms.common.VMSSettings;
import com.velrotec.androidvms.lib.CFSocket;

/**
 * Timeline positions are held as seconds relative to mBaseTimestamp; the host converts to and from
 * absolute timestamps through setTime and the delegate callbacks.
 */
public class TimebeltView extends View {
    public void setDelegate(OnTimebeltDelegate delegate){mDelegate = delegate;}
    /**
     * Returns the centre second as mCalc reports it, relative to mBaseTimestamp rather than
     * absolute.
     */
    public int getCalcSecondAtCenter(){return mCalc.secondAtCenter();}
    public void setCalcSecondAtCenter(int val){mCalc.setCenterTimeSecond(val);}
    private static final String TAG = "TimebeltView";
    /**
     * Shared by the UI thread (touch, setters) and the render thread (drawing), with no lock
     * between them.
     */
    private TimebeltCalc mCalc = new TimebeltCalc();
    /**
     * Fed the view height in onMeasure and the channel count on each drawRanges call; its h and y
     * results set the vertical placement of the range bars.
     */
    private TimebeltCalcHeight mCalcHeight = new TimebeltCalcHeight();

    /**
     * Starts the render thread at once, so the view keeps a live thread until onDestory is called.
     */
    public TimebeltView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCalc.init(kExtraHourAtStart, kExtraHourAtEnd, mPixelPerSP);
        // Puts the cursor at 3 * 3600 + 43200 = 54000 seconds, which is 12 hours past mTimeSecond0
        // (10800) once receive sets it.
        mCalc.setCenterTimeSecond(kExtraHourAtStart * 60 * 60 + 43200);
        // The render thread sleeps on syncTokenGenerateBitmap and draws only after a notify, so
        // rendering happens once per requested change and never on the UI thread.
        Thread t = new Thread(() ->
        {
            while (shouldThreadKeepRunning)
            {
                synchronized (syncTokenGenerateBitmap)
                {
                    // Rendering runs while the lock is still held, so a caller of
                    // invokeGenerateBgBitmap blocks until any render in progress finishes.
                    try{syncTokenGenerateBitmap.wait();} catch (InterruptedException e){e.printStackTrace();}
                    // After onDestory the flag is false, so the wake-up leaves the loop without
                    // drawing.
                    if (shouldThreadKeepRunning) generateBgBitmap();
                }
                // The bitmap is ready, so a redraw is posted from this background thread for
                // onDraw to pick up mBgToDraw.
                postInvalidate();
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }


    /**
     * Tick intervals from coarsest to finest; drawTicks relies on this order to skip ticks an
     * earlier entry has already drawn.
     */
    static final int[] secondIntervalOfTicks = new int[]{3600, 1800, 600, 300, 60, 30, 10, 5, 1};


    /**
     * Wakes the render thread; taking the monitor first is required by Object.notify.
     */
    private void invokeGenerateBgBitmap()
    {
        synchronized (syncTokenGenerateBitmap){syncTokenGenerateBitmap.notify();}
    }
    /**
     * Set preferred channel to play video. by setting the selected index of channel (-1 for All channel)
     * @param selectedIdx -1 for all channel otherwise 0,1,... for the idx of available channel
     */
    public void setSelectedIdx(int selectedIdx){mSelectedIdx = selectedIdx;resetAlpha();invokeGenerateBgBitmap();}
    /**
     * Set if the view is in landscape mode (the play button is rebuilt on the next draw)
     * @param value true for landscape mode
     */
    public void setLandscape(boolean value){mIsLandscape = value;synchronized (syncTokenButtonBitmap){mPathPlayButtonBox = null;}resetAlpha();invokeGenerateBgBitmap();}
    public float getZoomScale(){return mCalc.getZoomScale();}
    public void setZoomScale(float scale){mCalc.setZoomScale(scale);}

    /**
     * Creates every Paint, so it has to run before the first render and before onMeasure reads
     * mFontTicksThick; calling it again replaces all paints and their alpha until resetAlpha runs.
     */
    public void setPixelInfo(float pixelPerSP, float density)
    {
        mPixelPerSP = pixelPerSP;
        mCalc.init(kExtraHourAtStart, kExtraHourAtEnd, mPixelPerSP);
        // Threshold used by startVideo and checkWhetherMarkVideoAvailble against mCalc.w results;
        // with 3 px per SP it is 90.
        kMarkVideoAvailableMinumumInSP = 30 * mPixelPerSP;
        mBrushBackground = new Paint();mBrushBackground.setColor(Color.WHITE);mBrushBackground.setStyle(Paint.Style.FILL);
        mBrushTimeDisplay = new Paint();mBrushTimeDisplay.setARGB(100, 0, 0, 0);mBrushTimeDisplay.setStyle(Paint.Style.FILL);
        // Range brushes start fully transparent; resetAlpha gives them their real alpha.
        mBrushVideoRange = new Paint();mBrushVideoRange.setARGB(0, 0, 125, 0);mBrushVideoRange.setStyle(Paint.Style.FILL);
        mBrushVideoRangeOff = new Paint();mBrushVideoRangeOff.setARGB(0, 0, 125, 0);mBrushVideoRangeOff.setStyle(Paint.Style.FILL);
        mPenMarkVideoAvaiable = new Paint();mPenMarkVideoAvaiable.setARGB(0, 0, 125, 0);mPenMarkVideoAvaiable.setStrokeWidth(2 * mPixelPerSP);mPenMarkVideoAvaiable.setStyle(Paint.Style.STROKE);
        mBrushButton = new Paint();mBrushButton.setARGB(50, 0, 0, 0);mBrushButton.setStyle(Paint.Style.FILL);
        mBrushButtonOn = new Paint();mBrushButtonOn.setARGB(150, 100, 100, 100);mBrushButtonOn.setStyle(Paint.Style.FILL);
        mFontTicksThick = new Paint();mFontTicksThick.setTextSize(15 * mPixelPerSP);mFontTicksThick.setAntiAlias(true);mFontTicksThick.setColor(Color.BLACK);mFontTicksThick.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        mFontTicks = new Paint();mFontTicks.setTextSize(14 * mPixelPerSP);mFontTicks.setAntiAlias(true);mFontTicks.setColor(Color.BLACK);mFontTicks.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        mFontTicksSmall = new Paint();mFontTicksSmall.setTextSize(10 * mPixelPerSP);mFontTicksSmall.setAntiAlias(true);mFontTicksSmall.setColor(Color.BLACK);mFontTicksSmall.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        mFontTime = new Paint();mFontTime.setTextSize(25 * mPixelPerSP);mFontTime.setAntiAlias(true);mFontTime.setColor(Color.WHITE);mFontTime.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        mFontTimeDualBig = new Paint();mFontTimeDualBig.setTextSize(18 * mPixelPerSP);mFontTimeDualBig.setAntiAlias(true);mFontTimeDualBig.setColor(Color.WHITE);mFontTimeDualBig.setTypeface(Typeface.create("monospace", Typeface.BOLD));
        mFontTimeDualSmall = new Paint();mFontTimeDualSmall.setTextSize(10 * mPixelPerSP);mFontTimeDualSmall.setAntiAlias(true);mFontTimeDualSmall.setColor(Color.WHITE);mFontTimeDualSmall.setTypeface(Typeface.create("monospace", Typeface.NORMAL));
        mPenDividerPer12Hour = new Paint();mPenDividerPer12Hour.setARGB(255, 0, 0, 0);mPenDividerPer12Hour.setStrokeWidth(mPixelPerSP);mPenDividerPer12Hour.setStyle(Paint.Style.STROKE);
        mPenDividerPer3Hour = new Paint();mPenDividerPer3Hour.setARGB(255, 100, 100, 100);mPenDividerPer3Hour.setStrokeWidth(mPixelPerSP/2);mPenDividerPer3Hour.setStyle(Paint.Style.STROKE);
        mPenTickLineOn = new Paint();mPenTickLineOn.setARGB(255, 0, 0, 0);mPenTickLineOn.setStyle(Paint.Style.STROKE);
        mPenTickLineOff = new Paint();mPenTickLineOff.setARGB(255, 127, 127, 127);mPenTickLineOff.setStyle(Paint.Style.STROKE);
        mPenButton = new Paint();mPenButton.setColor(Color.WHITE);mPenButton.setStrokeWidth(2 * mPixelPerSP);mPenButton.setStyle(Paint.Style.STROKE);
        mPenCenterLine = new Paint();mPenCenterLine.setARGB(255, 255, 150, 0);mPenCenterLine.setStrokeWidth(mPixelPerSP*1.5f);mPenCenterLine.setStyle(Paint.Style.STROKE);
    }
    /**
     * Set Time stamp to show
     * @param timestamp timestamp in seconds; a negative value marks the video as stopped
     */
    public void setTime(long timestamp)
    {
        // A negative value only clears the play state; the cursor stays where it is.
        if (timestamp < 0)
        {
            mIsVideoPlaying = false;
            mIsVideoPaused = false;
        }
        else mCalc.setCenterTimeSecond((int)(timestamp - mBaseTimestamp));
        invokeGenerateBgBitmap();
    }
    /**
     * Runs only on the render thread; it skips until onMeasure has supplied a non-zero size.
     */
    private void generateBgBitmap()
    {
        if (0 == mViewWidth || 0 == mViewHeight) return;
        // The bitmap is reused unless it is missing or its size changed. eraseColor below clears
        // the previous content.
        if (null == mBg[mBgIdx] || mBg[mBgIdx].getWidth() != mViewWidth || mBg[mBgIdx].getHeight() != mViewHeight) mBg[mBgIdx] = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.ARGB_8888);
        mBg[mBgIdx].eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(mBg[mBgIdx]);
        // With mAlpha 0 (landscape with one channel selected and no gesture) only the clock and
        // the button are drawn.
        if (mAlpha > 0)
        {
            c.drawRect(new Rect(0, 0, mViewWidth, mViewHeight), mBrushBackground);
            drawTicks(c);
            drawRanges(c);
            c.drawLine(mCenterX, 0, mCenterX, mViewHeight, mPenCenterLine);
        }
        drawTimeDisplay(c);
        drawButton(c);
        // Publishing before flipping the index means the next render writes into the other bitmap,
        // leaving the published one untouched while onDraw copies it.
        mBgToDraw = mBg[mBgIdx];
        mBgIdx = 0 == mBgIdx ? 1 : 0;
    }
    /** this brush alpha will determine the overall alpha of the view
     * in landscape mode with a selected channel:
     *  alpha = 128 if panning / scaling
     *  alpha = 0   otherwise
     * else:
     *  alpha = 255 if panning / scaling
     *  alpha = 200 otherwise
     * */
    private void resetAlpha()
    {
        mAlpha = 50;

        if (mIsLandscape)
        {
            if (-1 == mSelectedIdx)
            {
                mAlpha = mIsPanTouchDown || mIsScaleTouchDown ? 255 : 200;
            }
            else
            {
                mAlpha = mIsPanTouchDown || mIsScaleTouchDown ? 128 : 0;
            }
        }
        else
        {
            mAlpha = mIsPanTouchDown || mIsScaleTouchDown ? 255 : 200;
        }
        // Range brushes for unselected channels get half alpha, so they read fainter than the
        // selected one.
        mBrushBackground.setAlpha(mAlpha);
        mBrushVideoRange.setAlpha(mAlpha);
        mBrushVideoRangeOff.setAlpha(mAlpha/2);
        mPenMarkVideoAvaiable.setAlpha(mAlpha);
        mFontTicksThick.setAlpha(mAlpha);
        mFontTicks.setAlpha(mAlpha);
        mFontTicksSmall.setAlpha(mAlpha);
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Null until the first render completes, so the view draws nothing before that.
        if (mBgToDraw != null) canvas.drawBitmap(mBgToDraw, 0, 0, null);
    }
    Bitmap mBgToDraw;
    /**
     * Two buffers, indexed by mBgIdx (0 or 1), so rendering never overwrites the bitmap that
     * onDraw is showing.
     */
    Bitmap[] mBg = new Bitmap[2];
    int mBgIdx = 0;
    final Object syncTokenGenerateBitmap = new Object();
    /**
     * Cleared only by onDestory; the render thread checks it before and after each wait.
     */
    boolean shouldThreadKeepRunning = true;
    /**
     * Stops the render thread; the notify is needed because the thread is parked in wait and would
     * otherwise never see the flag.
     */
    public void onDestory()
    {
        shouldThreadKeepRunning = false;
        invokeGenerateBgBitmap();
    }
    /**
     * Draws one row per channel with its recorded ranges, plus the near-video marker on filled
     * rows.
     */
    private void drawRanges(Canvas canvas)
    {
        if (null == mChannelInfo) return;
        int numChannelInfo = mChannelInfo.length;
	    // The row layout is computed from the current channel count on each render, so a new
	    // channel list from receive takes effect on the next draw.
	    mCalcHeight.calc(numChannelInfo);
        float h0 = 2 * mPixelPerSP;
        boolean willFill;
        float y, rangeX0, rangeX1;
	    float h = mCalcHeight.h();
        for (int i=0; i<numChannelInfo; i++)
        {
	        // Every channel is filled when mSelectedIdx is -1; otherwise only the selected row
	        // uses the full brush.
	        willFill = (-1 == mSelectedIdx || mSelectedIdx == i);
	        y = mCalcHeight.y(i);
            // A null channel entry ends the whole pass, so later rows are not drawn; a channel
            // without ranges only skips its own row.
            if (null == mChannelInfo[i]) return;
            else if (null == mChannelInfo[i].mTimeRanges) continue;
            int numTimeRanges = mChannelInfo[i].mTimeRanges.length;
            TimeRange tr[] = mChannelInfo[i].mTimeRanges;
            for (int j=0; j<numTimeRanges; j++)
            {
                if (null == tr[j]) continue;
                rangeX0 = mCalc.x(tr[j].second0);
                rangeX1 = mCalc.x(tr[j].second1);
                // A reversed range collapses to zero width, which the widening step below then
                // makes visible.
                if (rangeX0 >= rangeX1) rangeX1 = rangeX0;
                if (rangeX1 < 0) continue;
                // Stopping at the first range past the right edge assumes ranges come in ascending
                // order.
                if (rangeX0 > mViewWidth) break;
                // Keeps tiny ranges visible: with 3 px per SP, a range from x 100 to 102 is under
                // 6 px wide and becomes 98 to 104.
                if (rangeX1 - rangeX0 < h0)
                {
                    float center = (rangeX1 + rangeX0) * 0.5f;
                    rangeX0 = center - mPixelPerSP;
                    rangeX1 = center + mPixelPerSP;
                }
                if (willFill) canvas.drawRect(new RectF(rangeX0, y, rangeX1, y + h), mBrushVideoRange);
                else canvas.drawRect(new RectF(rangeX0, y, rangeX1, y + h), mBrushVideoRangeOff);
            }
            // The marker appears only on rows drawn with the full brush.
            if (!willFill) continue;

            if (-1 == mSecondToMarkVideoAvailable) continue;
            float x = mCalc.x(mSecondToMarkVideoAvailable);
            // The marker line sits 2 SP left of the nearest video start, just before the range it
            // points to.
            x -= mPixelPerSP * 2;
	        canvas.drawLine(x, y - 1 * mPixelPerSP, x, y + h + 1 * mPixelPerSP, mPenMarkVideoAvaiable);
        }
    }
    /**
     * Draws tick lines and labels from hours down to seconds, adding finer intervals while they
     * still leave room for a label.
     */
    private void drawTicks(Canvas canvas)
    {
        final float kPadding = mPixelPerSP * 2;
        int level, second;
        int secondAtCenter = mCalc.secondAtCenter();
        // Classifies the cursor as before the day (-1), inside it (0) or after it (1); ticks in
        // the same region are drawn black, others grey.
        int onState = secondAtCenter < mTimeSecond0 ? -1 : (secondAtCenter >= mTimeSecond1 ? 1:0);
        float x, intervalBetweenTicks;
        // Minimum spacing for a finer interval: the width of "88:88" plus 20%.
        float tickLineWidth = mFontTicks.measureText("88:88") * 1.2f;
        // True when a two-digit hour label is wider than one hour's span; odd-hour labels are then
        // dropped to avoid overlap.
        boolean shouldShowOddHour = mFontTicks.measureText("23") * 1.1f > mCalc.w(3600, 0);
	    TimebeltCalc.DSTResponse respTime;
	    TimebeltCalc.DSTResponse respDst;
        float top = mPixelPerSP * 12;
        float height = mViewHeight;
        // st makes the first interval (hours) draw no matter the zoom; every later interval stops
        // the loop once its spacing falls below tickLineWidth.
        for (int iInterval=0, st=1; iInterval<9; iInterval++)
        {
            level = iInterval;
            second = secondIntervalOfTicks[iInterval];
            if (0 == st && mCalc.w(second, 0) < tickLineWidth) break;
            st = 0;
            // Walks the whole expanded window, skipping ticks left of -20 px and stopping past the
            // right edge.
            for (int i=mTimeSecondExpanded0; i<=mTimeSecondExpanded1; i+=second)
            {
                x = mCalc.x(i);
                if (x < -20) continue;
                if (x > mViewWidth) break;
                // skip ticks already drawn by a coarser interval
                boolean isDrawnByCoarser = false;
                // A tick on a multiple of any coarser interval has been drawn already; at the 60
                // second level, 7200 is skipped because 7200 % 3600 == 0.
                for (int i2=0;i2<level;i2++) if (0 == (i%secondIntervalOfTicks[i2])) {isDrawnByCoarser = true; break;}
                if (isDrawnByCoarser) continue;
                // Both the local (daylight) and standard readings are asked for each tick, offset
                // by the three extra hours before the day.
                respTime = mCalc.mDST.getDaylightTime(i, mTimeSecond0 - mTimeSecondExpanded0);
                respDst  = mCalc.mDST.getStandardTime(i, mTimeSecond0 - mTimeSecondExpanded0);

                Paint fontActive = null;
                String sActive = "";
                String sStandard = "";
                if (0  == level) // hour
                {
                    sActive = String.format("%d", respTime.hour);
                    if (respDst.shouldDisplay) sStandard = String.format("%d", respDst.hour);
                    // A null font marks the tick to be skipped, e.g. hour 13 when
                    // shouldShowOddHour is true; the divider lines below are still drawn for it.
                    fontActive = (shouldShowOddHour && 1 == (respTime.hour % 2)) ? null : mFontTicksThick;
                    // Every 12th hour gets a thick divider and every 3rd a thin one, running the
                    // full height from 12 SP down.
                    if (0 == respTime.hour % 12) canvas.drawLine(x, top, x, top + height, mPenDividerPer12Hour);
                    else if (0 == respTime.hour%3) canvas.drawLine(x, top, x, top + height, mPenDividerPer3Hour);
                }
                else if (1 == level || 2 == level || 3 == level || 4 == level)
                {
                    sActive = String.format("%d:%02d", respTime.hour, respTime.minute);
                    if (respDst.shouldDisplay) sStandard = String.format("%d:%02d", respDst.hour, respDst.minute);
                    fontActive = mFontTicks;
                }
                else
                {
                    sActive = String.format("%02d", respTime.second);
                    fontActive = mFontTicksSmall;
                }
                // Drops hidden odd-hour ticks before their tick line and label are drawn.
                if (null == fontActive) continue;
                // draw ticks
                intervalBetweenTicks = fontActive.getTextSize();
                // Compares this tick's region with the cursor's; a tick at second 5000 (before
                // mTimeSecond0 = 10800) is grey while the cursor is inside the day.
                if (onState == (i < mTimeSecond0 ? -1 : (i >= mTimeSecond1 ? 1 : 0)))
                {
                    canvas.drawLine(x, 0, x, 0 + intervalBetweenTicks, mPenTickLineOn);
                    fontActive.setARGB(255, 0, 0, 0);
                }
                else
                {
                    canvas.drawLine(x, 0, x, 0 + intervalBetweenTicks, mPenTickLineOff);
                    fontActive.setARGB(255, 127, 127, 127);
                }
               
                canvas.drawText(sActive, x + kPadding, 0 + kPadding + intervalBetweenTicks, fontActive);
                // When standard time differs, it goes on a second, grey line under the local
                // label.
                if (respDst.shouldDisplay)
                {
                    fontActive.setARGB(255, 127, 127, 127);
                    canvas.drawText(sStandard, x + kPadding, 0 + kPadding + intervalBetweenTicks * 2, fontActive);
                }
            } // loop each tick
        } // loop each interval

        // draw the top border line
        canvas.drawLine(0, 0, mViewWidth, 0, mPenDividerPer3Hour);
    }
    /**
     * Built once on first render and reused until onMeasure clears it after a size change.
     */
    Path mPathTimeDisplay;
    PointF mPointTimeDisplay = new PointF();
    PointF mPointTimeDisplayBig = new PointF();
    PointF mPointTimeDisplaySmall = new PointF();
    /**
     * Draws the dark rounded box at the left with the cursor time, in one large line or, on DST, a
     * medium line plus a small standard-time line.
     */
    private void drawTimeDisplay(Canvas c)
    {
        if (null == mPathTimeDisplay)
        {
            float h = mViewHeight / 4;
            float w;
            float kPadding = 2 * mPixelPerSP;
            Rect r = new Rect();
            float fontH = mFontTime.getTextSize(), fontW = mFontTime.measureText("88:88:88"), fontHBase, fontWBase;

            // Vertically centres a box of font height plus padding in the space below a 10 px top
            // margin; with height 100 and font 25 the box starts at 10 + 65 / 2 = 42.5.
            float left = h/2, top = 10 + (mViewHeight - 10 - fontH) / 2, right = left + fontW + kPadding * 2, bottom = top + fontH + kPadding * 2, rx = 5 * mPixelPerSP, ry = rx;
            mPathTimeDisplay = RoundedRect(left, top, right, bottom, rx, ry, false);

            h = bottom - top; w = right - left;
            mFontTime.getTextBounds("88:88:88", 0, 8, r);
            fontHBase = r.height();
            // Baseline that centres the glyph bounds of the single line in the box.
            mPointTimeDisplay.set(kPadding + left, top + (h + fontHBase) / 2);

            mFontTimeDualBig.getTextBounds("88:88:88", 0, 8, r);
            fontHBase = r.height();
            fontWBase = r.width();
            mFontTimeDualSmall.getTextBounds("DST (STD:88:88:88)", 0, 18, r);
            float smallH = r.height();
            float xOffset = r.width();
            // Spreads the free height in three equal gaps: box 29 high, big text 13, small 7 gives
            // gaps of 3, so the big baseline sits at 16 and the small one at 26.
            float yOffset = (h - (fontHBase + smallH)) / 3;
            // Here xOffset becomes the horizontal inset that centers the small line in the box.
            xOffset = (w - xOffset) / 2;
            mPointTimeDisplaySmall.set(left + xOffset, top + (h - yOffset));
            mPointTimeDisplayBig.set(left + (w - fontWBase) / 2, top + (h - yOffset * 2 - smallH));
        }
        // Redrawn on every render because the time changes, while the box geometry stays cached.
        c.drawPath(mPathTimeDisplay, mBrushTimeDisplay);
        int secondAtCenter = mCalc.secondAtCenter();
        TimebeltCalc.DSTResponse respTime = mCalc.mDST.getDaylightTime(secondAtCenter, mTimeSecond0 - mTimeSecondExpanded0);
        TimebeltCalc.DSTResponse respDst  = mCalc.mDST.getStandardTime(secondAtCenter, mTimeSecond0 - mTimeSecondExpanded0);
        // Hour, minute and second are zero-padded to the "88:88:88" width the box was sized for.
        String s = String.format("%02d:%02d:%02d", respTime.hour, respTime.minute, respTime.second), s2;
        if (respDst.shouldDisplay)
        {
            s2 = String.format("DST (STD:%02d:%02d:%02d)", respDst.hour, respDst.minute, respDst.second);
            c.drawText(s, mPointTimeDisplayBig.x, mPointTimeDisplayBig.y, mFontTimeDualBig);
            c.drawText(s2, mPointTimeDisplaySmall.x, mPointTimeDisplaySmall.y, mFontTimeDualSmall);
        }
        else c.drawText(s, mPointTimeDisplay.x, mPointTimeDisplay.y, mFontTime);
    }
    private Path mPathPlayButtonBox = null;
    private Path mPathPlayButtonPauseL = null;
    private Path mPathPlayButtonPauseR = null;
    private Path mPathPlayButtonPlay = null;
    final Object syncTokenButtonBitmap = new Object();
    /**
     * Draws the play/pause button at the right; its paths are rebuilt under syncTokenButtonBitmap
     * after setLandscape or onMeasure clears them.
     */
    private void drawButton(Canvas c)
    {
        synchronized (syncTokenButtonBitmap)
        {
            if (null == mPathPlayButtonBox)
            {
                float cornerRadius = 5 * 2 * mPixelPerSP;
                float h = (float)mViewHeight / 4;
                // With h a quarter of the height, the box is 2h square: for 800 x 200, h is 50 and
                // the box spans x 675 to 775, y 62.5 to 162.5.
                float left = mViewWidth - h * 2.5f;
                float top = h * 1.25f;
                float right = mViewWidth - h * 0.5f;
                float bottom = h * 3.25f;
                mPathPlayButtonBox = RoundedRect(left, top, right, bottom, cornerRadius, cornerRadius, false);
                // The touch area reaches the right and bottom edges of the view, so it is larger
                // than the drawn box (675 to 800, 62.5 to 200 in the example).
                mRectButton = new RectF(left, top, mViewWidth, mViewHeight);
                // vertical center of the icons
                top += h;
                float barRadius = 2 * mPixelPerSP;
                // draw play button
                mPathPlayButtonPlay = new Path();
                // A right-pointing triangle h wide and h tall, starting 0.6h right of the box's
                // left edge.
                mPathPlayButtonPlay.moveTo(left + h * 1.1f - h/2, top - h/2);
                mPathPlayButtonPlay.rLineTo(h, h/2);
                mPathPlayButtonPlay.rLineTo(-h, h/2);
                mPathPlayButtonPlay.rLineTo(0, -h);
                // draw pause button
                left += h;
                // The two pause bars, each 0.4h wide, sit at 0.475h and 1.125h from the left,
                // leaving a 0.25h gap centred on the box middle; bottom is set before h shrinks,
                // so they stay h tall.
                left -= h * 0.525f;
                top -= h * 0.5f;
                bottom = top + h;
                h *= 0.4f;
                mPathPlayButtonPauseL = RoundedRect(left, top, left + h, bottom, barRadius, barRadius, false);
                left += h + h * 0.625f;
                mPathPlayButtonPauseR = RoundedRect(left, top, left + h, bottom, barRadius, barRadius, false);
            }

            // The box darkens while a touch that started on it is held.
            if (mIsTouchDownOnButton) c.drawPath(mPathPlayButtonBox, mBrushButtonOn);
            else c.drawPath(mPathPlayButtonBox, mBrushButton);

            // The pause icon shows only during unpaused playback; otherwise the play triangle is
            // drawn.
            if (mIsVideoPlaying && !mIsVideoPaused)
            {
                c.drawPath(mPathPlayButtonPauseL,mPenButton);
                c.drawPath(mPathPlayButtonPauseR,mPenButton);
            }
            else c.drawPath(mPathPlayButtonPlay, mPenButton);
        }
    }

    Paint mBrushBackground;Paint mBrushVideoRange;Paint mBrushVideoRangeOff;Paint mBrushTimeDisplay;Paint mBrushButton;Paint mBrushButtonOn;
	Paint mFontTicks;
	Paint mFontTicksThick;
	Paint mFontTicksSmall;
    Paint mFontTime;
    Paint mFontTimeDualBig;Paint mFontTimeDualSmall;
    Paint mPenDividerPer12Hour;Paint mPenDividerPer3Hour;Paint mPenTickLineOn;Paint mPenTickLineOff;Paint mPenButton;Paint mPenMarkVideoAvaiable;Paint mPenCenterLine;
    /**
     * Overall alpha for the belt; resetAlpha recomputes it and copies it into the brushes.
     */
    int mAlpha = 255;
    /**
     * Seconds relative to mBaseTimestamp, read as the half-open span [second0, second1) by
     * checkVideoAvailable and getNearestVideoSecond.
     */
    private class TimeRange{int second0, second1;}
    private class ChannelInfo{public int setupChId;TimeRange[] mTimeRanges;}
    /**
     * Replaced as a whole array by receive on its worker thread and read by the render and UI
     * threads; entries stay in request order.
     */
    private ChannelInfo[] mChannelInfo;
    private int mSelectedIdx = -1;
    private boolean mIsLandscape = false;
    float mPixelPerSP;
    /**
     * The day runs from mTimeSecond0 to mTimeSecond1; the Expanded pair adds the extra hours
     * either side, and all of them are set by receive.
     */
    private int mViewWidth, mViewHeight, mTimeSecond0, mTimeSecond1, mTimeSecondExpanded0, mTimeSecondExpanded1;
    private long mBaseTimestamp;
    private float mCenterX;
    private RectF mRectButton;
    private boolean mIsVideoPlaying = false;
    private boolean mIsVideoPaused = false;
    /**
     * -1 means no marker; otherwise the second drawRanges marks as the nearest video start.
     */
    private int mSecondToMarkVideoAvailable = -1;
    private float kMarkVideoAvailableMinumumInSP = 30;
    /**
     * Builds a rounded rectangle path; with shouldClipBottomRadius true, the bottom corners are
     * square.
     */
    public static Path RoundedRect(float left, float top, float right, float bottom, float rx, float ry, boolean shouldClipBottomRadius)
    {
        Path path = new Path();

        // Radii are clamped to at least 0 and at most half the side: rx 10 on a 15 wide box
        // becomes 7.5, leaving no straight top edge.
        if (rx < 0) rx = 0;
        if (ry < 0) ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width/2) rx = width/2;
        if (ry > height/2) ry = height/2;
        float widthMinusCornors = width - (2 * rx);
        float heightMinusCornors = height - (2 * ry);

        // Starts where the right edge meets the top-right arc and runs counter-clockwise, so the
        // final line up the right edge returns to this point before close.
        path.moveTo(right, top + ry);
        path.arcTo(right - (2 * rx), top, right, top + (2 * ry), 0.0f, -90.0f, false);

        path.rLineTo(-widthMinusCornors, 0);
        path.arcTo(left, top, left + (2 * rx), top + (2 * ry), 270.0f, -90.0f, false);

        path.rLineTo(0, heightMinusCornors);
        // In the square-bottom variant the path runs down, across the full width and back up by
        // ry, reaching the same point the two bottom arcs would.
        if (shouldClipBottomRadius)
        {
            path.rLineTo(0, ry);
            path.rLineTo(width, 0);
            path.rLineTo(0, -ry);
        }
        else
        {
            path.arcTo(left, bottom - (2 * ry), left + (2 * rx), bottom, 180.0f, -90.0f, false);
            path.rLineTo(widthMinusCornors, 0);
            path.arcTo(right - (2 * rx), bottom - (2 * ry), right, bottom, 90.0f, -90.0f, false);
        }

        path.rLineTo(0, -heightMinusCornors);

        path.close();

        return path;
    }
    private float mPanTouchDownX = 0;
    private boolean mIsPanTouchDown=false;
    private float mScaleTouchDownX0=0,mScaleTouchDownX1=0;private boolean mIsScaleTouchDown=false;
    private boolean mIsTouchDownOnButton=false;
    private boolean mEmulationMode = false;
    private boolean mEmulationModeTouchDown = false;

    /**
     * Uses pointer count to choose between one-finger pan, the button, and two-finger scale; it
     * consumes every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        int count = event.getPointerCount();
        float x0 = event.getX();
        float y0 = event.getY();
        if (1 == count)
        {
            // Read before any pan in this event, so the checks below use the centre as it stood
            // before this move.
            int secondAtCenter = mCalc.secondAtCenter();
            long t = mBaseTimestamp + secondAtCenter;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                    // Emulation scaling uses the distance from the touch-down x over 100 as the
                    // factor.
                    if (mEmulationModeTouchDown)
                    {
                        mCalc.applyScale(Math.abs(x0 - mScaleTouchDownX0) / 100);
                        invokeGenerateBgBitmap();
                    }
                    else if (mIsPanTouchDown)
                    {
                        // Pans by the move since the previous event, then moves the anchor, so the
                        // pan builds up step by step rather than from the first touch.
                        mCalc.applyPan(x0 - mPanTouchDownX);
                        mPanTouchDownX = x0;
                        invokeGenerateBgBitmap();
                        // Updates the near-video marker and asks the host to show the frame at the
                        // cursor or clear it.
                        checkWhetherMarkVideoAvailble(secondAtCenter);
                        showFrame(secondAtCenter);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release on the button flips the pause state; the pause request itself went
                    // to the delegate on the press.
                    if (mIsTouchDownOnButton)
                    {
                        if (mIsVideoPlaying)
                        {
                            if (mIsVideoPaused)
                            {
                                mDelegate.onTimebeltIntendToResume();
                                mIsVideoPaused = false;
                            }
                            else mIsVideoPaused = true;
                        }
                        else
                        {
                            // When nothing is playing, releasing on the button starts playback the
                            // same way as releasing after a pan.
                            startVideo(secondAtCenter);
                            mIsScaleTouchDown = false;
                            mIsPanTouchDown = false;
                        }
                        mIsTouchDownOnButton = false;
                    }
                    else if (!mEmulationModeTouchDown)
                    {
                        // A release after a pan snaps to nearby video and starts it, or stops
                        // playback if none is close.
                        startVideo(secondAtCenter);
                        mIsScaleTouchDown = false;
                        mIsPanTouchDown = false;
                    }
                    else mEmulationModeTouchDown = false;
                    resetAlpha();
                    invokeGenerateBgBitmap();
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Needs mRectButton, which the first render builds; until then it is null.
                    if (mRectButton.contains(x0, y0))
                    {
                        if (mIsVideoPlaying)
                        {
                            // While playing and unpaused, the press asks the host to pause; the
                            // release then records the paused state.
                            if (!mIsVideoPaused) mDelegate.onTimebeltIntendToPause();
                        }
                        else
                        {
                            mPanTouchDownX = x0;
                            mIsPanTouchDown = true;
                            mDelegate.onTimebeltTouchDown(t);
                            mIsVideoPlaying = false;
                            mIsVideoPaused = false;
                        }
                        mIsTouchDownOnButton = true;
                    }
                    else if (mEmulationMode && y0 > 200)
                    {
                        // Emulation mode scales with one finger when the touch starts below y 200.
                        mScaleTouchDownX0 = x0;
                        mEmulationModeTouchDown = true;
                    }
                    else
                    {
                        // A press anywhere else stops playback and starts a pan, passing the
                        // current cursor time to the host.
                        mPanTouchDownX = x0;
                        mIsPanTouchDown = true;
                        mDelegate.onTimebeltTouchDown(t);
                        mIsVideoPlaying = false;
                        mIsVideoPaused = false;
                    }
                    resetAlpha();
                    invokeGenerateBgBitmap();
                    break;
                // Cancel and other actions end every gesture and restore the idle alpha.
                default:
                    mIsScaleTouchDown=false;
                    mIsPanTouchDown = false;
                    mEmulationModeTouchDown = false;
                    resetAlpha();
                    invokeGenerateBgBitmap();
                    break;
            }
        }
        else if (2 == count)
        {
            float x1 = event.getX(1);
            switch (event.getAction())
            {
                case MotionEvent.ACTION_MOVE:
                    // The first two-finger move only records the finger positions and raises the
                    // gesture alpha.
                    if (!mIsScaleTouchDown)
                    {
                        mScaleTouchDownX0 = x0;
                        mScaleTouchDownX1 = x1;
                        mIsScaleTouchDown = true;
                        resetAlpha();
                        invokeGenerateBgBitmap();
                    }
                    else
                    {
                        // Scales by the ratio of the new finger span to the previous one: fingers
                        // 100 px apart moving to 150 px apart give 1.5.
                        mCalc.applyScale(Math.abs(x1 - x0) / Math.abs(mScaleTouchDownX1 - mScaleTouchDownX0));
                        mScaleTouchDownX0 = x0;
                        mScaleTouchDownX1 = x1;
                        invokeGenerateBgBitmap();
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    mScaleTouchDownX0 = x0;
                    mScaleTouchDownX1 = x1;
                    mIsScaleTouchDown = true;
                    resetAlpha();
                    invokeGenerateBgBitmap();
                    break;
                // Any other two-pointer action ends pan and scale.
                default:
                    mIsScaleTouchDown=false;
                    mIsPanTouchDown = false;
                    resetAlpha();
                    invokeGenerateBgBitmap();
            }
        }
        return true;
    }
    /**
     * Starts playback at the nearest video only if it lies within the threshold of the cursor,
     * then clears the marker.
     */
    private void startVideo(int secondAtCenter)
    {
        int secondToPlay = getNearestVideoSecond(secondAtCenter);
        if (-1 == secondToPlay)
        {
            mIsVideoPlaying = false;
            mIsVideoPaused = false;
        }
        else if (mCalc.w(secondToPlay, secondAtCenter) < kMarkVideoAvailableMinumumInSP)
        {
            // Playback is requested to run up to the end of the expanded window, as an absolute
            // timestamp.
            long endTimestamp = mBaseTimestamp + mTimeSecondExpanded1;
            // The cursor snaps to the video start so the belt shows where playback begins.
            mCalc.setCenterTimeSecond(secondToPlay);
            mDelegate.onTimebeltTouchUp(secondToPlay + mBaseTimestamp, endTimestamp);
            mIsVideoPlaying = true;
            mIsVideoPaused = false;
        }
        else
        {
            mIsVideoPlaying = false;
            mIsVideoPaused = false;
        }
        mSecondToMarkVideoAvailable = -1;
    }

	/**
	 * Tells the host either to show the frame at the cursor or to clear the picture when no
	 * channel has video there.
	 */
	void showFrame(int secondAtCenter)
	{
		if (checkVideoAvailable(secondAtCenter))
		{
			long t = mBaseTimestamp + secondAtCenter;
			mDelegate.onTimebeltTouchMove(t);
		}
		else mDelegate.onTimebeltTouchMoveToClearVideo();
	}

    /**
     * Scans every channel, ignoring mSelectedIdx, for a range with second0 <= second < second1.
     */
    private boolean checkVideoAvailable(int second)
    {
        if (null == mChannelInfo) return false;
        int numTimeRanges;
        for (ChannelInfo channelInfo : mChannelInfo)
        {
            if (null == channelInfo || null == channelInfo.mTimeRanges) continue;
            numTimeRanges = channelInfo.mTimeRanges.length;
            TimeRange[] tr = channelInfo.mTimeRanges;
            // The end is exclusive: for [100, 200), second 200 is not available.
            for (int i=0; i<numTimeRanges; i++) if (tr[i].second0 <= second && second < tr[i].second1) return true;
        }
        return false;
    }
    /**
     * Sets a marker only when video is near but the cursor is not already inside a range.
     */
    void checkWhetherMarkVideoAvailble(int second)
    {
        int nearest = getNearestVideoSecond(second);
        // -1 from getNearestVideoSecond means no video ahead, so the marker is removed.
        if (-1 == nearest) mSecondToMarkVideoAvailable = -1;
        else if (mCalc.w(nearest, second) < kMarkVideoAvailableMinumumInSP && nearest != second) mSecondToMarkVideoAvailable = nearest;
        else mSecondToMarkVideoAvailable = -1;
    }
    /**
     * Returns the cursor second if it falls in a range, otherwise the earliest range start after
     * it across the channels in use, or -1.
     */
    public int getNearestVideoSecond(int second)
    {
        if (null == mChannelInfo || 0 == mChannelInfo.length) return -1;
        int num = mChannelInfo.length;
        // 864000 is a sentinel above any timeline second; if it is unchanged no range matched.
        int timeRangeNum, timeRangeStart, timeRangeEnd, secondToPlay = 86400 * 10;
        for (int i=0; i<num; i++)
        {
            // With a channel selected, only that channel is searched.
            if (mSelectedIdx > -1 && i != mSelectedIdx) continue;
            if (null == mChannelInfo[i] || null == mChannelInfo[i].mTimeRanges) continue;
            timeRangeNum = mChannelInfo[i].mTimeRanges.length;
            TimeRange[] tr = mChannelInfo[i].mTimeRanges;
            for (int i2=0; i2<timeRangeNum; i2++)
            {
                timeRangeStart = tr[i2].second0;
                timeRangeEnd = tr[i2].second1;
                // Each channel stops at its first match, so ranges must be in ascending order:
                // with [100,200) and [500,600), second 150 gives 150 and second 300 gives 500.
                if (timeRangeStart <= second && second < timeRangeEnd)
                {
                    if (second < secondToPlay) secondToPlay = second;
                    break;
                }
                else if (second <= timeRangeStart)
                {
                    // Keeps the earliest candidate over all channels.
                    if (timeRangeStart < secondToPlay) secondToPlay = timeRangeStart;
                    break;
                }
            }
        }
        if (secondToPlay == 86400 * 10) return -1;
        // A start past the expanded end of the window does not count as available.
        if (secondToPlay > mTimeSecondExpanded1) return -1;
        return secondToPlay;
    }

    /**
     * Recomputes layout only when the measured size changes, since the centre, the mCalc bounds,
     * the row layout and the cached paths all depend on it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (mViewWidth != width || mViewHeight != height)
        {
            mViewWidth = width;
            mViewHeight = height;
            mCenterX = (float)mViewWidth * 0.5f;
            mCalc.reset(new RectF(0, 0, mViewWidth, mViewHeight));
	        // Row layout uses a top area of 2.1 times the bold tick font size, which fits the
	        // local and standard label lines.
	        mCalcHeight.init(mViewHeight, 10 * mPixelPerSP, 1.5f * mPixelPerSP, mFontTicksThick.getTextSize() * 2.1f, mPixelPerSP * 5);
            // Cleared under the render lock, so a render under way never sees a path vanish.
            synchronized (syncTokenGenerateBitmap) {mPathTimeDisplay = null;mPathPlayButtonBox = null;}
            invokeGenerateBgBitmap();
        }
    }

    /**
     * Request the recorded time ranges and DST info of the given day from the server on a background thread
     * @param year year of the replay time
     * @param month month of the replay time
     * @param day day of the replay time
     * @param setupChId ids of the channels to replay
     */
    public void receive(int year, int month, int day, int[] setupChId)
    {
        // Network work runs off the UI thread; results land in fields the render thread reads, and
        // the view is redrawn when done.
        Thread t = new Thread(() ->
        {
            // The socket is closed by try-with-resources even when a read throws; errors are only
            // printed.
            try (CFSocket cfsocket = new CFSocket(VMSSettings.getInstance().addressIP, VMSSettings.getInstance().port))
            {
                cfsocket.write(new RemoteCommCommand(RemoteCommCommand.kTYPE_PLAY_TIME, (byte)VMSSettings.getInstance().setupUserId));
                // Asks for the day's ranges from 3 hours in to 27 hours in, matching the extra
                // hours at both ends of the belt.
                cfsocket.write(new RemoteCommPlayTime(year, month, day, 0, 0, 0, kExtraHourAtStart * 60 * 60, (kExtraHourAtEnd + 24) * 60 * 60, setupChId));
                RemoteCommPlayTimeResponseDSTInfo dstInfo = new RemoteCommPlayTimeResponseDSTInfo();
                // The DST record comes first in the reply, before the per-channel data.
                cfsocket.read(dstInfo);
                // One entry per requested channel id, filled in request order.
                mChannelInfo = new ChannelInfo[setupChId.length];
                int itemNum;

                for (int i = 0; i < setupChId.length; i++)
                {
                    mChannelInfo[i] = new ChannelInfo();
                    mChannelInfo[i].setupChId = setupChId[i];
                    RemoteCommPlayTimeResponseHeader resp = new RemoteCommPlayTimeResponseHeader();
                    RemoteCommPlayTimeResponseData data = new RemoteCommPlayTimeResponseData();
                    if (cfsocket.read(resp))
                    {
                        // Each channel header carries the base time; the last header read sets
                        // mBaseTimestamp.
                        mBaseTimestamp = resp.getTimeVideoBase();
                        itemNum = resp.getTimeRangeCount();
                        List<TimeRange> timeRanges = new ArrayList<>();
                        for (int i2=0; i2<itemNum; i2++)
                        {
                            // A failed data read ends this channel's list early, keeping the
                            // ranges read so far.
                            if (cfsocket.read(data))
                            {
                                TimeRange range = new TimeRange();
                                range.second0 = data.getVideoTimeSecond0();
                                range.second1 = data.getVideoTimeSecond1();
                                timeRanges.add(range);
                            }
                            else break;
                        }
                        // A channel whose header read failed keeps null ranges, which drawing and
                        // searching skip.
                        mChannelInfo[i].mTimeRanges = timeRanges.toArray(new TimeRange[0]);
                    }
                }
                cfsocket.close();
                mCalc.mDST.setInfo(dstInfo);

                // The window starts at 0 and the day at 10800 (3 hours in).
                mTimeSecondExpanded0 = 0;
                mTimeSecond0 = mTimeSecondExpanded0 + kExtraHourAtStart * 60 * 60;
                if (mCalc.mDST.isDST)
                {
                    // A zero start bias marks the spring-forward day, 23 hours long: mTimeSecond1
                    // is 10800 + 82800 = 93600.
                    if (0 == mCalc.mDST.biasDstSecStart) // STD 2 DST
                    {
                        mTimeSecond1 = mTimeSecond0 + 86400 - 3600;
                        mCalc.setDSTChangingDateMinuteDiscrepency(mCalc.mDST.biasDstSecEnd / 60);
                    }
                    else if (0 == mCalc.mDST.biasDstSecEnd) // DST 2 STD
                    {
                        // A fall-back change before 15 hours into the window gives a 25 hour day
                        // (100800); later changes leave it at 24 hours.
                        if (mCalc.mDST.changeTimeSec < (12 + kExtraHourAtStart) * 60 * 60)
                        {
                            mTimeSecond1 = mTimeSecond0 + 86400 + 3600;
                            mCalc.setDSTChangingDateMinuteDiscrepency(mCalc.mDST.biasDstSecStart / -60);
                        }
                        else mTimeSecond1 = mTimeSecond0 + 86400;
                    }
                    else mTimeSecond1 = mTimeSecond0 + 86400;
                }
                else mTimeSecond1 = mTimeSecond0 + 86400;
                // A normal day gives mTimeSecond1 = 97200 and an expanded end of 108000.
                mTimeSecondExpanded1 = mTimeSecond1 + kExtraHourAtEnd * 60 * 60;
                // The host gets the cursor's absolute time once the data is in place, then the
                // belt is redrawn.
                mDelegate.onTimebeltReady(mBaseTimestamp + mCalc.secondAtCenter());
                invokeGenerateBgBitmap();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        t.start();
    }

    /**
     * Needed by touch handling and receive; every callback is called on it without a null check.
     */
    OnTimebeltDelegate mDelegate;
    /**
     * Three hours shown before and after the day; receive and the constructor depend on these
     * values.
     */
    private final int kExtraHourAtStart = 3;
    private final int kExtraHourAtEnd = 3;

    /**
     * Receives the belt's events, all with absolute timestamps.
     */
    public interface OnTimebeltDelegate
    {
        /**
         * Called from receive's worker thread, not the UI thread.
         */
        void onTimebeltReady(long timeWhenReady);
        void onTimebeltTouchDown(long timeToDisplay);
        void onTimebeltTouchMove(long newTime);
        void onTimebeltTouchMoveToClearVideo();
        /**
         * Gives the start of playback and the end of the expanded window.
         */
        void onTimebeltTouchUp(long startTime, long endTime);
        void onTimebeltIntendToPause();
        void onTimebeltIntendToResume();
    }
}
