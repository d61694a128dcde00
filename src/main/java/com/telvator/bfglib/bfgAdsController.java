/*
 * Runs a banner-ad rotation inside a host activity as a state machine that advances once per timer
 * tick. initWithActivity reads settings and builds the container and ad package. start() schedules
 * a Timer whose task hands checkRunnable to bfgManager.post, and each run calls
 * timerCheckNextState. That method moves myState from the gap between ads, to showing one, to
 * removing it, optionally through on/off animations that report back by named callbacks. Pause and
 * resume notifications kill and rebuild the timer, and a null fireTimer is the stopped flag that
 * skip() and timerCheckNextState test.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class bfgAdsController
{
    private static final String TAG = "bfgAdsController";
    /**
     * The first tick comes 5 s after scheduling and later ticks every 1 s, so every wait in the
     * state machine is only as precise as one second.
     */
    private static final int kTimerInitialDelay = 5000;
    private static final int kTimerPeriodLength = 1000;
    
	/**
	 * timerCheckNextState acts on STARTED, WAITING, STARTDISPLAY and WAITINGFORTIMEOUT; while an
	 * animation state is set, ticks do nothing until a callback moves the machine on.
	 */
	public static final int BFGADS_CONTROLLER_STATE_UNINITIALIZED = (0);
	public static final int BFGADS_CONTROLLER_STATE_STARTED = (1);
	public static final int BFGADS_CONTROLLER_STATE_WAITING = (2);
	public static final int BFGADS_CONTROLLER_STATE_DISPLAYING = (3);
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION = (4);
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT = (5);
	public static final int BFGADS_CONTROLLER_STATE_STARTANIMATION = (6);
	public static final int BFGADS_CONTROLLER_STATE_STARTDISPLAY = (7);
	public static final int BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION_OFF = (9);
	public static final int BFGADS_CONTROLLER_STATE_START_APPLE_AD = (10);

	public static final int BFGADS_STATE_NONE	=	(0);
	public static final int BFGADS_STATE_ANIMATING	=	(1);
	public static final int BFGADS_STATE_ACTIVE = (2);
	
    private Activity adParent;
    private int myState;
    /**
     * Wall-clock milliseconds when the current wait began; WAITING and WAITINGFORTIMEOUT compare
     * elapsed time against it, and some transitions backdate it to shorten the next wait.
     */
    private long stateStartTime;
    /**
     * Full-screen holder for the ad view; it is attached to the activity when the first ad is
     * actually shown and removed only by destroy().
     */
    private RelativeLayout adContainer;
    private bfgadPackage adPackage;
    private int orientation;
    private bfgadsAnimation currentAdAnimation;
    private Vector<String> allowedTypes;
    private bfgadsView currentAdView;
    /**
     * Used for layout and passed to every animation: 1 pins the ad to the top, any other value to
     * the bottom.
     */
    private int origin;	
    /**
     * Cleared by hideAds and set by showAds; while false, STARTDISPLAY shows nothing and restarts
     * the full gap between ads.
     */
    private boolean adsVisible;
    private bfgad currentAd;
    /**
     * -1 means not paused; each matching pause adds one and each matching resume takes one away,
     * and ticking restarts only when a resume arrives at 0. Example: pause (-1 to 0, timer
     * killed), pause (0 to 1), resume (1 to 0), resume (at 0: timer rebuilt, then back to -1).
     */
    private int pauseResumeCounter;
    
    /**
     * Non-null only while ticking; killTimer nulls it, start() and resume() test it before
     * building a new one, and runs already posted find it null and do nothing.
     */
    private Timer fireTimer;
    private TimerTask timerTask;
    /**
     * Built once and shared by every TimerTask, which does not call timerCheckNextState itself but
     * passes this runnable to bfgManager.post.
     */
    private Runnable checkRunnable;
    
    public Activity getadParent() {return adParent;}
    public bfgadPackage getadPackage() {return adPackage;}
    public void setadPackage(bfgadPackage _adPackage) {adPackage = _adPackage;}
    public int getorientation() {return orientation;}
    public void setorientation(int _orientation) {orientation = _orientation;}
    public bfgadsAnimation getcurrentAdAnimation() {return currentAdAnimation;}
    public void setcurrentAdAnimation(bfgadsAnimation _currentAdAnimation) {currentAdAnimation = _currentAdAnimation;}
    public Vector<String> getallowedTypes() {return allowedTypes;}
    public void setallowedTypes(Vector<String> _allowedTypes) {allowedTypes = _allowedTypes;}
    public int getorigin() {return origin;}
    public void setorigin(int _origin) {origin = _origin;}
    public Timer getfireTimer() {return fireTimer;}
    public void setfireTimer(Timer _fireTimer) {fireTimer = _fireTimer;}

    /**
     * Unless ads_deactivated is true, binds to the activity and sets up the container, ad package
     * and tick runnable; when deactivated nothing is assigned, so adParent stays null and
     * adsVisible stays false.
     */
    public void initWithActivity(Activity parent, int _orientation, int _origin)
    {
        bfgSettings.loadDefaultFile("bfg_default_settings.json");
        boolean adsDeactivated = bfgSettings.getBoolean("ads_deactivated", false);
        
        if (!adsDeactivated)
        {
            adParent = parent;
            adContainer = new RelativeLayout(adParent);
            origin = _origin;
            orientation = _orientation;
            allowedTypes = (Vector<String>)bfgSettings.get("allowed_ad_types");
            // Starts the pause count at its not-paused value.
            pauseResumeCounter = -1;

            adPackage = new bfgadPackage();

            checkRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    timerCheckNextState();
                }
            };

            adsVisible = true;
        }
    }
    
    /**
     * Does nothing while a timer exists, so repeated calls add no second timer and no duplicate
     * observers. Otherwise it sets STARTED, schedules ticks and subscribes to pause and resume
     * notifications, which are dispatched to the methods named in each addObserver call.
     */
    public void start()
    {
        if (fireTimer == null)
        {
            myState = BFGADS_CONTROLLER_STATE_STARTED;

            timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    bfgManager.post(checkRunnable);
                }
            };

            fireTimer = new Timer("bfgAdsControllerTimer");
            fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);

            NSNotificationCenter.defaultCenter().addObserver(this, "resignNotification", "bfg_app_pause", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "resumeNotification", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
    }
    
    /**
     * The notification object is taken to be the Class of the activity that paused and is handed
     * to pause(); resumeNotification does the same for resume().
     */
    public void resignNotification(NSNotification notification)
    {
        Class<?> classPaused = (Class<?>)(notification.getObject());
        pause(classPaused);
    }

    public void resumeNotification(NSNotification notification)
    {
        Class<?> classResumed = (Class<?>)(notification.getObject());
        resume(classResumed);
    }

    /**
     * The timer is killed first, so ticks already posted find fireTimer null and do nothing; then
     * any animation is destroyed and the ad view removed. The container stays attached until
     * destroy().
     */
    public void stop()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        killTimer();

        if (currentAdAnimation != null)
        {
            currentAdAnimation.destroy();
            currentAdAnimation = null;
        }

        if (currentAdView != null)
        {
            ((ViewManager)(currentAdView.getParent())).removeView(currentAdView);
            currentAdView = null;
            currentAd = null;
        }
    }

    /**
     * Acts only when the class reported is exactly the class of bfgManager's current parent
     * activity; any other class, or a missing parent, is only logged.
     */
    public void pause(Class<?> classPaused)
    {
        Activity parentActivity = bfgManager.getParentViewController();

        boolean handlePause = false;

        if (parentActivity != null)
        {
            Class<?> classAdParent = parentActivity.getClass();
            
            if (classAdParent == classPaused)
            {
                handlePause = true;
            }
        }

        if (handlePause)
        {
            // Only the first pause stops the timer; nested pauses just raise the count.
            if (pauseResumeCounter == -1)
            {
                killTimer();
            }

            ++pauseResumeCounter;

            Log.d(TAG, "pause(): pauseResumeCounter now " + pauseResumeCounter);
        }
        else
        {
            if (classPaused != null)
            {
                Log.d(TAG, "pause(): pause handling skipped because class was " + classPaused.getSimpleName());    
            }
            else
            {
                Log.d(TAG, "pause(): pause handling skipped because class was null");
            }
        }
    }

    /**
     * Uses the same exact class match as pause() and undoes one level of pausing.
     */
    public void resume(Class<?> classResumed)
    {
        Activity parentActivity = bfgManager.getParentViewController();

        boolean handleResume = false;
        
        if (parentActivity != null)
        {
            Class<?> classAdParent = parentActivity.getClass();
        
            if (classAdParent == classResumed)
            {
                handleResume = true;
            }
        }

        if (handleResume)
        {
            // At 0 the last outstanding pause ends, so ticking restarts with the usual 5 s delay.
            // The timer is rebuilt before skip() because skip() does nothing while fireTimer is
            // null; skip() then drops any half-shown ad and resets to STARTED.
            if (pauseResumeCounter == 0)
            {
                if (fireTimer == null)
                {
                    timerTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            bfgManager.post(checkRunnable);
                        }
                    };

                    fireTimer = new Timer("bfgAdsControllerTimer");
                    fireTimer.schedule(timerTask, kTimerInitialDelay, kTimerPeriodLength);
                }

                skip();
            }

            // Keeps the count from going below -1 when a resume comes with no pause before it.
            if (pauseResumeCounter > -1)
            {
                --pauseResumeCounter;
            }
           
            Log.d(TAG, "resume(): pauseResumeCounter now " + pauseResumeCounter);
        }
        else
        {
            if (classResumed != null)
            {
                Log.d(TAG, "resume(): resume handling skipped because class was " + classResumed.getSimpleName());
            }
            else 
            {
                Log.d(TAG, "resume(): resume handling skipped because class was null");                
            }
        }
    }

    /**
     * skip() runs first so an ad on screen is removed; after that STARTDISPLAY keeps postponing
     * until showAds is called.
     */
    public void hideAds()
    {
        skip();
        adsVisible = false;
    }
    
    /**
     * Takes effect at the next STARTDISPLAY tick; nothing is shown at once.
     */
    public void showAds()
    {
        adsVisible = true;
    }
    
    /**
     * Cancels the current ad cycle and restarts at STARTED, so the next ad appears on the third
     * tick after this. While stopped it changes nothing, leaving state for resume() to reset.
     */
    public void skip()
    {
        if (fireTimer != null)
        {
            if (currentAdAnimation != null)
            {
                currentAdAnimation.destroy();
                currentAdAnimation = null;
            }

            if (currentAdView != null)
            {
                ((ViewManager)(currentAdView.getParent())).removeView(currentAdView);
                currentAdView = null;
                currentAd = null;
            }

            stateStartTime = System.currentTimeMillis();
            myState = BFGADS_CONTROLLER_STATE_STARTED;
        }
    }

	/**
	 * One step per tick; each branch either changes myState or leaves it until enough time has
	 * passed.
	 */
	private void timerCheckNextState()
    {
		if (fireTimer != null)
        {
            switch(myState)
            {
                case BFGADS_CONTROLLER_STATE_STARTED:
                {
                    Log.d(TAG, "BFGADS_CONTROLLER_STATE_STARTED");
                    // Backdates the start by one full gap so the next WAITINGFORTIMEOUT check
                    // passes at once. Example: timeBetweenAds 30 gives stateStartTime = now -
                    // 30000; one tick later elapsed is 31000 >= 30000, so the machine moves to
                    // STARTDISPLAY.
                    stateStartTime = System.currentTimeMillis() - (adPackage.gettimeBetweenAds() * 1000);
                    myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                    break;
                }
                
                case BFGADS_CONTROLLER_STATE_WAITING:
                {
                    // The ad has been up displayLength seconds, counted from when it appeared or
                    // from the end of its on-animation; e.g. 10 means 10000 ms.
                    if (System.currentTimeMillis() - stateStartTime >= adPackage.getdisplayLength() * 1000)
                    {
                        Log.d(TAG, "BFGADS_CONTROLLER_STATE_WAITING");

                        String animationName = getAnimationName("off");

                        // With no off-animation the view is removed now and the full gap before
                        // the next ad starts.
                        if (animationName == null)
                        {
                            if (currentAdView != null)
                            {
                                ((ViewManager)(currentAdView.getParent())).removeView(currentAdView);
                                currentAdView = null;
                                currentAd = null;
                            }

                            stateStartTime = System.currentTimeMillis();
                            myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                        }
                        else
                        {
                            // Created while currentAdView and currentAd still refer to the shown
                            // ad, because loadAnimationByName binds to them. myState is set before
                            // startAnimation so that a callback made during that call is not
                            // overwritten.
                            currentAdAnimation = loadAnimationByName(animationName);
                            myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;
                            currentAdAnimation.startAnimation(this, "stopAnimationCallback", "off", origin);
                        }
                    }
                    break;
                }
                
                case BFGADS_CONTROLLER_STATE_STARTDISPLAY:
                {
                    Log.d(TAG, "BFGADS_CONTROLLER_STATE_STARTDISPLAY");

                    if (adsVisible == false)
                    {
                        stateStartTime = System.currentTimeMillis();
                        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                    }
                    else
                    {
                        // A null view or one that is not loaded skips this ad.
                        currentAd = adPackage.chooseAd();
                        bfgadsView adView = bfgadsView.createFromAd(currentAd, this, orientation);

                        if (adView != null && adView.isLoaded())
                        {
                            currentAdView = adView;

                            if (adsVisible == false)
                            {
                                currentAdView.setVisibility(View.INVISIBLE);
                            }

                            RelativeLayout.LayoutParams layout;
                            
                            // The container is attached only once, on the first ad that loads.
                            if (adContainer.getParent() == null)
                            {
                                layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                adParent.addContentView(adContainer, layout);
                            }

                            layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                
                            // Origin 1 anchors the ad at the top, anything else at the bottom
                            if (origin == 1)
                            {
                               layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);    
                            }
                            else
                            {
                                layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                             
                            adView.setLayoutParams(layout);

                            adContainer.addView(adView);
                            
                            String animationName = null;
                            if (adsVisible == true)
                            {
                                animationName = getAnimationName("on");
                            }
                            
                            // With no on-animation the display wait starts now; otherwise
                            // startAnimationCallback starts it when the animation ends.
                            if (animationName == null)
                            {
                                stateStartTime = System.currentTimeMillis();
                                myState = BFGADS_CONTROLLER_STATE_WAITING;
                            }
                            else
                            {
                                currentAdAnimation = loadAnimationByName(animationName);
                                myState = BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION;
                                currentAdAnimation.startAnimation(this, "startAnimationCallback", "on", origin);
                            }
                        }
                        else
                        {
                            // A failed ad does not cost a full gap: the backdated start lets the
                            // next tick try STARTDISPLAY and chooseAd again.
                            stateStartTime = System.currentTimeMillis() - (adPackage.gettimeBetweenAds() * 1000);
                            myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
                        }
                    }
                    break;
                }
                
                case BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT:
                {
                    Log.d(TAG, "BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT");

                    if (System.currentTimeMillis() - stateStartTime >= adPackage.gettimeBetweenAds() * 1000)
                    {
                        myState = BFGADS_CONTROLLER_STATE_STARTDISPLAY;    
                    }
                    break;
                }
           
                // Animation states are idle here; only the callbacks move the machine on.
                case BFGADS_CONTROLLER_STATE_DISPLAYING:
                case BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION:
                case BFGADS_CONTROLLER_STATE_WAITINGFORANIMATION_OFF:
                default:
                    break;
            
            }
        }
	}

    /**
     * Its name is passed to startAnimation in STARTDISPLAY; it ends the on-animation and starts
     * the displayLength wait.
     */
    public void startAnimationCallback(bfgadsAnimation animation)
    {
        Log.d(TAG, "startAnimationCallback");  
        currentAdAnimation = null;
        stateStartTime = System.currentTimeMillis();
        myState = BFGADS_CONTROLLER_STATE_WAITING;
    }

    /**
     * Its name is passed to startAnimation in WAITING; it removes the ad after its off-animation
     * and starts the gap before the next ad.
     */
    public void stopAnimationCallback(bfgadsAnimation animation)
    {
        Log.d(TAG, "stopAnimationCallback");  
        currentAdAnimation = null;
        if (currentAdView != null)
        {
            ((ViewManager)(currentAdView.getParent())).removeView(currentAdView);
            currentAdView = null;
            currentAd = null;
        }

        stateStartTime = System.currentTimeMillis();
        myState = BFGADS_CONTROLLER_STATE_WAITINGFORTIMEOUT;
    }

    public String getAnimationName(String mode)
    {
        // "alpha" is the default when there is no current ad or it has no animation map. A map
        // with no entry for mode yields null, which means "no animation".
        String name = "alpha";
        
        if (currentAd != null)
        {
        	if(currentAd.getanimations() != null)
        	{
        		name = (String)(currentAd.getanimations().get(mode));
        	}
        	else
        	{
        		name = "alpha";
        	}
        }
        
        return name;
    }
    
    /**
     * Maps a name to an animation, with animationNone for any unknown name; name must not be null,
     * and the result is bound to the current ad view and ad, so callers set those first.
     */
    public bfgadsAnimation loadAnimationByName(String name)
    {
        bfgadsAnimation result;
        if (name.compareTo("slide") == 0)
        {
            result = new animationSlide();
        }
        else if (name.compareTo("alpha") == 0)
        {
            result = new animationAlpha();
        }
        else
        {
            result = new animationNone();
        }

        result.initWithView(currentAdView, currentAd);
        return result;
    }
    
    /**
     * cancel stops future runs and purge drops the cancelled task; nulling both fields is what
     * marks the controller as stopped.
     */
    private void killTimer()
    {
        if (fireTimer != null)
        {
            fireTimer.cancel();
            fireTimer.purge();
            fireTimer = null;
            timerTask = null;
        }
    }
    
	/**
	 * Full teardown: stop(), then detach the ad container from the activity's content and drop the
	 * activity reference.
	 */
	public void destroy()
    {
		stop();
        
        if (allowedTypes != null)
        {
            allowedTypes = null;
        }

        if (adParent != null)
        {
            // The container has a parent only if an ad has been shown.
            if (adContainer.getParent() != null)
            {
                ((ViewGroup)adContainer.getParent()).removeView(adContainer);
            }
            
            adParent = null;
        }
	}
}
