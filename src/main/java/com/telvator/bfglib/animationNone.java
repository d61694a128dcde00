package com.telvator.bfglib;

/**
 * No animation: the ad is shown or taken away at once.
 */
public class animationNone extends bfgadsAnimation
{
    @Override
    public void startAnimation(Object object, String selector, String mode, int origin)
    {
        super.startAnimation(object, selector, mode, origin);
        // Queues the completion at once, as the other animations do when they end.
        queueAnimCallback();
    }
}
