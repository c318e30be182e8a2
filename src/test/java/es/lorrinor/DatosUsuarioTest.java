package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ReinicioParse;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.BorrarDescargasThread;
import es.lorrinor.utils.Compra;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Descarga;
import es.lorrinor.utils.Producto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import net.csasistemas.lorrinor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Trabajos 2 (datos del usuario) y 18 (limpieza de descargas), y la ventana del mes en que se apoyan. */
public class DatosUsuarioTest extends Escenario {

	/**
	 * Tras entrar, Datos tiene las sesiones del mes y las gratuitas, la compra, la descarga, el entrenamiento, los
	 * parámetros y los productos; el inicio cuenta el entrenamiento y sus minutos. Sin red, o sin respuesta del
	 * servidor, lo mismo del almacén local.
	 */
	@Test
	public void cargaLosDatosDelUsuarioConYSinRed() throws Exception {
		// Today's paid session. With sorted ids, get(0) is deterministic.
		String hoy = ids(filas("sesiones", new JSONObject().put("fecha", fechaDeHoy()))).get(0);
		String compra = crearCompra("bono_5", 4);
		String descarga = crear("descargas", new JSONObject().put("user", usuario()).put("sesion", referencia("sesiones", hoy))
				.put("compra", referencia("compras", compra)).put("descargada", false).put("numReproducciones", 0));
		// Total time is 330 s, the 150 s warm-up plus 180 s main part. That is 5.5 minutes, shown
		// on the home counter as "6'".
		JSONObject entrenamiento = new JSONObject().put("user", usuario())
				.put("sesion", referencia("sesiones", hoy)).put("descarga", referencia("descargas", descarga))
				.put("estadisticas", "{\"tiempoTotal\":330.0,\"tiempoCalentamiento\":150.0,\"tiempoPrincipal\":180.0,"
						+ "\"tiempoCalma\":0.0,\"tiempoMontana\":0.0,\"tiempoLlano\":180.0,"
						+ "\"tiempoPorIntensidades\":{\"60\":150.0,\"85\":180.0}}");
		String entrenado = crear("entrenamientos", entrenamiento);

		entrar();
		Datos datos = Datos.getInstance();
		// Expected snapshot: the sorted ids of month and free sessions, the one purchase, the
		// download present, one training, the three sorted SKUs, and 5.0 from
		// getDistanciaTramo("m", 60).
		List<Object> esperado = Arrays.asList(
				ids(filas("sesiones", new JSONObject("{\"$or\":[{\"fecha\":{\"$gte\":" + GlobalConfig.getInstance().getPrimerDiaDelMes()
						+ ",\"$lte\":" + GlobalConfig.getInstance().getUltimoDiaDelMes() + "}},{\"gratuita\":true}]}"))),
				Arrays.asList(compra), true, 1, Arrays.asList("bono_5", "sesion_unica", "tarifa_mensual"), 5.0);
		assertEquals(esperado, foto(datos, descarga));
		assertEquals("1", ((TextView) main.findViewById(R.id.tv_contador_sesiones)).getText().toString());
		assertEquals("6'", ((TextView) main.findViewById(R.id.tv_contador_pedaladas)).getText().toString());
		assertEquals(entrenado, datos.getListaEntrenamientos().get(0).getId());

		// Sin red: lo guardado en local por la carga anterior
		esperar(() -> enLocal("sesiones") == datos.getListaSesiones().size() && enLocal("compras") > 0 && enLocal("descargas") > 0
				&& enLocal("entrenamientos") > 0 && enLocal("Parametros") > 0 && enLocal("_Product") > 0, 10000);
		// The connected network info is kept so it can be restored. Setting it to null makes the
		// app see no connection.
		ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo conectada = red.getActiveNetworkInfo();
		shadowOf(red).setActiveNetworkInfo(null);
		// This second training exists only on the server. The offline snapshot must still count 1,
		// which proves the data came from the local datastore.
		crear("entrenamientos", entrenamiento); // sólo en el servidor: sin red no se ve
		// Emptying the parameter table forces the 5.0 in the snapshot to be reloaded rather than
		// left over.
		GlobalConfig.getInstance().inicializaTablaParams(new HashMap<>());
		datos.iniciar();
		esperar(datos::isDatosObtenidos, 30000);
		shadowOf(red).setActiveNetworkInfo(conectada);
		assertEquals(esperado, foto(datos, descarga));

		// Con red pero sin respuesta del servidor: también lo guardado en local
		String servidor = main.getString(R.string.parse_server_url);
		// Points Parse at a local address where nothing answers. The finally block restores the
		// real URL so later tests are unaffected.
		ReinicioParse.cambiarServidor(main, "http://127.0.0.1:9/parse/");
		try {
			GlobalConfig.getInstance().inicializaTablaParams(new HashMap<>());
			datos.iniciar();
			assertTrue(esperar(datos::isDatosObtenidos, 30000));
			assertEquals(esperado, foto(datos, descarga));
		} finally {
			ReinicioParse.cambiarServidor(main, servidor);
		}
	}

