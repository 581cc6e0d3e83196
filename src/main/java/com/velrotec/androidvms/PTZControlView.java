package com.velrotec.androidvms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A PTZ control of the live view: a press starts the move that actionAt gives for the point
 * pressed, and lifting the finger stops it. The part pressed is drawn in mPaintPressed.
 */
abstract class PTZControlView extends View {
    public PTZComm mPTZComm;
    protected float mPixelPerSP = 1;
    protected final Paint mPaintBack = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mPaintSign = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mPaintPressed = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected byte mPressedAction = -1;

    PTZControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintBack.setARGB(160, 40, 40, 40);
        mPaintSign.setColor(Color.WHITE);
        mPaintPressed.setARGB(200, 255, 150, 0);
    }

    public void setPixelInfo(float pixelPerSP, float density) {
        mPixelPerSP = pixelPerSP;
        mPaintSign.setStrokeWidth(3 * pixelPerSP);
    }

    /** The PTZComm action that a press at (x, y) starts. */
    protected abstract byte actionAt(float x, float y);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPTZComm == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedAction = actionAt(event.getX(), event.getY());
                mPTZComm.sendMove(mPressedAction, 1);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressedAction = -1;
                mPTZComm.sendStop();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
