/*
 * Callback for the touch-up result code from LiveVideoView.
 */
package com.velrotec.androidvms;

interface LiveVideoViewDelegate {
    void onLiveVideoViewTouchUp(int i);
}
