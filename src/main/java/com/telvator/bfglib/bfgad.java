/*
 * Holds one ad's settings, parsed by loadRules from a dictionary of string keys: identifier,
 * weight, transition time, type, an optional date window, clickthrough URL, effect table and a
 * per-language image file name. initWithDictionary wraps loadRules for chained construction.
 * loadImage fetches the chosen image through bfgAdManager's shared instance, and destroy drops the
 * object references.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Date;
import java.util.Hashtable;

public class bfgad {

	private static final String TAG = "bfgad";

    private String bundleIdentifier;        //identifying 'name' for ad
    private int weight;                     //weighting to choose ad. 0 is treated as 1.
    private int transitionTime;             //transition time passed in from the package rules
    private String adtype;                  //ad type eg "apple" handled specially
    private Date beginDate;                 //date range start, null if forever
    private Date endDate;                   //date range end, null if forever
    private String imageFileName;           //ad image filename
    private String appstoreUrl;             //url for clickthrough
    private Hashtable <String, Object> animations;  //animation information ("effect")

	public String getbundleIdentifier() {
		return bundleIdentifier;
	}
	public void setbundleIdentifier(String _bundleIdentifier) {
		this.bundleIdentifier = _bundleIdentifier;
	}
	public String getappstoreUrl() {
		return appstoreUrl;
	}
	public void setappstoreUrl(String _appstoreUrl) {
		this.appstoreUrl = _appstoreUrl;
	}
	public String getadtype() {
		return adtype;
	}
	public void setadtype(String _adtype) {
		this.adtype = _adtype;
	}
	public Date getbeginDate() {
		return beginDate;
	}
	public void setbeginDate(Date _beginDate) {
		this.beginDate = _beginDate;
	}
	public Date getendDate() {
		return endDate;
	}
	public void setendDate(Date _endDate) {
		this.endDate = _endDate;
	}
	public String getimageFileName() {
		return imageFileName;
	}
	public void setimageFileName(String _imageFileName) {
		this.imageFileName = _imageFileName;
	}
	public Hashtable<String,Object> getanimations() {
		return animations;
	}
	public void setanimations(Hashtable<String,Object> _animations) {
		this.animations = _animations;
	}
	public int getweight() {
		return this.weight;
	}
	public void setweight(int _weight) {
		this.weight = _weight;
	}
	public int gettransitionTime() {
		return this.transitionTime;
	}
	public void settransitionTime(int _transitionTime) {
		this.transitionTime = _transitionTime;
	}
    public void destroy()
    {
    	bundleIdentifier = null;
    	appstoreUrl = null;
    	adtype = null;
    	imageFileName = null;
    	if (animations != null)
    	{
    		// animations is the same table stored under "effect" in the dictionary given to
    		// loadRules, so clearing it also empties that entry for any other holder.
    		animations.clear();
    		animations = null;
    	}
    	beginDate = null;
    	endDate = null;
    }
    public bfgad initWithDictionary(Hashtable<String, Object> dictionary)
    {
    	// Returns this so an ad can be built and used in one expression, as in new
    	// bfgad().initWithDictionary(d).
    	this.loadRules(dictionary);
    	return this;
    }
    @SuppressWarnings("unchecked")
	public void loadRules(Hashtable<String, Object> dictionary)
    {
    	// Values are cast directly, so a non-String under "identifier", "type" or "appstore_url"
    	// throws ClassCastException out of this method.
    	bundleIdentifier = (String) dictionary.get("identifier");

    	// 1 is the fallback passed to readIntFromDictionary; only zero is replaced below, so a
    	// negative weight is kept as is.
    	weight = bfgUtils.readIntFromDictionary(dictionary, "weight", 1);
        if ( weight == 0 )
        {
            weight = 1;
        }

    	transitionTime = bfgUtils.readIntFromDictionary(dictionary, "transition_time", 1);

    	adtype = (String) dictionary.get("type");

        try
        {
        	Object objValue = dictionary.get("start_datetime");
        	if (objValue != null)
        	{
        		// Parsed with the shared formatter in the current time zone; a bad value is logged
        		// and leaves the field as it was, null for a new ad.
        		beginDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse( objValue.toString() );
        	}
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception encountered parsing ad begin date");
        }

        try
        {
        	Object objValue = dictionary.get("end_datetime");
        	if (objValue != null)
        	{
        		endDate = bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse( objValue.toString() );
        	}
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception encountered parsing ad end date");
        }

        appstoreUrl = (String) dictionary.get("appstore_url");
        
        // Stored by reference, not copied.
        animations = (Hashtable<String, Object>) dictionary.get("effect");

        Hashtable<String, Object> imagesDict = (Hashtable<String, Object>) dictionary.get("images");
        // use the image for the preferred language, falling back to english
        imageFileName = (String)imagesDict.get(bfgUtils.userPreferredLanguage());
        if(imageFileName == null)
        {
        	// If neither the preferred language nor "en" has an entry, imageFileName stays null
        	// and loadImage logs and returns null.
        	imageFileName = (String)imagesDict.get("en");
        }


    }
    public Bitmap loadImage()
    {
        Bitmap image = null;
    	if (imageFileName == null)
        {
            Log.d(TAG, "bfgad::imageFileName not set for ad = '" + bundleIdentifier + "'");
        }
    	else 
    	{
	    	// Loading is delegated to the shared bfgAdManager; a null result is only logged.
	    	image = bfgAdManager.sharedInstance().loadImage(imageFileName);

	    	if (image == null)
            {
                Log.d(TAG, "bfgad::loadImage unable to load image at filename: '" + imageFileName + "'");
            }
        }

        return image;
    }
}
