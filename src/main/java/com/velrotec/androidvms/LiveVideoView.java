/*
 * Passes touches on the live video surface to native code as coordinates divided by the view
 * width, and reports the native tap result to the activity when the finger lifts.
 */
package com.velrotec.androidvms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LiveVideoView extends VideoView {
    LiveVideoViewDelegate mLiveVideoViewDelegate = null;

    public LiveVideoView(Context context) {
        super(context);
    }

    public LiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setLiveVideoViewDelegate(LiveVideoViewDelegate delegate) {
        mLiveVideoViewDelegate = delegate;
    }

    /**
     * Both axes are divided by the width, so with width 1000 a touch at (500, 1500) becomes (0.5,
     * 1.5). One pointer goes to tap handling and two go to pinch handling; more pointers are
     * ignored. Every event is consumed, and the delegate must be set before a one-finger lift.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int basePx = getWidth();
        float xPostion = event.getX() / basePx;
        float yPostion = event.getY() / basePx;

        switch(event.getPointerCount()) {
        case 1:
            int touchType = ndkOnTouchTapEvent(xPostion, yPostion, action);
            if (action == MotionEvent.ACTION_UP)
                mLiveVideoViewDelegate.onLiveVideoViewTouchUp(touchType);
            break;

        case 2:
            float xPostion2 = event.getX(1) / basePx;
            float yPostion2 = event.getY(1) / basePx;
            ndkOnTouchPinchEvent(xPostion, yPostion, xPostion2, yPostion2, action);
            break;

        default:
            break;
        }

        return true;
    }

    void goBackToMultiMode() {
        ndkGoBackToMultiMode();
    }
}
