package com.telvator.bfglib;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides the ad view in from the edge it is anchored to ("on") or out to that edge ("off") over
 * the ad's transition time. Origin 1 is the top edge, anything else the bottom.
 */
public class animationSlide extends animationAlpha
{
    @Override
    protected Animation makeAnimation(boolean on, int origin)
    {
        // Offsets are in view heights: -1 is just above its place, 1 just below.
        float edge = (origin == 1) ? -1.0f : 1.0f;
        // X stays put; only Y moves between the edge and the view's place.
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, on ? edge : 0.0f, Animation.RELATIVE_TO_SELF, on ? 0.0f : edge);
    }
}
