/*
 * Zoom bar control. The base class turns a press into a move and a lift into a stop, and this
 * class only picks the half that was pressed. It draws both halves, with a plus centred at a
 * quarter of the height and a minus at three quarters.
 */
package com.velrotec.androidvms;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Zoom bar: a press on its upper half (+) zooms in, on its lower half (-) zooms out.
 */
public class PTZZoomView extends PTZControlView {

    public PTZZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected byte actionAt(float x, float y) {
        // The middle line counts as the lower half: on a view 200 pixels tall, y 100 zooms out.
        return y < getHeight() / 2f ? PTZComm.kActionZoomIn : PTZComm.kActionZoomOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight(), cx = w / 2f, s = 8 * mPixelPerSP;
        canvas.drawRect(0, 0, w, h / 2, mPressedAction == PTZComm.kActionZoomIn ? mPaintPressed : mPaintBack);
        canvas.drawRect(0, h / 2, w, h, mPressedAction == PTZComm.kActionZoomOut ? mPaintPressed : mPaintBack);
        canvas.drawLine(cx - s, h / 4, cx + s, h / 4, mPaintSign);
        canvas.drawLine(cx, h / 4 - s, cx, h / 4 + s, mPaintSign);
        canvas.drawLine(cx - s, h * 3 / 4, cx + s, h * 3 / 4, mPaintSign);
    }
}
