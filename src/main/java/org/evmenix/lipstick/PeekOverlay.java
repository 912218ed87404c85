/*
 * Shows a full-screen, non-touchable system overlay window that draws the latest snapshot bitmap,
 * rotated to match the display. Visibility follows params.alpha alone: updateAlpha adds the view
 * to the WindowManager once alpha rises above zero, removes it when alpha is exactly zero, and
 * otherwise pushes the new alpha into the window layout. Callers on other threads use setVisible,
 * setOverlayAlpha and updateSnapshot, which store state and post messages; the handler then does
 * window and animation work on its own looper thread. The animator drives the overridden alpha
 * property, so each frame passes through setAlpha.
 */
package org.evmenix.lipstick;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

/**
 * This class implements an overlay showing the user a preview of the
 * actual top-most window.
 */
class PeekOverlay extends View {
    /**
     * Message codes understood by handler; setVisible picks one of the first four besides
     * INVALIDATE and UPDATE_ALPHA.
     */
    private static final int HIDE = 0;
    private static final int SHOW = 1;
    private static final int INVALIDATE = 2;
    private static final int FADEIN = 3;
    private static final int FADEOUT = 4;
    private static final int UPDATE_ALPHA = 5;

    /**
     * Full fade time in ms; a partial fade gets the share matching the remaining alpha distance.
     */
    private static final int FADE_DURATION = 400;

    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private Bitmap bmap;
    private boolean visible;
    private ObjectAnimator currentAnimator;

    public PeekOverlay(Context context) {
      super(context);
        setBackgroundColor(Color.TRANSPARENT);
        params = new WindowManager.LayoutParams();
        // A system overlay above other windows; not touchable and not focusable so input reaches
        // the windows below.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags =
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.FILL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This field exists only from MR2, hence the version check.
            params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        }

        // Starts transparent and not yet added; the first positive alpha adds the window.
        params.alpha = 0.0f;
        visible = false;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // updateSnapshot recycles the previous bitmap, and a recycled bitmap cannot be drawn.
        if (bmap != null && !bmap.isRecycled()) {
            Matrix transform;

            Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);
            int rotation = windowManager.getDefaultDisplay().getRotation();

            transform = new Matrix();
            // For a 1080x1920 snapshot on a 1920x1080 display, ROTATION_90 maps (x, y) to (y, 1080
            // - x) and ROTATION_270 maps it to (1920 - y, x), both filling the screen; other
            // rotations keep the identity matrix.
            switch (rotation) {
            case Surface.ROTATION_90:
                transform.setRotate(-90);
                transform.postTranslate(0, displaySize.y);
                break;
            case Surface.ROTATION_270:
                transform.setRotate(90);
                transform.postTranslate(displaySize.x, 0);
                break;
            }
            canvas.drawBitmap(bmap, transform, null);
        }
    }

    /**
     * Animate changes in alpha.
     *
     * @param endValue value to increase / decrease alpha towards
     * @param duration time in ms this animation should last
     */
    private void alphaAnimate(float endValue, int duration) {
        // Already at the target, any running animation is left alone.
        if (getAlpha() != endValue) {
            cancelAnimation();
            // Starts from the current alpha, so reversing mid-fade continues from where it is.
            currentAnimator = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), endValue);
            currentAnimator.setDuration(duration);
            currentAnimator.start();
        }
    }

    /**
     * Makes the overlay visible to the user
     */
    public void showOverlay() {
        visible = true;
        // Called only from updateAlpha while not visible, so the view is added once.
        windowManager.addView(this, params);
    }

    /**
     * Hides the overlay
     */
    public void hideOverlay() {
        visible = false;
        // Called only while visible, so removal matches an earlier addView.
        windowManager.removeView(this);
    }

    @Override
    public void setAlpha(float alphaValue) {
        // Alpha lives in the window params rather than the view, so the whole window fades.
        params.alpha = alphaValue;
        updateAlpha();
    }

    /**
     * Alpha setter that can be called from non-android threads
     *
     * @param alphaValue the new alpha value
     */
    public void setOverlayAlpha(float alphaValue) {
      params.alpha = alphaValue;
      // Stores the value and defers the window change to updateAlpha on the handler's thread.
      handler.sendEmptyMessage(UPDATE_ALPHA);
    }

    /**
     * Applies new value of alpha changes to windowManager - should be executed in android thread
     */
    public void updateAlpha() {
        if (visible) {
            // Exactly zero removes the window; any positive value keeps it and updates its layout.
            if (params.alpha == 0.0f) {
                hideOverlay();
            }
            else {
                windowManager.updateViewLayout(this, params);
            }
        }
        // Runs after the block above; a window just hidden has zero alpha, so it is not re-added.
        if (!visible && params.alpha > 0.0f) {
            showOverlay();
        }
    }

    @Override
    public float getAlpha() {
        // Returns the window alpha, so the animator and fade durations read what setAlpha wrote.
        return params.alpha;
    }

    private void cancelAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    /**
     * Created during construction, so it runs on the constructing thread's looper, where every
     * window call happens.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message m) {
            switch(m.what) {
            case HIDE:
                cancelAnimation();
                // Cancelling first keeps a running fade from overwriting the immediate value.
                setAlpha(0.0f);
                break;
            case SHOW:
                cancelAnimation();
                setAlpha(1.0f);
                break;
            case INVALIDATE:
                invalidate();
                break;
            case FADEIN:
                // From alpha 0.25 a fade-in takes 400 - 100 = 300 ms; a fade-out from 0.25 takes
                // 100 ms.
                alphaAnimate(1.0f, FADE_DURATION - (int)(getAlpha() * FADE_DURATION));
                break;
            case FADEOUT:
                alphaAnimate(0.0f, (int)(getAlpha() * FADE_DURATION));
                break;
            case UPDATE_ALPHA:
                updateAlpha();
            }
        }
    };

    public void setVisible(boolean v, boolean animate) {
        if (v) {
            if (animate) {
                handler.sendEmptyMessage(FADEIN);
            }
            else {
                handler.sendEmptyMessage(SHOW);
            }
        }
        else {
            if (animate) {
                handler.sendEmptyMessage(FADEOUT);
            }
            else {
                handler.sendEmptyMessage(HIDE);
            }
        }
    }

    public void updateSnapshot(Bitmap snapshot)
    {
        // The old snapshot is recycled at once, so a bitmap must not be used after a newer one is
        // passed in.
        if (bmap != null) bmap.recycle();

        bmap = snapshot;

        // Redraw is posted because invalidate runs on the handler's thread.
        handler.sendEmptyMessage(INVALIDATE);
    }
}
