// Stand-in for the in-app billing helper's Purchase: made only by the IabHelper stand-in for a test-set purchase.
package com.example.android.trivialdrivesample.util;

public class Purchase {
	private final String sku;
	private final String developerPayload;
	private final String orderId;

	Purchase(String sku, String developerPayload, String orderId) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getOriginalJson() {
		return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"developerPayload\":\"" + developerPayload + "\"}";
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + getOriginalJson();
	}
}
