/*
 * ImageView that can size itself from its drawable's aspect ratio. The constructor reads flags, an
 * optional ancestor id and width and height ratios from styled attributes. onMeasure starts from
 * the spec size minus padding, and it may tighten that bound to a fraction of the named ancestor's
 * size. It then forces an exact width, height or both from the drawable's intrinsic size. With no
 * drawable, no flag set, or a non-positive intrinsic dimension, normal ImageView measurement is
 * used.
 */
package com.gartefen.Watts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Attribute 0 is a bit set: bit 1 turns on adjustWidth and bit 2 turns on adjustHeight, so
        // a value of 3 turns on both and 0 turns on neither.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor id was given, which disables the ancestor bound in onMeasure.
        parentId = a.getResourceId(1, -1);
        // Both ratios default to 1.0, and the ancestor bound is only applied when at least one of
        // them differs from 1.0.
        widthRatio = a.getFloat(2, 1.0f);
        heightRatio = a.getFloat(3, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

		// This is the content space available before any ancestor bound; the spec mode is not
		// consulted.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Walks up the view tree and stops at the first ancestor whose id matches; if none
        // matches, the bounds stay as they are.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            View parent = (View)getParent();
            while (parent != null)
            {
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams layout = parent.getLayoutParams();
                    if (layout != null)
                    {
                        double pMaxWidth = 0;
                        // A positive layout size is an explicit pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured size is used for
                        // those; e.g. a width of 400 with a ratio of 0.5 and padding of 20 gives
                        // 180.
                        if (layout.width > 0)
                            pMaxWidth = layout.width * widthRatio - paddingWidth;
                        else
                            pMaxWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;

                        double pMaxHeight = 0;
                        if (layout.height > 0)
                            pMaxHeight = layout.height * heightRatio - paddingHeight;
                        else
                            pMaxHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;

                        // An ancestor bound only tightens the available space, never widens it,
                        // and a non-positive bound, such as from an unmeasured ancestor, is
                        // ignored.
                        if (pMaxHeight > 0 && maxHeight > pMaxHeight)
                        {
                            maxHeight = pMaxHeight;
                        }

                        if (pMaxWidth > 0 && maxWidth > pMaxWidth)
                        {
                            maxWidth = pMaxWidth;
                        }
                    }
                    // The loop stops at the matching ancestor even when it has no layout params,
                    // so no further ancestor is checked.
                    break;
                }

                parent = (View)parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            if (adjustWidth && adjustHeight)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0)
                {
                    // Taking the smaller scale fits both dimensions: for a 200x100 drawable in
                    // 300x300, scaleW is 1.5 and scaleH is 3, so the view becomes 300x150 plus
                    // padding.
                    double scaleW = Math.abs(maxWidth / w);
                    double scaleH = Math.abs(maxHeight / h);
                    double scale = Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int newWidth = (int)(w * scale + 0.5) + paddingWidth;
                    int newHeight = (int)(h * scale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),  MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustWidth)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0)
                {
                    // Here the height is derived from the available width while the width spec is
                    // kept: 300 wide with a 200x100 drawable gives 150 plus vertical padding.
                    int newHeight = (int) (maxWidth * h / w + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,  MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (adjustHeight)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (h > 0)
                {
                    // Mirror of the branch above: the width is derived from the available height,
                    // e.g. 150 high with a 200x100 drawable gives 300 plus horizontal padding.
                    int newWidth = (int) (w * maxHeight / h + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),  heightMeasureSpec);
                    return;
                }
            }
        }

        // This is reached when there is no drawable, no flag is set, or the needed intrinsic
        // dimension is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
