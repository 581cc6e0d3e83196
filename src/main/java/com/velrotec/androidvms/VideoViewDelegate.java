/*
 * Callback that VideoView calls on its rendering thread with the new surface width and height.
 */
package com.velrotec.androidvms;

interface VideoViewDelegate {

    void onVideoViewChanged(int width,int height);
}
