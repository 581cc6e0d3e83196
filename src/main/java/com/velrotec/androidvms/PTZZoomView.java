package com.velrotec.androidvms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Zoom bar: a press on its upper half zooms in, on its lower half zooms out; lifting the finger
 * stops the zoom.
 */
public class PTZZoomView extends View {
    public PTZComm mPTZComm;
    private float mPixelPerSP = 1;
    private final Paint mPaintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSign = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintPressed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte mPressedAction = -1;

    public PTZZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintBar.setARGB(160, 40, 40, 40);
        mPaintSign.setColor(Color.WHITE);
        mPaintPressed.setARGB(200, 255, 150, 0);
    }

    public void setPixelInfo(float pixelPerSP, float density) {
        mPixelPerSP = pixelPerSP;
        mPaintSign.setStrokeWidth(3 * pixelPerSP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), cx = w / 2f, s = 8 * mPixelPerSP;
        canvas.drawRect(0, 0, w, h / 2, mPressedAction == PTZComm.kActionZoomIn ? mPaintPressed : mPaintBar);
        canvas.drawRect(0, h / 2, w, h, mPressedAction == PTZComm.kActionZoomOut ? mPaintPressed : mPaintBar);
        canvas.drawLine(cx - s, h / 4, cx + s, h / 4, mPaintSign);
        canvas.drawLine(cx, h / 4 - s, cx, h / 4 + s, mPaintSign);
        canvas.drawLine(cx - s, h * 3 / 4, cx + s, h * 3 / 4, mPaintSign);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPTZComm == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedAction = event.getY() < getHeight() / 2f ? PTZComm.kActionZoomIn : PTZComm.kActionZoomOut;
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
