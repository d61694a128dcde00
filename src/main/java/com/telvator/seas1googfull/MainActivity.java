/*
 * Hosts the Unity player and relays calls from the game to the bfg library on the UI thread.
 * Public methods such as mgrIndicator, mgrAds, Rate and shownet start a short thread that posts a
 * message number to one of the static handlers. Each handler's handleMessage runs on the thread
 * that built it in onCreate and acts on that number. Library notifications registered in onCreate
 * come back as calls to the public methods of the same name, which send messages to the Unity
 * object "Camera2d". onCreate must run before any static handler is used.
 */
package com.telvator.seas1googfull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity{
	private static final String TAG = "InAppBillingActivity";
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_VALIDATION_FAILED = 3;
	static	final String PURPLE_BUTTON = "hasPurpleButton";
	/**
	 * Set by NativeBridge.ShowAds and cleared by HideAds; while true, onKeyDown forwards the Back
	 * key to Unity instead of the superclass.
	 */
	static 	boolean bfgAdsIsActive = false;
	public Map<String, String> requestIds;
	
	
	// handlers
	// show progress bar
	static Handler hIndicator;
	static Handler hRate;
	static Handler hStatus;
	static Handler hIAP;
	static Handler hURL;
	static Handler hAds;
	/**
	 * The spinner and the full-screen layout holding it. A show message to hIndicator replaces
	 * both, so they always point at the latest overlay.
	 */
	static ProgressBar bar;
	static RelativeLayout rl;
	/**
	 * Per-instance handler whose callback is hc; it delays the return to gameplay after the rating
	 * alert closes.
	 */
	Handler hDeffered;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Library setup comes first, ahead of the observer registrations and handlers below that
		// call into it.
		bfgManager.initializeWithActivity(this,savedInstanceState);
		bfgManager.activityCreated(this);
		requestIds = new HashMap<String, String>();
		// Each observer is given a method name of this class as a string, matching the public
		// methods below, so renaming one of those methods needs its string changed too.
		NSNotificationCenter.defaultCenter().			
		addObserver(this, "_handleColdStart",			"BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", 				null);
		NSNotificationCenter.defaultCenter().
		addObserver(this, "_handleWarmStart",			"BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", 	null);
		
		NSNotificationCenter.defaultCenter().
		addObserver(this, "notification_return_mainmenu", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU",	null);
		
		NSNotificationCenter.defaultCenter().
		addObserver(this, "notification_rating_alert_closed", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
		
		

				
		// Only the shared instance creates the static handlers, so they stay bound to it until
		// onDestroy clears it; each instance gets its own hDeffered.
		if(MainActivity.z_sharedInstance==null)
		{
			MainActivity.z_sharedInstance = this;
			hIndicator = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// What 1 builds the overlay and adds it over the content, taking off the one an
					// earlier 1 added; what 0 only hides it.
					switch(msg.what)
					{
						case 1:
							if(MainActivity.rl!=null && MainActivity.rl.getParent()!=null)
							{
								((ViewGroup)MainActivity.rl.getParent()).removeView(MainActivity.rl);
							}
							// A new bar and layout are inflated on every show, never reused from
							// an earlier one.
							bar = 
								(ProgressBar)getLayoutInflater().inflate(R.layout.small_progress_bar, null);
							MainActivity.rl 	= new RelativeLayout(MainActivity.this);
							rl.setClickable(false);
							MainActivity.rl.setGravity(Gravity.CENTER);
							MainActivity.rl.addView(bar);
							ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT);
							// addContentView layers the overlay on top of the Unity view without
							// replacing it.
							addContentView(MainActivity.rl, lp);
							Log.i("Progress","onCreate() MainActivity");
							break;
						// Hiding keeps the layout attached; the next what 1 detaches it before
						// adding a fresh one.
						case 0:
							if(bar!=null)
							{	
								Log.i("Progress",".setVisibility(0)");
								MainActivity.rl.setVisibility(View.INVISIBLE);
							}
							break;
						
					}
				}
			};
			
			// Rate chooses the number: 1 opens the main-menu rating flow, 2 shows the rating
			// prompt at once.
			hRate = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{	
					case 2:
						bfgRating.immediateTrigger(MainActivity.this);
						break;
					case 1:
						bfgRating.mainMenuRateApp();
						break;
						
						
					}
				}
			};
			
			// Toasts a purchase result: 0 failed, 1 completed, 2 restored; other values are
			// ignored.
			hStatus = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
						case 0:
							Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.billing_purchase_failed_message), Toast.LENGTH_LONG).show();
							break;
						case 1:
							Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.billing_purchase_completed_message), Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.billing_purchase_restored_message), Toast.LENGTH_LONG).show();
							break;
					}
				}
			};

			// Only what 2 does anything, showing the rating prompt at once.
			hIAP = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
						case 2:
							bfgRating.immediateTrigger(MainActivity.this);
							break;
					}
				}
			};
			
			// shownet picks the number: 1 terms, 2 privacy, 3 support.
			hURL= new Handler(){

				@Override
				public void handleMessage(Message msg) {
					switch(msg.what){
						case 1:
							bfgManager.sharedInstance().showTerms();
							break;
						case 2:
							bfgManager.sharedInstance().showPrivacy();
							break;
						case 3:
							bfgManager.sharedInstance().showSupport();
							break;
					}
				}
			};
			
			hAds = new Handler(){
				@Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
					case 1:
						// showAds is called only when startAds(2) returns false.
						if (!bfgManager.sharedInstance().startAds(2)) {
							bfgManager.sharedInstance().showAds();
						}
						break;
					case 0:
						bfgManager.sharedInstance().hideAds();
						break;
					}
				}
			};
				
			
		}
		// hc receives every message sent here whatever its what value; its false return lets
		// Handler fall through to its own empty handleMessage.
		hDeffered = new Handler(hc);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
        return true;
    }
	
	/**
	 * Left empty so Back never closes the activity through default handling; onKeyDown decides
	 * whether the game hears about it.
	 */
	@Override
	public void onBackPressed() {}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		Log.i("Ads","onKeyDown(int keyCode, KeyEvent event)");
		// While ads are marked active Back reaches Unity; otherwise the superclass handles it and
		// the empty onBackPressed follows.
		if (keyCode == KeyEvent.KEYCODE_BACK && bfgAdsIsActive) 
		{
			UnityPlayer.UnitySendMessage("Camera2d", "_BackButtonPressed", "");
			handled = true;
		}else
		{
			handled= super.onKeyDown(keyCode, event);
		}
	    return handled;
	    
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The library hears of resume after the superclass and of pause before it, so its calls
		// bracket the time the activity is in front.
		bfgManager.resume(this.getClass());
	}

	@Override
	protected void onPause() 
	{
		bfgManager.pause(this.getClass());
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// Observers are removed here because they were registered on this instance in onCreate;
		// leaving them would keep this activity reachable from the notification center. The next
		// instance becomes the shared one and binds the static handlers to itself.
		bfgManager.destroy();
		if (MainActivity.z_sharedInstance == this)
		{
			MainActivity.z_sharedInstance = null;
		}
		final NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if ( nc!=null )
        {
            nc.removeObserver(this);
        }
        super.onDestroy();
	}


	public void _handleColdStart(NSNotification notification) 
	{
		
	};
	public void _handleWarmStart(NSNotification notification) 
	{
		
	};

	
	public void notification_return_mainmenu(NSNotification notification)
	{	
		Log.i("MainMenu","MainActivity.java/notification_return_mainmenu(NSNotification notification)");
		UnityPlayer.UnitySendMessage("Camera2d", "_DashBoardReturnToMainMenu", "");
	}
	
	public void notification_rating_alert_closed(NSNotification notification)
	{	
		Log.d(TAG,"Notification Rating Alert Closed.");
		int EventId = 1;
		// Waits one second before hc tells Unity to return to gameplay; the what value 1 is only
		// logged.
		hDeffered.sendEmptyMessageDelayed(EventId, 1000);
	}
	  
	
	/**
	 * Null before the first onCreate and after the shared instance is destroyed; NativeBridge
	 * calls through it without a check.
	 */
	public static MainActivity sharedInstance()
	{
		return(z_sharedInstance);
	}
	static private MainActivity z_sharedInstance;

	/**
	 * The message is posted from a new thread, but hIndicator runs it on the thread that created
	 * it, where the view changes happen; 1 shows, 0 hides.
	 */
	public void mgrIndicator(final int what) {
		Thread t = new Thread(new Runnable() {
		
			public void run() {
				hIndicator.sendEmptyMessage(what);
			}
		});
		t.start();
	
	};

	public void mgrAds(final int what) {
		Thread t = new Thread(new Runnable() {
		
			public void run() {
					hAds.sendEmptyMessage(what);
				}
			});
			t.start();
	};
	
	
	/**
	 * true posts 1 for the main-menu flow; false posts 2 for the immediate prompt and stores
	 * app_rated as true from the worker thread.
	 */
	public void Rate(final boolean what){
		Log.i("Rate","Run Rate");
		Thread t = new Thread(new Runnable() {
		
			public void run() {
				if(what){
					hRate.sendEmptyMessage(1);
				}else{
					hRate.sendEmptyMessage(2);
					bfgSettings.set("app_rated", true);
				}
			}
		});
		t.start();
	}	
	

	
	public void BeginPurchase(){};
	public void RestorePurchase(){};
	
	
	// handler
	Handler.Callback hc = new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			Log.i("Rated", "_ReturnToGameplay from deffered message of 1 sec ("+ msg.what + ")");
			UnityPlayer.UnitySendMessage("Camera2d", "_ReturnToGameplay", "");
			return false;
		}
	};
	
	/**
	 * Ids 1 to 3 map to title and message pairs, the validation-failed dialog reusing the
	 * not-supported message; any other id returns null, so no dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
				dialog = createDialog(R.string.cannot_connect_title,
						R.string.cannot_connect_message);
				break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
				dialog = createDialog(R.string.billing_not_supported_title,
						R.string.billing_not_supported_message);
				break;
		case DIALOG_VALIDATION_FAILED:
			dialog = createDialog(R.string.billing_validation_failed_title,
					R.string.billing_not_supported_message);
			break;
		default:
				dialog = null;
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Strings with neither placeholder come back unchanged; a French-Canada default locale turns
	 * %lang% into fr and %region% into ca.
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}
	
	/**
	 * The dialog cannot be cancelled by back or outside touch; OK only dismisses it, and Learn
	 * more opens the help URL with ACTION_VIEW.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		Log.i(TAG, helpUrl);
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
				startActivity(intent);
			}
		});
		
		return builder.create();
	}
	
	//
	//======================================== Public message release
	//
	
	public void shownet(final String link_type){
		Log.i("showurl","Show url " + link_type);
		Thread t = new Thread(new Runnable() {
		
			public void run() {
				// Matching ignores case; any other text posts nothing, and a null link_type throws
				// on this worker thread.
				if(link_type.equalsIgnoreCase("Terms")){
					hURL.sendEmptyMessage(1);
				}else{
					if(link_type.equalsIgnoreCase("Privacy")){
						hURL.sendEmptyMessage(2);
					}else
					{
						if(link_type.equalsIgnoreCase("Support")){
							hURL.sendEmptyMessage(3);
						}
					}
				}
			}
		});
		t.start();
	};
	
	public void ResetAchievements(){};
	public void ShowLeaderboard(String lb_id){};
	public void ShowAchievements(){};
	public void SendAchievement(String ac_id, int progress){};
	public void SendLeaderboard(String lb_id, int scores){};
}
