package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.ServicioFacturacionPlay;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.fragments.ComprarFragment;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Producto;
import es.lorrinor.utils.compras.IabHelper;
import es.lorrinor.utils.compras.Inventory;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.csasistemas.lorrinor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** La facturación de Google Play al entrar y al comprar, con la cuenta de Google Play que no paga. */
public class FacturacionTest extends Escenario {

	@Test
	public void facturacionAlEntrar() {
		// The inventory kept in GlobalConfig before this run, used below to show that logging in
		// produced a new one.
		Inventory anterior = GlobalConfig.getInstance().getInventario();
		arrancar();
		Intent intent = new Intent(ACCION_FACTURACION).setPackage("com.android.vending");
		PlayQueAnota play = new PlayQueAnota(IInAppBillingService.Stub.asInterface(servicioPlay.onBind(intent)));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", ServicioFacturacionPlay.class.getName()), play);
		iniciarSesion(EMAIL, CLAVE);
		esperar(() -> Datos.getInstance().isDatosObtenidos(), 30000);
		// Extra time after the data arrives lets the inventory query with its price requests
		// finish.
		esperar(() -> false, 500);

		assertTrue(GlobalConfig.getInstance().getIabHelper().isSetupDone());
		assertNotNull(GlobalConfig.getInstance().getInventario());
		assertNotSame(anterior, GlobalConfig.getInstance().getInventario());
		Set<String> skus = Datos.getInstance().getListaProductos().stream().map(Producto::getSku).collect(Collectors.toSet());
		// The product list must hold three distinct skus, and each one must have been asked for
		// both as a one-time item (inapp) and as a subscription (subs).
		assertEquals(3, skus.size());
		assertTrue(play.preciosPedidos("inapp").containsAll(skus));
		assertTrue(play.preciosPedidos("subs").containsAll(skus));
	}

	@Test
	public void comprarSinPagarPorCadaCamino() {
		entrar();
		// Row 1 of the start menu opens the product list, and picking tarifa_mensual there must
		// log one failed purchase.
		pulsarFila(main.findViewById(R.id.lv_user_menu_inicio), 1);
		ListView productos = main.findViewById(R.id.lv_lista_productos);
		pulsarFila(productos, posicion(productos, "tarifa_mensual"));
		assertEquals(1, comprasFallidas().size());
		assertTrue(comprasFallidas().get(0).contains("comprar tarifa_mensual"));

		main.onBackPressed();
		esperar(() -> false, 100);
		// Row 0 of the start menu opens the catalog, and the first session of the day is bought
		// through the comprar dialog, the second route.
		pulsarFila(main.findViewById(R.id.lv_user_menu_inicio), 0);
		ListView sesionDelDia = main.findViewById(R.id.listaDia);
		String sesionId = ((Sesion) sesionDelDia.getAdapter().getItem(0)).getId();
		pulsarFila(sesionDelDia, 0);
		main.findViewById(R.id.bt_comprar).performClick();
		ListView dialogo = ShadowAlertDialog.getLatestAlertDialog().getListView();
		pulsarFila(dialogo, posicion(dialogo, "bono_5"));
		assertEquals(2, comprasFallidas().size());
		assertTrue(comprasFallidas().get(1).contains("comprar bono_5"));

		Bundle argumentos = new Bundle();
		argumentos.putString("sesionId", sesionId);
		// The third route opens ComprarFragment directly for the same session and buys
		// sesion_unica.
		main.showFragment(ComprarFragment.class, argumentos);
		esperar(() -> false, 100);
		ListView tipos = main.findViewById(R.id.lista_tipos_compra);
		pulsarFila(tipos, posicion(tipos, "sesion_unica"));
		assertEquals(3, comprasFallidas().size());
		assertTrue(comprasFallidas().get(2).contains("comprar sesion_unica"));

		// Waits a further second so that a late success would have shown its thank-you toast or
		// stored a purchase before the checks.
		esperar(() -> false, 1000);
		assertNotEquals(main.getString(R.string.gracias_por_su_compra), ShadowToast.getTextOfLatestToast());
		assertTrue(Datos.getInstance().getListaCompras().isEmpty());
		assertEquals(0, filasDelUsuario("compras").length());
	}

	@Test
	public void compraPoseidaSinFirmaVerificadaNoCuenta() throws Exception {
		// A free session's id, used to build the developer payload of the owned purchases.
		String sesion = servidor("GET", "/classes/sesiones?limit=1&where=" + URLEncoder.encode("{\"gratuita\":true}", "UTF-8"))
				.getJSONArray("results").getJSONObject(0).getString("objectId");
		Inventory anterior = GlobalConfig.getInstance().getInventario();
		arrancar();
		// The one-time purchase carries a signature string and the subscription carries none, and
		// neither may end up in the inventory or the user's purchases.
		servicioPlay.poseerCompra("inapp", compraGoogle("bono_5", sesion), "ZmlybWEgZmFsc2E=");
		servicioPlay.poseerCompra("subs", compraGoogle("tarifa_mensual", sesion), null);
		iniciarSesion(EMAIL, CLAVE);
		esperar(() -> Datos.getInstance().isDatosObtenidos(), 30000);
		esperar(() -> false, 1000);

		Inventory inventario = GlobalConfig.getInstance().getInventario();
		assertNotNull(inventario);
		assertNotSame(anterior, inventario);
		assertTrue(inventario.getAllPurchases().isEmpty());
		assertTrue(Datos.getInstance().getListaCompras().isEmpty());
		assertEquals(0, filasDelUsuario("compras").length());
	}

