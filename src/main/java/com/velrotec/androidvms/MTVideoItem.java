/*
 * Wraps one native video item. It renders a channel title into an ARGB bitmap, creates a native
 * live or playback item, and hands that item the title pixels. The native handle is kept in
 * _objectPointer, where 0 means no item, and destory releases it.
 */
package com.velrotec.androidvms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

public class MTVideoItem {
    private Context mContext;
    /**
     * Native handle; it stays 0 until a create call returns a non-zero value.
     */
    private long _objectPointer = 0;

    private native long ndkVideoLiveItemCreate(String server, int port, int ipChannelId, int exChId, int userId, boolean doBlockDeblock, int initTimeDelay);
    private native long ndkVideoPlayItemCreate(String server, int port, int ipChannelId, int exChId, int userId, int initTimeDelay);
    private native void ndkVideoItemDestroy(long handle);
    private native long ndkVideoItemSetTitle(long handle, int width, int height, int[]bitmap);
    private native long ndkPlayItemCreate(String server, int port, int ipChannelId, int exChId, int userId);
    private native void ndkInitFFmpeg();

    public MTVideoItem(Context context) {
        mContext = context;
    }

    /**
     * Truncates to whole pixels even though it returns a float.
     */
    private float spToPx(float sp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Draws the text twice at baseline y equal to the text size: first a white fill, then a 1 px
     * black outline. The height is 1.1 times the size, so 54 px text gives a 59 px bitmap. The
     * width is the measured text width, so empty text gives width 0 and Bitmap.createBitmap
     * throws.
     */
    private Bitmap createTitleBitmap(String text) {
        float titleTextSizeSP = spToPx(18.0f);
        Paint titleTextPaint = new Paint();
        titleTextPaint.setTextSize(titleTextSizeSP);
        titleTextPaint.setAntiAlias(true);
        titleTextPaint.setARGB(255, 255, 255, 255);

        int bitmapWidth = (int)titleTextPaint.measureText(text);
        int bitmapHeight = (int)(titleTextSizeSP * 1.1f);
        Bitmap titleBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(titleBitmap);
        titleBitmap.eraseColor(0);
        canvas.drawText(text, 0.0f, titleTextSizeSP, titleTextPaint);
        titleTextPaint.setColor(0xFF000000);
        titleTextPaint.setStyle(Paint.Style.STROKE);
        titleTextPaint.setStrokeWidth(1.0f);
        canvas.drawText(text, 0.0f, titleTextSizeSP, titleTextPaint);

        return titleBitmap;
    }

    /**
     * Titles the item with the one-based channel number and the title, so exChId 3 and "Door" give
     * "4)Door". The pixels are copied row by row into the int array that the native title call
     * takes. Returns whether the native create gave a non-zero handle.
     */
    public boolean startLive(String server, int port, int ipChannelId, int exChId, String title, int userId, boolean doBlockDeblock, int initTimeDelay) {
        String composedTitle = String.format("%d)%s", exChId + 1, title);
        Bitmap bitmap = createTitleBitmap(composedTitle);
        int [] bitmapInArray = new int [bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(bitmapInArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        _objectPointer = ndkVideoLiveItemCreate(server, port, ipChannelId, exChId, userId, doBlockDeblock, initTimeDelay);

        ndkVideoItemSetTitle(_objectPointer, bitmap.getWidth(), bitmap.getHeight(), bitmapInArray);

        return (_objectPointer != 0);
    }
    /**
     * Same as startLive but for playback: the title is used unchanged and there is no block flag.
     */
    public boolean initPlay(String server, int port, int ipChannelId, int exChId, String title, int userId, int initTimeDelay) {
        Bitmap bitmap = createTitleBitmap(title);
        int [] bitmapInArray = new int [bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(bitmapInArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        _objectPointer = ndkVideoPlayItemCreate(server, port, ipChannelId, exChId, userId, initTimeDelay);

        ndkVideoItemSetTitle(_objectPointer, bitmap.getWidth(), bitmap.getHeight(), bitmapInArray);

        return (_objectPointer != 0);
    }
    /**
     * Does nothing if no native item was created.
     */
    public void destory() {
        if (_objectPointer == 0)
            return;

        ndkVideoItemDestroy(_objectPointer);
    }

    public void initFFmpeg() {
        ndkInitFFmpeg();
    }
}
