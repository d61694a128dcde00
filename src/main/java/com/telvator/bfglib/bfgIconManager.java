/*
 * Supplies the icon package to the bfgPackageConsumer base. It stores the package in an ".icons"
 * folder under the base path and lists the files to keep from icons.json and the weekly_specials
 * setting. It posts BFG_NOTIFICATION_ICONS_UPDATED when the package updates. When an image cannot
 * be loaded it falls back to a default icon from the promo dashboard zip. initialize must run
 * before sharedInstance returns non-null, and destroy clears the instance.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

// Icon Manager that loads externally downloaded icons
public class bfgIconManager extends bfgPackageConsumer
{
	/*
	 * Constants
	 */
	
	// filename of icon configuration
	public static final String BFG_GAMEICONS_FILENAME = 				"icons.json";
	// notification posted on update of icon package
	public static final String BFG_NOTIFICATION_ICONS_UPDATED = 		"BFG_NOTIFICATION_ICONS_UPDATED";

	/*
	 * Static Variables
	 */
	
	// singleton to this object
	private static bfgIconManager 										z_sharedInstance;

	/*
	 * Initialize and destroy the bfgIconManager
	 */
	
	public static void initialize()
	{
		// Repeated calls keep the existing instance.
		if ( z_sharedInstance == null )
		{
			z_sharedInstance = new bfgIconManager();
		}
	}

	public static void destroy()
	{
		z_sharedInstance = null;
	}

	public static bfgIconManager sharedInstance() {
		return z_sharedInstance;
	}

	@Override
	public String getPackagePath() {
		String result = null;
		
		String basepath = super.getPackagePath();
		// A null base path gives a null icon path.
		if(basepath != null) {
			File iconsdir = new File(basepath, ".icons");
			result = iconsdir.toString();
		}

		return result;
	}
	
	@Override
	public void updated() {
		NSNotificationCenter.defaultCenter().postNotification(
				NSNotification.notificationWithName(BFG_NOTIFICATION_ICONS_UPDATED, null), 0L);
	}
	
	@Override
	public Vector<String> getActiveFiles() {
		Vector<String> activeFiles = null;
		
		Hashtable<String, Object> iconFiles = loadJSONUseDefaultOnException(BFG_GAMEICONS_FILENAME);
		
		// icons.json maps each key to a list of entries whose "icon" value names a file; the JSON
		// file itself is listed as well.
		if(iconFiles.size() > 0) {
			// Add the configuration JSON file
			activeFiles = new Vector<String>();
			activeFiles.add(BFG_GAMEICONS_FILENAME);

			// Now collect up the icons we'll need
			Iterator<String> iterator;
			Set<String> setKeys = iconFiles.keySet();
			iterator = setKeys.iterator();
			while (iterator.hasNext()) {
				String strKey = iterator.next();
				Vector<Hashtable<String, Object>> vctFiles = (Vector<Hashtable<String, Object>>) iconFiles.get(strKey);
				for(Hashtable<String, Object> hashtable : vctFiles) {
					activeFiles.add((String) hashtable.get("icon"));
				}
			}
		}
		
		// Each weekly special adds its "icon" entry; when neither source has entries the method
		// returns null rather than an empty vector.
		Hashtable<String, Object> weeklyDeals = (Hashtable<String, Object>)bfgSettings.get("weekly_specials");
		if(weeklyDeals.size() > 0) {
			if(activeFiles == null) { activeFiles = new Vector<String>(); }
			Iterator<String> iterator;
			Set<String> setKeys = weeklyDeals.keySet();
			iterator = setKeys.iterator();
			while (iterator.hasNext()) {
				String strKey = iterator.next();
				activeFiles.add((String)((Hashtable <String, Object>)weeklyDeals.get(strKey)).get("icon"));
			}
		}
		
		return activeFiles;
	}
	
	@Override
	public Bitmap loadImage(String filename) {
		Bitmap image = super.loadImage(filename);
		// Any icon that fails to load from the package is replaced by "default_icon.png" from the
		// promo dashboard zip.
		if(image == null) {
			image = bfgUtils.loadImageFromZipFile(bfgManager.sharedInstance().promodashboardZipFile(), "default_icon.png"); 
		}

		return image;
	}
}
