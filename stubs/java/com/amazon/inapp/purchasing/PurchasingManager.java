package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Amazon Appstore's in-app purchasing library (this package: only the members the
 * app calls). As in the real library, each request returns a request id and its answer comes later
 * to the registered observer on the main thread.
 *
 * Item data comes from the store's catalogue, catalog.json beside this class (sku to title, price
 * and description): each sku asked that it holds gets an Item, any other none.
 *
 * It answers unpaid: the user is USER_ID, a purchase fails and purchase updates (restores) find
 * nothing. Only tests set {@link #paid} (a purchase then succeeds and its sku joins
 * {@link #entitled}) or fill {@link #entitled} (skus the user owns: purchase updates report them
 * and buying one again answers ALREADY_ENTITLED).
 */
public class PurchasingManager
{
    public static final String USER_ID = "standin-user";
    public static boolean paid;
    public static final Set<String> entitled = new LinkedHashSet<String>();

    private static PurchasingObserver sObserver;

    public static void registerObserver(PurchasingObserver observer)
    {
        sObserver = observer;
    }

    /** Posts the answer to the observer registered now and returns the request id it carries. */
    private static String answer(BiConsumer<PurchasingObserver, String> reply)
    {
        final String requestId = UUID.randomUUID().toString();
        final PurchasingObserver observer = sObserver;
        if (observer != null)
        {
            new Handler(Looper.getMainLooper()).post(() -> reply.accept(observer, requestId));
        }
        return requestId;
    }

    public static String initiateGetUserIdRequest()
    {
        return answer((o, id) -> o.onGetUserIdResponse(id, USER_ID));
    }

    public static String initiateItemDataRequest(Set<String> skus)
    {
        final Map<String, Item> items = new HashMap<String, Item>();
        try
        {
            JSONObject catalog = new JSONObject(new Scanner(PurchasingManager.class.getResourceAsStream("catalog.json"), "UTF-8").useDelimiter("\\A").next());
            for (String sku : skus)
            {
                JSONObject entry = catalog.optJSONObject(sku);
                if (entry != null)
                {
                    items.put(sku, new Item(sku, entry.getString("price"), entry.getString("title"), entry.getString("description")));
                }
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException("catalog.json", e);
        }
        return answer((o, id) -> o.onItemDataResponse(id, items));
    }

    public static String initiatePurchaseRequest(String sku)
    {
        final PurchaseResponse.PurchaseRequestStatus status = entitled.contains(sku) ? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED
                : paid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED;
        final Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL ? new Receipt(sku, Item.ItemType.ENTITLED) : null;
        if (receipt != null)
        {
            entitled.add(sku);
        }
        return answer((o, id) -> o.onPurchaseResponse(new PurchaseResponse(id, receipt, status)));
    }

    /**
     * The offset is ignored here: every call reports all entitled skus in one answer, whereas the
     * real library reports updates from the offset given.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset)
    {
        final Set<Receipt> receipts = new HashSet<Receipt>();
        for (String sku : entitled)
        {
            receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
        }
        return answer((o, id) -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts)));
    }
}
