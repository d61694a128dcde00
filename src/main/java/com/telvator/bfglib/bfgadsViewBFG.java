package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The view of an ad of type "bfg": a button showing the ad's image at the image's size. It is
 * loaded only once the image loaded, from the .ads package or the bundled ad package.
 */
public class bfgadsViewBFG extends bfgadsView
{
    private Bitmap image;

    public bfgadsViewBFG(Context context)
    {
        super(context);
    }

    @Override
    public void initWithAd(bfgad _ad, bfgAdsController _controller, int _orientation)
    {
        super.initWithAd(_ad, _controller, _orientation);

        // A missing image leaves the default button look, and isLoaded stays false.
        image = _ad.loadImage();
        if (image != null)
        {
            // No button frame or padding, so the view takes the size of the image.
            setBackgroundDrawable(null);
            setPadding(0, 0, 0, 0);
            setImageBitmap(image);
        }
        // Set even without an image, so clicks reach the base view either way.
        setOnClickListener(this);
    }

    @Override
    public boolean isLoaded()
    {
        return image != null;
    }
}
