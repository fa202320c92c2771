/*
 * Wraps the billing service behind listener callbacks: startSetup reports whether billing is
 * supported, launchPurchaseFlow buys one sku, queryInventoryAsync gathers owned purchases and, on
 * request, product details into an Inventory, and consumeAsync consumes a list of purchases. Each
 * result reaches its listener through post, which hands it to a main-looper Handler unless dispose
 * has been called. Setup and purchase decide their result on the calling thread, while each
 * inventory query and each consumption starts a thread of its own.
 */
package it.tgs.facesmash.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.tgs.library.util.Log;

/**
 * Talks to the store's in-app billing service: setup, purchase, inventory queries and
 * consumption. It checks no purchase signature; the developer payload is checked by
 * PurchaseUtil. Every operation answers on the main thread; the queries and the consumption run
 * on a worker thread.
 */
public class IabHelper {

    /**
     * Response codes carried by IabResult; only 0 counts as success in IabResult.isSuccess.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Used here for every purchase that does not come back OK, whatever the service's own response
     * was.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Bound to the main looper, so listeners always run on the main thread even when the worker
     * threads below post them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * The listener may be null; the result is still computed and stored.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = InAppBillingStandIn.isBillingSupported()
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        // Set before the callback is posted, so isSetupDone already answers true when
        // onIabSetupFinished runs after a successful setup.
        setupDone = result.isSuccess();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Only posts made after this call are dropped; callbacks already queued on the handler are not
     * removed.
     */
    public void dispose() {
        disposed = true;
        setupDone = false;
    }

    /**
     * The request code and the activity are not used beyond the log line; the purchase answers
     * through the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String developerPayload) {
        Log.d("IabHelper.launchPurchaseFlow", "sku = " + sku + ", requestCode = " + requestCode);
        int response = InAppBillingStandIn.purchase(sku, developerPayload);
        final IabResult result;
        final Purchase purchase;
        // On OK the Purchase is built from the asked sku and payload, so PurchaseUtil later sees
        // the same payload it sent.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            purchase = new Purchase(sku, developerPayload);
        } else {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            purchase = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /**
     * The purchase flow answers through its listener, so no activity result belongs to it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Product details are fetched only when querySkuDetails is true and moreSkus is not null;
     * otherwise the inventory holds owned purchases alone.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread("IabHelper.queryInventory") {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                // Each owned entry is a two-element array, sku first and developer payload second.
                for (String[] owned : InAppBillingStandIn.getPurchases()) {
                    inventory.addPurchase(new Purchase(owned[0], owned[1]));
                }
                if (querySkuDetails && moreSkus != null) {
                    // Each detail entry is ordered sku, title, description, price, matching the
                    // SkuDetails constructor.
                    for (String[] details : InAppBillingStandIn.getSkuDetails(moreSkus)) {
                        inventory.addSkuDetails(new SkuDetails(details[0], details[1], details[2], details[3]));
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The query always reports success; an empty inventory is still a
                        // successful result.
                        if (listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                    }
                });
            }
        }.start();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new Thread("IabHelper.consume") {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<>();
                // A null list is treated as empty: no consume call is made, and the listener gets
                // the null list with an empty results list.
                for (Purchase purchase : purchases == null ? Collections.<Purchase>emptyList() : purchases) {
                    int response = InAppBillingStandIn.consume(purchase.getSku());
                    // Results keep the order of the purchases, so results.get(i) belongs to
                    // purchases.get(i).
                    results.add(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }.start();
    }

    private void post(Runnable runnable) {
        // Checked at post time, so a worker thread that finishes after dispose delivers nothing.
        if (!disposed) handler.post(runnable);
    }
}
