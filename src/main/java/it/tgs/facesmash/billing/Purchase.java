/*
 * Holds an owned item: its sku and the developer payload sent with its purchase.
 */
package it.tgs.facesmash.billing;

/**
 * An item that the user owns.
 */
public class Purchase {

    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        // Only the sku is printed; the payload stays out of logs.
        return "Purchase{sku='" + sku + "'}";
    }
}
