package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Stand-in for the Google Play billing helper, as Google Play is not here; it answers unpaid.
 * The store's products and the purchases it holds are empty until a test adds them. The purchase
 * screen is not here either: a purchase is reported only for RESULT_OK with purchase data and a
 * signature, which only tests send through the activity's onActivityResult.
 */
public class IabHelper {
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/** The store's products and the purchases it holds until they are consumed. */
	public static final List<SkuDetails> products = new ArrayList<SkuDetails>();
	public static final List<Purchase> heldPurchases = new ArrayList<Purchase>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone = false;
	private int requestCode = 0;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		setupDone = false;
		purchaseListener = null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (!setupDone) {
			throw new IabException("Billing is not set up.");
		}
		Inventory inventory = new Inventory();
		inventory.purchases.addAll(heldPurchases);
		for (SkuDetails product : products) {
			if (querySkuDetails && moreSkus.contains(product.getSku())) {
				inventory.skus.put(product.getSku(), product);
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Inventory inventory = queryInventory(querySkuDetails, moreSkus);
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), inventory);
				} catch (IabException e) {
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, e.getMessage()), null);
				}
			}
		});
	}

	/**
	 * Succeeds for a purchase that the store holds when asked, which it then lets go, and fails
	 * otherwise; the listener hears it on the main looper.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		boolean held = false;
		for (Iterator<Purchase> purchases = heldPurchases.iterator(); purchases.hasNext();) {
			if (purchases.next().getOriginalJson().equals(purchase.getOriginalJson())) {
				purchases.remove();
				held = true;
				break;
			}
		}
		final IabResult result = held ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed.")
				: new IabResult(BILLING_RESPONSE_RESULT_ERROR, "The store holds no such purchase.");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!setupDone) {
			throw new IllegalStateException("Billing is not set up.");
		}
		this.requestCode = requestCode;
		purchaseListener = listener;
		activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && purchaseData != null && signature != null) {
			try {
				purchase = new Purchase(purchaseData, signature);
			} catch (JSONException e) {
				// purchase data that is not JSON is reported as a failure below
			}
		}
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No purchase, result code " + resultCode), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), purchase);
		}
		return true;
	}
}
