/*
 * Starts the bfgPurchase singleton's service on a launched activity and drives purchases, restores
 * and product queries through it. This runs on the default google store, or on amazon when
 * app_store is preset in stored settings. record is registered for nine purchase notifications. It
 * keeps each one as its name without the NOTIFICATION_ prefix, plus its object if any, so a whole
 * sequence is compared in one assertion. Tests set the static paid flags and product sets of
 * MarketBillingService and PurchasingManager before start, and tearDown resets them.
 */
package com.telvator.seas1googfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingService;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPurchase;
import com.telvator.purchase.google.PurchaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The game's part: it starts the purchase service after launch and buys the full game. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    private static final String ID = "com.telvator.seas1googfull.fullgame";
    private final GameHost host = new GameHost();
    public final List<String> received = new ArrayList<String>();

    public void record(NSNotification n)
    {
        // substring(13) drops the 13 characters of "NOTIFICATION_": NOTIFICATION_PURCHASE_STARTED
        // with the product id as object becomes "PURCHASE_STARTED <id>", and with no object just
        // "PURCHASE_STARTED".
        received.add(n.getName().substring(13) + (n.getObject() == null ? "" : " " + n.getObject()));
    }

    /** Launches with app_store as stored by an earlier run (null: the shipped default, google). */
    private bfgPurchase start(String appStore) throws Exception
    {
        if (appStore != null)
        {
            // Stored in the "bfgSettings" preferences under "settings" before launch; commit
            // writes synchronously, so the value is on disk before host.launch runs.
            RuntimeEnvironment.getApplication().getSharedPreferences("bfgSettings", 0).edit()
                    .putString("settings", "{\"app_store\":\"" + appStore + "\"}").commit();
        }
        MainActivity activity = host.launch();
        for (String name : new String[] { "PURCHASE_ASKUSER", "PURCHASE_STARTED", "PURCHASE_SUCCEEDED", "PURCHASE_FAILED",
                "PURCHASE_CANCELLED", "RESTORE_SUCCEEDED", "RESTORE_FAILED", "PURCHASE_GETUSERID_SUCCEEDED",
                "PURCHASE_PRODUCTINFORMATION" })
        {
            NSNotificationCenter.defaultCenter().addObserver(this, "record", "NOTIFICATION_" + name, null);
        }
        bfgPurchase store = bfgPurchase.sharedInstance();
        store.setupService(activity);
        assertTrue(store.startUsingService());
        // startUsingService must return true; resumeUsingService and idle follow, so notifications
        // posted while the service starts are already in received when start returns.
        store.resumeUsingService();
        host.idle();
        return store;
    }

    /** The product ids in PurchaseDatabase. */
    private List<String> owned()
    {
        PurchaseDatabase db = new PurchaseDatabase(host.top());
        Cursor cursor = db.queryAllPurchasedItems();
        List<String> ids = new ArrayList<String>();
        while (cursor.moveToNext())
        {
            ids.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
        }
        cursor.close();
        db.close();
        return ids;
    }

    @After
    public void tearDown() throws Exception
    {
        host.close();
        // These flags are static and would carry into the next test without this reset.
        MarketBillingService.paid = false;
        MarketBillingService.purchased.clear();
        PurchasingManager.paid = false;
        PurchasingManager.entitled.clear();
    }

    @Test
    public void googlePurchaseIsAnsweredUnpaidAndRestoreFindsNothing() throws Exception
    {
        bfgPurchase store = start(null);
        assertTrue(store.beginPurchase());
        store.completePurchase(null);
        host.idle();
        store.restorePurchase();
        host.idle();
        assertFalse(store.isPurchased());
        // Unpaid, the purchase ends in a PURCHASE_CANCELLED with no object, and the restore finds
        // nothing; the first RESTORE_SUCCEEDED was already posted during start.
        assertEquals(List.of("RESTORE_SUCCEEDED", "PURCHASE_ASKUSER " + ID, "PURCHASE_STARTED " + ID, "PURCHASE_CANCELLED",
                "PURCHASE_STARTED " + ID, "RESTORE_SUCCEEDED"), received);
        assertEquals(List.of(), owned());
    }

    @Test
    public void googlePurchaseSetPaidIsRecorded() throws Exception
    {
        MarketBillingService.paid = true;
        bfgPurchase store = start(null);
        store.completePurchase(null);
        host.idle();
        // There is no beginPurchase here, so there is no PURCHASE_ASKUSER; the success also shows
        // in isPurchased and in the database.
        assertEquals(List.of("RESTORE_SUCCEEDED", "PURCHASE_STARTED " + ID, "PURCHASE_STARTED", "PURCHASE_SUCCEEDED " + ID), received);
        assertTrue(store.isPurchased());
        assertEquals(List.of(ID), owned());
    }

    @Test
    public void amazonPurchaseIsAnsweredUnpaid() throws Exception
    {
        bfgPurchase store = start("amazon");
        assertTrue(store.beginPurchase());
        store.completePurchase(null);
        host.idle();
        assertFalse(store.isPurchased());
        // On amazon, start posts the user id result instead of RESTORE_SUCCEEDED, and an unpaid
        // purchase ends in PURCHASE_FAILED with the id rather than PURCHASE_CANCELLED.
        assertEquals(List.of("PURCHASE_GETUSERID_SUCCEEDED standin-user", "PURCHASE_ASKUSER " + ID, "PURCHASE_STARTED " + ID,
                "PURCHASE_FAILED " + ID), received);
    }

    @Test
    public void amazonPurchaseSetPaidSucceeds() throws Exception
    {
        PurchasingManager.paid = true;
        bfgPurchase store = start("amazon");
        store.completePurchase(null);
        host.idle();
        assertEquals(List.of("PURCHASE_GETUSERID_SUCCEEDED standin-user", "PURCHASE_STARTED " + ID, "PURCHASE_SUCCEEDED " + ID), received);
        assertTrue(store.isPurchased());
    }

    @Test
    public void amazonProductInformationComesFromTheStoresCatalogue() throws Exception
    {
        bfgPurchase store = start("amazon");
        assertTrue(store.acquireProductInformation(ID));
        host.idle();
        // The product details arrive with PURCHASE_PRODUCTINFORMATION as the last notification.
        assertEquals("PURCHASE_PRODUCTINFORMATION", received.get(received.size() - 1));
        assertEquals(Map.of("price", "$6.99", "title", "Seasons: Full Game", "description", "Unlocks every level of Seasons."),
                store.productInformation(ID));
        received.clear();
        // An unknown id is still accepted, but no notification follows and productInformation
        // stays null.
        assertTrue(store.acquireProductInformation("com.telvator.seas1googfull.unknown"));
        host.idle();
        assertEquals(List.of(), received);
        assertNull(store.productInformation("com.telvator.seas1googfull.unknown"));
    }

    @Test
    public void secondCompletePurchaseWhileOneIsActiveFails() throws Exception
    {
        bfgPurchase store = start(null);
        store.completePurchase(null);
        // Called again before idle lets the first purchase finish: the second posts
        // PURCHASE_FAILED at once, and the first shows only its PURCHASE_STARTED.
        store.completePurchase(null);
        assertEquals(List.of("RESTORE_SUCCEEDED", "PURCHASE_STARTED " + ID, "PURCHASE_FAILED " + ID), received);
    }

    @Test
    public void amazonRestoreMarksOnlyTheProductsAskedFor() throws Exception
    {
        PurchasingManager.entitled.add("full");
        PurchasingManager.entitled.add("extra");
        bfgPurchase store = start("amazon");
        // Both products are entitled, yet only the one passed to restorePurchase is marked owned.
        store.restorePurchase("full");
        host.idle();
        assertTrue(store.isPurchased("full"));
        assertFalse(store.isPurchased("extra"));
        assertEquals("RESTORE_SUCCEEDED full", received.get(received.size() - 1));
    }

    @Test
    public void mixedCaseProductIdsMatch() throws Exception
    {
        PurchasingManager.paid = true;
        PurchasingManager.entitled.add("extra");
        bfgPurchase store = start("amazon");
        // Entitled as "extra" but restored as "Extra", and bought as "Full"; isPurchased must
        // match both whatever their case.
        store.completePurchase("Full");
        store.restorePurchase("Extra");
        host.idle();
        assertTrue(store.isPurchased("Full"));
        assertTrue(store.isPurchased("Extra"));
    }
}
