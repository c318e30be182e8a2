package es.lorrinor.utils.compras;

import org.json.JSONException;
import org.json.JSONObject;

/** Una compra de Google Play, leída de sus datos JSON (INAPP_PURCHASE_DATA) ya verificados. */
public class Purchase {
	private final String sku;
	private final String orderId;
	private final String developerPayload;
	private final String token;

	public Purchase(String datosJson) throws JSONException {
		JSONObject datos = new JSONObject(datosJson);
		sku = datos.getString("productId");
		orderId = datos.optString("orderId");
		developerPayload = datos.optString("developerPayload");
		token = datos.optString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	/** Token con el que se consume la compra. */
	String getToken() {
		return token;
	}
}
