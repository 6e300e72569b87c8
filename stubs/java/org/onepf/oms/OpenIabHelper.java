/*
 * Stand-in for the in-app billing helper (OpenIAB's OpenIabHelper) that AbstractBillingActivity
 * uses. No app store is reached here, so it always answers unpaid: setup succeeds, the inventory
 * holds no purchase, and every purchase flow is refused. Nothing in it can make a purchase owned.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OpenIabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabResult {
		private final int _response;
		private final String _message;

		public IabResult(int response, String message) {
			_response = response;
			_message = message;
		}

		public boolean isSuccess() {
			return _response == BILLING_RESPONSE_RESULT_OK;
		}

		public boolean isFailure() {
			return !isSuccess();
		}

		public String getMessage() {
			return _message;
		}
	}

	public static class Purchase {
		private final String _sku;

		public Purchase(String sku) {
			_sku = sku;
		}

		public String getSku() {
			return _sku;
		}
	}

	/** The purchases the store account owns: none here. */
	public static class Inventory {
		public List<Purchase> getAllPurchases() {
			return new ArrayList<Purchase>();
		}
	}

	public OpenIabHelper(Context context, boolean useAmazonStore) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Purchase of " + sku + " refused: no app store here."), null);
	}
}
