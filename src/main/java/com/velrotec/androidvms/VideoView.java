/*
 * Wraps an OpenGL ES 2 surface that is its own renderer and hands every lifecycle event and
 * setting to static native methods. Frames are drawn only when requestRender is called. Surface
 * creation runs ndkCreated and sets isCreated, each frame runs ndkUpdate, and a size change runs
 * ndkChanged with the title line count before telling the delegate. Renderer callbacks run on
 * GLSurfaceView's rendering thread, while setters such as setColumnCount run on the caller's
 * thread. Group settings reach the native side as a start, set and end sequence.
 */
package com.velrotec.androidvms;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private VideoViewDelegate mVideoViewDelegate = null;
    /**
     * Set on the rendering thread once ndkCreated returns; nothing clears it.
     */
    boolean isCreated = false;

    private int mColumnCount = 2;
    /**
     * Only read in onSurfaceChanged, so a new value takes effect at the next surface size change.
     */
    private float mTitleLineCount = 1.0f;

    private Context mContext;
    public int mViewHeight;
    public int mViewWidth;

    public VideoView(Context context) {
        super(context);
        mContext = context;
        initGL();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initGL();
    }

    public void setVideoViewDelegate(VideoViewDelegate videoViewDelegate) {
        mVideoViewDelegate = videoViewDelegate;
    }

    /**
     * The client version must be set before setRenderer, and setRenderMode only works after
     * setRenderer has started the rendering thread.
     */
    private void initGL() {

        setEGLContextClientVersion(2);
        setRenderer(this);
        requestFocus();
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setFocusableInTouchMode(true);
    }

    public void setTitleLineCount(float lineCount) {
        mTitleLineCount = lineCount;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    /**
     * The native side is updated first; the cached value only serves getColumnCount.
     */
    public void setColumnCount(int column_count) {
        ndkSetColumnCount(column_count);
        mColumnCount = column_count;
    }

    public void setInitialColumnCount(int column_count) {
        ndkSetInitialColumnCount(column_count);
        mColumnCount = column_count;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ndkCreated();
        isCreated = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        ndkUpdate();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        ndkChanged(width,height,mTitleLineCount);
        mViewWidth = width;
        mViewHeight = height;
        if (mVideoViewDelegate != null) {
            mVideoViewDelegate.onVideoViewChanged(width,height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    public void removeNDKVideoPlayItems() {
        ndkRemoveVideoPlayItems();
    }

    public void destroyNDKResources() {
        ndkDestoryed();
    }

    /**
     * Only frees native resources; the GL thread itself is left to GLSurfaceView.
     */
    public void onDestory() {
        destroyNDKResources();
    }

    public void setIcon(String iconIdentifier, int[] pixels, int width, int height) {
        ndkSetIconTextureData(iconIdentifier,pixels,width,height);
    }


    /**
     * A null list sends -1 and no ids; otherwise the count, then each id in list order.
     * ndkGroupSettingEnd closes both cases.
     */
    public void changeGroupSetting(List<Integer> chIds) {
        if (chIds == null) {
            ndkGroupSettingStart(-1);
        } else {
            ndkGroupSettingStart(chIds.size());
            Iterator<Integer> iterator = chIds.iterator();
            while(iterator.hasNext()) {
                ndkGroupSettingSet(iterator.next());
            }
        }
        ndkGroupSettingEnd();
    }

    public int getSelectedSetupChId() {
        return ndkGetSelectedSetupChId();
    }

    public void resetScroll() {
        ndkResetScroll();
    }

    /**
     * Static natives take no instance, so every VideoView calls the same native entry points.
     */
    protected static native void ndkSetIconTextureData(String iconIdentifier, int[] pixels, int width,int height);
    protected static native void ndkGoBackToMultiMode();
    protected static native void ndkCreated();
    protected static native int ndkOnTouchTapEvent(float x, float y, int hot_region);
    protected static native int ndkOnTouchTapEventChIdx();
    protected static native void ndkOnTouchPinchEvent(float prev1x, float prev2x, float x, float y, int scoreboard_height);
    protected static native void ndkChanged(int width, int height, float title_bar_line);
    protected static native void ndkUpdate();
    protected static native void ndkSetColumnCount(int column_count);
    protected static native void ndkSetInitialColumnCount(int column_count);
    protected static native void ndkResetScroll();
    protected static native void ndkDestoryed();
    protected static native void ndkRemoveVideoPlayItems();
    protected static native void ndkGroupSettingStart(int users_length);
    protected static native void ndkGroupSettingSet(int ch_idx);
    protected static native void ndkGroupSettingEnd();
    protected static native int ndkGetSelectedSetupChId();
}
