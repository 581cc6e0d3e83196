/*
 * Passes touches on the playback surface to native code and reports taps to a
 * PlayVideoViewDelegate. Both coordinates are divided by the view width, so x runs from 0 to 1 and
 * y uses the same unit. With one pointer the tap handler runs, and on ACTION_UP its result and the
 * tapped channel index go to the delegate; with two pointers the pinch handler runs. Every event
 * is consumed.
 */
package com.velrotec.androidvms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PlayVideoView extends VideoView {
    private PlayVideoViewDelegate mPlayVideoViewDelegate = null;


    public PlayVideoView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public PlayVideoView(Context context) {
        super(context);
    }

    void setPlayVideoViewDelegate(PlayVideoViewDelegate delegate) {
        mPlayVideoViewDelegate = delegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionId = event.getAction();
        int size = getWidth();
        float x1 = event.getX() / size;
        float y1 = event.getY() / size;

        int count = event.getPointerCount();
        if (count == 1) {
            int consumed = ndkOnTouchTapEvent(x1, y1, actionId);
            int ndkOnTouchTapEventChIdx = ndkOnTouchTapEventChIdx();
            if (actionId == MotionEvent.ACTION_UP) {
                mPlayVideoViewDelegate.onPlayVideoViewTouchUp(consumed, ndkOnTouchTapEventChIdx);
            }
        } else if (count == 2) {
            float x2 = event.getX(1) / size;
            float y2 = event.getY(1) / size;
            ndkOnTouchPinchEvent(x1, y1, x2, y2, actionId);
        }

        return true;
    }

    void goBackToMultiMode() {
        ndkGoBackToMultiMode();
    }
}
