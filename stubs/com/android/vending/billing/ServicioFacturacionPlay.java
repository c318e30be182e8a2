// Sustituto del servicio de facturación de la tienda Google Play del dispositivo: una cuenta que no paga.
// La facturación está disponible, no se conoce ningún precio, no se posee ninguna compra y ninguna compra
// llega a pagarse. Solo poseerCompra (llamada por una prueba) le da una compra poseída, firmada o no.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServicioFacturacionPlay extends Service {
	// Códigos de respuesta de la API 3
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Compras poseídas por la cuenta: {tipo, sku, token, datos JSON, firma}. */
	private final List<String[]> compras = new ArrayList<String[]>();

	private final IInAppBillingService.Stub servicio = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			// No se conoce el precio de ningún producto
			Bundle respuesta = respuesta(RESULT_OK);
			respuesta.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return respuesta;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// Nadie paga: la compra termina sin pagar, como cancelada por el usuario
			return respuesta(buscar(type, sku, null) != null ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> datos = new ArrayList<String>();
			ArrayList<String> firmas = new ArrayList<String>();
			synchronized (compras) {
				for (String[] compra : compras) {
					if (compra[0].equals(type)) {
						skus.add(compra[1]);
						datos.add(compra[3]);
						firmas.add(compra[4]);
					}
				}
			}
			Bundle respuesta = respuesta(RESULT_OK);
			respuesta.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			respuesta.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datos);
			respuesta.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", firmas);
			return respuesta;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Solo se consumen compras de producto ("inapp") poseídas
			synchronized (compras) {
				return compras.remove(buscar("inapp", null, purchaseToken)) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return servicio;
	}

	/** Solo para pruebas: da a la cuenta una compra poseída de tipo "inapp" o "subs", con la firma dada (o ninguna). */
	public void poseerCompra(String tipo, String datosJson, String firma) throws JSONException {
		JSONObject datos = new JSONObject(datosJson);
		synchronized (compras) {
			compras.add(new String[] {tipo, datos.getString("productId"), datos.optString("purchaseToken"), datosJson, firma});
		}
	}

	/** La compra poseída de ese tipo con ese sku o con ese token. */
	private String[] buscar(String tipo, String sku, String token) {
		synchronized (compras) {
			for (String[] compra : compras) {
				if (compra[0].equals(tipo) && (compra[1].equals(sku) || compra[2].equals(token)))
					return compra;
			}
		}
		return null;
	}

	private static Bundle respuesta(int codigo) {
		Bundle respuesta = new Bundle();
		respuesta.putInt("RESPONSE_CODE", codigo);
		return respuesta;
	}
}
