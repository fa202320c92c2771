package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Google Play's in-app billing service, which is not rebuilt here. It answers as a
 * store where nothing is paid: billing is supported, every product asked for is on sale, a
 * purchase never completes (the user cancels it), and nothing is owned. Only a test's own call to
 * {@link #markPurchased} makes an item owned.
 */
public final class InAppBillingStandIn {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** sku → developer payload of the owned items */
    private static final Map<String, String> owned = new LinkedHashMap<>();

    private InAppBillingStandIn() {
    }

    public static boolean isBillingSupported() {
        return true;
    }

    /** @return for each sku: sku, title, description, price */
    public static List<String[]> getSkuDetails(List<String> skus) {
        List<String[]> details = new ArrayList<>();
        for (String sku : skus) {
            details.add(new String[]{sku, sku, sku.replace('_', ' '), "0,99 €"});
        }
        return details;
    }

    /** @return sku and developer payload of each owned item */
    public static synchronized List<String[]> getPurchases() {
        List<String[]> purchases = new ArrayList<>();
        for (Map.Entry<String, String> item : owned.entrySet()) {
            purchases.add(new String[]{item.getKey(), item.getValue()});
        }
        return purchases;
    }

    /** The purchase screen: the user never pays. */
    public static int purchase(String sku, String developerPayload) {
        return RESULT_USER_CANCELED;
    }

    public static synchronized int consume(String sku) {
        return owned.remove(sku) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    /** For tests only: the item is owned from now on, bought with this payload. */
    public static synchronized void markPurchased(String sku, String developerPayload) {
        owned.put(sku, developerPayload);
    }

    /** For tests only: nothing is owned. */
    public static synchronized void reset() {
        owned.clear();
    }
}
