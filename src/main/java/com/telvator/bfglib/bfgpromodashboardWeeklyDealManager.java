/*
 * Loads weekly deals once, at construction, and picks the one running now. loadDeals reads the
 * "weekly_specials" setting, falls back to weeklyspecial.json, builds one deal per key and keeps
 * those with a url; getActiveDeal returns the first deal whose range strictly contains now, or
 * else the "default" deal.
 */
package com.telvator.bfglib;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgpromodashboardWeeklyDealManager{


	private static final String kWeeklySpecialJson = "weeklyspecial.json";
	
	Vector<bfgpromodashboardWeeklyDeal> deals;
	
	public bfgpromodashboardWeeklyDealManager(){
		loadDeals();
	}
	
	private boolean loadDeals(){
        deals = new Vector<bfgpromodashboardWeeklyDeal>();
		// Each value must be a Hashtable, or the cast on a later line throws.
		Hashtable<String, Object> weeklyDeals = (Hashtable)bfgSettings.get("weekly_specials");
        if (weeklyDeals == null)
            weeklyDeals = bfgIconManager.sharedInstance().loadJSONUseDefaultOnException(kWeeklySpecialJson);
        if (weeklyDeals != null && weeklyDeals.size()>0)
        {
        	Set<String> setKeys = weeklyDeals.keySet();
        	Iterator<String> iterator = setKeys.iterator();
            while(iterator.hasNext()){
            	String strKey = iterator.next();
                Object objValue = weeklyDeals.get(strKey);
                bfgpromodashboardWeeklyDeal deal = new bfgpromodashboardWeeklyDeal();
                Hashtable dealData =  (Hashtable) objValue;
                deal.initFromDictionary(dealData,strKey);
                if(deal.url != null)
                {
                    deals.add(deal);
                }
            }
        }
        // The constructor ignores this result; an empty list makes getActiveDeal return null.
        return deals.size() > 0;
	}
	
	public bfgpromodashboardWeeklyDeal getActiveDeal(){
		bfgpromodashboardWeeklyDeal defaultDeal = null;
		Date today = new Date();

		
		// Hashtable key order is unspecified, so among overlapping deals which one wins is not
		// fixed; with several named "default", the last seen wins.
		for (bfgpromodashboardWeeklyDeal currentdeal : deals){
			if (0== currentdeal.symbolicname.compareTo("default")){
				defaultDeal = currentdeal;
				continue;
			}
			if (currentdeal.start == null || currentdeal.end == null) continue;
			Date startDate = currentdeal.start;
			Date endDate = currentdeal.end;
			// Strict bounds: a deal is not active at exactly its start or end time.
			if (today.compareTo(startDate) > 0 && today.compareTo(endDate) < 0){
				return currentdeal;
			}
		}
		
		return defaultDeal;
	}
	
}
