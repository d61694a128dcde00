package com.telvator.bfglib;

import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

/**
 * Base animation. Subclasses fill in startAnimation and stopAnimation and call queueAnimCallback when
 * done.
 */
public class bfgadsAnimation 
{
	private static final String TAG = "bfgadsAnimation";

    // animations receive information on how to animate on the screen
    protected bfgadsView myAdView;                      // my ads view
    private bfgad myAd;                               // my ad
    private Object callbackObject;			  		// object receiving the animation finished callback
    private String finishedSelector; // name of function to callback when animation is completed
    private Method callbackMethod;
    private Runnable callbackRunnable; // posted to invoke the animation finished callback
    protected String myMode; //'on' | 'off' mode of this animation
	public static final String BFGADS_ANIMATION_MODE_ON = "on";
	public static final String BFGADS_ANIMATION_MODE_OFF = "off";
	
	public Object getcallbackObject() {
		return callbackObject;
	}
	public void setcallbackObject(Object _callbackObject) {
		this.callbackObject = _callbackObject;
	}
	public bfgadsView getmyAdView() {
		return myAdView;
	}
	public void setmyAdView(bfgadsView _myAdView) {
		this.myAdView = _myAdView;
	}
	public bfgad getmyAd() {
		return myAd;
	}
	public void setmyAd(bfgad _myAd) {
		myAd = _myAd;
	}
	public void initWithView(bfgadsView adView, bfgad ad)
    {
        myAdView = adView;
        myAd = ad; 
        // queueAnimCallback posts this runnable, so initWithView must be called first.
        callbackRunnable = new Runnable(){
          public void run()
          {
        	  invokeAnimCallback();
          }
        };
    }
	public void startAnimation(Object object, String selector, String mode, int origin)
    {
    	callbackObject = object;
        finishedSelector = selector;
        
        myMode = mode;// "on" | "off" transition modes only
        if (finishedSelector != null)
        {
	    	// The callback must be a public method taking one bfgadsAnimation. A failed lookup, or
	    	// a null object, is logged and leaves callbackMethod null, so no callback fires.
	    	Class[] methodParams = {bfgadsAnimation.class};
	
	    	callbackMethod = null;
	    	
	    	try {
	    		callbackMethod = object.getClass().getMethod(finishedSelector, methodParams);	
	    	} catch (Exception e) {
	    		Log.d(TAG, "Exception encountered assigning animation callback: " + e.toString());
	    	}
        }
    }
    public void stopAnimation()
    {
    }
    public void initWithAd(bfgad ad, bfgAdsController controller, int _orientation)
    {
    
    }
    public void destroy() 
	{
    	// The callback and runnable stay set. A callback still queued then runs with a null target
    	// and only logs.
    	stopAnimation();
    	
    	callbackObject = null;
    	myAdView = null;
    	myAd = null;
	}

    private void invokeAnimCallback()
    {
        try
        {
    	    if (callbackMethod != null)
    	    {
    		    // Exceptions thrown by the callback itself are logged, not propagated.
    		    callbackMethod.invoke(callbackObject, this);
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to invoke animation complete callback: " + e.toString());
        }
    }

    protected void queueAnimCallback()
    {
        // myMode is set by startAnimation, which must run first. INVISIBLE keeps the view's layout
        // space.
        if (myMode.compareTo(BFGADS_ANIMATION_MODE_OFF) == 0)
        {
            // stop the view from displaying at all.
        	myAdView.setVisibility(View.INVISIBLE);
        }
        // The callback runs later through bfgManager.post, not inline.
        bfgManager.post(callbackRunnable);
    }

}