	@Test
	public void compraConOtraOperacionEnCurso() {
		entrar();
		IabHelper iab = GlobalConfig.getInstance().getIabHelper();
		pulsarFila(main.findViewById(R.id.lv_user_menu_inicio), 1);
		ListView productos = main.findViewById(R.id.lv_lista_productos);
		// Mientras la prueba tiene el IabHelper, la consulta de compras en segundo plano no puede terminar
		synchronized (iab) {
			// The background query starts while the lock is held, so the purchase below finds
			// another billing operation in progress.
			iab.queryInventoryAsync(main.mGotInventoryListener);
			// Called directly, launchPurchaseFlow throws IllegalStateException and logs nothing,
			// while the same purchase through the product list is logged as a failure instead.
			assertThrows(IllegalStateException.class,
					() -> iab.launchPurchaseFlow(main, "bono_5", 97543433, main.mPurchaseFinishedListener, "x"));
			assertEquals(0, comprasFallidas().size());
			pulsarFila(productos, posicion(productos, "bono_5"));
		}
		// Checked after the lock is released, when the failure from the list click has been
		// logged.
		assertEquals(1, comprasFallidas().size());
		assertTrue(comprasFallidas().get(0).contains("comprar bono_5"));
	}

	/** Google Play se desconecta (al actualizarse): la facturación no está preparada hasta que vuelve a unirse. */
	@Test
	public void playSeDesconectaYVuelve() {
		entrar();
		esperar(() -> false, 500);
		IabHelper iab = GlobalConfig.getInstance().getIabHelper();
		// Finds the ServiceConnection bound by IabHelper, or by a class nested in it, through its
		// class name.
		ServiceConnection conexion = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
				.filter(c -> c.getClass().getName().startsWith(IabHelper.class.getName())).findFirst().get();
		ComponentName play = new ComponentName("com.android.vending", ServicioFacturacionPlay.class.getName());
		// Calling onServiceDisconnected by hand plays the role of Play going away, and afterwards
		// a query must fail with the "Facturación no preparada" message.
		conexion.onServiceDisconnected(play);
		assertTrue(assertThrows(IllegalStateException.class, () -> iab.queryInventoryAsync(main.mGotInventoryListener))
				.getMessage().startsWith("Facturación no preparada"));

		conexion.onServiceConnected(play, servicioPlay.onBind(new Intent(ACCION_FACTURACION)));
		// A one-element array lets the lambda store the inventory it receives.
		Inventory[] consultado = new Inventory[1];
		iab.queryInventoryAsync((resultado, inventario) -> consultado[0] = inventario);
		assertTrue(esperar(() -> consultado[0] != null, 5000));
	}

	/** Los fallos de compra que mPurchaseFinishedListener ha anotado en el registro. */
	private static List<String> comprasFallidas() {
		// Keeps only log messages that begin with "Error purchasing", in the order they were
		// logged.
		return ShadowLog.getLogsForTag(MainActivity.TAG).stream().map(l -> l.msg)
				.filter(m -> m.startsWith("Error purchasing")).collect(Collectors.toList());
	}

	/** La fila de la lista de productos con ese sku. */
	private static int posicion(ListView lista, String sku) {
		// Looks for the first row whose Producto has this sku and fails the test if there is none.
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (((Producto) lista.getAdapter().getItem(i)).getSku().equals(sku)) return i;
		}
		throw new AssertionError("No está el producto " + sku);
	}

	/** Los datos de una compra de Google Play hecha por el usuario de demostración para una sesión. */
	private static String compraGoogle(String sku, String sesion) throws Exception {
		// The payload has the form userId--sku--sessionId--1, the same double-dash layout
		// crearCompra uses for purchaseIdentifier.
		return new JSONObject().put("orderId", "GPA." + sku).put("productId", sku).put("purchaseToken", "token-" + sku)
				.put("developerPayload", idUsuario() + "--" + sku + "--" + sesion + "--1").toString();
	}

	/** Google Play del dispositivo tal cual, anotando los SKU de los que se piden precios. */
	private static class PlayQueAnota extends IInAppBillingService.Stub {
		private final IInAppBillingService play;
		/**
		 * Skus asked for in getSkuDetails, grouped by product type ("inapp" or "subs").
		 */
		private final Map<String, Set<String>> pedidos = new HashMap<>();

		PlayQueAnota(IInAppBillingService play) {
			this.play = play;
		}

		Set<String> preciosPedidos(String tipo) {
			// A type that was never asked for gives an empty set, which is not stored in the map.
			return pedidos.getOrDefault(tipo, new HashSet<>());
		}

		@Override
		public Bundle getSkuDetails(int api, String paquete, String tipo, Bundle skus) throws RemoteException {
			pedidos.computeIfAbsent(tipo, t -> new HashSet<>()).addAll(skus.getStringArrayList("ITEM_ID_LIST"));
			return play.getSkuDetails(api, paquete, tipo, skus);
		}

		@Override
		public int isBillingSupported(int api, String paquete, String tipo) throws RemoteException {
			return play.isBillingSupported(api, paquete, tipo);
		}

		@Override
		public Bundle getBuyIntent(int api, String paquete, String sku, String tipo, String payload) throws RemoteException {
			return play.getBuyIntent(api, paquete, sku, tipo, payload);
		}

		@Override
		public Bundle getPurchases(int api, String paquete, String tipo, String continuacion) throws RemoteException {
			return play.getPurchases(api, paquete, tipo, continuacion);
		}

		@Override
		public int consumePurchase(int api, String paquete, String token) throws RemoteException {
			return play.consumePurchase(api, paquete, token);
		}
	}
}
