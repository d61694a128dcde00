package com.telvator.bfglib;

import android.util.Log;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String tables read from ".bfgstrings" files, one line per entry: "key" = "value";
 * A table is named after its file without the extension and looked up as "table/key".
 */
public class bfgStrings
{
    private static final String TAG = "bfgStrings";
    private static final String EXTENSION = ".bfgstrings";
    /**
     * Captures key and value between quotes, with backslash escapes allowed inside. Text after the
     * semicolon is not checked, so a trailing carriage return still matches.
     */
    private static final Pattern ENTRY = Pattern.compile("^\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*;");

    private static Hashtable<String, Hashtable<String,String>> z_tables = new Hashtable<String, Hashtable<String,String>>();

    /**
     * A missing zip or file leaves the table unloaded.
     */
    public static void loadStringFile(String filename, ZipLoaderVM zipFile)
    {
        String text = zipFile == null ? null : zipFile.fileAsText(filename);
        if (text == null)
        {
            Log.d(TAG, "String file not found: " + filename);
            return;
        }

        Hashtable<String,String> table = new Hashtable<String,String>();
        // Lines that do not match are skipped; a later duplicate key replaces the earlier one.
        for (String line : text.split("\n"))
        {
            Matcher m = ENTRY.matcher(line);
            if (m.find())
            {
                table.put(unescape(m.group(1)), unescape(m.group(2)));
            }
        }
        // "bfgpromodashboard.bfgstrings" becomes table "bfgpromodashboard"; any directory in the
        // name stays part of the table name.
        String name = filename.endsWith(EXTENSION) ? filename.substring(0, filename.length() - EXTENSION.length()) : filename;
        // Loading a file with the same name again replaces the whole table.
        z_tables.put(name, table);
    }

    public static void releaseStringFile(String tableName)
    {
        z_tables.remove(tableName);
    }

    public static void destroy()
    {
        z_tables.clear();
    }

    /**
     * Returns the key itself when the table or the entry is missing.
     */
    public static String stringFromKey(String key)
    {
        String value = null;
        // Splits at the first slash only, so an entry key may contain more slashes.
        int slash = key.indexOf('/');
        if (slash != -1)
        {
            Hashtable<String,String> table = z_tables.get(key.substring(0, slash));
            if (table != null)
            {
                value = table.get(key.substring(slash + 1));
            }
        }
        // A missing string shows its key, so a gap is visible rather than blank.
        return value == null ? key : value;
    }

    public static String getPercentOffLocalized(int savings)
    {
        // A "%d" in the string receives the number; a missing entry yields its key with nothing to
        // fill.
        return String.format(stringFromKey("bfgpromodashboard/percentoff"), savings);
    }

    private static String unescape(String s)
    {
        // Handles only backslash-n, backslash-quote and double backslash; any other escape keeps
        // its backslash.
        return s.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
