package com.telvator.bfglib;

/**
 * No animation: the ad is shown or taken away at once.
 */
public class animationNone extends bfgadsAnimation
{
    @Override
    public void startAnimation(Object object, String _stop, String mode, int origin)
    {
        super.startAnimation(object, _stop, mode, origin);
        queueAnimCallback();
    }
}
