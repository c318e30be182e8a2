/*
 * Keeps the owned purchases keyed by SKU. Only code in this package can add them, and
 * getAllPurchases returns a new list on each call.
 */
package es.lorrinor.utils.compras;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Las compras poseídas (con firma verificada), por sku. */
public class Inventory {
	private final Map<String, Purchase> compras = new HashMap<String, Purchase>();

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(compras.values());
	}

	public boolean hasPurchase(String sku) {
		return compras.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return compras.get(sku);
	}

	void addPurchase(Purchase compra) {
		// A second purchase with the same SKU replaces the first one.
		compras.put(compra.getSku(), compra);
	}
}
