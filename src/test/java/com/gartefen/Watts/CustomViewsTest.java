/*
 * Checks three custom views on their own: how AspectRatioImageView sizes itself from its drawable,
 * how NestedScrollWebView hands vertical drags to a nested-scrolling parent, and where
 * ScrimInsetsFrameLayout paints its inset colour. Each test builds the view from a test attribute
 * set or a stub parent. It then reads the outcome from measured sizes, from what the parent's
 * callbacks recorded, or from bitmap pixels.
 */
package com.gartefen.Watts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewTakesItsDrawablesRatio() {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        // A 200 by 100 drawable has a 2:1 ratio, so with at most 300 each way the width takes the
        // full 300 and the height follows as 300 / 2 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void nestedScrollWebViewOffersVerticalDragsToItsParent() {
        // Arrays let the anonymous parent below record the distances it is offered and handed.
        final int[] offered = new int[1];
        final int[] handed = new int[2];
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                // Only vertical nested scrolls are taken up.
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                offered[0] += dy;
                // An upward drag is taken whole and moves the view up with it.
                if (dy > 0) {
                    consumed[1] = dy;
                    target.offsetTopAndBottom(-dy);
                }
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                handed[0] = dyConsumed;
                handed[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // Putting the parent in an activity's window and idling attaches both views before any
        // touch is sent.
        Robolectric.setupActivity(Activity.class).setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 60, 0));
        // The finger moved from y 100 to y 60, so that upward drag of 100 - 60 = 40 pixels is
        // offered to the parent first.
        assertEquals(40, offered[0]);

        // A downward drag at the top of the page scrolls none of it: the parent gets it all.
        MotionEvent pull = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 140, 0);
        webView.onTouchEvent(pull);
        assertEquals(0, handed[0]);
        assertEquals(-40, handed[1]);
        // The caller's event is left as it was.
        assertEquals(140f, pull.getY(), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsFrameLayoutPaintsTheScrimOverTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // Insets are 10 at the top and 20 at the bottom, so on a 100-high layout the scrim covers
        // rows 0 to 9 and 80 to 99: y 5 and y 90 fall inside these bands and y 50 does not.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }
}
