/*
 * Draws on its own in place of ImageView drawing. onMeasure grows the set size by the shadow
 * offset, and onDraw paints a blurred shadow rectangle shifted by that offset, then the image,
 * clipped to rounded corners, inside the remaining box. A size from setDimensions, setImageBitmap
 * or resizeBitmap takes effect at the next layout; without one, normal ImageButton measuring
 * applies. initializeWithData loads the icon through bfgIconManager and keeps the record's strings
 * for callers.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;

import java.util.Hashtable;

/**
 * Image button drawn at a set size over a drop shadow, optionally with rounded corners and a
 * pressed image. As a game icon it is built from an icons.json record (icon, title, identifier,
 * url).
 */
public class bfgpromoDropShadowIcon extends ImageButton
{
    private String mTitle, mIdentifier, mUrl;
    private int mWidth, mHeight;
    private float mCornerRadius;
    /**
     * Defaults put the shadow 2 pixels right and down with blur radius 3; a colour of 0 turns the
     * shadow off.
     */
    private int mShadowDx = 2, mShadowDy = 2, mShadowRadius = 3, mShadowColor = 0x88000000;
    /**
     * The paint and path are reused on every draw, so onDraw allocates neither.
     */
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClip = new Path();

    public bfgpromoDropShadowIcon(Context context)
    {
        super(context);
        // No button frame or padding, so the view holds only the image and its shadow.
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
    }

    /** Takes the record's fields and loads its icon; null when the record names no icon or it cannot be loaded. */
    public bfgpromoDropShadowIcon initializeWithData(Hashtable<String,Object> data)
    {
        Object icon = data.get("icon");
        Bitmap image = icon == null ? null : bfgIconManager.sharedInstance().loadImage(icon.toString());
        // The fields stay unset when null is returned, so callers should drop the view.
        if (image == null)
            return null;
        setImageBitmap(image);
        mTitle = string(data.get("title"));
        mIdentifier = string(data.get("identifier"));
        mUrl = string(data.get("url"));
        return this;
    }

    private static String string(Object value)
    {
        // Non-string values such as numbers become their text.
        return value == null ? null : value.toString();
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public String getUrl()
    {
        return mUrl;
    }

    /** up, and down while pressed, shown at width x height. */
    public void setImageBitmap(Bitmap up, Bitmap down, int width, int height)
    {
        StateListDrawable states = new StateListDrawable();
        // Pressed is added first because StateListDrawable uses the first matching entry, and the
        // empty set below matches every state. With a null up image, nothing shows while not
        // pressed.
        if (down != null)
            states.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), down));
        if (up != null)
            states.addState(new int[0], new BitmapDrawable(getResources(), up));
        setImageDrawable(states);
        setDimensions(width, height);
    }

    public void setDimensions(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        requestLayout();
    }

    public void setDimensions(int width, int height, float cornerRadius)
    {
        mCornerRadius = cornerRadius;
        setDimensions(width, height);
    }

    public void setDropShadowParams(int dx, int dy, int radius, int color)
    {
        mShadowDx = dx;
        mShadowDy = dy;
        mShadowRadius = radius;
        mShadowColor = color;
        invalidate();
    }

    /** The size later images are shown at. */
    public void resizeBitmap(int width, int height)
    {
        setDimensions(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: size 100x60 with the default offsets measures 102x62; padding is zero from the
        // constructor.
        if (mWidth > 0 && mHeight > 0)
            setMeasuredDimension(mWidth + getPaddingLeft() + getPaddingRight() + mShadowDx,
                    mHeight + getPaddingTop() + getPaddingBottom() + mShadowDy);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Drawable image = getDrawable();
        if (image == null)
            return;
        // The box leaves the shadow offset free on the right and bottom.
        RectF box = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight() - mShadowDx,
                getHeight() - getPaddingBottom() - mShadowDy);
        if (mShadowColor != 0)
        {
            mShadowPaint.setColor(mShadowColor);
            // A radius of 0 draws a sharp shadow with no blur.
            mShadowPaint.setMaskFilter(mShadowRadius > 0 ? new BlurMaskFilter(mShadowRadius, BlurMaskFilter.Blur.NORMAL) : null);
            RectF shadow = new RectF(box);
            shadow.offset(mShadowDx, mShadowDy);
            // Drawn before the image so the image covers it, with the same corner radius.
            canvas.drawRoundRect(shadow, mCornerRadius, mCornerRadius, mShadowPaint);
        }
        // save and restore keep the clip from reaching any later drawing.
        canvas.save();
        if (mCornerRadius > 0)
        {
            mClip.reset();
            mClip.addRoundRect(box, mCornerRadius, mCornerRadius, Path.Direction.CW);
            canvas.clipPath(mClip);
        }
        // The drawable is stretched to fill the box, whatever its own size.
        image.setBounds((int) box.left, (int) box.top, (int) box.right, (int) box.bottom);
        image.draw(canvas);
        canvas.restore();
    }
}
