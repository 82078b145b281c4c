// Stand-in for the in-app billing helper (IabHelper): no store is reached and nothing is paid. Setup succeeds, the
// inventory prices each queried SKU and owns nothing, and a purchase flow fails unless a test called setPurchase.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	private static final String[] RESPONSE_DESC = {"0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable",
			"4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"};
	private static final Map<String, String> testOrders = new HashMap<String, String>();
	private final List<Purchase> handedOut = new ArrayList<Purchase>();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the next purchase flow for sku succeeds with this order id; a null order id takes it back. */
	public static void setPurchase(String sku, String orderId) {
		if (orderId == null) {
			testOrders.remove(sku);
		} else {
			testOrders.put(sku, orderId);
		}
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, null));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		for (int i = 0; i < moreSkus.size(); i++) {
			inv.skuDetails.put(moreSkus.get(i), new SkuDetails("$" + (i + 1) + ".99", "USD"));
		}
		listener.onQueryInventoryFinished(new IabResult(0, null), inv);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		String orderId = testOrders.remove(sku);
		if (orderId == null) {
			listener.onIabPurchaseFinished(new IabResult(3, null), null);
			return;
		}
		Purchase purchase = new Purchase(sku, extraData, orderId);
		handedOut.add(purchase);
		listener.onIabPurchaseFinished(new IabResult(0, null), purchase);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(handedOut.remove(purchase) ? 0 : 8, null));
	}

	public void dispose() {
	}

	public static String getResponseDesc(int code) {
		return code >= 0 && code < RESPONSE_DESC.length ? RESPONSE_DESC[code] : code + ":Unknown";
	}
}
