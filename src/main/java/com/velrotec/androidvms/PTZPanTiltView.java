package com.velrotec.androidvms;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Pan/tilt pad: a press moves the camera toward the side of the pad that was pressed (the larger
 * of the horizontal and vertical offsets from the centre wins).
 */
public class PTZPanTiltView extends PTZControlView {
    private static final byte[] kActions = {PTZComm.kActionPanLeft, PTZComm.kActionPanRight,
            PTZComm.kActionTiltUp, PTZComm.kActionTiltDown};

    public PTZPanTiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected byte actionAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? PTZComm.kActionPanLeft : PTZComm.kActionPanRight;
        }
        return dy < 0 ? PTZComm.kActionTiltUp : PTZComm.kActionTiltDown;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, mPaintBack);
        float d = r * 0.65f;
        float[][] marks = {{cx - d, cy}, {cx + d, cy}, {cx, cy - d}, {cx, cy + d}};
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(marks[i][0], marks[i][1], 8 * mPixelPerSP,
                    kActions[i] == mPressedAction ? mPaintPressed : mPaintSign);
        }
    }
}
