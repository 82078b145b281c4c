// Stand-in for the in-app billing helper's SkuDetails: the price and currency the IabHelper stand-in lists.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
	private final String price;
	private final String currency;

	SkuDetails(String price, String currency) {
		this.price = price;
		this.currency = currency;
	}

	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}
}
