package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class bfgManager implements bfgURLConnectionListener
{
    public final static String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU = "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public final static String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    public final static String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    /**
     * The string value differs from the constant's name. Observers match on the string, so use the
     * constant rather than its name.
     */
    public final static String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    /**
     * Same for this one: its value is the APPLICATION_RESUMED string.
     */
    public final static String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    public final static String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    
    /**
     * Seconds (3600 = one hour); it is compared with the whole seconds stored in lasttimeshown.
     */
    private final static int BFGPROMODASHBOARD_TIMEOUT = 60 * 60;

    private String sessionEndEvent;
    
    public static final int BFGDASH_UI_TYPE_NONE = 0;
    public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
    public static final int BFGDASH_UI_TYPE_DASHWIN = 2;
    public static final int BFGDASH_UI_TYPE_MOREGAMES = 3;
    public static final String BFGDASH_UI_TYPE_NONE_STRING = "no";
    public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";
    public static final String BFGDASH_UI_TYPE_DASHWIN_STRING = "pm";
    public static final String BFGDASH_UI_TYPE_MOREGAMES_STRING = "mg";
    public static final String BFGDASH_UI_TYPE_ADS_STRING = "ad";
    
    public static final int BFG_IAP_STATE_NONE = 0;
    public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
    public static final int BFG_IAP_STATE_COMPLETED = 2;

    public Hashtable<String,Object> serverSettings()
    {
        return serverSettings;
    }

    public void setSessionEndEvent(String value)
    {
        sessionEndEvent = value;
    }
    
    private static bfgManager z_sharedInstance;
    
    private Hashtable<String,Object> serverSettings;
    
	private bfgAdsController adController;
    private bfgBrandingViewController brandingController;

	/* Caution: this handler is null after cleanup(); every use of it should be guarded with a null check */
	private Handler eventHandler;
	
	private Vector<Class<?>> mClassStack; // keep per-activity list vs per-app list
    private Vector<Activity> mActivityStack;
	private Class<?> mclsToBeResumed;
    private Class<?> mclsToBePaused;
	private Vector<Class<?>> mInternalClasses; // list of internal activities which should not trigger pause/resume events
    private boolean mResumedFromExternal;
    private boolean mBlockDashboard;
    private boolean mPauseEndsSession;
	
	private Activity rootController;

	private bfgDownloadDb m_downloadDb;
	private DownloadReceiver m_downloadReceiver;
	
	private boolean resumed;
	private boolean firsttime;
    private boolean displayBranding;
	private boolean skinned;
	private boolean windowed;
	private long lasttimeshown;  // using java Date class for this

	private ZipLoaderVM promodashboard_zipFile;
    private ZipLoaderVM game_zipFile;
    
	private boolean initialized;

	private static final String TAG = "bfgManager";
	
	public static bfgManager sharedInstance()
	{
		return z_sharedInstance;
	}
	
	private static Context z_testContext = null;
	
	public static Context getBaseContext()
    {
        // A context set through setBaseContext takes precedence over the root activity.
        if (z_testContext != null) {
            return z_testContext;
        }
        else {
            return bfgManager.getParentViewController();
        }
    }
	
    public static void setBaseContext(Context context)
    {
        z_testContext = context;
    }
    
	/**
	 * Only the first call builds the manager. Later calls ignore both arguments;
	 * setParentViewController changes the root.
	 */
	public static void initializeWithActivity(Activity controller, Bundle savedInstanceState)
	{
		if (z_sharedInstance == null)
		{
			Log.i("CreateProcess", "new bfgManager() rootController="+controller.getLocalClassName());
			z_sharedInstance = new bfgManager();
			z_sharedInstance.rootController = controller;
			z_sharedInstance.setup(savedInstanceState);
		}
	}
	
	private void setup(Bundle savedInstanceState)
	{

        Log.i("CreateProcess", "private void setup(Bundle savedInstanceState)");
		NSNotificationCenter.initialize();

		eventHandler = new Handler();

        // if both -- showActivity() and activityStarted() are called instead of one then we will end up mClassStack with two onjects one for
        // onCreate() call. This only happens if we are triggering this by code, if a java user starts activity by call startActivity
        // on an Activity object both - getTOpMostViewController() and mClassStack should have same name for one object.
		mClassStack = new Vector<Class<?>>();
        // The root class sits at index 0 of mClassStack, but the root activity is never added to
        // mActivityStack. While a launch is pending mActivityStack has exactly one entry fewer
        // than mClassStack, and _activityCreated relies on that gap.
        mClassStack.add(rootController.getClass());
		mActivityStack = new Vector<Activity>();
        mclsToBeResumed = null;
        mclsToBePaused = null; // in case we do [bfgManager stop] followed immediately by [bfgManager start]
		mInternalClasses = new Vector<Class<?>>();
		mInternalClasses.add(bfgpromodashboardViewController.class);
		mInternalClasses.add(bfgpromodashboardMoreGamesViewController.class);
        mInternalClasses.add(bfgWebBrowser.class);
        mInternalClasses.add(bfgBrandingViewController.class);
		
		firsttime = true;
		
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
		
		bfgUtils.initialize();
		// Settings must be loaded before app_store is read for bfgPurchase.
		bfgSettings.initialize();
		bfgSettings.loadDefaultFile("bfg_default_settings.json");
		
		String app_store = bfgSettings.getString("app_store", "google");
		bfgPurchase.initialize(app_store);
		// The string files are loaded from the zip before the modules below start.
		promodashboardZipFile();  // load the zip file and prime bfgStrings before you fire up anything else.
        gameZipFile();

        
        initialized = true;
        
		bfgRating.initialize ();
		bfgReporting.initialize();
		bfgNotificationUI.initialize();
        bfgIconManager.initialize();
		bfgAdManager.initialize();

        skinned = bfgSettings.getInteger("dashboard_skinned", 0) == 1;

        purchase_state = BFG_IAP_STATE_NONE;
        Log.i("IAP_STATE", "setup state="+purchase_state);

	}
	
	private int getDashTimeout ()
	{
		return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT);
	}
	
	/** Observe the notification for when a purchase is started. */
	public void notification_purchase_started(NSNotification notification)
	{
		Log.d("bfgManager","bfgManager notification_purchase_started");
		purchase_state = BFG_IAP_STATE_IN_PROGRESS;
		Log.i("IAP_STATE", "notification_purchase_started state="+purchase_state);
	}
	
	/** Observe the notification for when a purchase is ended. */
	public void notification_purchase_ended(NSNotification notification)
	{
		Log.d("bfgManager","bfgManager notification_purchase_ended");
		// Only a purchase whose start was observed moves to COMPLETED, so an end without a start
		// leaves the state NONE.
		if (purchase_state != BFG_IAP_STATE_NONE) 
		{
			purchase_state = BFG_IAP_STATE_COMPLETED;
			Log.i("IAP_STATE", "notification_purchase_ended state="+purchase_state);
		}
	}

	public void notification_bfgudid_updated(NSNotification notification)
	{
		Log.d("bfgManager","bfgManager notification_bfgudid_updated");
        // The startup request carries the UDID, so the settings are fetched again once it changes.
        requestStartupSettings();
	}
	
	/** Observe the notification for when an application is set to resign (pause) */
	public void notification_application_resigned(NSNotification notification)
	{
		// ensuring we only end the session once, on the actual resign that pairs with the resume
		if (resumed)
		{
            // A purchase that finished without leaving the app goes back to NONE here, so this
            // same resign can end the session.
            if (purchase_state == BFG_IAP_STATE_COMPLETED)
            {
                // when we come here this means Purchase did not launched any new web page
                // and our application called resign
                purchase_state = BFG_IAP_STATE_NONE;
                Log.i("IAP_STATE", "notification_application_resigned state="+purchase_state);
            }

            if (purchase_state == BFG_IAP_STATE_NONE) {
                // only end the session if a purchase has not been started.
                if (mPauseEndsSession)
                    sessionEnd();
            }

            Log.d("bfgManager", "bfgManager Resign purchase_state = " + purchase_state);

			resumed = false;
            Date dateNow = new Date ();
            // Whole seconds since the epoch, matching the units used in
            // notification_application_resumed.
            lasttimeshown = dateNow.getTime()/1000;
		}
	}
	
	/** Observe the notification for when an application is set to resume (unpause) */
	public void notification_application_resumed(NSNotification notification)
	{
		// resumed pairs each resume with one resign, so repeated resume notifications start only
		// one session.
		if (!resumed)
		{
			resumed = true; 
			boolean trigger = false;

            // The app is marked resumed before this return, so coming back from an internal screen
            // starts no session and shows no dashboard.
            if (mClassStack.size() > 1 && mInternalClasses.indexOf(mClassStack.lastElement()) != -1)
            {
                /* we are coming back from an internal activity */
                return;
            }

            if (purchase_state == BFG_IAP_STATE_IN_PROGRESS
                    || purchase_state == BFG_IAP_STATE_COMPLETED)
            {
                // bfgpurchase has launched web browser and now just came back to our application
                Log.i("IAP_STATE", "notification_application_resumed state="+purchase_state);
                Log.d("bfgManager", "bfgManager Resume purchase_state = " + purchase_state);
                // A resume while COMPLETED resets the state to NONE; a resume while IN_PROGRESS
                // leaves it as it is.
                if (purchase_state == BFG_IAP_STATE_COMPLETED)
                {
                    // dont know why we went to Resume end prevous Resign should move state to
                    // BFG_IAP_STATE_NONE and should not stop here, maybe we are missing some
                    // Resign notification.
                    purchase_state = BFG_IAP_STATE_NONE;
                }
            }

			Log.d("bfgManager","bfgManager Resume");

			// The UDID is refreshed on the first run or after a resume from outside. Its update
			// notification in turn requests startup settings.
			if ((firsttime  || mResumedFromExternal) && !mBlockDashboard)
			{
                bfgUDIDManager.sharedInstance().updateBFGUDID();
			}

			sessionStart();
			
			// On a paid build the first run skips the dashboard. sendContinueMessage clears
			// firsttime, so later runs take the branches below.
			if (firsttime && bfgSettings.getString("dashboard_display_type", "free").compareToIgnoreCase("paid") == 0)
			{
				Log.d("bfgManager","sendContinueMessage First time and Paid");
				sendContinueMessage();
			}
			else if (bfgSettings.getInteger("dashboard_active", 0) == 0)
			{
				// dashboard disabled for this run
				Log.d("bfgManager","sendContinueMessage Dashboard disabled");
				sendContinueMessage();
			}
			else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0)
			{
				// Counts down by one per resume. Starting from 3, the three resumes see 3, 2 and
				// 1, store 2, 1 and 0 and skip the dashboard. The fourth falls through. The new
				// value is persisted at the next bfgSettings.write().
				int countdown = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
				--countdown;
				bfgSettings.set("dashboard_show_after_this_many_runs", countdown);
				// dec, not enough runs for this run
				Log.d("bfgManager","sendContinueMessage dashboard_show_after_this_many_runs not met");
				sendContinueMessage();
			}
			else
			{
				// lasttimeshown is set only on resign, so 0 means there has been no resign since
				// this manager was created.
				if (lasttimeshown == 0)
				{
					trigger = true;
				}
				else if (!mBlockDashboard)
				{
					Date dateNow = new Date();
					long testtime = dateNow.getTime()/1000;
					// Seconds since the last resign, not since the dashboard was last shown. With
					// the default timeout of 3600, a pause at t and a resume at t+3601 triggers
					// the dashboard.
					testtime = testtime - lasttimeshown;
					if (testtime > getDashTimeout())
					{
						trigger = true;
					}
				}
				
				if (trigger == false)
				{
                    Log.d("bfgManager","sendContinueMessage not enough time = dashboard_timeout");
					sendContinueMessage();
				}
				else
				{
                	if (!mBlockDashboard)
                	{
						showDashboard();
					}
                    // Cleared even when the dashboard was suppressed; _resume sets it again on
                    // each resume.
                    mBlockDashboard = false;
				}
			}  
		}
	}
 
    /** Show the specified UI */
    public void showView(Class<?> theClass)
    {
        if (theClass == null)
            return;
        
        // launch an activity only if it is not alread on top
        if (mClassStack.lastElement() != theClass)
        {
            Activity topController = getTopMostViewController();
            
            //Create an Intent to start the activity.
            if (Activity.class.isAssignableFrom(theClass))
            {
                Intent intent = new Intent(topController, theClass);
                topController.startActivity(intent);
                
                /* Android may delay the Activity creation, so the activity cannot be found until
                 onCreate() is called. Register it explicitly here.*/
                activityStarted(theClass);
            }
        }
    }
    
    public static void activityStarted(Class<?> c)
    {
        if (z_sharedInstance != null)
        {
            z_sharedInstance._activityStarted(c);
        }
    }
    
	private void _activityStarted(Class<?> c)
	{
        mclsToBeResumed = c;
		mClassStack.add(c);
	}
    
    public static void activityFinished(Class<?> c)
    {
        if (z_sharedInstance != null)
        {
            z_sharedInstance._activityFinished(c);
        }
    }
    
    private void _activityFinished(Class<?> c)
    {
        int index = mClassStack.indexOf(c);
        // Only the topmost activity is popped, from both stacks together. A non-top class leaves
        // both stacks unchanged.
        if (index == mClassStack.size() - 1) // we closing this activity!!
        {
            // clean top
            mClassStack.remove(mClassStack.size() - 1);
            mActivityStack.remove(mActivityStack.size() - 1);
            mclsToBePaused = c;
        }
        else
        {
            // some one has closed a non-topmost activity.
            Class<?> lastItem = mClassStack.lastElement();
        }
    }
    
    public static void activityCreated(Activity a)
    {
        if (z_sharedInstance != null)
        {
            z_sharedInstance._activityCreated(a);
        }
    }
    
    private void _activityCreated(Activity a)
    {
        Log.i("CreateProcess", "_activityCreated(Activity activity)");
        // The branding screen is kept for stopBranding until its completion clears it.
        if (a instanceof bfgBrandingViewController) brandingController = (bfgBrandingViewController)a;
        // An activity is recorded only when exactly one launch is pending and its class is the
        // pending top. Any other creation is ignored.
        if (mActivityStack.size() == (mClassStack.size() - 1))
        {
            // Adding new activity. It work like a FIFO queue
            // Requesting an activity "A1" to be launched, this push a new class name "A1" in mClassStack
            // Android than starts launching it, it call onCreate() of A1 that time it push a new activity object "Ai"
            // correspoding to "A1" in mActivityStack.
            // Look below that mClassStack and mActivityStack becomes same size.
            Class<?> pendingClass = mClassStack.lastElement();
            if (pendingClass == a.getClass())
            {
                mActivityStack.add(a);
            }
        }
    }

    /** Close all bfg activities. */
    public static void closeAllActivities()
    {
        bfgManager mine = sharedInstance();
        if (mine != null)
        {
            // activityFinished pops mActivityStack only when the top activity's class is also the
            // top of mClassStack. While a launch is pending its class sits above, so the activity
            // and its class entry are dropped here instead; the pending class stays for its
            // activity.
            while (mine.mActivityStack.size() > 0)
            {
                Activity top = mine.mActivityStack.lastElement();
                Class<?> topClass = top.getClass();
                top.finish();
                bfgManager.activityFinished(topClass);
                if (mine.mActivityStack.remove(top)) mine.mClassStack.remove(topClass);
            }
        }
    }

     /** Specify the parent view controller. */
	public void setParentViewController(Activity parent)
	{
		rootController = parent;
	}
	   
	/** Retrieve the parent view controller. */
	public static Activity getParentViewController()
	{
		return z_sharedInstance != null ? z_sharedInstance.rootController : null;
	}
	
	/** Retrieve the topmost view controller (handles modal controllers that may be up.) */
	public Activity getTopMostViewController()
	{
        Activity topController = null;
        
		if (mActivityStack != null && mActivityStack.size() > 0)
		{
            topController = mActivityStack.lastElement();
		}

		return topController;
	}
  
	/** Show the main dashboard. */
	private void showDashboard()
	{
		showView(bfgpromodashboardViewController.class);
	}
	
	/** Show the More Games screen. */
	public void showMoreGames()
	{
    	bfgReporting.sharedInstance().logEvent("moregames_shown");
 
    	showView(bfgpromodashboardMoreGamesViewController.class);
	}

    /** Remove the More Games screen. */
	public void removeMoreGames ()
	{
		NSNotification msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED, null);
    	NSNotificationCenter.defaultCenter().postNotification(msg, 0);
	}

	/** Send a continue message to the main dashboard view. */
	public void sendContinueMessage()
	{
        NSNotification msg = null;
        
		// The first continue sends the cold-start name and every later one the warm-start name.
		// Clearing firsttime here also ends usingBFGBranding.
		if (firsttime == true)
		{
			msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_COLDSTART, null);
		}
		else
		{
			msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WARMSTART, null);
		}
	
		firsttime = false;
		
		NSNotificationCenter.defaultCenter().postNotification(msg, 0);
	}
	
    /** Send a main menu message to the main dashboard view. */
	public void sendMainMenuMessage()
	{
		NSNotification msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_MAINMENU, null);
	
		NSNotificationCenter.defaultCenter().postNotification(msg, 0);
	}
	
	/** Start ads. */
	public static boolean startAds(int adsOrigin)
	{
        boolean started = false;
        bfgManager mgr = sharedInstance();
        if (mgr != null && mgr.adController == null)
        {
            mgr.adController = new bfgAdsController();
            mgr.adController.initWithActivity(mgr.rootController, bfgUtils.getDeviceOrientation(), adsOrigin);
            mgr.adController.start();
            started = true;
        }
        
        return started;
	}
	
	/** Stop ads. */
	public static void stopAds()
	{
		bfgManager mgr = sharedInstance();
		if (mgr != null && mgr.adController != null)
		{
			mgr.adController.destroy();
			mgr.adController = null;
		}
	}
	
    public void pauseAds(Class<?> theClass)
    {
        if (adController != null)
        {
            adController.hideAds();
            adController.pause(theClass);
        }
    }

    public void resumeAds(Class<?> theClass)
    {
		if (adController != null)
		{
			adController.resume(theClass);
			adController.showAds();
		}
    }

	public void showAds()
	{
		if (adController != null)
		{
			adController.showAds();
		}
	}
	
    public void hideAds()
    {
		if (adController != null)
		{
			adController.hideAds();
		}
    }

	public static boolean isInitialized()
	{
		return z_sharedInstance == null ? false : z_sharedInstance.initialized;
	}

	public boolean isFirstTime()
	{
		return firsttime;
	}

    private int purchase_state;

	public void setWindowed(boolean bWindowed)
	{
		windowed = bWindowed;
	}

	public boolean isWindowed()
	{
		return windowed;
	}

		public boolean isSkinned()
	{
		// Skinning applies only to the windowed dashboard, whatever dashboard_skinned says.
		return skinned && isWindowed();
	}

    public static void useBFGBranding (boolean useBranding)
    {
        if (z_sharedInstance != null)
        {
            z_sharedInstance.displayBranding = useBranding;
        }
    }
    
    public static boolean usingBFGBranding ()
    {
        // True only until the first sendContinueMessage clears firsttime.
        return (z_sharedInstance != null && z_sharedInstance.displayBranding && z_sharedInstance.firsttime);
	}
    
	/** Start branding.
     *  @brief  this API should be called only if bfg_manager is not doing branding automatically.
     *  @return false means branding was not started, a fute call to it will also fail. true means
     *  branding the branding started and you should notify when to remove it by sending NSNotification
     *  "BFGBRANDING_NOTIFICATION_COMPLETED". */
    public boolean startBranding()
    {
		boolean started = false;
        // Returns true on every call while brandingController is null; the completion notification
        // clears it again in removeBranding.
        if (brandingController == null)
        {
			NSNotificationCenter.defaultCenter().addObserver(this, "removeBranding",  "BFGBRANDING_NOTIFICATION_COMPLETED", null);
            showView(bfgBrandingViewController.class);
            started = true;
        }
		return started;
	}
    
    /** Stop branding. */
    public void stopBranding()
    {
        if (brandingController != null)
        {
            brandingController.complete();
        }
    }
    
    public void removeBranding (NSNotification notification)
    {
        if (brandingController != null)
        {
            brandingController = null;
        }
    }

	int currentUIType ()
	{
		int theType = BFGDASH_UI_TYPE_NONE;
		
		if (mActivityStack != null && mActivityStack.size() > 0)
		{
            Activity theViewController = mActivityStack.lastElement();
            // The More Games test sits inside the dashboard test, so it matches only a More Games
            // controller that is also a bfgpromodashboardViewController.
            if (theViewController instanceof bfgpromodashboardViewController)
            {
                if (theViewController instanceof bfgpromodashboardMoreGamesViewController)
                {
                    theType = BFGDASH_UI_TYPE_MOREGAMES;
                }
                else if (isWindowed())
                {
                    theType = BFGDASH_UI_TYPE_DASHWIN;
                }
                else
                {
                    theType = BFGDASH_UI_TYPE_DASHFULL;
                }
            }
		}
		
		return theType;
	}
	
	String currentUITypeAsString ()
	{
		String theUIType;
		
		switch (currentUIType())
		{
			case BFGDASH_UI_TYPE_DASHFULL: 
				theUIType = BFGDASH_UI_TYPE_DASHFULL_STRING;
				break;
			case BFGDASH_UI_TYPE_DASHWIN:
				theUIType = BFGDASH_UI_TYPE_DASHWIN_STRING;
				break;
			case BFGDASH_UI_TYPE_MOREGAMES:
				theUIType = BFGDASH_UI_TYPE_MOREGAMES_STRING;
				break;
			case BFGDASH_UI_TYPE_NONE:
				theUIType = BFGDASH_UI_TYPE_NONE_STRING;
				break;
			default:
				theUIType = BFGDASH_UI_TYPE_ADS_STRING;
		}
		
		return theUIType;
	}

	public boolean checkForInternetConnection(boolean showStore)
	{
        boolean isConnected = true;
        
		int internetStatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
        
		// 0: not reachable
		if (internetStatus == 0)
		{
			// The alert is attached to the top-most bfg activity, not the root.
			showAlert(showStore);
			isConnected = false;
		}
        
		return isConnected;
	}
    
	private void showAlert(boolean showStore)
	{
		final String strTitle = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_title");
		final String strAccept = bfgStrings.stringFromKey("bfgpromodashboard/ok");
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getTopMostViewController());
		Log.i("showurl", getTopMostViewController().toString());
		String strMessage;
		if (showStore)
		{
			strMessage = bfgStrings.stringFromKey("bfgpromodashboard/no_connection_store");
		}
		else
		{
			strMessage = bfgStrings.stringFromKey("bfgpromodashboard/no_connection");
		}
        
		builder.setCancelable(false);
		builder.setTitle(strTitle);
		builder.setMessage(strMessage);
		builder.setPositiveButton(strAccept,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int id)
                                      {
                                          dialog.dismiss();
                                      }
                                  });
		AlertDialog alertView = builder.create();
		alertView.setOwnerActivity(getTopMostViewController());
		alertView.show();
	}

	public ZipLoaderVM promodashboardZipFile()
	{
		if (promodashboard_zipFile == null)
		{
			String zipFilePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_resources.zip");
			promodashboard_zipFile = ZipLoaderVM.initFromZipFile(zipFilePath);

			bfgStrings.loadStringFile("bfgpromodashboard.bfgstrings", promodashboard_zipFile);
		}
		return promodashboard_zipFile;
	}

    public ZipLoaderVM gameZipFile()
    {
        if (game_zipFile == null)
        {
            String zipFilePath = bfgUtils.fullPathFromBundle("bfgpromodashboard_gamespecific.zip");
            game_zipFile = ZipLoaderVM.initFromZipFile(zipFilePath);

            bfgStrings.loadStringFile("bfgpromodashboard_maintitle.bfgstrings", game_zipFile);
        }
        return game_zipFile;
    }
    
	public void showSupport()
	{
		bfgReporting.sharedInstance().logEvent("support_btn_tapped");

		String theSupportUrl = bfgPurchase.sharedInstance().getSupportURL();
		Log.d("bfgManager","showSupport URL = "+bfgUtils.replaceURLKeywords(theSupportUrl));
		showWebBrowser(theSupportUrl);
	}

	public void showPrivacy ()
	{
		final String theStartPage = "http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html";
		showWebBrowser(theStartPage);
		bfgReporting.sharedInstance().logEvent("showPrivacy");
	}
    
	public void showTerms()
	{
		final String theStartPage = "http://www.telvator.VAR_COUNTRY_CODE/company/terms.html";
		showWebBrowser(theStartPage);
		bfgReporting.sharedInstance().logEvent("showTerms");
	}
    
	public void showWebBrowser(String startPage)
	{
		if (checkForInternetConnection(false) == true)
		{
			String strSuffix = bfgStrings.stringFromKey("bfgpromodashboard/country_domain_suffix_codes");
			// The country placeholder is filled first, then the other keywords. replaceAll treats
			// the suffix as a regex replacement string, so a '$' or '\' in it has special meaning.
			String theStartPage = bfgUtils.replaceURLKeywords(bfgUtils.replace_U1LINK_Keywords(startPage.replaceAll("VAR_COUNTRY_CODE", strSuffix),"web"));
            
			// we need to update web browser everytime because both dashboard and more games use the same
			bfgWebBrowser.initWithStartPage(theStartPage, promodashboard_zipFile);
			showView(bfgWebBrowser.class);
		}
	}
    
	/** Destroy the web browser used for site navigation. */
	public void removeWebBrowser()
	{
		NSNotification msg = NSNotification.notificationWithName(bfgManager.BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED, null);
		NSNotificationCenter.defaultCenter().postNotification(msg, 0);
	}

	/** Navigate to the specified URL */
	public boolean navigateToURL(String urlString, boolean openInBrowser)
	{
    	boolean result = true;

    	if (checkForInternetConnection(true) == true && urlString != null)
    	{
        	String final_url = bfgUtils.replaceURLKeywords(bfgUtils.replace_U1LINK_Keywords(urlString, currentUITypeAsString()));
			Uri uriCheck = Uri.parse(final_url);
			String strScheme = uriCheck.getScheme();
			String strHost = uriCheck.getHost();

        	try
        	{
            	// A URL with no scheme or host makes equals throw NullPointerException, and the
            	// generic catch below turns that into false. The flag and the listed host or store
            	// schemes go to an outside activity; everything else opens in the internal
            	// browser.
            	if ((openInBrowser == true) || (strHost.equals("click.linksynergy.com") == true) || (strScheme.equals("market") == true) || (strScheme.equals("amzn") == true))
            	{
					startActivityWithDataUri(uriCheck);
				}
            	else
            	{
                	// show browser
                	startWebBrowser(final_url);
            	}
 
        	}
        	catch (ActivityNotFoundException exception)
        	{
 				// A store scheme with no app to handle it is retried as a web link; any other
 				// unhandled scheme fails.
 				if (("market".equals(strScheme) == true) || ("amzn".equals(strScheme) == true))
            	{
					Uri retailUri = Uri.parse(transformDeepLinkToRetailLink(uriCheck));
					startActivityWithDataUri(retailUri);
				}
				else
				{
					Log.d("bfgManager", "Activity not found for scheme: "+strScheme);
					result = false;
					// Every failure path records FAS as the session end event; success leaves the
					// current value in place.
					sessionEndEvent = "FAS";
				}
        	}
        	catch (Exception e)
        	{
        		Log.d("bfgManager", "Invalid URL supplied to navigateToURL: "+urlString);
            	result = false;
            	sessionEndEvent = "FAS";
        	}
    	}
    	else
    	{
        	result = false;
            sessionEndEvent = "FAS";
    	}

    	return result;
	}

    public static String transformDeepLinkToRetailLink(Uri uriCheck)
    {
		// Handle market and amzn re-directs.
		String uriQuery = uriCheck.getEncodedQuery();
		String uriScheme = uriCheck.getScheme();
		String retailUri;

		if (uriScheme.equals("market") == true)
		{
			String uriHost = uriCheck.getHost();

			if (uriHost.contains("details"))
			{
				retailUri = "http://play.google.com/store/apps/details?"+uriQuery;
			}
			else if (uriCheck.getPath().contains("collection"))
			{
				List<String> pathSegments = uriCheck.getPathSegments();
				String category = pathSegments.get(pathSegments.size()-1);
				retailUri = "http://play.google.com/store/apps/collection/"+category;
			}
			else
			{
				retailUri = "http://play.google.com/store/search?"+uriQuery;
			}
		}
		else if (uriScheme.equals("amzn") == true)
		{
			retailUri = "http://www.amazon.com/gp/mas/dl/android?"+uriQuery;
		}
		else
		{
			retailUri = uriCheck.toString();
		}

		return retailUri;
	}

	public static void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		getParentViewController().startActivity(intent);
	}

    private void startWebBrowser(String startPage)
	{
		bfgWebBrowser.initWithStartPage(startPage, promodashboard_zipFile);
		showView(bfgWebBrowser.class);
	}
    

	private void sessionStart()
	{
		UUID uuid = UUID.randomUUID();
		String strUUID = uuid.toString();
		Date dateNow = new Date();

		// session_starttime is in milliseconds and is written out at once, so currentPlaytime and
		// sessionEnd can read it back.
		bfgSettings.set("session_id", strUUID);
		bfgSettings.set("session_starttime",dateNow.getTime());
		bfgSettings.write();
        
		// Each session starts with FAS as its end event; navigateToURL or setSessionEndEvent may
		// change it before sessionEnd logs it.
		sessionEndEvent = "FAS";
		
		bfgReporting.sharedInstance().beginLogSession();
		bfgReporting.sharedInstance().logData(14, bfgUtils.standardizedLocalTime());
	}

	private void sessionEnd()
	{
        Date dateStart = new Date(bfgSettings.getLong("session_starttime", 0));
		Date dateNow = new Date();
        
		// Milliseconds. sessionMillis/1000 is integer division before the Float conversion, so
		// 90500 ms is logged as "90.000000".
		long sessionMillis = dateNow.getTime() - dateStart.getTime();
		// Adds this session's whole seconds to the stored total. With 600 stored and a 90.5 s
		// session, 690 is stored.
		bfgSettings.set("game_playtime", currentPlaytime());
		bfgSettings.write();
		bfgReporting.sharedInstance().logData(15, bfgUtils.standardizedLocalTime());
		bfgReporting.sharedInstance().logData(16, String.format("%f",Float.valueOf(sessionMillis/1000)));
        bfgReporting.sharedInstance().logData(33,sessionEndEvent);
		bfgReporting.sharedInstance().endLogSession();
	}

	public long currentPlaytime ()
	{
		long time_played = bfgSettings.getLong("game_playtime", 0);
		Date dateNow = new Date();
        
		long thetime = dateNow.getTime();
		long thestart = bfgSettings.getLong("session_starttime", 0);
        
		// Milliseconds to whole seconds. With no stored session_starttime the start is 0 and the
		// result counts from the epoch.
		thetime = (thetime - thestart)/1000;
        
		return thetime+time_played;
	}

	//
	// Managing settings from the server
	//

	private bfgURLConnection urlConnection;
	private byte[] responseData;

	private void requestStartupSettings()
	{
		String urlString = "VAR_SERVER/3/startup.php?bfglib=VAR_BFG_VER&package_version=VAR_PACKAGE_VER&language=VAR_LANGUAGE&id=VAR_BUNDLE_ID&bfgudid=VAR_UDID&resolution=VAR_RESOLUTION&platform=android&app_store=VAR_APP_STORE&webp=VAR_BFG_USEWEBP";
		String package_version = bfgSettings.getString("package_version", "0");
		// The package version is filled from the stored setting, default "0", before the shared
		// keyword replacement runs.
		urlString = urlString.replace("VAR_PACKAGE_VER",package_version);
		urlString = bfgUtils.replaceURLKeywords(urlString);
        
		Log.d("bfgManager", "requestStartupSettings urlString: "+urlString);
		urlConnection = new bfgURLConnection(urlString, this);
		urlConnection.start();
	}
    
	public void connection(bfgURLConnectionInterface connection, int responseCode)
	{
	}
    
	public void connection(bfgURLConnectionInterface connection, byte[] data)
	{
		// Holds the body until connectionDidFinishLoading reads it and clears it.
		responseData = data;
	}
    
	public void connection(bfgURLConnectionInterface connection, String error)
	{
		Log.d("bfgManager","bfgManager didFailWithError "+error);
	}
    
	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
	{
		String strResp = null;
		Hashtable<String,Object> hashData = null;
        
		if ( z_sharedInstance == null )
		{
			// The manager was already destroyed; drop the response.
			responseData = null;
		}

		if (responseData == null)
		{
			Log.d("bfgManager","startup settings URL connection completed, but responseData was null");
		}
		else
		{
			try
			{
				strResp = new String(responseData,"UTF-8");
			}
			catch (Exception e)
			{
				Log.d("bfgManager","Exception encountered creating JSON response string", e);
			}
			finally
			{
				responseData = null;  // no sense idling on the memory here if we don't need to.
			}
		}
		
		if (strResp != null)
		{
			hashData = bfgSettings.readFromJSON(strResp, null);
		}
		
		if (hashData != null)
		{
			Log.d("bfgManager","bfgManager server data received: "+ hashData);
            
			// Only keys present in the response overwrite stored settings; absent keys keep their
			// stored values.
			if (hashData.get("package_version") != null)
				bfgSettings.set("package_version", hashData.get("package_version"));
            
			if (hashData.get("icon_url") != null && hashData.get("icon_url").toString().length() > 0)
			{
				// add the package for safe keeping
				bfgPackageManager.sharedInstance().addPackage((String)hashData.get("icon_url"), bfgIconManager.sharedInstance());
			}
			
            if (hashData.get("ad_url") != null && hashData.get("ad_url").toString().length() > 0)
            {
				// add the package for safe keeping
				bfgPackageManager.sharedInstance().addPackage((String)hashData.get("ad_url"), bfgAdManager.sharedInstance());
            }
			
			if (hashData.get("app_id") != null)
				bfgSettings.set("app_id", hashData.get("app_id"));
			
			if (hashData.get("app_store") != null)
				bfgSettings.set("app_store", hashData.get("app_store"));
			
			if (hashData.get("prompts") != null)
				bfgSettings.set("prompts", hashData.get("prompts"));
			
			if (hashData.get("weekly_specials") != null)
				bfgSettings.set("weekly_specials", hashData.get("weekly_specials"));
			
			if (hashData.get("review_url") != null)
				bfgSettings.set("review_url", hashData.get("review_url"));
			
			if (hashData.get("rating_url") != null)
				bfgSettings.set("rating_url", hashData.get("rating_url"));
			
			if (hashData.get("review_url") != null)
				bfgSettings.set("review_url", hashData.get("review_url"));
			
			Hashtable<String,Object> newsletter = (Hashtable<String,Object>)hashData.get("newsletter");
            
			if (newsletter != null)
			{
				// only store the subscription flag when it is truthy
				String subscribed = (String)newsletter.get("newsletter_subscribed");
				boolean true_value = bfgUtils.stringToBoolean(subscribed, false);
				// Only a truthy flag is stored, so the server can set newsletter_subscribed but
				// never clear it here.
				if (newsletter.get("newsletter_subscribed") != null && true_value == true)
					bfgSettings.set("newsletter_subscribed", subscribed);
				if (newsletter.get("MID") != null)
					bfgSettings.set("MID", newsletter.get("MID"));
			}
			
			if (hashData.get("allowed_ad_types") != null)
				bfgSettings.set("allowed_ad_types", hashData.get("allowed_ad_types"));
			
			if (hashData.get("dashboard_active") != null)
				bfgSettings.set("dashboard_active", hashData.get("dashboard_active"));
			
			if (hashData.get("dashboard_display_type") != null)
				bfgSettings.set("dashboard_display_type", hashData.get("dashboard_display_type"));
            
            
			// Written before the notification is posted, so observers read the new values from
			// bfgSettings.
			bfgSettings.write();
            
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
            
			if (nc != null)
			{
				NSNotification notification = NSNotification.notificationWithName(BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null);
				nc.postNotification(notification, 0);
			}
		}
		else if (responseData != null)
		{
			Log.d("bfgManager","Failed to create hash table from startup settings JSON response");
		}
	}
	
	public static void pause(Class<?> c)
	{
		if (z_sharedInstance != null)
		{
			z_sharedInstance._pause(c);
		}
	}

	/**
	 * The pause handling leans on flags set by activityStarted/activityFinished. mclsToBeResumed
	 * is the class whose start is pending, and mclsToBePaused is the class that was just finished.
	 * _resume clears both, so each pause is judged only against activity changes since the last
	 * resume.
	 */
	private void _pause(Class<?> c)
	{
        boolean bSendNotification = true;

        // Raised for the length of this method only and lowered again at its end.
        // notification_application_resigned can end the session only if it reads the flag while
        // the bfg_app_pause dispatch below is running.
        mPauseEndsSession = true;
    
		// Always unregister, re-register in _resume.
		if (m_downloadReceiver != null)
		{           
			// Must be the same Context that registered the receiver in _resume. The parent
			// controller is used both times, so replacing it with setParentViewController between
			// a resume and a pause breaks that pairing.
			getParentViewController().unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
 		}

		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}
    
        // No activity has been finished through activityFinished since the last resume.
        if (mclsToBePaused == null)  // first ever activity?
        {
            if (mClassStack.size() != 0) // then first ever activity?
            {
                // A start is pending (showView or activityStarted), so this pause belongs to our
                // own transition and no pause notification is sent.
                if (mclsToBeResumed != null) // are we coming from internal activity?
                {
                    // We are coming from internal activity, not a new activity launch
                    bSendNotification = false;
                }
                else
                {
                    // This is a fresh start from home screen and we did not have any app to launch
                    // bfg internal, so this is actually a succesfull resume here on first activity.
                    resumed = true;
                }
            }
        }
        else if (mclsToBePaused == c)
        {
            // We are transitioning to new activity, OnCreate() called and now we came back here
            // with callback to new onPause()
            mPauseEndsSession = false;
        }
        else if (mclsToBePaused != null) // Internal activity calling onPause()
        {
            // GoingTo web browser call onPause() on previous Activity and onResume() on next page.
        }
        
        if (bSendNotification)
        {
            // send the notification to dashboard controllers.
            NSNotification msg = NSNotification.notificationWithName("bfg_app_pause", c);
            NSNotificationCenter.dispatchNotification(msg);
        }

        mPauseEndsSession = false;
    }

	public static void resume(Class<?> c)
	{
		if (z_sharedInstance != null)
		{
			z_sharedInstance._resume(c);
		}
	}

	private void _resume(Class<?> c)
	{
        boolean bSendNotification = true;
        
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.telvator.bfglib.bfgDownloadService.NOTIFY");

		// Always register here, unregister in _pause().
		m_downloadReceiver = new DownloadReceiver();           
    	getParentViewController().registerReceiver(m_downloadReceiver, intentFilter);

		m_downloadDb = new bfgDownloadDb(getParentViewController());
		m_downloadDb.open();

		// Runs after the database is open, because checkDownloads does nothing while m_downloadDb
		// is null.
		checkDownloads();
    
    	//
    	// After registration, we check the downloads in progress vs. the downloads table and
    	// destroy the downloads table records for the finished downloads.
    	//
    
        mBlockDashboard = false;
        
        // No start is pending. If nothing was finished either, this is a resume with no tracked
        // transition, and it counts as coming back from outside the app.
        if (mclsToBeResumed == null)
        {
            if (mclsToBePaused == null) // first activity
            {
                // resume() received with no pause() before it
                mResumedFromExternal = true;
            }
            else
            {
                // We came back from some external app only
                mBlockDashboard = true;
                // On the first run the notification is still sent, so the continue or dashboard
                // decision happens once.
                if (firsttime == false) // IGNORE on 1st activity
                {
                    bSendNotification = false;
                }
            }
        }
        else if (mclsToBeResumed == c)
        {
            // the activity that was just started is being resumed
            mBlockDashboard = true;
            if (firsttime == false)
            {
                bSendNotification = false;
            }
        }
        else if (mclsToBeResumed != null) // we returning to A1 from internal acitivity ?
        {
            // A1 => A2(Internal):onPause() => A3(Internal):onResume() => A1:onResume()
            if (mClassStack.size() > 1)
            {
                // Returning to the class just under the top means the top entry was an internal
                // activity that is now gone, so it is popped.
                Class<?> prvClass = mClassStack.elementAt(mClassStack.size()-2);
                if (c == prvClass)
                {
                    mClassStack.remove(mClassStack.size()-1); // pop the top
                    mBlockDashboard = true;
                }
            }
            else
            {
                Log.e("bfgManager","resume() unrecoverable error; class and activity stack out of sync");
            }
        }
        
        // reset flags
        mclsToBePaused = null;
        mclsToBeResumed = null;
        
        if (bSendNotification)
        {
    
            // send the notification to dashboard controllers.
            NSNotification msg = NSNotification.notificationWithName("bfg_app_resume", c);
            NSNotificationCenter.dispatchNotification(msg);
        }
    }

	public static void destroy()
	{
		if (z_sharedInstance != null)
		{
			z_sharedInstance.cleanup();
			z_sharedInstance = null;
		}
	}
    
	private void cleanup()
	{
        // send the notification to dashboard controllers.
        NSNotification msg = NSNotification.notificationWithName("bfg_app_stop", null);
        // Dispatched before NSNotificationCenter.destroy so observers are still registered to
        // receive it.
        NSNotificationCenter.dispatchNotification(msg);

		if ( eventHandler != null )
		{
			// Remove all pending callbacks and messages.
			eventHandler.removeCallbacksAndMessages(null);
			eventHandler = null;
		}
		
		bfgWebBrowser.destroy();
		bfgIconManager.destroy();
		bfgAdManager.destroy();
		bfgPurchase.sharedInstance().destroy();
		bfgUDIDManager.destroy();
		bfgNotificationUI.destroy();
		bfgReporting.destroy();
		bfgRating.destroy();
		bfgSettings.destroy();
		bfgStrings.releaseStringFile("bfgpromodashboard");
        bfgStrings.releaseStringFile("bfgpromodashboard_maintitle");
		bfgStrings.destroy();
		bfgUtils.destroy();
		NSNotificationCenter.destroy();
            
		// getParentViewController reads z_sharedInstance, which stays set until the end of this
		// method. The receiver must be unregistered before that.
		if (m_downloadReceiver != null)
		{
			getParentViewController().unregisterReceiver(m_downloadReceiver);
			m_downloadReceiver = null;
		}
		if (m_downloadDb != null)
		{
			m_downloadDb.close();
			m_downloadDb = null;
		}
		initialized = false;
		promodashboard_zipFile = null;
        game_zipFile = null;
        if (mClassStack != null)
            mClassStack.clear();
        if (mActivityStack != null)
            mActivityStack.clear();
        z_sharedInstance = null;
	}
	
	// Requests made after this object is destroyed are silently ignored.
	public static void postDelayed(Runnable r, int delayMS)
	{
		bfgManager mine = sharedInstance();
		
		if (mine != null) {
			mine._postDelayed(r, delayMS);
		}
	}
	
	private void _postDelayed(Runnable r, int delayMS)
	{
		// The Handler was created in setup on the thread that called initializeWithActivity, so
		// the runnable runs on that thread's Looper.
		eventHandler.postDelayed(r, delayMS);
	}

	public static void post(Runnable r)
	{
		bfgManager mine = sharedInstance();
		
		if (mine != null) {
			mine._post(r);
		}
	}
	
	private void _post(Runnable r)
	{
		eventHandler.post(r);
	}

	public static void postRunnable(Runnable r)
	{
		bfgManager mine = sharedInstance();
		if (mine != null)
		{
			mine._postRunnable(r);
		}
	}
	
	private void _postRunnable(Runnable r)
	{
		// Runs on the root activity's UI thread; with no root activity the runnable is dropped.
		Activity activity = getParentViewController();
		if (activity != null)
		{
			activity.runOnUiThread(r);
		}
	}

	protected boolean beginDownload(String sUrl, String sFilename, boolean bResume, String sComponent)
	{
    	boolean bStarted = false;
    
		// only download on reachability status 1
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == 1)
		{
			Intent downloadServiceIntent = new Intent(getParentViewController(), bfgDownloadService.class);
			downloadServiceIntent.putExtra("url", sUrl);
			downloadServiceIntent.putExtra("filename", sFilename);
			downloadServiceIntent.putExtra("component", sComponent);
			downloadServiceIntent.putExtra("resume", bResume ? "yes" : "no");
			getParentViewController().startService(downloadServiceIntent);
			bStarted = true;
		}
    
    	return bStarted;
	}
    
	public bfgDownloadDb getDownloadDb()
	{
    	return m_downloadDb;
	}

	private void checkDownloads()
	{
    	if (m_downloadDb != null)
    	{
        	ArrayList<String> asUrls = m_downloadDb.getDownloads();
        	int nDownloads = asUrls.size();
        	int i;
        
        	for (i = 0; i < nDownloads; i++)
        	{
            	String sUrl = asUrls.get(i);
                int nStatus = m_downloadDb.getDownloadStatus(sUrl);
   
            	// Records with status -1 are skipped and kept. Finished records are removed after
            	// game components are notified. Game components are notified on every check, even
            	// while still in progress.
            	if (nStatus != -1)
            	{
            		if (m_downloadDb.getDownloadComponent(sUrl).equals("game"))
            		{
	            		bfgDownload.downloadStatusChanged();
	            	}
            		
            		// status 0: still in progress
            		if (nStatus != 0)
            		{
               			m_downloadDb.removeDownload(sUrl);
            		}
            	}
        	}
    	}
	}
    
	/**
	 * Static, so it holds no reference to a manager; it looks up the current shared instance on
	 * each broadcast.
	 */
	private static class DownloadReceiver extends BroadcastReceiver
	{
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
        	String sAction = intent.getAction();

        	if (sAction != null && sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY"))
        	{
            	bfgManager.sharedInstance().checkDownloads();
			}
    	}
	}
}
