/*
 * Helpers for the billing flow. A SKU may be stored as one '|'-joined string, which splitSku
 * breaks apart for the ownership and details lookups. Ownership also requires the purchase's
 * developer payload to equal the name from FaceSmashApp.getPrimaryGoogleAccountName, the same
 * value getDefaultDeveloperPayload returns. showIABError turns response codes into an alert
 * dialog.
 */
package it.tgs.facesmash.billing;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import it.tgs.facesmash.FaceSmashApp;
import it.tgs.facesmash.R;
import it.tgs.library.util.Log;

public class PurchaseUtil {

	/**
	 * Only the first owned SKU decides. For "a|b" with both owned, b is never checked, and a
	 * failed payload check on a returns false. A null inventory or no owned SKU also gives false.
	 */
	public static boolean isPurchased(Context context, Inventory mPurchasedInventory, String componedSku) {
		boolean result = false;
		if (mPurchasedInventory != null) {
			// verifico il prodotto (potrebbe essere un bundle con più sku codificati insieme)
			for (String purchaseSku : splitSku(componedSku)) {
				Purchase purchase = mPurchasedInventory.getPurchase(purchaseSku);
				Log.d("PurchaseUtil.isPurchased", "purchase: "+purchase);
				// se posseduto
				if (purchase != null) {
					// controllo il developer payload
					result = verifyDeveloperPayload(context, purchase);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the details of the first SKU the inventory knows. It returns null when none match or
	 * when the inventory or the string is null.
	 */
	public static SkuDetails getSkuDetails(Inventory mAvailInventory, String componedSku) {
		SkuDetails skuDetails = null;
		Log.d("PurchaseUtil.getSkuDetails", "mAvailInventory:"+mAvailInventory);
		if (mAvailInventory != null) {
			// verifico il prodotto (potrebbe essere un bundle con più sku codificati insieme)
			for (String sku : splitSku(componedSku)) {
				Log.d("PurchaseUtil.String sku : splitted", "getSkuDetails: "+sku);
				skuDetails = mAvailInventory.getSkuDetails(sku);
				Log.d("PurchaseUtil.getSkuDetails", "skuDetails:"+skuDetails);
				// se disponibile lo restituisco
				if (skuDetails != null) break;

			}
		}
		return skuDetails;
	}

	public static void showIABError(Context context, IabResult result) {
		Log.e("PurchaseUtil.showIABError", "IabResult: "+result);
		// -1005: acquisto annullato dall'utente
		if (result.getResponse() != -1005) {
			String errorMsg;
			// Any code without a case, for example 5, shows the generic string, a colon and
			// getMessage().
			switch (result.getResponse()) {
				case 3:
					errorMsg = context.getString(R.string.billing_response_result_billing_unavailable);
					break;
				case 4:
					errorMsg = context.getString(R.string.billing_response_result_item_unavailable);
					break;
				case 6:
					errorMsg = context.getString(R.string.billing_response_result_error);
					break;
				case 7:
					errorMsg = context.getString(R.string.billing_response_result_item_already_owned);
					break;
				default:
					errorMsg = context.getString(R.string.billing_response_result_billing_generic)+": "+result.getMessage();
			}
			// mostro il messaggio di errore
			showIABError(context, errorMsg);
		}
	}

	static void showIABError(Context context, String result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null click listener on the OK button just closes the dialog.
		builder.setPositiveButton(R.string.ok, null);
		builder.setMessage(result);
		builder.show();
	}

	public static String[] splitSku(String pipedSku) {
		Log.d("PurchaseUtil.splitSku", "pipedSku: "+pipedSku);
		String[] splitted;
		if (pipedSku != null) {
			// split takes a regex, so the pipe must be escaped; "bundlebasic" yields one element,
			// "a||b" yields "a", "" and "b", and trailing empty parts are dropped.
			splitted = pipedSku.split("\\|");
		}
		else {
			Log.e("PurchaseUtil.splitSku", "pipedSku == null");
			// A null input gives an empty array, so the callers' loops run zero times.
			splitted = new String[0];
		}
		return splitted;
	}

	public static String getDefaultDeveloperPayload(Context context) {
		String defaultDeveloperPayload = FaceSmashApp.getPrimaryGoogleAccountName(context);
		// Falls back to "" so a non-null payload string is always returned.
		if (defaultDeveloperPayload == null) defaultDeveloperPayload = "";
		return defaultDeveloperPayload;
	}

	public static boolean verifyDeveloperPayload(Context context, Purchase p) {
		boolean verified = false;
		String payload = p.getDeveloperPayload();
		String email = FaceSmashApp.getPrimaryGoogleAccountName(context);
		// Without an account name a purchase never verifies; otherwise the payload must equal that
		// name exactly.
		if (email != null) verified = email.equals(payload);
		return verified;
	}
}
