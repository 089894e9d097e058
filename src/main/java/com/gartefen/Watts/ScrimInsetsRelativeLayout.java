/*
 * RelativeLayout that paints a drawable over the edge areas taken by system window insets. Insets
 * delivered to fitSystemWindows are stored and switch drawing on; draw then covers the four edge
 * bands on top of the children, and attach and detach manage the drawable's callback.
 */
package com.gartefen.Watts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    private Rect insetsRect;

    private Rect scrimBounds = new Rect();

    private RelativeInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Uses index 0 of the ScrimInsetsFrameLayout styleable, shared with the frame and linear
     * versions; drawing is disabled until insets arrive so the view's own draw pass can be
     * skipped.
     */
    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray values = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (values != null) {
            scrimDrawable = values.getDrawable(0);
            values.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);

        final int w = getWidth();
        final int h = getHeight();

        // Nothing is drawn before both insets and a drawable exist. With w=1080, h=2340, top 80,
        // bottom 0, left 0, right 0, only the top band y 0 to 80 has area. Left and right bands
        // run between the top and bottom bands, so each corner is covered once.
        if (insetsRect != null && scrimDrawable != null) {
            final int restore = canvas.save();
            // The scroll offset is applied so the bands stay on screen edges while content
            // scrolls, and restoreToCount reverts it.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, w, insetsRect.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, h - insetsRect.bottom, w, h);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insetsRect.top, insetsRect.left, h - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(w - insetsRect.right, insetsRect.top, w, h - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Done
            canvas.restoreToCount(restore);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The stored Rect is a copy, so the caller's object can change freely; super is skipped
        // and true returned, consuming the insets.
        insetsRect = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable invalidate this view while attached; the callback is dropped on detach
        // so the drawable does not keep the detached view.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(RelativeInsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface RelativeInsetsCallback {
    }
}
