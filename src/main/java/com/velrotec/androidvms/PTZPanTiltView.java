package com.velrotec.androidvms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pan/tilt pad: a press moves the camera toward the side of the pad that was pressed (the larger
 * of the horizontal and vertical offsets from the centre wins), and lifting the finger stops it.
 */
public class PTZPanTiltView extends View {
    public PTZComm mPTZComm;
    private float mPixelPerSP = 1;
    private final Paint mPaintPad = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintPressed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte mPressedAction = -1;

    public PTZPanTiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintPad.setARGB(160, 40, 40, 40);
        mPaintArrow.setColor(Color.WHITE);
        mPaintPressed.setARGB(200, 255, 150, 0);
    }

    public void setPixelInfo(float pixelPerSP, float density) {
        mPixelPerSP = pixelPerSP;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, mPaintPad);
        float d = r * 0.65f, s = 8 * mPixelPerSP;
        float[][] marks = {{cx - d, cy}, {cx + d, cy}, {cx, cy - d}, {cx, cy + d}};
        byte[] actions = {PTZComm.kActionPanLeft, PTZComm.kActionPanRight, PTZComm.kActionTiltUp, PTZComm.kActionTiltDown};
        for (int i = 0; i < 4; i++) {
            canvas.drawCircle(marks[i][0], marks[i][1], s, actions[i] == mPressedAction ? mPaintPressed : mPaintArrow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPTZComm == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
                if (Math.abs(dx) > Math.abs(dy)) {
                    mPressedAction = dx < 0 ? PTZComm.kActionPanLeft : PTZComm.kActionPanRight;
                } else {
                    mPressedAction = dy < 0 ? PTZComm.kActionTiltUp : PTZComm.kActionTiltDown;
                }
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
