/*
 * Collects the products on sale and the owned purchases found by one query, each keyed by sku;
 * IabHelper fills it, and other code reads it.
 */
package it.tgs.facesmash.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products on sale and the items owned, as a query found them.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    /**
     * A second entry with the same sku replaces the first, so each sku appears once.
     */
    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        // Null when the sku is not owned.
        return purchaseMap.get(sku);
    }

    /**
     * Returns a fresh list, so callers may change it without touching the inventory.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    public Collection<String> getAvailableSkus() {
        return new ArrayList<>(skuMap.keySet());
    }
}
