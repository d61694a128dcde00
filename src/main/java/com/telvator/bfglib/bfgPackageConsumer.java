/*
 * Base receiver of downloaded packages: it names the directory packages unpack into and loads JSON
 * from there, falling back to the same file name inside the zip bundled with the app.
 * bfgPackageManager calls getPackagePath, getActiveFiles and updated; subclasses override these to
 * supply their own directory, file list and reaction to new content.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class bfgPackageConsumer
{
    private static final String TAG = "bfgPackageConsumer";
    public static final String BFG_DEFAULT_AD_PACKAGE = "bfgads_bundlepackage.zip";
    public static final String kIconsHiddenFolder = ".icons";

    /**
     * Bundled fallback archive, opened once in the constructor; null when it could not be opened,
     * in which case both fallback loaders return null.
     */
    protected ZipLoaderVM defaultPackage_zipFile;

    public bfgPackageConsumer()
    {
        String zipFilePath = bfgUtils.fullPathFromBundle(BFG_DEFAULT_AD_PACKAGE);
        defaultPackage_zipFile = ZipLoaderVM.initFromZipFile(zipFilePath);

        if (defaultPackage_zipFile == null)
        {
            Log.d(TAG, "Failed to load defaultPackage_zipFile");
        }
    }

    public String getPackagePath()
    {
        return bfgUtils.getExternalCachePath();
    }

    /**
     * Called by bfgPackageManager after a package unpacks and its cache cleanup succeeds; does
     * nothing here.
     */
    public void updated()
    {
    }

    /**
     * A null list makes bfgPackageManager skip cache cleanup, so nothing in the package directory
     * is deleted.
     */
    public Vector<String> getActiveFiles()
    {
        return null;
    }

    public Bitmap loadImage( String filename )
    {
        // load image
        return bfgUtils.loadImageFromZipFile(defaultPackage_zipFile, filename, 1.0f, getPackagePath());
    }

    /**
     * Falls back to the bundled copy when the downloaded file is missing or unparsable, or when
     * keyToCheck is absent, not a Vector, or an empty Vector. Example: {"items": []} and {"items":
     * "x"} both load the default, while {"items": [1]} is kept. The fallback result is returned
     * unchecked and may be null.
     */
    public Hashtable<String, Object> loadJSONUseDefaultIfKeyNonexistentOrEmpty(String filename, String keyToCheck)
    {
        // if key nonexistent load default file instead
        Hashtable<String, Object> jsonObject = loadJSON(filename);
        
        if (jsonObject != null)
        {
            Set<String> setKeys = jsonObject.keySet();
            boolean containsKey = setKeys.contains(keyToCheck);
            Object valueForKey = jsonObject.get(keyToCheck);
            boolean isVector = valueForKey instanceof Vector;
            boolean vectorIsEmpty = false;
            if (isVector)
            {
                vectorIsEmpty = (((Vector)valueForKey).isEmpty());
            }

            if (!containsKey || !isVector || vectorIsEmpty)
            {
                jsonObject = loadFileAsTextFromDefaultPackage( filename );
            }
        }
        else
        {
            jsonObject = loadFileAsTextFromDefaultPackage( filename );
        }

        return jsonObject;
    }

    public Hashtable<String, Object> loadJSONUseDefaultOnException(String filename)
    {
        Hashtable<String, Object>jsonObject = loadJSON(filename);

        // if loading failed load default file instead
        if (jsonObject == null)
        {
            jsonObject = loadFileAsTextFromDefaultPackage( filename );
        }

        return jsonObject;
    }

    /**
     * Reads filename from the package directory as UTF-8 JSON; every failure is logged and yields
     * null, and try-with-resources closes the stream on every path.
     */
    private Hashtable<String, Object> loadJSON( String filename )
    {
        Hashtable<String, Object> retMap = null;
        String packagePath = getPackagePath();
        File file = new File(packagePath, filename);

        try (FileInputStream is = new FileInputStream(file))
        {
            // Load the file data
            byte[] data = bfgUtils.dataFromInputStream(is);

            // Parse into a Hashtable
            retMap = bfgSettings.readFromJSON(new String(data, "UTF-8"), null);
        }
        catch (FileNotFoundException e)
        {
            Log.d(TAG, "JSON file not found '" + filename + "', will load from default zip.");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.d(TAG, "Unable to read contents of file '" + filename + "' as UTF-8");
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception encountered loading JSON file: " + filename);
        }

        return retMap;
    }

    private Hashtable<String, Object> loadFileAsTextFromDefaultPackage(String filename)
    {
        // The file is looked up inside the default zip under the same name; null without that zip.
        return defaultPackage_zipFile == null ? null : bfgSettings.readFromJSON(defaultPackage_zipFile.fileAsText(filename), null);
    }

}
