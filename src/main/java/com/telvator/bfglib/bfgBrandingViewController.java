/*
 * Full-screen splash activity that plays a sequence of branding images from a resource zip and
 * posts BFGBRANDING_NOTIFICATION_COMPLETED when it finishes. onCreate picks the image list for the
 * screen resolution from branding.json, shows the first or saved image and schedules run(). Each
 * run calls updateBitmap, which slides the next image in from the right, and onAnimationEnd
 * schedules the following run. When the index passes the end, complete() finishes the activity,
 * and a transparent full-screen button jumps straight there.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Hashtable;
import java.util.Vector;

public class bfgBrandingViewController extends Activity implements android.view.View.OnClickListener, Runnable, Animation.AnimationListener {
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
	private static final String BFGBRANDING_RESOURCE_FILENAME = "bfgbranding_resources.zip";
	private static final String BFGBRANDING_BRANDING_RULES = "branding.json";
	private static final String kSavedStateCurrentImage = "kSavedStateCurrentImage";
	/**
	 * Each image stays still for 500 ms before a 1000 ms slide, so three images take about 500 +
	 * 1000 + 500 + 1000 + 500 = 3500 ms.
	 */
	private static final int kTimePerImage = 500;
	private ImageView currentImage;
	private ImageView nextImage;
	private ImageView previousImage;
	private Handler mHandler;
	private TranslateAnimation mAnimIn, mAnimOut;
	private Button killbutton;
	private Vector<String> brandinglist;
	private ZipLoaderVM resources;
	/**
	 * Index of the image on screen, saved in onSaveInstanceState so a recreated splash resumes at
	 * the same image.
	 */
	private int miCurrentImage;
	private ViewGroup.LayoutParams defaultParams;
	private static final int kAnimTime = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		miCurrentImage = 0;

		if(savedInstanceState != null) {
			miCurrentImage = savedInstanceState.getInt(kSavedStateCurrentImage);
			// A negative saved value is reset to the first image.
			if(miCurrentImage < 0) {
				miCurrentImage = 0;
			}
		}
		
		mHandler = new Handler();

		String zipFilePath = bfgUtils.fullPathFromBundle(BFGBRANDING_RESOURCE_FILENAME);

		resources = ZipLoaderVM.initFromZipFile(zipFilePath);

		// Load the branding rules; a zip that failed to load gives none
		Hashtable<String,Object> rules = resources != null ? resources.objectFromJSONFile(BFGBRANDING_BRANDING_RULES) : null;
		NSObjectPathWalker walker = NSObjectPathWalker.initWithDictionary(rules);

		// Decide which image list to use
		int iResolutionType = bfgUtils.sharedInstance().getScreenResolutionType();
		
		String strTableName = null;
		
		// Resolution types 0 to 3 choose a table in branding.json; any other type leaves no table,
		// and the activity finishes.
		if (iResolutionType == 0)
		{
		    strTableName = "480";
		}
		else if (iResolutionType == 1)
		{
		    strTableName = "600";
		}
		else if (iResolutionType == 2)
		{
		    strTableName = "720";
		}
		else if (iResolutionType == 3)
		{
		    strTableName = "800";
		}
		
		if (strTableName != null) {
		 
				Hashtable<String,Object> list = (Hashtable<String,Object>)walker.objectFromPath(strTableName);
				if (list != null) brandinglist = (Vector<String>)list.get("images");
		}
		
		// With no zip, no rules or no table for this resolution, brandinglist stays null.
		if(resources != null && brandinglist != null) {

			// A saved index is clamped to the last image, e.g. 5 with three images becomes 2. An
			// empty list clamps it to -1, so elementAt below throws and the catch finishes the
			// activity.
			if(miCurrentImage > (brandinglist.size() - 1)) {
				miCurrentImage = (brandinglist.size() - 1);
			}

			// Create the current image view
			defaultParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);

			try {
				if(brandinglist.elementAt(miCurrentImage) == null) {
					Log.d("bfgBrandingViewController", "Branding list contained null entry at index " + miCurrentImage);
					finish();
					return;
				}

				Bitmap bm = bfgUtils.loadImageFromZipFile(resources, brandinglist.get(miCurrentImage));

				currentImage = new ImageView(this);
				currentImage.setScaleType(ImageView.ScaleType.CENTER);
				currentImage.setImageBitmap(bm);
				currentImage.invalidate();

				addContentView(currentImage, defaultParams);
			}
			catch(ArrayIndexOutOfBoundsException e) {
				Log.d("bfgBrandingViewController", "Branding list contains no entries");
				finish();
				return;
			}

			// Transparent full-screen button that skips the branding
			killbutton = new Button(this);
			// Resource 0 clears the background, so the button is invisible but still takes taps
			// over the whole screen; it is added after the image so it sits on top.
			killbutton.setBackgroundResource(0);
			killbutton.setOnClickListener(this);
			addContentView(killbutton, defaultParams);

			// Schedules the first advance after the first image's display time.
			mHandler.postDelayed(this, kTimePerImage);

			bfgManager.activityCreated(this);
		}
		else {
			Log.d("bfgBrandingViewController", "Failed to retrieve resources or branding list");
			finish();
		}
	}

    /**
     * Lifecycle changes are reported to bfgManager with this activity's class.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        bfgManager.resume(this.getClass());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bfgManager.pause(this.getClass());
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putInt(kSavedStateCurrentImage, miCurrentImage);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		if(mHandler != null) {
			// Removing pending callbacks keeps run() from touching views after destruction; the
			// null handler also makes later taps do nothing.
			mHandler.removeCallbacks(this);
			mHandler = null;
		}

		if(resources != null) {
			resources.destroy();
			resources = null;
		}

		// Only a finishing splash has completed; one destroyed to be recreated goes on.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if(nc != null && isFinishing()) {

			NSNotification msg = NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null);
			nc.postNotification(msg, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, and the manager is then told, as complete()
		// also does.
		super.onBackPressed();
		bfgManager.activityFinished(this.getClass());
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only mAnimIn carries this listener, so this runs once per slide.
		mAnimIn.reset();
		mAnimOut.reset();
		nextImage.setAnimation(null);
		currentImage.setAnimation(null);

		// Swap views; the previous one is removed on the next update
		previousImage = currentImage;
		currentImage = nextImage;
		nextImage = null;

		// A skip during the slide has completed the splash already.
		if(!isFinishing()) mHandler.postDelayed(this, kTimePerImage);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	public void updateBitmap() {

		miCurrentImage++;
		// Past the last image the splash completes instead of loading another.
		if(miCurrentImage >= brandinglist.size()) {
			complete();
		}
		else {

			// The view that slid out last time is removed and its bitmap released, so only the
			// outgoing and incoming images stay in the layout.
			if(previousImage != null) {
				((ViewGroup)(previousImage.getParent())).removeView(previousImage);
				previousImage.setImageBitmap(null);
				previousImage = null;
			}
			
			Bitmap bm = bfgUtils.loadImageFromZipFile(resources, brandinglist.get(miCurrentImage));

			nextImage = new ImageView(this);
			nextImage.setScaleType(ImageView.ScaleType.CENTER);
			nextImage.setImageBitmap(bm);
			addContentView(nextImage, defaultParams);

			// Move the button to the front again
			((ViewGroup)(killbutton.getParent())).removeView(killbutton);
			// Views added later are drawn above earlier ones, so re-adding the button keeps it
			// over the new image.
			addContentView(killbutton, defaultParams);

			// Set up the animations
			int displayWidth = getWindowManager().getDefaultDisplay().getWidth();

			// The incoming image moves from one screen width to the right into place while the
			// outgoing one moves the same distance left; e.g. width 1080 gives 1080 to 0 and 0 to
			// -1080 over 1000 ms.
			mAnimIn = new TranslateAnimation(displayWidth, 0, 0, 0);
			mAnimIn.setDuration(kAnimTime);
			mAnimIn.setAnimationListener(this);
			mAnimIn.setRepeatCount(0);

			mAnimOut = new TranslateAnimation(0, -displayWidth, 0, 0);
			mAnimOut.setDuration(kAnimTime);
			mAnimOut.setRepeatCount(0);
			
			// Kick off animations
			nextImage.startAnimation(mAnimIn);
			currentImage.startAnimation(mAnimOut);
		}
	}
	
	public void complete() {
		finish();
		// Called right after finish() so that closing uses a fade.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		bfgManager.activityFinished(this.getClass());
	}
	
	@Override
	public void run() {
		updateBitmap();
	}

	/**
	 * Setting the index to size makes the posted run() step it to size + 1, which updateBitmap
	 * treats as past the end and completes.
	 */
	@Override
	public void onClick(View v) {
		if(this.mHandler != null) {
			// Skip straight past the last image
			this.mHandler.removeCallbacks(this);
			this.miCurrentImage = brandinglist.size();
			this.mHandler.post(this);
		}
	}
}
