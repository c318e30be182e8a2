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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import net.csasistemas.lorrinor.R;

import org.json.JSONObject;
import org.junit.Test;

/** La pantalla "Bonos y suscripciones" con las compras del usuario registradas en el servidor. */
public class BonosYSuscripcionesTest extends Escenario {

	@Test
	public void historialYBonoRestante() throws Exception {
		String sesion = primera("sesiones", "{\"gratuita\":false}");
		String bono = crear("compras", compra("bono_5").put("restantes", 3));
		crear("descargas", new JSONObject().put("sesion", puntero("sesiones", sesion)).put("compra", puntero("compras", bono))
				.put("user", puntero("_User", idUsuario())).put("descargada", false).put("numReproducciones", 0).put("consumida", false));
		entrar();
		pulsarFila(main.findViewById(R.id.lv_user_menu_inicio), 1);

		TextView aviso = main.findViewById(R.id.tv_tiene_tarifa_plana);
		assertEquals(View.VISIBLE, aviso.getVisibility());
		assertEquals(main.getString(R.string.te_queda_bono, 3), aviso.getText().toString());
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
		String tarifa = crear("compras", compra("tarifa_mensual"));
		controlador.pause().stop().destroy();
		arrancar(); // vuelve a la aplicación con la sesión ya iniciada
		esperar(() -> Datos.getInstance().isDatosObtenidos(), 30000);
		pulsarFila(main.findViewById(R.id.lv_user_menu_inicio), 1);

		assertEquals(View.GONE, main.findViewById(R.id.tv_tiene_tarifa_plana).getVisibility());
		ListView productos = main.findViewById(R.id.lv_lista_productos);
		assertEquals(View.VISIBLE, productos.getVisibility());
		Set<String> skus = new HashSet<>();
		for (int i = 0; i < productos.getAdapter().getCount(); i++) skus.add(((Producto) productos.getAdapter().getItem(i)).getSku());
		assertEquals(Set.of("bono_5", "tarifa_mensual"), skus);
		assertEquals(1, ((ListView) main.findViewById(R.id.lv_lista_compras)).getAdapter().getCount());
		assertTrue(esperar(() -> servidor("GET", "/classes/compras/" + tarifa).optBoolean("consumida"), 5000));
	}

	/** Una compra del producto hecha desde esta pantalla por el usuario de demostración, sin consumir. */
	private static JSONObject compra(String sku) throws Exception {
		String usuario = idUsuario();
		return new JSONObject().put("producto", puntero("_Product", primera("_Product", "{\"skuGoogle\":\"" + sku + "\"}")))
				.put("user", puntero("_User", usuario)).put("purchaseIdentifier", usuario + "--" + sku + "--sin_sesion--1")
				.put("orderId", "GPA." + sku).put("consumida", false);
	}

	private static JSONObject puntero(String clase, String id) throws Exception {
		return new JSONObject().put("__type", "Pointer").put("className", clase).put("objectId", id);
	}

	/** El objectId de la primera fila de la clase que cumple la condición. */
	private static String primera(String clase, String donde) throws Exception {
		return servidor("GET", "/classes/" + clase + "?limit=1&where=" + URLEncoder.encode(donde, "UTF-8"))
				.getJSONArray("results").getJSONObject(0).getString("objectId");
	}

	/** Crea una fila en el servidor con la clave maestra; devuelve su objectId. */
	private static String crear(String clase, JSONObject fila) throws Exception {
		HttpURLConnection conexion = (HttpURLConnection) new URL(SERVIDOR + "/classes/" + clase).openConnection();
		conexion.setRequestMethod("POST");
		conexion.setRequestProperty("X-Parse-Application-Id", "lorrinor");
		conexion.setRequestProperty("X-Parse-Master-Key", "lorrinor-maestra");
		conexion.setRequestProperty("Content-Type", "application/json");
		conexion.setDoOutput(true);
		try (OutputStream salida = conexion.getOutputStream()) {
			salida.write(fila.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner entrada = new Scanner(conexion.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(entrada.next()).getString("objectId");
		}
	}
}
