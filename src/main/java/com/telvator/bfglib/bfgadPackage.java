package com.telvator.bfglib;

import android.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

/**
 * Ads from ads.json plus a weighted list used for random selection. The whole set is rebuilt on
 * each update.
 */
public class bfgadPackage {
	
	private static final String TAG = "bfgadPackage";

    private int displayLength; //how long each ad will display
    private int timeBetweenAds; //how long to wait between ads
    private int transitionTime; // default transition time passed on to each ad
    private String lastad;                        //name of the last ad displayed
    private Hashtable <String, bfgad> ads;        //collection of ads we can choose from
    private Vector <String>weightlist;               //vector of ad names duplicated per weight value
    private Vector <String> tags;
    private Random random;
	
	public String getlastad() {
		return lastad;
	}
	public void setlastad(String _lastad) {
		this.lastad = _lastad;
	}
	public Hashtable<String, bfgad> getads() {
		return ads;
	}
	public void setads(Hashtable<String, bfgad> _ads) {
		this.ads = _ads;
	}
	public int getdisplayLength() {
		return displayLength;
	}
	public void setdisplayLength(int _displayLength) {
		this.displayLength = _displayLength;
	}
	public int gettimeBetweenAds() {
		return timeBetweenAds;
	}
	public void settimeBetweenAds(int _timeBetweenAds) {
		this.timeBetweenAds = _timeBetweenAds;
	}
    public bfgadPackage()
    {
        random = new Random();

        // Registered under the name "update", so that method must keep its name and NSNotification
        // parameter.
        NSNotificationCenter.defaultCenter().addObserver(this, "update", "BFG_NOTIFICATION_ADS_UPDATED", null);
    	
    	this.update(null);
    }
    public void destroy()
    {	lastad = null;
    	if (ads != null)
    	{
	    	List <bfgad> listAds = Collections.list( ads.elements() );
			for	(int i = 0; i < listAds.size(); i++)
	    	{
	    		bfgad myAd = listAds.get(i);
	    		myAd.destroy();
	    	}
	    	ads.clear();
	    	ads = null;
    	}
    	if (tags != null)
    	{
    		tags.clear();
    		tags = null;
    	}
    	if (weightlist != null)
    	{
    		weightlist.clear();
    		weightlist = null;
    	}
    	random = null;
    	NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_NOTIFICATION_ADS_UPDATED", null);
    }
    public void update(NSNotification notification)
    {
        // Fresh tables each time; the ads from the previous load are not destroyed here.
        tags = new Vector<String>();
        ads = new Hashtable<String, bfgad>();
        Hashtable<String, Object> rules = bfgAdManager.sharedInstance().loadJSONUseDefaultOnException("ads.json");
        if (rules != null)
        {
	        this.loadRules(rules);
	        this.createWeightList ();
        }
    }
    @SuppressWarnings("unchecked")
	public void loadRules(Hashtable<String, Object> rules)
    {
    	// Defaults: display 5, between ads 1, transition 1.
    	displayLength = bfgUtils.readIntFromDictionary(rules, "display_length", 5);
        
    	timeBetweenAds = bfgUtils.readIntFromDictionary(rules, "time_between_ads", 1);
        
        transitionTime = bfgUtils.readIntFromDictionary(rules, "transition_time", 1);
        
        Hashtable<String, Object> adList = (Hashtable<String, Object>) rules.get("ads");
        
        // "ads" must be present. Entries that are not tables are skipped.
        if (adList.size() > 0)
        {
        	Set<String> setKeys = adList.keySet();
        	Iterator<String> iterator = setKeys.iterator();
        	while(iterator.hasNext())
        	{
        		String strKey = iterator.next();
        		Object objValue = adList.get(strKey);
        		if (objValue instanceof Hashtable<?,?>)
        		{
        			Hashtable<String, Object> theAd = (Hashtable<String, Object>) objValue;
        			// Writes into the caller's dictionary and overrides any per-ad
        			// transition_time.
        			theAd.put("transition_time", transitionTime);
	        		bfgad newad = new bfgad();
	        		newad.initWithDictionary( theAd );
	        		ads.put(strKey, newad);
        		}
        	}

        }
    }
    /**
     * Example: A weight 3 and B weight 1 give [A,A,A,B], so A is picked 3 times in 4. Date bounds
     * are inclusive and judged at this moment. An ad entering or leaving its window is noticed
     * only on the next update.
     */
    public void createWeightList ()
    {
        //the objective here is to create a vector of ad names weighted, such that
        //each ad's name occurs in this vector a number of times equal to their weight
        //we can later randomly select an ad.
        Date date = new Date();

        weightlist = new Vector<String>();

        List <String>adnames = Collections.list(ads.keys());

        for (int index = 0; index < adnames.size(); index++)
        {
            //walk every ad in the ads hashtable
            bfgad currentad = ads.get(adnames.get(index));

            if ( (currentad.getbeginDate() == null || currentad.getbeginDate().compareTo(date) <= 0)
                    && (currentad.getendDate() == null || currentad.getendDate().compareTo(date) >= 0)
                    && (currentad.getadtype().compareTo("apple") != 0) )

            {
                //if no date restriction or within date range
                //and not type 'apple'
                //create # of entries in weightlist equal to ad weight
                for (int counter = 0; counter < currentad.getweight(); counter++ )
                {
                    String name = adnames.get(index);
                    weightlist.add( name );
                }
            }
        }
    }
    public bfgad chooseAd()
    {
        //all we have to do here is choose a random ad from the weighted list
        bfgad chosenAd = null;
        // An empty list returns null and forgets the last ad.
        if (weightlist == null || weightlist.size() == 0)
        {
            lastad = null;
        }
        else
        {
            //choose a random ad from the weighted list
            String chosenname;

            chosenname = weightlist.elementAt(random.nextInt(weightlist.size()));

            // Re-picking is skipped when lastad fills the whole list, where the loop would never
            // end. With [A,A,A,B] and lastad A, B is always chosen next.
            if (weightlist.size() != 1
                    && lastad != null
                    && Collections.frequency(weightlist, lastad) < weightlist.size()) // another ad is available
            {
                //loop until a new ad is chosen
                while ( chosenname.compareTo(lastad) == 0)
                {
                    chosenname = weightlist.elementAt(random.nextInt( weightlist.size() ) );
                }
            }
            Log.d(TAG, "lastad='"+lastad+"' chosenad='"+chosenname+"'");

            lastad = chosenname;

            chosenAd = ads.get(chosenname);
        }
        return chosenAd;
}
}
