package com.rk.iap.googlepay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The purchases that the billing service lists as owned and not yet consumed. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		// Keyed by sku, so a second purchase of the same sku replaces the first.
		mPurchaseMap.put(p.getSku(), p);
	}

	public List<Purchase> getAllPurchases() {
		// A new list each call, in the map's order, not the order the service listed.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
