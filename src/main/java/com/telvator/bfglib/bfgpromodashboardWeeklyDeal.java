package com.telvator.bfglib;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;

/**
 * One weekly special, read from an entry of the "weekly_specials" setting or weeklyspecial.json;
 * the entry's key is its symbolic name.
 */
public class bfgpromodashboardWeeklyDeal
{
    public String symbolicname;
    public String url;
    public String icon;
    public String title;
    public String gametitle;
    public String description;
    public int savings;
    public Date start;
    public Date end;

    /**
     * A missing key leaves its field null. Any other value is taken by toString, so a number
     * becomes its digits.
     */
    public void initFromDictionary(Hashtable<String,Object> dict, String name)
    {
        symbolicname = name;
        url = string(dict, "url");
        icon = string(dict, "icon");
        title = string(dict, "title");
        gametitle = string(dict, "gametitle");
        description = string(dict, "description");
        // 0 when the entry has no savings.
        savings = bfgUtils.readIntFromDictionary(dict, "savings", 0);
        start = date(dict, "start");
        end = date(dict, "end");
    }

    private static String string(Hashtable<String,Object> dict, String key)
    {
        Object value = dict.get(key);
        return value == null ? null : value.toString();
    }

    /** "yyyy-MM-dd HH:mm:ss" in the current time zone; null when absent or unreadable. */
    private static Date date(Hashtable<String,Object> dict, String key)
    {
        String value = string(dict, key);
        try
        {
            return value == null ? null : bfgUtils.sharedInstance().getDateFormatterCurrentZone().parse(value);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
