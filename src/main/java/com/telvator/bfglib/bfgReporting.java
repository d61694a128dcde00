/*
 * Keeps one shared record per process: initialize creates it, destroy drops it, and sharedInstance
 * returns null outside that span. The logging methods fill the slot map and the event list under
 * the instance lock. endLogSession turns both into one request body, empties them and hands the
 * body to a bfgURLConnection whose replies are ignored, except for errors, which are only logged.
 */
package com.telvator.bfglib;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The session record: numbered data slots and named events, collected between beginLogSession
 * and endLogSession, which sends the record to the server as a key=value body.
 */
public class bfgReporting implements bfgURLConnectionListener
{
    private static final String TAG = "bfgReporting";
    private static final String REPORTING_URL = "VAR_SERVER/3/reporting.php?bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&platform=android&app_store=VAR_APP_STORE";
    private static final String SEPARATOR = ",";

    private static bfgReporting z_sharedInstance = null;

    /**
     * A TreeMap, so slots go into the body in ascending slot number.
     */
    private TreeMap<Integer,String> mSlots = new TreeMap<Integer,String>();
    private Vector<String> mEvents = new Vector<String>();

    public static void initialize()
    {
        if (z_sharedInstance == null)
        {
            z_sharedInstance = new bfgReporting();
        }
    }

    public static void destroy()
    {
        z_sharedInstance = null;
    }

    public static bfgReporting sharedInstance()
    {
        return z_sharedInstance;
    }

    public synchronized void beginLogSession()
    {
        mSlots.clear();
        mEvents.clear();
    }

    public synchronized void endLogSession()
    {
        StringBuilder body = new StringBuilder("session_id=" + bfgSettings.getString("session_id", ""));
        for (Map.Entry<Integer,String> slot : mSlots.entrySet())
        {
            // Example: slot 3 set to "a", slot 5 incremented twice and event "win" give
            // session_id=S&3=a&5=2&event=win.
            body.append("&").append(slot.getKey()).append("=").append(slot.getValue());
        }
        for (String event : mEvents)
        {
            body.append("&event=").append(event);
        }
        // Cleared before the request starts, so anything logged after this call goes into a new
        // record.
        mSlots.clear();
        mEvents.clear();

        bfgURLConnection connection = new bfgURLConnection(bfgUtils.replaceURLKeywords(REPORTING_URL), this);
        connection.setHTTPBody(body.toString());
        connection.start();
    }

    public synchronized void logData(int slot, String value)
    {
        mSlots.put(slot, value);
    }

    public synchronized void logDataIncrement(int slot)
    {
        String value = mSlots.get(slot);
        // A missing slot starts at 1; a slot holding text such as "a,b" makes parseInt throw
        // NumberFormatException.
        mSlots.put(slot, Integer.toString(value == null ? 1 : Integer.parseInt(value) + 1));
    }

    public synchronized void logDataAppend(int slot, String value)
    {
        String current = mSlots.get(slot);
        mSlots.put(slot, current == null ? value : current + SEPARATOR + value);
    }

    public synchronized void logDataAppendUnique(int slot, String value)
    {
        String current = mSlots.get(slot);
        // Compares whole comma-separated items: with "a,b" stored, "b" changes nothing and "c"
        // gives "a,b,c".
        if (current == null || !Arrays.asList(current.split(SEPARATOR)).contains(value))
        {
            logDataAppend(slot, value);
        }
    }

    public synchronized void logEvent(String name)
    {
        mEvents.add(name);
    }

    public synchronized void logEvent(String name, Map<String,String> parameters)
    {
        // Parameters are copied into a TreeMap for key order, so name "level" with {mode=hard,
        // id=3} is logged as level{id=3, mode=hard}.
        mEvents.add(name + new TreeMap<String,String>(parameters));
    }

    public void connection(bfgURLConnectionInterface connection, int responseCode)
    {
    }

    public void connection(bfgURLConnectionInterface connection, byte[] data)
    {
    }

    public void connection(bfgURLConnectionInterface connection, String error)
    {
        Log.d(TAG, "Session record not sent: " + error);
    }

    public void connectionDidFinishLoading(bfgURLConnectionInterface connection)
    {
    }
}
