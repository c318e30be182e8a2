/*
 * Tests the purchases screen, opened from row 1 of the home user menu, against purchases created
 * on the server. In the first test, a bono with 3 sessions left and a download tied to it show the
 * remaining-bono notice, the one purchase, and, inside that purchase, its one session. In the
 * second test, a tariff created after login is marked as used up on the server, and the store
 * products are shown instead of a notice.
 */
package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.lorrinor.fragments.DetalleCompraFragment;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Producto;

import java.util.HashSet;
import java.util.Set;

import net.csasistemas.lorrinor.R;

import org.json.JSONObject;
import org.junit.Test;

/** La pantalla "Bonos y suscripciones" con las compras del usuario registradas en el servidor. */
public class BonosYSuscripcionesTest extends Escenario {

	@Test
	public void historialYBonoRestante() throws Exception {
		// Takes the first paid session returned by the server and keeps its objectId to match
		// against the detail list later.
		String sesion = filas("sesiones", new JSONObject().put("gratuita", false)).getJSONObject(0).getString("objectId");
		String bono = crearCompra("bono_5", 3);
		// Links that session to the bono for the test user, not yet downloaded, played or used up.
		servidor("POST", "/classes/descargas", new JSONObject().put("sesion", referencia("sesiones", sesion)).put("compra", referencia("compras", bono))
				.put("user", usuario()).put("descargada", false).put("numReproducciones", 0).put("consumida", false));
		entrar();
		pulsarFila(main.findViewById(R.id.lv_user_menu_inicio), 1);

		TextView aviso = main.findViewById(R.id.tv_tiene_tarifa_plana);
		assertEquals(View.VISIBLE, aviso.getVisibility());
		// The 3 here is the count given to crearCompra for the bono.
		assertEquals(main.getString(R.string.te_queda_bono, 3), aviso.getText().toString());
		// While a bono is in force the list of products to buy stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.lv_lista_productos).getVisibility());
		ListView compras = main.findViewById(R.id.lv_lista_compras);
		assertEquals(1, compras.getAdapter().getCount());

		pulsarFila(compras, 0);
		assertTrue(fragmentoActual() instanceof DetalleCompraFragment);
		ListView sesiones = main.findViewById(R.id.listaNiveles);
		assertEquals(1, sesiones.getAdapter().getCount());
		assertEquals(sesion, ((Sesion) sesiones.getAdapter().getItem(0)).getId());
	}

	@Test
	public void tarifaQueGooglePlayNoTieneSeDaPorConsumida() throws Exception {
		// La tarifa aparece en el servidor cuando ya se conoce el inventario de Google Play, que no la tiene
		// (con el inventario aún sin llegar, MainActivity.encontrarCompra falla en el hilo de Datos)
		entrar();
		String tarifa = crearCompra("tarifa_mensual", 0);
		// The activity is torn down fully, so the next start loads the data again and finds the
		// tariff that now exists.
		controlador.pause().stop().destroy();
		arrancar(); // vuelve a la aplicación con la sesión ya iniciada
		esperar(() -> Datos.getInstance().isDatosObtenidos(), 30000);
		pulsarFila(main.findViewById(R.id.lv_user_menu_inicio), 1);

		assertEquals(View.GONE, main.findViewById(R.id.tv_tiene_tarifa_plana).getVisibility());
		ListView productos = main.findViewById(R.id.lv_lista_productos);
		assertEquals(View.VISIBLE, productos.getVisibility());
		Set<String> skus = new HashSet<>();
		for (int i = 0; i < productos.getAdapter().getCount(); i++) skus.add(((Producto) productos.getAdapter().getItem(i)).getSku());
		// Both SKUs are offered because the tariff does not count as active.
		assertEquals(Set.of("bono_5", "tarifa_mensual"), skus);
		assertEquals(1, ((ListView) main.findViewById(R.id.lv_lista_compras)).getAdapter().getCount());
		// Polls the server's purchase row for up to 5 s; optBoolean reads a missing field as false
		// until the app updates it.
		assertTrue(esperar(() -> servidor("GET", "/classes/compras/" + tarifa).optBoolean("consumida"), 5000));
	}
}
