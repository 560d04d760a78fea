package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the billing helper's product details, read from the store's JSON (productId,
 * price, price_amount_micros, price_currency_code).
 */
public class SkuDetails {
	private final String sku;
	private final String price;
	private final String priceAmountMicros;
	private final String priceCurrencyCode;

	/**
	 * A missing key throws JSONException here; the sample helper reads keys with optString and
	 * gets an empty string instead.
	 */
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject json = new JSONObject(jsonSkuDetails);
		sku = json.getString("productId");
		price = json.getString("price");
		priceAmountMicros = json.getString("price_amount_micros");
		priceCurrencyCode = json.getString("price_currency_code");
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}
