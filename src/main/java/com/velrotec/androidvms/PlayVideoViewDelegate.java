/*
 * Callback for a finished tap, giving the native action code and the video item index.
 */
package com.velrotec.androidvms;

/*package*/ interface PlayVideoViewDelegate {
    void onPlayVideoViewTouchUp(int action, int videoItemIndex);
}
