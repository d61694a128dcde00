package com.telvator.bfglib;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view whose text size (in pixels) is the largest between the minimum and the maximum at
 * which the text fits the view's box; at the minimum the text may still overflow.
 */
public class AutoResizingTextView extends TextView
{
    /**
     * Both sizes are in pixels, as passed to setTextSize with COMPLEX_UNIT_PX. A maximum of zero
     * or less turns fitting off.
     */
    private float mMinTextSize, mMaxTextSize;

    public AutoResizingTextView(Context context)
    {
        super(context);
    }

    /**
     * Takes effect at the next layout, which requestLayout asks for.
     */
    public void setMinTextSize(float size)
    {
        mMinTextSize = size;
        requestLayout();
    }

    public void setMaxTextSize(float size)
    {
        mMaxTextSize = size;
        requestLayout();
    }

    /** A new text is fitted again at the next layout, even when the view keeps its size. */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The box inside the compound padding, so drawables beside the text take no room from it.
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (mMaxTextSize <= 0 || width <= 0 || height <= 0)
            return;
        float size = mMaxTextSize;
        // Steps down one pixel at a time. A maximum of 40 and a minimum of 12 measure at most 28
        // sizes, 40 down to 13. A fractional maximum can step below the minimum, hence the clamp
        // after.
        while (size > mMinTextSize && !fits(size, width, height))
            size--;
        size = Math.max(size, mMinTextSize);
        // Compared with the current size so that an unchanged fit leaves the view alone.
        if (size != getTextSize())
        {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(float size, int width, int height)
    {
        // A copy, so measuring never changes the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        CharSequence text = getText();
        // Single-line text is checked by width alone; its height is not measured.
        if (getMaxLines() == 1)
            return paint.measureText(text, 0, text.length()) <= width;
        // Wraps at the box width with the view's own line spacing and font padding.
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}
