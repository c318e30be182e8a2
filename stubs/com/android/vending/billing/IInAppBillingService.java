// Sustituto de la interfaz AIDL del servicio de facturación de Google Play (API 3): la interfaz en Java y su Stub,
// solo con los métodos que se llaman; el Stub sirve dentro del mismo proceso.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	/** Código de respuesta: 0 si la versión y el tipo ("inapp" o "subs") se admiten. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** RESPONSE_CODE y DETAILS_LIST (JSON con productId y price) de los SKU de ITEM_ID_LIST. */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** RESPONSE_CODE y, si es 0, BUY_INTENT: el PendingIntent de la pantalla de pago. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/** RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST e INAPP_DATA_SIGNATURE_LIST. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/** Código de respuesta: 0 si la compra de ese token se ha consumido. */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** Lado del servicio: se une a su descriptor para que el cliente del mismo proceso lo encuentre. */
	abstract static class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** La interfaz del servicio a partir del binder recibido al conectar. */
		public static IInAppBillingService asInterface(IBinder binder) {
			return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
