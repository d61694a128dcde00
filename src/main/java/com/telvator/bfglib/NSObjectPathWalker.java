/*
 * Looks up a value in nested Hashtable dictionaries by a slash-separated path, one key per
 * segment, and returns null with a log message where the path breaks. objectFromPathAsInteger
 * reads the result as an int.
 */
package com.telvator.bfglib;

import android.util.Log;

import java.util.Hashtable;

public class NSObjectPathWalker
{
    @SuppressWarnings("unchecked")
    private Hashtable<String,Object> root;
    
    @SuppressWarnings("unchecked")
    public static NSObjectPathWalker initWithDictionary(Hashtable<String,Object> dict)
    {
        NSObjectPathWalker self;
        self = new NSObjectPathWalker();
        self.root = dict;
        
        return self;
    }
    
    public Object objectFromPath(String path)
    {
        // For "ads/banner/images" the segments are ads, banner and images. A leading slash yields
        // an empty first key, and split drops trailing empty segments.
        String[] parts = path.split("[/]");
        
        String curfullpath = "";
        Object root = this.root;
        for(int index=0; index < parts.length; index++) {
            String curloc = parts[index];
            
            curfullpath += "/" + curloc;
            
            if(!(root instanceof Hashtable))
            {
                Log.d("NSObjectPathWalker", "NSObjectPathWalker::objectFromPath object at '" + curfullpath + "' is not a dictionary");
                root = null;
                break;
            }
            
            Hashtable<String,Object> dict = (Hashtable<String,Object>) root;
            
            root = dict.get(curloc);
            
            if(root == null) {
                Log.d("NSObjectPathWalker", "NSObjectPathWalker::objectFromPath could not find object at '" + curfullpath + "'");
                root = null;
                break;
            }
        }
        
        return root;
    }
    
    @SuppressWarnings("unchecked")
    public int objectFromPathAsInteger(String path)
    {
        Object result = objectFromPath(path);
        int retVal = 0;
        if(result instanceof String) {
            // Strings are parsed as a double and truncated, so "3.9" gives 3, and a non-numeric
            // string throws NumberFormatException. A missing value or any other type gives 0.
            retVal = Double.valueOf(result.toString()).intValue();            
        }
        else if(result instanceof Number) {
            retVal = ((Number)result).intValue();
        }
        
        return retVal;
    }
}