	/** Dos descargas cuya sesión no se ha cargado aún se ordenan por su id en un sentido y en el otro. */
	@Test
	public void descargasSinSesionCargadaSeOrdenan() {
		arrancar();
		Descarga una = new Descarga(ParseObject.createWithoutData("descargas", "descargaA"));
		Descarga otra = new Descarga(ParseObject.createWithoutData("descargas", "descargaB"));
		// Both signs are checked: with no session loaded, order falls to the id, and "descargaA"
		// comes before "descargaB".
		assertTrue(una.compareTo(otra) < 0);
		assertTrue(otra.compareTo(una) > 0);
	}

	/**
	 * La ventana del mes va del día 1 al último: una sesión de pago del mes anterior o del siguiente no entra, una del
	 * último día sí, y una gratuita pasada al mes anterior también. La sesión de hoy es la programada para hoy.
	 */
	@Test
	public void soloEntranLasSesionesDelMesYLasGratuitas() throws Exception {
		Calendar dia = Calendar.getInstance();
		dia.set(Calendar.DAY_OF_MONTH, 1);
		String primero = fecha(dia);
		// Going back one day from the 1st gives the last day of the previous month.
		dia.add(Calendar.DAY_OF_MONTH, -1);
		String mesAnterior = fecha(dia);
		dia.add(Calendar.DAY_OF_MONTH, 1);
		// Back to the 1st, then one month on, gives the 1st of the next month. One day back from
		// there is this month's last day.
		dia.add(Calendar.MONTH, 1);
		String mesSiguiente = fecha(dia);
		dia.add(Calendar.DAY_OF_MONTH, -1);
		String ultimo = fecha(dia);
		assertEquals(primero, GlobalConfig.getInstance().getPrimerDiaDelMes());
		assertEquals(ultimo, GlobalConfig.getInstance().getUltimoDiaDelMes());

		// Sesiones de pago de prueba; la gratuita es la de demostración «Reto del mes», que vuelve luego a su fecha
		String gratuita = filas("sesiones", new JSONObject().put("tipo", "RETO")).getJSONObject(0).getString("objectId");
		// The old values returned here are passed back in finally, so the demo session gets its
		// date again.
		JSONObject fechaGratuita = cambiarSesion("RETO", new JSONObject().put("fecha", Integer.parseInt(mesAnterior)));
		List<String> creadas = new ArrayList<>();
		try {
			for (String fecha : new String[] {mesAnterior, mesSiguiente, ultimo}) {
				creadas.add(crear("sesiones", new JSONObject().put("tipo", "PRUEBA").put("nivel", 1)
						.put("fecha", Integer.parseInt(fecha)).put("gratuita", false)));
			}
			// The free session goes last, so subList(0, 3) in finally deletes only the test
			// sessions. Math.min covers a loop that failed partway.
			creadas.add(gratuita);
			entrar();
			// In order: previous-month paid is out, next-month paid is out, last-day paid is in,
			// and the free session is in.
			assertEquals(Arrays.asList(false, false, true, true),
					creadas.stream().map(id -> Datos.getInstance().getSesionById(id) != null).collect(Collectors.toList()));
			assertEquals("Fartlek de cadencias", Datos.getInstance().getSesionByDia(GlobalConfig.getInstance().getFechaActual()).nombreSesion());
		} finally {
			cambiarSesion("RETO", fechaGratuita);
			for (String sesion : creadas.subList(0, Math.min(3, creadas.size()))) {
				servidor("DELETE", "/classes/sesiones/" + sesion);
			}
		}
	}

