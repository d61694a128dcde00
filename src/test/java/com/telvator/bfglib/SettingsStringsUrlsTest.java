/*
 * Robolectric tests, each run against a freshly launched GameHost, for three bfglib helpers: JSON
 * reading with the settings store, the string tables loaded from the resource zips, and the
 * filling of VAR_ keywords in server URLs. The settings test writes, destroys and reinitializes
 * bfgSettings, so it checks what survives a round trip through storage and how the typed getters
 * convert values. The host is closed after each test.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.seas1googfull.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SettingsStringsUrlsTest
{
    private final GameHost host = new GameHost();

    @Before
    public void setUp() throws Exception
    {
        // Every test starts from a newly launched host.
        host.launch();
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsReadJsonKeepStoredValuesAndConvertTypes()
    {
        Hashtable<String,Object> json = bfgSettings.readFromJSON("{\"a\": {\"b\": [1, \"x\", true]}, \"n\": null}", null);
        assertEquals(3, ((Vector<Object>)((Hashtable<String,Object>)json.get("a")).get("b")).size());
        // A JSON null is left out of the table instead of being stored.
        assertFalse(json.containsKey("n"));
        // A top-level array comes back wrapped under the key "unnamed-array".
        assertEquals(2, ((Vector<Object>)bfgSettings.readFromJSON("[1, 2]", null).get("unnamed-array")).size());
        // Malformed or null input gives null instead of throwing.
        assertNull(bfgSettings.readFromJSON("{broken", null));
        assertNull(bfgSettings.readFromJSON(null, null));

        // These values are stored as strings and read back below through the typed getters.
        bfgSettings.set("dashboard_timeout", "7.9");
        bfgSettings.set("ads_deactivated", "yes");
        bfgSettings.set("weekly_specials", json);
        bfgSettings.write();
        bfgSettings.destroy();
        // After reinitializing and reloading the defaults, the written values must still be there.
        // app_store is not set in this test, so its value comes from the stored or default
        // settings.
        bfgSettings.initialize();
        bfgSettings.loadDefaultFile("bfg_default_settings.json");
        // "7.9" reads as 7: the integer getter truncates instead of rounding.
        assertEquals(7, bfgSettings.getInteger("dashboard_timeout", 0));
        // The string "yes" counts as true.
        assertTrue(bfgSettings.getBoolean("ads_deactivated", false));
        assertEquals(json, bfgSettings.get("weekly_specials"));
        assertEquals("google", bfgSettings.getString("app_store", null));
        // A key that is absent gives the default passed in.
        assertEquals(5L, bfgSettings.getLong("missing", 5));
    }

    @Test
    public void stringTablesFromTheZips()
    {
        assertEquals("OK", bfgStrings.stringFromKey("bfgpromodashboard/ok"));
        assertEquals("Seasons", bfgStrings.stringFromKey("bfgpromodashboard_maintitle/maintitle"));
        assertEquals("50% off", bfgStrings.getPercentOffLocalized(50));
        // An unknown key comes back as the key itself.
        assertEquals("bfgpromodashboard/nosuchkey", bfgStrings.stringFromKey("bfgpromodashboard/nosuchkey"));
        bfgStrings.releaseStringFile("bfgpromodashboard");
        // Once the table is released, the lookup falls back to the key, so a string needs its
        // table loaded.
        assertEquals("bfgpromodashboard/ok", bfgStrings.stringFromKey("bfgpromodashboard/ok"));
    }

    @Test
    public void urlKeywordsAreFilled()
    {
        // The U1 link keyword is filled with the given "mg" first, then the other keywords are
        // replaced.
        String url = bfgUtils.replaceURLKeywords(bfgUtils.replace_U1LINK_Keywords(
            "VAR_SERVER/3/startup.php?bfglib=VAR_BFG_VER&language=VAR_LANGUAGE&id=VAR_BUNDLE_ID&bfgudid=VAR_UDID&resolution=VAR_RESOLUTION&app_store=VAR_APP_STORE&webp=VAR_BFG_USEWEBP&t=VAR_TIMESTAMP_PST&u1=VAR_U1LINK", "mg"));
        // No VAR_ placeholder may be left in the result.
        assertFalse(url, url.contains("VAR_"));
        assertTrue(url, url.startsWith(GameHost.server.url() + "/3/startup.php?bfglib=04010000&language=en&id=com.telvator.seas1googfull&bfgudid=" + bfgUtils.bfgUDID()));
        assertEquals(36, bfgUtils.bfgUDID().length());
        // Only the start of the timestamp is checked, so the assertion does not depend on the
        // exact time.
        assertTrue(url, url.contains("&app_store=google&webp=1&t=20"));
        assertTrue(url, url.endsWith("&u1=mg"));
    }
}
