/*
 * Shows one promo image as a clickable button in a dashboard view and keeps that image current
 * from a server. start builds the button, clears old cache entries, sends the promo request and
 * draws from the JSON saved in prefs. The connection callbacks match each response to one of the
 * two request fields. When the promo request finishes, updateImageCache checks the new JSON,
 * queues the images that are not cached, saves the JSON and starts the downloads one at a time.
 * After the last download, updateUI runs again through mHandler. jsonDictionary, lastPicTime and
 * imagesToDownload are shared by all these steps.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////////////
// bfgpromodashboardMoreGamesView is a view in the promo dashboard containing a single promo.
//////////////////////////////////////////////////////////////////////////////////
public class bfgpromodashboardMoreGamesView extends bfgpromodashboardBaseView implements bfgURLConnectionListener 
{
	private static final String TAG = "bfgpromodashboardMoreGamesView"; //for log output
	private static final String kMobileServicesStatusOK = "OK";

	// bottom margin in portrait, indexed by resolution type
	private static final int[] kBottomMargin = {0, 6, 6, 6};
	
	public static final int PROMOBUTTON_ID = 16385;
	
	private ImageButton promoButton;

    /**
     * Body of the promo request, kept until updateImageCache reads it and then set to null there.
     */
    private byte[] responseData;
    private byte[] imageResponseData;
	private bfgURLConnection mPromoURLRequest;
	private bfgURLConnection mImageURLRequest;
	
	/**
	 * pic_time from the JSON saved in prefs (0 if absent); an image is reused from cache only when
	 * the new response reports the same value.
	 */
	private int lastPicTime;
	private Hashtable<String, Object> jsonDictionary;
    private Handler mHandler = new Handler();
	/**
	 * URLs still to fetch; the head is always the download in progress, and its last path
	 * component names the cache file.
	 */
	private Vector<String> imagesToDownload = new Vector<String>();

	
	public bfgpromodashboardMoreGamesView(Context context)
	{
		super(context);
	}

	@Override 
	public void start(ZipLoaderVM zfile, ZipLoaderVM gamespecific_zfile, View.OnClickListener clickListener)
	{
		super.start(zfile, gamespecific_zfile, clickListener);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// In portrait no vertical rule is added, so the button sits at the top of this view, and
		// onRearrangeViews handles the bottom margin.
		if( mLandscape )
        	params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		promoButton = new ImageButton(getContext());
		promoButton.setScaleType(ImageView.ScaleType.FIT_START);
		promoButton.setAdjustViewBounds(true);
		promoButton.setId(PROMOBUTTON_ID);
        promoButton.setOnClickListener(clickListener);
        
        promoButton.setBackgroundResource(0);
        promoButton.setLayoutParams(params);
        addView(promoButton);
        		
        // Runs before requestData, which reloads the same prefs dictionary into jsonDictionary.
        removeOldDocumentFiles();
		requestData();
		updateUI();
	}

	
    public void removeOldDocumentFiles() 
    {
    	Hashtable<String, Object> jsonDict = bfgUtils.readFromPrefs(bfgManager.getParentViewController(), "promoJSON", null);
    	
    	if (jsonDict != null)
    	{
    		String[] images = { "image", "image-landscape" };
    		for (int i = 0; i < images.length; i++) 
    		{
    			String image = images[i];
    			String imageName = (String)jsonDict.get(image);
    			if (imageName != null) 
    			{
    				// The path is built from the key name ("image" or "image-landscape"), not from
    				// the file name stored under it; it is deleted only when the saved dictionary
    				// has a value for that key.
    				String imagePath = bfgUtils.getExternalCachePath() + "/" + image;
    				
    				File path = new File(imagePath);
    				
    				if (path.exists())
    					bfgUtils.deleteDirectory(path);
    			}
    		}
    	}
    }
     
	public void requestData() 
	{
		Hashtable<String, Object> jsonDict = bfgUtils.readFromPrefs(bfgManager.getParentViewController(), "promoJSON", null);

		if( jsonDict != null )
		{
			jsonDictionary = jsonDict;
			
			if( jsonDictionary.get("pic_time") != null )
				lastPicTime = bfgUtils.readIntFromDictionary(jsonDictionary, "pic_time", 0);
		}
		
		// VAR_ keywords are filled in by bfgUtils.replaceURLKeywords before the request is sent.
		String urlString = bfgUtils.replaceURLKeywords("VAR_SERVER/3/promo.php?bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&platform=android&app_store=VAR_APP_STORE&resolution=VAR_RESOLUTION");
		
		Log.d(TAG, "bfgMoreGames urlString: " + urlString);
		
		mPromoURLRequest = new bfgURLConnection(urlString, this);
    	mPromoURLRequest.start();
	}

	public void updateUI() 
	{
		String imageURL = null;
		
    	if( jsonDictionary != null )
    	{
    		// With a landscape image present, each orientation uses its own key; without one, only
    		// landscape uses "image", so portrait gets no URL and falls back to promo.png.
    		if( jsonDictionary.get("image-landscape") != null )
    		{
    			if( mLandscape )
    				imageURL = (String)jsonDictionary.get("image-landscape");
    			else
    				imageURL = (String)jsonDictionary.get("image");
    				
    		}
    		else if( mLandscape )
				imageURL = (String)jsonDictionary.get("image");
    	}
    	
    	Bitmap bitmap = null;
    	
        if( (imageURL != null) && (imageURL.length() > 0) )
        {
        	String imageName = bfgUtils.lastPathComponent(imageURL);

        	if( imageName != null ) {
        		// A null bitmap here (the file is not cached yet) also leads to the zip fallback
        		// below.
        		bitmap = bfgUtils.loadImageFromPath(bfgUtils.getExternalCachePath() + "/" + imageName);
        	}
        }
		
	    if (bitmap == null) // no bitmap load it from resources
	    {
	    	bitmap = bfgUtils.loadImageFromZipFile(mResourcesZipFile, "promo.png");
	    }

    	promoButton.setImageBitmap(bitmap);
    	promoButton.setPadding(0, 0, 0, 0);

	}

	public void updateImageCache() 
	{
		Log.d(TAG, "begin updateImageCache");
		
		Hashtable<String, Object> newJSON = null;
		
        String responseString = null;
        
        try
        {
            // If responseData is null or decoding fails, the exception is caught and logged,
            // responseString stays null, and nothing below runs.
            responseString = new String(responseData, "UTF-8");
        }
        catch( Exception e )
        {
            Log.d(TAG, "Exception encountered converting response data to string");
        }

		if( responseString != null )
			newJSON = bfgSettings.readFromJSON(responseString, null);
		
		
		boolean responseOK = false;
		
		if( newJSON != null )
		{
			Log.d(TAG, "More Games New Dictionary: " + newJSON.toString());
			
			//See if the update request was successful.
			String status = (String)newJSON.get("status");
			
			// Only the exact status "OK" counts; a missing status is treated as a failure.
			if( (status != null) && (status.equals(kMobileServicesStatusOK)) )
				responseOK = true;
			else
				responseOK = false;
			
			if( !responseOK )
                Log.d(TAG, String.format("promo.php failed with response: %s", status));
		}
		
		
		if( responseOK )
		{	
			String baseUrl = (String)newJSON.get("basepath");
			
			if (newJSON.get("image") != null)
			{
				// Each image URL is basepath plus the relative name, checked against the
				// response's pic_time.
				saveDataInCaches(baseUrl + (String)newJSON.get("image"), bfgUtils.readNumberFromDictionary(newJSON, "pic_time"));
			}
			
			if (newJSON.get("image-landscape") != null)
			{
				saveDataInCaches(baseUrl + (String)newJSON.get("image-landscape"), bfgUtils.readNumberFromDictionary(newJSON, "pic_time"));
			}
			
			//Set the new data as the current one
			jsonDictionary = newJSON;
			responseData = null;
			
			// Saving after the checks means the next start compares against this response's
			// pic_time.
			bfgUtils.writeToPrefs(bfgManager.getParentViewController(), "promoJSON", jsonDictionary);
			
			//If we have images to download then do that now.
			if (imagesToDownload.size() > 0)
			{
				//Start the first URL request.
				mImageURLRequest = new bfgURLConnection(imagesToDownload.get(0), this);
		    	// Only the first queued URL is requested here; imageDownloadComplete starts each
		    	// one after it.
		    	mImageURLRequest.start();
			}
			
			Log.d(TAG, "end updateImageCache...");
		}
	}

	
    /**
     * Queues dataURL unless the cached copy has the same pic_time and the file exists. Example:
     * lastPicTime 5 and pic_time 6 leaves imageFile null, so the URL is queued even when an older
     * file exists.
     */
    public void saveDataInCaches(String dataURL, Number pic_time)
    {
    	File imageFile = null;
    	
        if (dataURL != null)
        {        	
        	String imageName = bfgUtils.lastPathComponent(dataURL);
        	String cacheDirectory = bfgUtils.getExternalCachePath();

        	//Only use the cached file if the cached image is the same version as the image contained in the new dictionary.
        	if (lastPicTime == pic_time.intValue())
        	{
        		imageFile = new File(cacheDirectory + "/" + imageName);
        		
        		Log.d(TAG, "More Games saveDataInCaches - cached file used");
        	}
        	
        	//If there is no usable cached file then queue it for download.
        	if ((imageFile == null) || (imageFile.exists() == false))
                imagesToDownload.add(dataURL);

        }
    }
	
	
	private void requestComplete()
    {
		updateImageCache();
    }

	
	private void imageDownloadComplete()
    {
		// If no data arrived, nothing happens: the head stays queued, no further request starts
		// and the UI is not refreshed.
		byte[] fileData = imageResponseData;
	
        if (fileData != null)
        {
            Log.d(TAG, "More Games saveDataInCaches - new file downloaded");
        	
            //Save the current data directly to the device cache directory
            String imageName = bfgUtils.lastPathComponent(imagesToDownload.get(0));
            
            // Writes into the same cache directory that updateUI and saveDataInCaches read from,
            // using the same last-path-component name.
            bfgUtils.writeDataToExternalFile(fileData, bfgUtils.getExternalCachePath() + "/" + imageName);

            //Remove the downloaded URL from the queue and download the next one if necessary
    		imagesToDownload.remove(0);
    		if (imagesToDownload.size() > 0)
    		{
    			//Start the image URL request.
    	        mImageURLRequest = new bfgURLConnection(imagesToDownload.get(0), this);
    	    	mImageURLRequest.start();
    		}
    		else // We're done downloading so update the UI to use the newly downloaded images
    		{
                // The view update is posted to the looper this Handler was created on, and
                // orientation is read again because it may have changed during the downloads.
                mHandler.post(new Runnable() 
                {
                    public void run() 
                    {
                    	mLandscape = bfgUtils.sharedInstance().isLandscape();
                    	
                    	updateUI();
                    }
                });
    		}
        }
    }

	
	@Override
    public void onRearrangeViews() 
    {
		// Refreshes the base view state first, so updateUI and the margins below use the current
		// mLandscape and mResType.
		super.update();
		
		updateUI();
		
		{
			RelativeLayout.LayoutParams moreGamesViewParams = (RelativeLayout.LayoutParams)getLayoutParams();
 			
 			if (mLandscape) //move to top of view...
 			{
 				moreGamesViewParams.setMargins(0, 0, 0, 0);
 			}
 			else //move to bottom of view
 			{
 				moreGamesViewParams.setMargins(0, 0, 0, kBottomMargin[mResType]);
 				// In portrait the view height follows the promo button's wrapped size.
 				moreGamesViewParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT; // set by the promo button
 			}
 			
 			setLayoutParams(moreGamesViewParams);
 		}		
	}
	
	
	//////////////////////////////////////////////////////////
	//bfgURLConnectionListener
	//////////////////////////////////////////////////////////
	public void connection(bfgURLConnectionInterface connection, int response)
	{
		
	}
	
	/**
	 * Stores the body by matching the connection object against the two live request fields; data
	 * from any other connection is only logged.
	 */
	public void connection(bfgURLConnectionInterface connection, byte[] data)
    {
        if (connection == mPromoURLRequest)
        {
            responseData = data;
        }
        else if (connection == mImageURLRequest)
        {
            imageResponseData = data;
        }
        else
        {
        	Log.d(TAG, "Unexpected URL connection data response");
        }
    }

	/**
	 * Errors are only logged: the request field is not cleared, and for images the queue keeps its
	 * head.
	 */
	public void connection(bfgURLConnectionInterface connection, String error)
    {
        if (connection == mPromoURLRequest)
        	Log.d(TAG, "Failed to retrieve updated promo information");
        else if (connection == mImageURLRequest)
        	Log.d(TAG, "Failed to retrieve updated promo images");
    }

	public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
    {
        if (connection == mPromoURLRequest)
        {
            // Each field is cleared before its completion handler runs, because
            // imageDownloadComplete may assign a new mImageURLRequest that clearing afterwards
            // would wipe out.
            mPromoURLRequest = null;
            requestComplete();
        }
        else if (connection == mImageURLRequest)
        {
            mImageURLRequest = null;
            imageDownloadComplete();
        }
        else
        {
        	Log.d(TAG, "Unexpected URL connection completed");
        }
    }
	
}
