/*
 * TextView that always reports itself focused and ignores losing view or window focus, so a
 * marquee keeps scrolling even while another view holds focus.
 */
package com.gartefen.Watts;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Always true, so TextView treats this view as focused and keeps its marquee running whatever
     * view really has focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        /* Ignore focus loss so that the marquee keeps scrolling. */
        if(focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        /* Ignore window focus loss so that the marquee keeps scrolling. */
        if(focused)
            super.onWindowFocusChanged(focused);
    }
}