	/** Trabajo 18: tras cargar los datos se borran los audios de sesiones que el usuario no tiene y se queda el de una gratuita. */
	@Test
	public void borraLosAudiosDeLasSesionesQueElUsuarioNoTiene() throws Exception {
		arrancar();
		File carpeta = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Audio files are named "." + session id + ".mp3". No purchase is created, so this paid
		// one is not owned.
		File dePago = new File(carpeta, "." + ids(filas("sesiones", new JSONObject().put("fecha", fechaDeHoy()))).get(0) + ".mp3");
		File antigua = new File(carpeta, ".sesionAntigua.mp3");
		File gratuita = new File(carpeta, "." + ids(filas("sesiones", new JSONObject().put("gratuita", true))).get(0) + ".mp3");
		for (File audio : new File[] {dePago, antigua, gratuita}) {
			assertTrue(audio.createNewFile());
		}

		iniciarSesion(EMAIL, CLAVE);
		// Deletion runs in BorrarDescargasThread after loading. The test waits for no such thread
		// to be alive before checking files.
		esperar(() -> Datos.getInstance().isDatosObtenidos()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(hilo -> hilo instanceof BorrarDescargasThread), 30000);
		assertFalse(dePago.exists());
		assertFalse(antigua.exists());
		assertTrue(gratuita.exists());
	}

	/** Lo que Datos tiene: sesiones, compras, si está la descarga dada, entrenamientos, productos y un parámetro. */
	private static List<Object> foto(Datos datos, String descarga) {
		// Session ids are sorted to compare with ids(), which is sorted too. Purchases need no
		// sort because there is only one.
		return Arrays.asList(datos.getListaSesiones().stream().map(Sesion::getId).sorted().collect(Collectors.toList()),
				datos.getListaCompras().stream().map(Compra::getId).collect(Collectors.toList()),
				datos.getListaDescargas().stream().anyMatch(d -> descarga.equals(d.getId())), datos.getListaEntrenamientos().size(),
				datos.getListaProductos().stream().map(Producto::getSku).sorted().collect(Collectors.toList()),
				GlobalConfig.getInstance().getDistanciaTramo("m", 60));
	}

	private static String fecha(Calendar dia) {
		// Calendar.MONTH is zero-based, hence the + 1. The format is yyyyMMdd with zero padding.
		return String.format("%04d%02d%02d", dia.get(Calendar.YEAR), dia.get(Calendar.MONTH) + 1, dia.get(Calendar.DAY_OF_MONTH));
	}

	private static int enLocal(String clase) {
		try {
			// A failing count returns 0, so the waiting condition simply keeps polling.
			return ParseQuery.getQuery(clase).fromLocalDatastore().count();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static int fechaDeHoy() {
		return Integer.parseInt(GlobalConfig.getInstance().getFechaActual());
	}

	/** Los objectId, ordenados, de las filas dadas. */
	private static List<String> ids(JSONArray filas) throws JSONException {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < filas.length(); i++) {
			ids.add(filas.getJSONObject(i).getString("objectId"));
		}
		// Sorted so comparisons don't depend on the order the server returns rows.
		Collections.sort(ids);
		return ids;
	}

	private static String crear(String clase, JSONObject fila) throws JSONException {
		return servidor("POST", "/classes/" + clase, fila).getString("objectId");
	}
}
