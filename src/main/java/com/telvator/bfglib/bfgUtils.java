/*
 * Static helpers read the base context from bfgManager for screen metrics, the package name and
 * file locations, and read stored settings through bfgSettings. Dictionaries are read leniently:
 * numbers may arrive as Number or as text, and booleans as words or numbers, each falling back to
 * a caller default. Stored dictionaries go to files or shared preferences as JSON through
 * bfgSettings. Images are looked up in a downloaded directory before a zip, and the marks on raw
 * nine-patch images from a zip are turned into the chunk NinePatchDrawable needs. The instance
 * helpers need initialize to have run, and so does hasMinimumResolution.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Helpers for files, images, dictionaries, persistence, screen facts and URL keywords. The
 * instance part (screen and date helpers) exists between initialize and destroy.
 */
public class bfgUtils
{
    private static final String TAG = "bfgUtils";
    /**
     * One pattern for all date text here; every formatter uses Locale.US so the digits stay ASCII
     * whatever the device locale.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Name of the shared preferences file behind readFromPrefs and writeToPrefs.
     */
    private static final String PREFS_NAME = "bfgUtils";

    /**
     * Set by initialize and cleared by destroy; sharedInstance returns null outside that window.
     */
    private static bfgUtils z_sharedInstance = null;

    public static void initialize()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgUtils();
        }
    }

    public static void destroy()
    {
        z_sharedInstance = null;
    }

    public static bfgUtils sharedInstance()
    {
        return z_sharedInstance;
    }

    /**
     * Most helpers call methods on this result directly, so bfgManager must already hold a base
     * context.
     */
    private static Context context()
    {
        return bfgManager.getBaseContext();
    }

    //
    // Screen
    //

    /**
     * 0 to 3 by the shorter screen side in pixels: below 600, below 720, below 800, and above.
     */
    public int getScreenResolutionType()
    {
        // Example: 1080x1920 gives side 1080 and type 3; 480x800 gives side 480 and type 0. Using
        // the shorter side keeps the type the same in both orientations.
        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        int side = Math.min(dm.widthPixels, dm.heightPixels);
        if (side < 600)
            return 0;
        if (side < 720)
            return 1;
        if (side < 800)
            return 2;
        return 3;
    }

    public boolean isLandscape()
    {
        return getDeviceOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDeviceOrientation()
    {
        return context().getResources().getConfiguration().orientation;
    }

    public static boolean hasMinimumResolution(int resolutionType)
    {
        // Goes through the shared instance, so initialize must have run. Example: asking for type
        // 2 needs a shorter side of at least 720.
        return z_sharedInstance.getScreenResolutionType() >= resolutionType;
    }

    /**
     * Name patterns tried before the plain name, taking the base name and the extension: the
     * double-size variant on screens of twice the base density and more.
     */
    public static String[] deviceAppropriateFormats()
    {
        if (context().getResources().getDisplayMetrics().density >= 2.0f)
        {
            return new String[] { "%s@2x.%s" };
        }
        return null;
    }

    //
    // Identity, dates and URLs
    //

    public static String getAppIdentifier()
    {
        return context().getPackageName();
    }

    public static String bfgUDID()
    {
        // Empty string until bfgUDIDManager.updateBFGUDID has stored an id.
        return bfgSettings.getString("bfgudid", "");
    }

    public static String userPreferredLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public DateFormat getDateFormatterCurrentZone()
    {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and is not
        // thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter;
    }

    public static String standardizedLocalTime()
    {
        // With no zone set, the formatter uses the device default zone, the same one
        // getDateFormatterCurrentZone sets.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    public static String calculateMD5(String s)
    {
        try
        {
            // Text is encoded as UTF-8 before hashing. Each of the 16 digest bytes becomes two
            // lowercase hex digits, giving 32 characters; b & 0xff maps negative bytes to 0 to
            // 255, so -1 becomes ff.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            Log.d(TAG, "MD5 failed", e);
            // Any failure yields null, so callers must check.
            return null;
        }
    }

    /**
     * Fills the shared VAR_ placeholders; VAR_SERVER comes from the "server_url" setting.
     */
    public static String replaceURLKeywords(String url)
    {
        if (url == null)
            return null;

        DisplayMetrics dm = context().getResources().getDisplayMetrics();
        SimpleDateFormat pst = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // The timestamp is always Pacific time, whatever the device zone.
        pst.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

        // Each replace swaps every occurrence, and placeholders absent from the URL are simply
        // skipped. VAR_BFG_VER becomes eight zero-padded hex digits, so 0x1020 gives 00001020. The
        // timestamp is percent-encoded so its space and colons survive inside the URL.
        return url.replace("VAR_SERVER", bfgSettings.getString("server_url", ""))
                .replace("VAR_BFG_VER", String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT))
                .replace("VAR_UDID", bfgUDID())
                .replace("VAR_LANGUAGE", userPreferredLanguage())
                .replace("VAR_BUNDLE_ID", getAppIdentifier())
                .replace("VAR_RESOLUTION", dm.widthPixels + "x" + dm.heightPixels)
                .replace("VAR_APP_STORE", bfgSettings.getString("app_store", "google"))
                .replace("VAR_BFG_USEWEBP", "1")
                .replace("VAR_TIMESTAMP_PST", android.net.Uri.encode(pst.format(new Date())));
    }

    /**
     * Fills the link-tracking placeholder VAR_U1LINK with the screen the link was opened from.
     */
    public static String replace_U1LINK_Keywords(String url, String uiType)
    {
        return url.replace("VAR_U1LINK", uiType);
    }

    //
    // Dictionaries (values from readFromJSON are Number, String, Boolean, Hashtable or Vector)
    //

    public static int readIntFromDictionary(Hashtable<String,Object> dict, String key, int defaultValue)
    {
        // Numbers convert directly and truncate: 3.7 gives 3. Other values are parsed as text
        // through Double, so "12.9" gives 12, "abc" logs and gives the default, and an absent key
        // gives the default.
        Object value = dict.get(key);
        try
        {
            if (value instanceof Number)
                return ((Number)value).intValue();
            if (value != null)
                return Double.valueOf(value.toString()).intValue();
        }
        catch (NumberFormatException e)
        {
            Log.d(TAG, "Not a number: " + key + " = " + value);
        }
        return defaultValue;
    }

    public static boolean readBooleanFromDictionary(Hashtable<String,Object> dict, String key, boolean defaultValue)
    {
        Object value = dict.get(key);
        // Booleans return as they are and numbers are true unless zero, so 0.0 is false.
        // Everything else, an absent key included, goes through stringToBoolean with the default.
        if (value instanceof Boolean)
            return (Boolean)value;
        if (value instanceof Number)
            return ((Number)value).doubleValue() != 0;
        return stringToBoolean(value == null ? null : value.toString(), defaultValue);
    }

    /**
     * 0 when the key is absent or not a number.
     */
    public static Number readNumberFromDictionary(Hashtable<String,Object> dict, String key)
    {
        Object value = dict.get(key);
        if (value instanceof Number)
            return (Number)value;
        try
        {
            // Text is parsed as a Double, so "12" comes back as 12.0 and not as an Integer;
            // callers should convert with intValue or the like.
            if (value != null)
                return Double.valueOf(value.toString());
        }
        catch (NumberFormatException e)
        {
            Log.d(TAG, "Not a number: " + key + " = " + value);
        }
        return Integer.valueOf(0);
    }

    /**
     * "true", "yes" and non-zero numbers are true; "false", "no" and 0 are false; anything else
     * gives the default.
     */
    public static boolean stringToBoolean(String s, boolean defaultValue)
    {
        if (s == null)
            return defaultValue;
        // Surrounding spaces are ignored, so " NO " is false. Any other text is tried as a number:
        // "2" is true, "0.0" is false, and "maybe" gives the default.
        s = s.trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
            return false;
        try
        {
            return Double.parseDouble(s) != 0;
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    //
    // Persistence
    //

    /**
     * A stored dictionary under the app's files; an empty one when nothing is stored.
     */
    public static Hashtable<String,Object> getPasteboardItem(String name)
    {
        Hashtable<String,Object> item = null;
        // A missing or unreadable file gives null data, and text bfgSettings cannot read gives a
        // null item; both end in a fresh empty table. The bytes are decoded with the platform
        // default charset, matching getBytes in setPasteboardItem. Changes to the returned table
        // are saved only through setPasteboardItem.
        byte[] data = dataWithContentsOfExternalFile(new File(context().getFilesDir(), name).getPath());
        if (data != null)
        {
            item = bfgSettings.readFromJSON(new String(data), null);
        }
        return item == null ? new Hashtable<String,Object>() : item;
    }

    public static void setPasteboardItem(String name, Hashtable<String,Object> item)
    {
        // Overwrites the whole file with the table as JSON; any failure is only logged by
        // writeDataToExternalFile.
        writeDataToExternalFile(bfgSettings.writeToJSON(item).getBytes(), new File(context().getFilesDir(), name).getPath());
    }

    public static Hashtable<String,Object> readFromPrefs(Context context, String key, Hashtable<String,Object> defaultValue)
    {
        // Reads the JSON text stored under key; when readFromJSON yields null, the caller's
        // default is returned.
        Hashtable<String,Object> value = bfgSettings.readFromJSON(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null), null);
        return value == null ? defaultValue : value;
    }

    public static void writeToPrefs(Context context, String key, Hashtable<String,Object> value)
    {
        // commit writes synchronously, so a read right after it sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, bfgSettings.writeToJSON(value)).commit();
    }

    //
    // Files
    //

    public static String fullPathFromBundle(String filename)
    {
        // Bundled files are assets, opened by name through the AssetManager.
        return filename;
    }

    /**
     * The app's external cache directory; null when there is none.
     */
    public static String getExternalCachePath()
    {
        Context context = context();
        // Both a missing context and a missing external cache directory, as when shared storage is
        // unavailable, give null.
        File dir = context == null ? null : context.getExternalCacheDir();
        return dir == null ? null : dir.getAbsolutePath();
    }

    public static String stringByDeletingLastPathComponent(String path)
    {
        // Example: "a/b/c.png" gives "a/b"; a name with no slash gives "".
        int i = path.lastIndexOf('/');
        return i == -1 ? "" : path.substring(0, i);
    }

    public static String lastPathComponent(String path)
    {
        // Example: "a/b/c.png" gives "c.png"; with no slash lastIndexOf is -1, so the whole string
        // comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String changeExtension(String filename, String extension)
    {
        // Example: "icon.png" with "webp" gives "icon.webp", and "icon" also gives "icon.webp".
        // The last dot is searched in the whole string, directory names included.
        int i = filename.lastIndexOf('.');
        return (i == -1 ? filename : filename.substring(0, i)) + "." + extension;
    }

    public static void deleteFile(String path)
    {
        // The result of delete is ignored, so a missing file passes silently.
        new File(path).delete();
    }

    public static void deleteDirectory(File dir)
    {
        // listFiles is null for a non-directory or on a read error; then only the final delete is
        // tried.
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                // Children go first, since File.delete removes only empty directories.
                if (f.isDirectory())
                    deleteDirectory(f);
                else
                    f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Reads the stream to its end; null on failure.
     */
    public static byte[] dataFromInputStream(InputStream is)
    {
        try
        {
            // Copies in 8 KB chunks until read returns -1. The stream is not closed here; the
            // caller owns it.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to read stream", e);
            return null;
        }
    }

    public static byte[] dataWithContentsOfExternalFile(String path)
    {
        try
        {
            // Closed in finally whether the read succeeds or not; a missing file throws here and
            // gives null.
            FileInputStream is = new FileInputStream(path);
            try
            {
                return dataFromInputStream(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void writeDataToExternalFile(byte[] data, String path)
    {
        try
        {
            // Replaces any existing file. Failures are only logged, so the caller is never told.
            FileOutputStream os = new FileOutputStream(path);
            os.write(data);
            os.close();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to write " + path, e);
        }
    }

    //
    // Images
    //

    public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String filename)
    {
        // A null zip gives null rather than throwing.
        return zipFile == null ? null : zipFile.fileAsImage(filename);
    }

    /**
     * The downloaded file under packagePath first, then its .webp variant, then the zip.
     */
    public static Bitmap loadImageFromZipFile(ZipLoaderVM zipFile, String filename, float scale, String packagePath)
    {
        Bitmap bitmap = null;
        if (packagePath != null)
        {
            // The .webp path is built up front but tried only when the plain file is missing or
            // fails to decode; for example "ui/btn.png" falls back to "ui/btn.webp" under
            // packagePath.
            String webp = packagePath + "/" + changeExtension(filename, "webp");
            bitmap = loadImageFromPath(packagePath + "/" + filename);
            if (bitmap == null && new File(webp).exists())
            {
                bitmap = bfgWebp.decodeWebPFromFile(webp);
            }
        }
        if (bitmap == null)
        {
            // The zip is the last source, and the only one when packagePath is null.
            bitmap = loadImageFromZipFile(zipFile, filename);
        }
        if (bitmap != null && scale != 1.0f)
        {
            // Scaled sizes are rounded: 100x50 at scale 1.5 gives 150x75. A scale of exactly 1
            // keeps the decoded bitmap.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    public static Bitmap loadImageFromPath(String path)
    {
        // BitmapFactory.decodeFile also gives null for a file it cannot decode.
        return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
    }

    /**
     * Builds the nine-patch from the raw image's 1-pixel border (black marks stretchable rows and
     * columns), since files in a zip are not compiled by aapt. Null when the image is missing.
     */
    public static Drawable loadNinePatchFromZip(ZipLoaderVM zipFile, String filename)
    {
        byte[] data = zipFile == null ? null : zipFile.fileAddress(filename);
        Bitmap raw = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        // The 3x3 minimum leaves at least one content pixel once the border is dropped.
        if (raw == null || raw.getWidth() < 3 || raw.getHeight() < 3)
            return null;

        int w = raw.getWidth() - 2;
        int h = raw.getHeight() - 2;
        // Div positions below are in content coordinates, so raw border pixel x+1 belongs to
        // content column x.
        Bitmap content = Bitmap.createBitmap(raw, 1, 1, w, h);
        Vector<Integer> xDivs = new Vector<Integer>();
        Vector<Integer> yDivs = new Vector<Integer>();
        boolean inside = false;
        // Scans one step past the last column so a mark running to the edge still gets its closing
        // div. Each change of colour adds a div: with content width 10 and black at 3 to 5, the
        // divs are 3 and 6, a start and an end. Only fully opaque pure black counts as a mark.
        for (int x = 0; x <= w; x++)
        {
            boolean black = x < w && raw.getPixel(x + 1, 0) == 0xFF000000;
            if (black != inside)
            {
                xDivs.add(x);
                inside = black;
            }
        }
        inside = false;
        // The same scan runs down the left border to find the row divs.
        for (int y = 0; y <= h; y++)
        {
            boolean black = y < h && raw.getPixel(0, y + 1) == 0xFF000000;
            if (black != inside)
            {
                yDivs.add(y);
                inside = black;
            }
        }
        // Both directions need at least one stretch region, or no drawable is built.
        if (xDivs.isEmpty() || yDivs.isEmpty())
            return null;

        // Serialized Res_png_9patch: header, x divs, y divs, then one colour per region (1 = none).
        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        // The 32 header bytes are four count bytes and seven ints for offsets and padding, all
        // left zero; native byte order matches the platform's native decoder. Example: 2 x divs
        // and 2 y divs give 9 regions and 32 + 4 * 13 = 84 bytes.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors)).order(ByteOrder.nativeOrder());
        // Each count is stored in a single byte.
        chunk.put((byte)1).put((byte)xDivs.size()).put((byte)yDivs.size()).put((byte)colors);
        chunk.putInt(0).putInt(0);
        chunk.putInt(0).putInt(0).putInt(0).putInt(0);
        chunk.putInt(0);
        for (int x : xDivs)
            chunk.putInt(x);
        for (int y : yDivs)
            chunk.putInt(y);
        for (int i = 0; i < colors; i++)
            chunk.putInt(1);

        // The empty Rect gives the drawable zero padding.
        return new NinePatchDrawable(context().getResources(), content, chunk.array(), new Rect(), null);
    }
}
