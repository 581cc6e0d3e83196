/*
 * Base activity for full-screen video screens drawn by a VideoView that subclasses assign to
 * mVideoView. onCreate reads the VMSItem extra, hides the system bars and starts a timer that,
 * about every 33 ms after a 10 ms delay, asks the view to render and calls the ticker hook. Helper
 * methods build bitmaps (title text, color squares, centred icons) and pass their ARGB pixels to
 * the view under an identifier. A layout menu dialog sets the view's column count, and the system
 * UI flags seen before the first hiding are kept so showSystemUI can restore them.
 */
package com.velrotec.androidvms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.velrotec.androidvms.common.VMSItem;
import com.velrotec.androidvms.common.VMSSettings;

import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends AppCompatActivity {

    protected VideoView mVideoView;

    public VMSItem mVMSItem;
    /**
     * Runs its task on the Timer's own thread, not the UI thread; GLSurfaceView.requestRender may
     * be called from any thread.
     */
    Timer mRefreshTimer = new Timer();
    /** The subclass's poll for the created view; cancelled at destroy if the view never came. */
    Timer mOnCreatePart2Timer;
    private Dialog mMenuDialogLayout = null;
    /**
     * Index i in this array maps to a column count of i + 1, so the four buttons give 1 to 4
     * columns.
     */
    private int layoutResIds[] = {R.id.layout_1_column,R.id.layout_2_column,R.id.layout_3_column,R.id.layout_4_column};
    private int mOldSystemUI = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVMSItem = getIntent().getParcelableExtra("VMSItem");
        hideSystemUI();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Subclasses may assign the view after this timer starts, so early ticks skip
                // rendering.
                if (mVideoView != null) {
                    mVideoView.requestRender();
                }
                ticker();
            }
        }, 10, 33);
    }

    protected void onDestroy() {
        super.onDestroy();
        mVideoView.onDestory();
        mRefreshTimer.cancel();
        mOnCreatePart2Timer.cancel();
        // Clears the shared settings timestamp so the next screen does not reuse it.
        VMSSettings.getInstance().resetTimestamp();
    }

    /**
     * Subclass hook, called on the timer thread after each render request.
     */
    protected void ticker() {

    }

    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    /**
     * Builds a new dialog on every call; however it closes, the dismiss listener re-hides the
     * system bars the dialog may have revealed.
     */
    protected void openLayoutMenuDialog() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i=0;i<layoutResIds.length;i++) {
                    if (view.getId() == layoutResIds[i]) {
                        mVideoView.setColumnCount(i+1);
                        mMenuDialogLayout.dismiss();
                        break;
                    }
                }
            }
        };
        mMenuDialogLayout = new Dialog(this);
        mMenuDialogLayout.setContentView(R.layout.dialog_menu_layout);
        for (int i=0;i<layoutResIds.length;i++) {
            View v = mMenuDialogLayout.findViewById(layoutResIds[i]);
            v.setOnClickListener(onClickListener);
        }
        mMenuDialogLayout.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                hideSystemUI();
            }
        });
        mMenuDialogLayout.show();
    }

    /**
     * Truncates to whole pixels before returning as float: 18 sp at a scale of 2.625 gives 47.25,
     * returned as 47.0.
     */
    protected float spToPx(float sp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                sp, getResources().getDisplayMetrics());
    }

    protected float dpToPx(float dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Returns the drawable's own bitmap when it has one; otherwise draws it into a new ARGB bitmap
     * of its intrinsic size, or 1x1 when it reports no size.
     */
    protected static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Bitmap is as wide as the measured text and 1.1 times the font size tall, e.g. 47 px text
     * gives 51 px; text is filled white, then drawn again with a 1 px white stroke to thicken it.
     */
    protected Bitmap createTitleBitmap(String text) {
        float font_size_sp = 18.0f;
        float font_size_px = spToPx(font_size_sp);

        Paint paint = new Paint();
        paint.setTextSize(font_size_px);
        paint.setAntiAlias(true);
        paint.setARGB(0xff,0xff,0xff,0xff);
        int text_width = (int)paint.measureText(text);
        int text_height = (int)(font_size_px * 1.1f);
        Bitmap bitmap = Bitmap.createBitmap(text_width,text_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas.drawText(text,0,font_size_px,paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);
        canvas.drawText(text,0,font_size_px,paint);
        return bitmap;
    }

    /**
     * Square of 20 sp per side, filled entirely with the given color.
     */
    protected Bitmap createColorBar(int color) {
        float icon_base_size_sp = 20.0f;
        int icon_size = (int)spToPx(icon_base_size_sp);

        Bitmap bitmap = Bitmap.createBitmap(icon_size,icon_size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(new Rect(0,0,icon_size,icon_size),paint);
        return bitmap;
    }

    /**
     * imageId 0 clears the icon by passing null pixels and a 0x0 size. Otherwise the image is
     * scaled unfiltered to three quarters of each side and centred on a transparent canvas of the
     * full size: a 64x48 base gives a 48x36 image at offset (8, 6).
     */
    protected void registerIcon(String iconIdentifier, int imageId, int iconBaseWidth, int iconBaseHeight) {
        if (imageId == 0) {
            mVideoView.setIcon(iconIdentifier, null,0,0);
            return;
        }

        Drawable drawable = getResources().getDrawable(imageId);
        Bitmap srcBitmap = drawableToBitmap(drawable);
        int iconWidth = 3 * iconBaseWidth / 4;
        int iconHeight = 3 * iconBaseHeight / 4;
        Bitmap sB = Bitmap.createScaledBitmap(srcBitmap, iconWidth, iconHeight, false);

        int tex_width = sB.getWidth();
        int tex_height = sB.getHeight();

        Bitmap bitmap = Bitmap.createBitmap(iconBaseWidth,iconBaseHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        // center the scaled icon inside the full-size texture
        int left = (iconBaseWidth-tex_width)/2;
        int top = (iconBaseHeight-tex_height)/2;
        canvas.drawBitmap(sB,new Rect(0,0,tex_width,tex_height),new Rect(left,top,left+tex_width,top+tex_height),null);
        registerBitmap(iconIdentifier,bitmap);
    }

    /**
     * Pixels are copied row by row as ARGB ints with a stride of one bitmap width.
     */
    protected void registerBitmap(String iconIdentifier, Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels,0, bitmap.getWidth(),0,0, bitmap.getWidth(), bitmap.getHeight());
        mVideoView.setIcon(iconIdentifier,pixels,bitmap.getWidth(),bitmap.getHeight());
    }

    protected void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Capture the flags in effect before the first hiding, so showSystemUI can restore them.
        if (mOldSystemUI == -1) {
            mOldSystemUI = decorView.getSystemUiVisibility();
        }
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Reapplies the saved flags, adding layout-hide-navigation so content keeps its full-screen
     * layout.
     */
    protected void showSystemUI() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(mOldSystemUI | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Leaves the view untouched when its layout params carry no margins.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }
}
