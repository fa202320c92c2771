/*
 * Wraps IabHelper as a lazily created singleton. It turns each setup, purchase and inventory-query
 * callback into a success or failure callback, chosen by result.isSuccess(). When the listener is
 * null, the result is dropped. destroy and dispose clear the singleton, so a later getInstance
 * builds a fresh instance from PurchaseManager.string().
 */
package it.tgs.facesmash.billing;

import android.app.Activity;
import android.content.Context;

import it.tgs.facesmash.FaceSmashApp;

import java.util.Arrays;
import java.util.List;

public class PurchaseManager extends IabHelper {
	
	private static PurchaseManager _instance;
	
	/**
	 * Passed to launchPurchaseFlow as the request code for every purchase started through
	 * purchaseProduct.
	 */
	public static final int PURCHASE_CODE_REQUEST = 10001; // request code for the purchase flow

	public static PurchaseManager getInstance(Context context ) {
		if (_instance == null) 
			_instance = new PurchaseManager(context, PurchaseManager.string());
		return _instance;
	}
	
	private PurchaseManager(Context context, String base64PublicKey )	{
		super(context, base64PublicKey);
	}


	public interface OnPMSetupFinishedListener {
		void onIabSetupSuccess(IabResult result);
		void onIabSetupFailure(IabResult result);
	}

	public void setup(final OnPMSetupFinishedListener listener) {
		// Setup starts only while isSetupDone() is false; if setup is already done, the call
		// returns without ever invoking the listener.
		if (!isSetupDone()) { startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (listener != null) {
					if (result.isSuccess()) listener.onIabSetupSuccess(result);
					else listener.onIabSetupFailure(result);
				}
			}
		});}
	}

	public void destroy() {
		dispose();
		_instance =  null;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Clearing the static reference keeps getInstance from handing back the disposed helper.
		_instance =  null;
	}

	public interface OnPMPurchaseFinishedListener {
		void onPurchaseSuccess(IabResult result, Purchase info);
		void onPurchaseFailure(IabResult result, Purchase info);
	}

	public void purchaseProduct(Activity activity, SkuDetails skuDetailsToBuy, String developerPayload, final OnPMPurchaseFinishedListener listener) {
		// Buys by the SKU id taken from skuDetailsToBuy and passes the developer payload straight
		// to launchPurchaseFlow.
		super.launchPurchaseFlow(activity, skuDetailsToBuy.getSku(), PURCHASE_CODE_REQUEST,
				new IabHelper.OnIabPurchaseFinishedListener () {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						if (listener != null) {
							if (result.isSuccess()) listener.onPurchaseSuccess(result, info);
							else listener.onPurchaseFailure(result, info);
						}
					}
				}, developerPayload);
	}

	public interface OnPMQueryAvailableItemsListener {
		void onQueryInventorySuccess(IabResult result, Inventory inv);
		void onQueryInventoryFailure(IabResult result, Inventory inv);
	}

	public void queryAvailableItems(List<String> availableSkuList, final OnPMQueryAvailableItemsListener listener) {
		super.queryInventoryAsync(true, availableSkuList, new IabHelper.QueryInventoryFinishedListener () {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (listener != null) {
					if (result.isSuccess()) listener.onQueryInventorySuccess(result, inv);
					else listener.onQueryInventoryFailure(result, inv);
				}
			}
		});
	}

	public void queryAvailableItems(String[] availableSkus, OnPMQueryAvailableItemsListener listener) {
		// Arrays.asList gives a fixed-size list view of the array, which then goes through the
		// List overload.
		queryAvailableItems(Arrays.asList(availableSkus), listener);
	}

	public interface OnPMQueryPurchasedItemsListener {
		void onQueryPurchasedSuccess(IabResult result, Inventory inv);
		void onQueryPurchasedFailure(IabResult result, Inventory inv);
	}

	public void queryPurchasedItems(final OnPMQueryPurchasedItemsListener listener) {
		// Uses the overload that takes only a listener, unlike queryAvailableItems, which also
		// passes true and a SKU list.
		super.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener () {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (listener != null) {
					if (result.isSuccess()) listener.onQueryPurchasedSuccess(result, inv);
					else listener.onQueryPurchasedFailure(result, inv);
				}
			}
		});
	}

	public void consumeAsync(Inventory purchaseInventory, IabHelper.OnConsumeMultiFinishedListener listener) {
		// Hands every purchase from getAllPurchases to the inherited list overload of
		// consumeAsync.
		consumeAsync(purchaseInventory.getAllPurchases(), listener);
	}

	/**
	 * Static, so getInstance can build the constructor argument before any instance exists.
	 */
	static String string() { return FaceSmashApp.composeString(); }
}
