/*
 * Indexes a zip archive stored in the app's assets and hands out its entries on demand, caching
 * each entry's bytes once read. initFromZipFile reads only the entry names and sizes. fileAddress
 * maps a requested name to a device-specific variant, then rescans the archive from the start to
 * load that one entry. fileAsText, fileAsImage and objectFromJSONFile build on fileAddress, and
 * destroy drops the index and all cached bytes.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipLoaderVM {
    
    /**
     * Index entry for one archive member: its size as recorded in the zip entry, and its bytes
     * once loaded, which stay null until then.
     */
    private class CachedZipFile {
       public int size;
       public byte[] data;
       
       public CachedZipFile(long _size) {
           size = (int)_size;
           data = null;
       }
    };
    
    private String zipFilename;
    private int entryCount;
    private Hashtable<String, CachedZipFile> filenames;
    
    /**
     * Returns null when there is no base context or when opening or reading the archive throws;
     * otherwise the index holds every entry name with its size.
     */
    static public ZipLoaderVM initFromZipFile(String filename) {
        ZipLoaderVM self = null;
        
        try {
            Context context = bfgManager.getBaseContext();
            if (null != context) {
                AssetManager assets = context.getAssets();
                InputStream is = assets.open(filename);
                ZipInputStream zis = null;
                ZipEntry ze;
                
                try {
                    zis = new ZipInputStream(new BufferedInputStream(is));
                    self = new ZipLoaderVM();
                    self.zipFilename = filename;
                    self.filenames = new Hashtable<String, CachedZipFile>();
                    self.entryCount = 0;
                    try {
                        while((ze = zis.getNextEntry()) != null) {
                            // A later entry with the same name replaces the earlier one in the
                            // index, but entryCount still counts both.
                            self.filenames.put(ze.getName(), self.new CachedZipFile(ze.getSize()));
                            self.entryCount++;
                        }
                    } finally {
                        // Closing the ZipInputStream also closes the asset stream it wraps.
                        zis.close();
                    }
                } finally {
                    zis = null;
                }
            }
        } catch (Exception e) {
            self = null;
            e.printStackTrace();
        }
        
        return self;
    }
    
    @SuppressWarnings("unchecked")
    public int getNumFiles() {
        return entryCount;
    }
    
    public String findDeviceAppropriateName(String filename) {
        String basename = null;
        String extension = "";
        
        // The name is split at the last dot, so "bg.png" gives basename "bg" and extension "png".
        // A name without a dot keeps the whole name as basename and an empty extension.
        int i = filename.lastIndexOf('.');
        if (i != -1) {
            basename = filename.substring(0, i);
            extension = filename.substring(i+1);
        }
        
        if(basename == null) {
            basename = filename;
        }
        
        String[] deviceNames = bfgUtils.deviceAppropriateFormats();
        
        if(deviceNames != null) {

            // Each format string is filled with the basename and extension, and the first result
            // found in the archive index wins. When none matches, or no formats are returned, the
            // name comes back unchanged.
            for(String devName : deviceNames) {
                String testname = String.format(devName, basename, extension);
                CachedZipFile czf = filenames.get(testname);
                if (czf != null) {
                    filename = testname;
                    break;
                }
            }
        }
        
        return filename;
    }
    
    @SuppressWarnings("unchecked")
    public byte[] fileAddress(String filename) {
        // Returns null for names absent from the index. Bytes are cached per entry, so later calls
        // return the same array without reopening the archive.
        String devicename = findDeviceAppropriateName(filename);
        CachedZipFile cached = filenames.get(devicename);
        if (cached == null) {
            return null;
        }
        
        // Return the result we have cached if possible:
        if (cached.data != null) {
            return cached.data;
        }
        
        try {
            Context context = bfgManager.getBaseContext();
            if (null != context) {
                AssetManager assets = context.getAssets();
                InputStream is = assets.open(zipFilename);
                ZipInputStream zis = null;
                ZipEntry ze;
                
                try {
                    zis = new ZipInputStream(new BufferedInputStream(is));
                    try {
                        while((ze = zis.getNextEntry()) != null) {
                            if (ze.getName().equals(devicename)) {
                                int iWritePos = 0;
                                int iBytesRead = 0;
                                // The buffer is sized from the recorded entry size. The loop keeps
                                // reading until the buffer is full or read returns -1 at the end of
                                // the entry.
                                cached.data = new byte[cached.size];
                                // With size 10 and reads returning 6 then 4, iWritePos moves 0, 6,
                                // 10. Each read's count is added at the top of the next pass,
                                // which is why iBytesRead starts at 0.
                                while (iBytesRead >= 0 && iWritePos < cached.size) {
                                    iWritePos += iBytesRead;
                                    iBytesRead = zis.read(cached.data, iWritePos, cached.size - iWritePos);
                                }
                                break;
                            }
                        }
                    } finally {
                        zis.close();
                    }
                } finally {
                    zis = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Still null if the entry was not found in the stream or reading failed before the buffer
        // was allocated.
        return cached.data;
    }
    
    @SuppressWarnings("unchecked")
    public Hashtable<String, Object> objectFromJSONFile(String filename) {
        // fileAsText returns null for a missing file, and that null is passed straight to
        // readFromJSON.
        return bfgSettings.readFromJSON(fileAsText(filename), null);
    }
    
    public String fileAsText(String filename) {
        String retVal = null;
        
        byte[] data = fileAddress(filename);
        if(data == null) {
            Log.d("ZipLoaderVM", "ZipLoaderVM::fileAsText - failed to find '"+filename+"'");
            return retVal;
        }
        
        // Decodes with the platform default charset.
        retVal = new String(data);
        return (retVal);
    }
    
    public Bitmap fileAsImage(String filename) {
        String basename = null;
        
        // The extension given in filename is ignored: "logo.jpg" tries "logo.png" first, then
        // "logo.jpg", and fileAddress passes each through the device-specific name lookup.
        String extensions[] = { "png", "jpg" };
        int i = filename.lastIndexOf('.');
        if (i != -1) {
            basename = filename.substring(0, i);
        }
        if(basename == null) {
            basename = filename;
        }

        String resultname = null;
        for( int extensionindex=0; extensionindex < extensions.length; extensionindex++ ) {
            String extension = extensions[extensionindex];
            String testname = basename + "." + extension;
            
            byte[] data = fileAddress(testname);            
            if(data != null) {
                resultname = testname;
                break;
            }
        }
        
        Log.d("ZipLoaderVM", "ZipLoaderVM::fileAsImage:'"+filename+"' found: '"+resultname+"'");
        Bitmap img = null;
        
        if(resultname != null) {
            // This second fetch returns the array cached by the loop above.
            byte[] data = fileAddress(resultname);
            // decodeByteArray returns null for bytes it cannot decode.
            img = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        
        return img;
    }
    
    public byte[] fileAsSoundData(String filename) {
        return null;
    }

    public void destroy() {
        // After this the index is empty, so fileAddress returns null for every name.
        if(filenames != null) {
            String strKey;
            Set<String> setKeys = filenames.keySet();
            Iterator<String> iterator = setKeys.iterator();
            while(iterator.hasNext()) {
                strKey = iterator.next();
                CachedZipFile rec = filenames.get(strKey);
                rec.data = null;
            }
            filenames.clear();
        }        
    }
}
