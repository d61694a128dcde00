package com.telvator.bfglib;

import java.util.Date;
import java.util.Hashtable;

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

    public void initFromDictionary(Hashtable<String,Object> dict, String name)
    {
        throw new UnsupportedOperationException("issue 5");
    }
}
