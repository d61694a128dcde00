/*
 * sessionRecord ends a session by leaving the app and takes the first post the server received,
 * which must go to /3/reporting.php. It decodes that post's form body into numbered slots and
 * moves every event value into events instead. The tests then check what level calls and
 * bfgReporting's increment and append methods put into those slots.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgReporting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest
{
    private final GameHost host = new GameHost();
    private final List<String> events = new ArrayList<String>();

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    /** Ends the session by leaving the app and returns the record the server received. */
    private Map<String,String> sessionRecord() throws Exception
    {
        host.leaveAndReturn();
        host.waitFor("the session record", () -> !GameHost.server.posts().isEmpty());
        String post = GameHost.server.posts().get(0);
        assertTrue(post, post.startsWith("/3/reporting.php "));
        Map<String,String> record = new HashMap<String,String>();
        // The body starts after the first space; each pair is split at its first '=' and both
        // sides are form-decoded, so "46=Level+%3D+007" gives slot 46 the value "Level = 007".
        for (String pair : post.substring(post.indexOf(' ') + 1).split("&"))
        {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            // event may occur many times in one post, and a map would keep only the last, so the
            // values go to a list in order.
            if (key.equals("event"))
                events.add(value);
            else
                record.put(key, value);
        }
        return record;
    }

    @Test
    public void levelEventsFromUnityReachTheSessionRecord() throws Exception
    {
        NativeBridge bridge = new NativeBridge(host.launch());
        bridge.FA_StartLevel("Adventure", 1, 1, 7);
        bridge.FA_SkipMiniGame("Adventure", 1, 1, 7);
        Map<String,String> record = sessionRecord();
        // Level 7 appears zero-padded as "Level = 007".
        assertEquals("Level = 007", record.get("46"));
        assertEquals("1", record.get("47"));
        assertTrue(events.toString(), events.contains("LevelStart_Level = 007"));
        assertTrue(events.toString(), events.contains("minigame_skipped{chapter=02_January, game_mode=Story, game_type=Hidden Object, level=Level = 007}"));
    }

    @Test
    public void pauseSendsTheSessionSlots() throws Exception
    {
        host.launch();
        Map<String,String> record = sessionRecord();
        assertNotNull(record.get("14"));
        assertNotNull(record.get("15"));
        // Slot 16 is whole digits followed by six zero decimals.
        assertTrue(record.get("16"), record.get("16").matches("\\d+\\.000000"));
        assertEquals("FAS", record.get("33"));
    }

    @Test
    public void incrementAppendAndAppendUnique() throws Exception
    {
        host.launch();
        bfgReporting r = bfgReporting.sharedInstance();
        r.logDataIncrement(31);
        r.logDataIncrement(31);
        r.logDataAppend(32, "a");
        r.logDataAppend(32, "a");
        r.logDataAppendUnique(30, "a");
        r.logDataAppendUnique(30, "b");
        r.logDataAppendUnique(30, "a");
        Map<String,String> record = sessionRecord();
        // Increment counts to 2, append keeps the repeated value, and appendUnique drops the
        // second "a".
        assertEquals("2", record.get("31"));
        assertEquals("a,a", record.get("32"));
        assertEquals("a,b", record.get("30"));
    }
}
