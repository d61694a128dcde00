/*
 * Holds all settings in one static Hashtable. initialize fills it from the JSON string saved in
 * preferences, or leaves it empty when nothing is saved. loadDefaultFile then adds asset values
 * only for absent keys; the getters convert on read, set changes memory only, and write saves the
 * whole table back as JSON. Every accessor dereferences the table, so initialize must come first
 * and nothing may run after destroy until initialize is called again. Because write saves the
 * merged table, the defaults present at that time are stored and afterwards win over a changed
 * default file.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Persistent key/value settings: defaults come from an asset JSON file, stored values from the
 * "bfgSettings" preferences. Values keep their JSON shape: objects as Hashtable, arrays as Vector.
 */
public class bfgSettings
{
    private static final String TAG = "bfgSettings";
    private static final String PREFS_NAME = "bfgSettings";
    private static final String PREFS_KEY = "settings";
    private static final String UNNAMED_ARRAY = "unnamed-array";

    private static Hashtable<String,Object> z_settings = null;

    public static void initialize()
    {
        if (z_settings == null)
        {
            // Runs once per initialize/destroy cycle; a second initialize keeps the in-memory
            // table, unsaved changes included.
            z_settings = readFromJSON(prefs().getString(PREFS_KEY, null), null);
            if (z_settings == null)
            {
                z_settings = new Hashtable<String,Object>();
            }
        }
    }

    public static void destroy()
    {
        z_settings = null;
    }

    /**
     * Adds the file's values for keys that hold no value yet, so stored values stay.
     */
    public static void loadDefaultFile(String filename)
    {
        Hashtable<String,Object> defaults = null;
        try
        {
            InputStream is = bfgManager.getBaseContext().getAssets().open(filename);
            // Asset bytes are decoded as UTF-8; a missing asset or invalid JSON leaves defaults
            // null and the table unchanged.
            defaults = readFromJSON(new String(bfgUtils.dataFromInputStream(is), "UTF-8"), null);
            is.close();
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to load default settings file " + filename, e);
        }

        if (defaults != null)
        {
            for (Map.Entry<String,Object> entry : defaults.entrySet())
            {
                // A Hashtable cannot hold null, so absent keys are exactly those without a value.
                if (!z_settings.containsKey(entry.getKey()))
                {
                    z_settings.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public static Object get(String key)
    {
        return z_settings.get(key);
    }

    public static Object get(String key, Object defaultValue)
    {
        Object value = z_settings.get(key);
        return value == null ? defaultValue : value;
    }

    public static String getString(String key, String defaultValue)
    {
        Object value = z_settings.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public static int getInteger(String key, int defaultValue)
    {
        // The narrowing cast keeps the low 32 bits, so a stored long beyond int range comes back
        // altered.
        return (int)getLong(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue)
    {
        Object value = z_settings.get(key);
        try
        {
            if (value instanceof Number)
            {
                return ((Number)value).longValue();
            }
            // Booleans count as 1 and 0.
            if (value instanceof Boolean)
            {
                return ((Boolean)value) ? 1 : 0;
            }
            if (value != null)
            {
                // Text is parsed as a double and truncated: "3.7" gives 3, while "abc" throws and
                // falls through to the default.
                return Double.valueOf(value.toString()).longValue();
            }
        }
        catch (NumberFormatException e)
        {
            Log.d(TAG, "Setting " + key + " is not a number: " + value);
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        Object value = z_settings.get(key);
        if (value instanceof Boolean)
        {
            return (Boolean)value;
        }
        if (value instanceof Number)
        {
            // Any nonzero number, 0.5 included, is true.
            return ((Number)value).doubleValue() != 0;
        }
        // Strings, and a missing key passed as null, are left to bfgUtils.stringToBoolean with the
        // caller's default.
        return bfgUtils.stringToBoolean(value == null ? null : value.toString(), defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void set(String key, Object value)
    {
        if (value == null)
        {
            // Hashtable.put rejects null, hence the separate removal.
            z_settings.remove(key);
        }
        else
        {
            z_settings.put(key, value);
        }
    }

    public static void write()
    {
        // commit saves synchronously on the calling thread.
        prefs().edit().putString(PREFS_KEY, writeToJSON(z_settings)).commit();
    }

    /**
     * Returns null for null or invalid input. A top-level array is returned under "unnamed-array".
     */
    @SuppressWarnings("unchecked")
    public static Hashtable<String,Object> readFromJSON(String json, Object options)
    {
        Hashtable<String,Object> result = null;
        if (json != null)
        {
            try
            {
                // nextValue parses only the first JSON value; a top-level string or number is
                // neither table nor vector, so the method returns null.
                Object value = fromJSON(new JSONTokener(json).nextValue());
                if (value instanceof Hashtable)
                {
                    result = (Hashtable<String,Object>)value;
                }
                else if (value instanceof Vector)
                {
                    result = new Hashtable<String,Object>();
                    result.put(UNNAMED_ARRAY, value);
                }
            }
            catch (Exception e)
            {
                // Malformed text ends here and the method returns null.
                Log.d(TAG, "Invalid JSON: " + e.toString());
            }
        }
        return result;
    }

    /**
     * The inverse of readFromJSON for Hashtable, Vector and plain values.
     */
    static String writeToJSON(Object value)
    {
        return toJSON(value).toString();
    }

    private static Object fromJSON(Object json) throws Exception
    {
        if (json instanceof JSONObject)
        {
            JSONObject object = (JSONObject)json;
            Hashtable<String,Object> table = new Hashtable<String,Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                Object value = fromJSON(object.get(key));
                // JSON null members are dropped, since Hashtable cannot store null; inside arrays
                // they stay as null Vector elements.
                if (value != null)
                {
                    table.put(key, value);
                }
            }
            return table;
        }
        if (json instanceof JSONArray)
        {
            JSONArray array = (JSONArray)json;
            Vector<Object> vector = new Vector<Object>();
            for (int i = 0; i < array.length(); i++)
            {
                vector.add(fromJSON(array.get(i)));
            }
            return vector;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static Object toJSON(Object value)
    {
        if (value instanceof Map)
        {
            JSONObject object = new JSONObject();
            for (Map.Entry<?,?> entry : ((Map<?,?>)value).entrySet())
            {
                try
                {
                    // Keys are turned into strings; a value that JSONObject.put rejects, such as a
                    // NaN double, is logged and skipped instead of failing the whole write.
                    object.put(entry.getKey().toString(), toJSON(entry.getValue()));
                }
                catch (Exception e)
                {
                    Log.d(TAG, "Value not written: " + entry.getKey());
                }
            }
            return object;
        }
        if (value instanceof List)
        {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>)value)
            {
                array.put(toJSON(item));
            }
            return array;
        }
        // Strings, numbers and booleans pass through unchanged for JSONObject to encode.
        return value;
    }

    private static SharedPreferences prefs()
    {
        // A private-mode preferences file, looked up on every call through bfgManager's base
        // context.
        return bfgManager.getBaseContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
