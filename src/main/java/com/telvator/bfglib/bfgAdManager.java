/*
 * Handles the ad package on top of bfgPackageConsumer through one shared instance. It places the
 * package under an .ads folder, lists the files the ad rules refer to, and announces updates
 * through the notification center.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgAdManager extends bfgPackageConsumer {

    public static final String BFG_NOTIFICATION_ADS_UPDATED = "BFG_NOTIFICATION_ADS_UPDATED";

    public static final String BFGADS_FILENAME_RULES_JSON = "ads.json";
    private static bfgAdManager z_sharedInstance = null;


    public static void initialize() {
        if(z_sharedInstance == null) {
            z_sharedInstance = new bfgAdManager();
        }
    }

    public static void destroy() {
        z_sharedInstance = null;
    }

    /**
     * Null until initialize runs, and again after destroy.
     */
    public static bfgAdManager sharedInstance() {
        return z_sharedInstance;
    }


    @Override
    public String getPackagePath() {
        String basepath = super.getPackagePath();

        String result = null;
        if (basepath != null) {
            // For base path P the result is P/.ads; a null base path yields null.
            File adsdir = new File(basepath, ".ads");
            result = adsdir.toString();
        }

        return result;
    }

    @Override
    public void updated() {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if(nc != null) {
            // Delivered synchronously, and skipped when no notification center exists.
            nc.postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_ADS_UPDATED, null), 0);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Vector<String> getActiveFiles() {
        Hashtable<String, Object> adFiles;
        Hashtable<String, Object> images;
        Vector<String> activeFiles = null;

        // Returns null when the rules file yields no dictionary. Otherwise the list starts with
        // ads.json, then holds every value in each ad's images dictionary inside ads. Entries
        // follow Hashtable iteration order, and an image named by two ads appears twice.
        adFiles = loadJSONUseDefaultOnException(BFGADS_FILENAME_RULES_JSON);
        if (adFiles != null) {
            activeFiles = new Vector<String>();

            activeFiles.add(BFGADS_FILENAME_RULES_JSON);

            Hashtable<String, Object> adsList = (Hashtable<String, Object>)adFiles.get("ads");

            String strKey;
            Set<String> setKeys = adsList.keySet();
            Iterator<String> iterator = setKeys.iterator();
            while(iterator.hasNext()) {
                strKey = iterator.next();
                Hashtable<String, Object> adinfo = (Hashtable<String, Object>)adsList.get(strKey);
                images = (Hashtable<String, Object>)adinfo.get("images");

                String strImageKey;
                Set<String> setImageKeys = images.keySet();
                Iterator<String> imageIterator = setImageKeys.iterator();
                while(imageIterator.hasNext()) {
                    strImageKey = imageIterator.next();
                    Object objImageValue = images.get(strImageKey);

                    activeFiles.add(objImageValue.toString());
                }

            }

        }

        return (activeFiles);
    }

    @Override
    public Bitmap loadImage(String filename) {

        return super.loadImage(filename);
    }

}
