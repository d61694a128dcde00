package com.telvator.bfglib;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades the ad view in ("on") or out ("off") over the ad's transition time. animationSlide runs
 * its movement the same way.
 */
public class animationAlpha extends bfgadsAnimation implements Animation.AnimationListener
{
    private Animation animation;

    @Override
    public void startAnimation(Object object, String selector, String mode, int origin)
    {
        super.startAnimation(object, selector, mode, origin);

        // Any mode other than BFGADS_ANIMATION_MODE_ON runs the "off" animation.
        animation = makeAnimation(mode.compareTo(BFGADS_ANIMATION_MODE_ON) == 0, origin);
        // Transition time in seconds turned into milliseconds: 2 gives 2000.
        animation.setDuration(getmyAd().gettransitionTime() * 1000L);
        // An ad taken out stays out until the controller removes it.
        animation.setFillAfter(true);
        animation.setAnimationListener(this);
        myAdView.startAnimation(animation);
    }

    /**
     * Subclasses supply their own movement here; duration, fill and listener stay the same.
     */
    protected Animation makeAnimation(boolean on, int origin)
    {
        return new AlphaAnimation(on ? 0.0f : 1.0f, on ? 1.0f : 0.0f);
    }

    @Override
    public void stopAnimation()
    {
        // The listener is detached first so that a stopped animation never queues the callback.
        if (animation != null)
        {
            animation.setAnimationListener(null);
            myAdView.clearAnimation();
            animation = null;
        }
    }

    public void onAnimationEnd(Animation a)
    {
        // Cleared before the callback so a later stopAnimation has nothing to cancel.
        animation = null;
        queueAnimCallback();
    }

    public void onAnimationStart(Animation a) {}

    public void onAnimationRepeat(Animation a) {}
}
