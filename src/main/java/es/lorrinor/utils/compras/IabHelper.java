package es.lorrinor.utils.compras;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Facturación integrada de Google Play (API 3): se une al servicio de facturación de la tienda Play,
 * consulta las compras poseídas, lanza compras y suscripciones y consume compras.
 * Solo acepta los datos de una compra cuya firma se verifica con la clave pública de la aplicación.
 * Las operaciones asíncronas van de una en una y avisan a su listener en el hilo principal.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	private static final int API = 3;
	private static final String TIPO_PRODUCTO = "inapp";
	private static final String TIPO_SUSCRIPCION = "subs";

	// Códigos de respuesta de Google Play
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// Códigos propios
	private static final int ERROR_REMOTO = -1001;
	private static final int RESPUESTA_INCORRECTA = -1002;
	private static final int FIRMA_NO_VERIFICADA = -1003;
	private static final int COMPRA_CANCELADA = -1005;

	private final Context contexto;
	private final String clavePublica;
	private final Handler hiloPrincipal = new Handler(Looper.getMainLooper());

	private IInAppBillingService mService;
	private ServiceConnection conexion;
	private boolean mSetupDone;

	private boolean asyncEnCurso;
	private String operacionAsync = "";

	// Compra lanzada que espera el resultado de la pantalla de pago
	private int codigoPeticion;
	private OnIabPurchaseFinishedListener listenerCompra;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** @param clavePublica clave pública RSA de la aplicación en Google Play, X.509 en base64. */
	public IabHelper(Context contexto, String clavePublica) {
		this.contexto = contexto;
		this.clavePublica = clavePublica;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	/** El servicio de facturación unido (null hasta que se une). */
	public IInAppBillingService getmService() {
		return mService;
	}

	/** Se une al servicio de facturación de la tienda Play y comprueba que admite la facturación. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The service intent is made explicit with the Play Store package; Android refuses to bind
		// an implicit service intent.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// With no service the listener is called at once, on the caller's thread. Nothing is bound
		// and conexion stays null, so dispose unbinds nothing.
		if (contexto.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"No hay servicio de facturación de Google Play en el dispositivo"));
			return;
		}
		conexion = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName nombre, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				int respuesta;
				try {
					// Only support for products ("inapp") is checked; subscriptions are not.
					respuesta = mService.isBillingSupported(API, contexto.getPackageName(), TIPO_PRODUCTO);
				} catch (RemoteException e) {
					respuesta = ERROR_REMOTO;
				}
				// ServiceConnection callbacks arrive on the main thread, so this listener runs
				// there as well.
				mSetupDone = respuesta == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(respuesta,
						mSetupDone ? "Facturación preparada" : "La facturación no está disponible"));
			}

			@Override
			public void onServiceDisconnected(ComponentName nombre) {
				// Hasta que vuelva a unirse (onServiceConnected) la facturación no está preparada
				mSetupDone = false;
				mService = null;
			}
		};
		contexto.bindService(intent, conexion, Context.BIND_AUTO_CREATE);
	}

	/** Se separa del servicio de facturación. */
	public void dispose() {
		mSetupDone = false;
		if (conexion != null)
			contexto.unbindService(conexion);
		conexion = null;
		mService = null;
		// With no stored listener, a later payment result makes handleActivityResult return false.
		listenerCompra = null;
	}

	/** Termina la operación asíncrona en curso: se puede empezar otra. */
	public synchronized void flagEndAsync() {
		asyncEnCurso = false;
		operacionAsync = "";
	}

	/**
	 * synchronized because flagEndAsync is also called from the worker threads.
	 */
	private synchronized void flagStartAsync(String operacion) {
		if (!mSetupDone)
			throw new IllegalStateException("Facturación no preparada: no se puede hacer " + operacion);
		if (asyncEnCurso)
			throw new IllegalStateException("No se puede hacer " + operacion + " mientras se hace " + operacionAsync);
		asyncEnCurso = true;
		operacionAsync = operacion;
	}

	/**
	 * Consulta en segundo plano las compras y suscripciones poseídas.
	 * @throws IllegalStateException si la facturación no está preparada u otra operación está en curso.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		flagStartAsync("queryInventory");
		// A local copy for the thread. mSetupDone being true guarantees it is not null here, even
		// if a disconnect clears the field later.
		IInAppBillingService servicio = mService;
		new Thread(() -> {
			Inventory inventario = new Inventory();
			IabResult resultado;
			try {
				// Subscriptions are queried only if the product query succeeded. Both kinds go
				// into the same inventory.
				int respuesta = consultarCompras(servicio, TIPO_PRODUCTO, inventario);
				if (respuesta == BILLING_RESPONSE_RESULT_OK)
					respuesta = consultarCompras(servicio, TIPO_SUSCRIPCION, inventario);
				resultado = new IabResult(respuesta, "Consulta de compras");
			} catch (RemoteException e) {
				resultado = new IabResult(ERROR_REMOTO, "Error remoto al consultar las compras");
			} catch (JSONException e) {
				resultado = new IabResult(RESPUESTA_INCORRECTA, "Datos de compra incorrectos");
			}
			// La operación termina antes de avisar: el listener puede empezar otra
			flagEndAsync();
			IabResult fin = resultado;
			hiloPrincipal.post(() -> listener.onQueryInventoryFinished(fin, inventario));
		}).start();
	}

	/** Añade al inventario las compras poseídas de un tipo cuya firma se verifica; devuelve el código de respuesta. */
	private int consultarCompras(IInAppBillingService servicio, String tipo, Inventory inventario)
			throws RemoteException, JSONException {
		// The continuation token is null, so the first page of purchases is requested.
		Bundle compras = servicio.getPurchases(API, contexto.getPackageName(), tipo, null);
		int respuesta = compras.getInt("RESPONSE_CODE");
		if (respuesta != BILLING_RESPONSE_RESULT_OK)
			return respuesta;
		ArrayList<String> datos = compras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> firmas = compras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel: the signature at index i belongs to the data at index i.
		for (int i = 0; i < datos.size(); i++) {
			// A purchase whose signature fails is dropped, and the query still returns OK.
			if (firmaVerificada(datos.get(i), firmas.get(i)))
				inventario.addPurchase(new Purchase(datos.get(i)));
			else
				Log.w(TAG, "Compra con firma no verificada, se descarta: " + datos.get(i));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Consume en segundo plano una compra de producto, que así puede volver a comprarse. */
	public void consumeAsync(Purchase compra, OnConsumeFinishedListener listener) {
		flagStartAsync("consume");
		IInAppBillingService servicio = mService;
		new Thread(() -> {
			IabResult resultado;
			try {
				// Google Play's response code is passed to the listener unchanged.
				int respuesta = servicio.consumePurchase(API, contexto.getPackageName(), compra.getToken());
				resultado = new IabResult(respuesta, "Consumo de " + compra.getSku());
			} catch (RemoteException e) {
				resultado = new IabResult(ERROR_REMOTO, "Error remoto al consumir " + compra.getSku());
			}
			flagEndAsync();
			IabResult fin = resultado;
			hiloPrincipal.post(() -> listener.onConsumeFinished(compra, fin));
		}).start();
	}

	public void launchPurchaseFlow(Activity actividad, String sku, int codigoPeticion,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		lanzarCompra(actividad, sku, TIPO_PRODUCTO, codigoPeticion, listener, developerPayload);
	}

	public void launchSubscriptionPurchaseFlow(Activity actividad, String sku, int codigoPeticion,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		lanzarCompra(actividad, sku, TIPO_SUSCRIPCION, codigoPeticion, listener, developerPayload);
	}

	/**
	 * Pide a Google Play la pantalla de pago y la abre; su resultado llega a onActivityResult con el código
	 * de petición y de ahí a handleActivityResult. Si Google Play no da la pantalla, el listener recibe el fallo.
	 */
	private void lanzarCompra(Activity actividad, String sku, String tipo, int codigoPeticion,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		// On success the async flag stays set until handleActivityResult. If no result ever comes,
		// flagEndAsync must be called before any other operation.
		flagStartAsync("launchPurchaseFlow");
		IabResult fallo;
		try {
			Bundle respuesta = mService.getBuyIntent(API, contexto.getPackageName(), sku, tipo, developerPayload);
			int codigo = respuesta.getInt("RESPONSE_CODE");
			if (codigo == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pantallaPago = respuesta.getParcelable("BUY_INTENT");
				// Stored before launching so handleActivityResult can match the result with its
				// request code.
				this.codigoPeticion = codigoPeticion;
				listenerCompra = listener;
				actividad.startIntentSenderForResult(pantallaPago.getIntentSender(), codigoPeticion, new Intent(), 0, 0, 0);
				return;
			}
			fallo = new IabResult(codigo, "No se ha podido comprar " + sku);
		} catch (RemoteException e) {
			fallo = new IabResult(ERROR_REMOTO, "Error remoto al comprar " + sku);
		} catch (IntentSender.SendIntentException e) {
			// The payment screen did not open, so no result is expected for this listener.
			listenerCompra = null;
			fallo = new IabResult(ERROR_REMOTO, "No se ha podido abrir la pantalla de pago de " + sku);
		}
		flagEndAsync();
		// Every failure here reaches the listener synchronously, on the caller's thread, not
		// posted to the main thread.
		listener.onIabPurchaseFinished(fallo, null);
	}

	/**
	 * Resultado de la pantalla de pago. La compra solo se acepta si su firma se verifica.
	 * @return false si no es el resultado de una compra lanzada con este IabHelper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes are left for the activity itself.
		if (requestCode != codigoPeticion || listenerCompra == null)
			return false;
		OnIabPurchaseFinishedListener listener = listenerCompra;
		// Cleared before any callback so a repeated result for the same code is ignored.
		listenerCompra = null;
		flagEndAsync();

		// No data counts as cancelled. A missing RESPONSE_CODE extra counts as OK. A non-OK
		// resultCode with an OK code is reported as COMPRA_CANCELADA.
		int respuesta = data == null ? COMPRA_CANCELADA : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || respuesta != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(respuesta != BILLING_RESPONSE_RESULT_OK ? respuesta : COMPRA_CANCELADA,
					"Compra no realizada"), null);
			return true;
		}
		String datos = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (!firmaVerificada(datos, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			listener.onIabPurchaseFinished(new IabResult(FIRMA_NO_VERIFICADA, "Firma de la compra no verificada"), null);
			return true;
		}
		Purchase compra;
		try {
			compra = new Purchase(datos);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(RESPUESTA_INCORRECTA, "Datos de compra incorrectos"), null);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Compra realizada"), compra);
		return true;
	}

	/** Firma SHA1withRSA de los datos, verificada con la clave pública; sin clave (o inválida) no se verifica nada. */
	private boolean firmaVerificada(String datos, String firma) {
		// With no public key every purchase fails verification, so none is ever accepted.
		if (TextUtils.isEmpty(clavePublica) || datos == null || firma == null)
			return false;
		try {
			PublicKey clave = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(clavePublica, Base64.DEFAULT)));
			Signature verificador = Signature.getInstance("SHA1withRSA");
			verificador.initVerify(clave);
			verificador.update(datos.getBytes(StandardCharsets.UTF_8));
			// The signature covers the UTF-8 bytes of the JSON text exactly as received.
			return verificador.verify(Base64.decode(firma, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "No se puede verificar la firma: " + e);
			return false;
		}
	}
}
