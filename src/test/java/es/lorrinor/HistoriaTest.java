/*
 * Checks that a rating chosen in the app ends up as the last milestone of the user's history on
 * the server, and that a fresh Historia reads that same history back. It also checks that a
 * milestone added while another Historia is still fetching is saved after the stored entries
 * without repeating them. The server copy is read as Base64, then decompressed, then parsed as a
 * UTF-8 JSON array. The private flags datosObtenidos and datosProcesados and the historia field
 * are read through reflection and polled with esperar before each step that depends on them.
 */
package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.historia.Historia;
import es.lorrinor.historia.HitosHelper;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Utils;

import java.nio.charset.StandardCharsets;

import net.csasistemas.lorrinor.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Trabajo 14: la historia del usuario. */
public class HistoriaTest extends Escenario {

	/** Valorar la sesión de hoy deja un hito en la historia comprimida del usuario, y el siguiente arranque lo lee. */
	@Test
	public void laValoracionQuedaEnLaHistoriaYSeLeeAlArrancarOtraVez() throws Exception {
		// Taken before entering, so a vote stamped during this test has a "fecha" at or after this
		// value.
		long inicio = System.currentTimeMillis();
		entrar();
		// Rating before the singleton has fetched the history could save the vote against a
		// history that is not loaded yet.
		esperar(() -> (Boolean) campo(Historia.getInstance(), "datosObtenidos"), 10000);
		String hoy = Datos.getInstance().getSesionByDia(GlobalConfig.getInstance().getFechaActual()).getId();

		pulsarFila((ListView) main.findViewById(R.id.lv_user_menu_inicio), 0);
		pulsarFila((ListView) main.findViewById(R.id.listaDia), 0);
		main.findViewById(R.id.bt_valoracion).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		// The fourth logo is the score 4 that the expected milestone below contains.
		dialogo.findViewById(R.id.ib_logo4).performClick();
		dialogo.findViewById(R.id.bt_enviar_encuesta).performClick();

		// En el servidor: la lista de hitos comprimida, con el voto al final
		JSONArray filas = filasDelUsuario("historia");
		assertEquals(1, filas.length());
		byte[] comprimida = Base64.decode(filas.getJSONObject(0).getJSONObject("historia").getString("base64"), Base64.DEFAULT);
		JsonArray guardada = JsonParser.parseString(new String(Utils.decompress(comprimida), StandardCharsets.UTF_8)).getAsJsonArray();
		// The copy lets "fecha" be removed without changing guardada, which is compared whole with
		// what the next start reads.
		JsonObject voto = guardada.get(guardada.size() - 1).getAsJsonObject().deepCopy();
		// The timestamp changes on every run, so it is checked as a range and then removed so the
		// rest can be compared exactly.
		assertTrue("el voto no está al final de la historia guardada: " + voto, voto.remove("fecha").getAsLong() >= inicio);
		assertEquals(JsonParser.parseString("{\"evento\":\"puntuación\",\"datos\":{\"sesion\":\"" + hoy + "\",\"puntuacion\":4}}"), voto);

		// El siguiente arranque lee la historia del servidor
		Historia siguiente = new Historia();
		// It waits for datosProcesados and not only datosObtenidos, so the field read below
		// already holds the parsed history.
		esperar(() -> (Boolean) campo(siguiente, "datosProcesados"), 10000);
		JsonArray leida = new Gson().toJsonTree(campo(siguiente, "historia")).getAsJsonArray();
		assertEquals(guardada, leida);
	}

	/** Un hito añadido mientras se obtiene la historia se guarda detrás de ella, sin repetirla. */
	@Test
	public void hitoAnadidoMientrasSeObtieneLaHistoria() throws Exception {
		entrar();
		Historia primera = new Historia();
		esperar(() -> (Boolean) campo(primera, "datosObtenidos"), 10000);
		// The vote of 3 gives the server a stored history to compare against before the second
		// instance starts.
		primera.addHito(HitosHelper.voto(sesion("FARTLEK"), 3));
		JsonArray antes = guardada();

		Historia historia = new Historia();
		historia.addHito(HitosHelper.voto(sesion("FARTLEK"), 5));
		assertTrue(esperar(() -> guardada().size() > antes.size(), 10000));
		// A condition that is never true just lets 500 ms pass, so a late duplicate save would
		// still show up in the size check.
		esperar(() -> false, 500);
		JsonArray ahora = guardada();
		assertEquals(antes.size() + 1, ahora.size());
		for (int i = 0; i < antes.size(); i++) assertEquals(antes.get(i), ahora.get(i));
		assertEquals(5, ahora.get(antes.size()).getAsJsonObject().getAsJsonObject("datos").get("puntuacion").getAsInt());
	}

	/** La historia del usuario guardada en el servidor. */
	private static JsonArray guardada() {
		try {
			JSONArray filas = filasDelUsuario("historia");
			byte[] comprimida = Base64.decode(filas.getJSONObject(0).getJSONObject("historia").getString("base64"), Base64.DEFAULT);
			return JsonParser.parseString(new String(Utils.decompress(comprimida), StandardCharsets.UTF_8)).getAsJsonArray();
		} catch (org.json.JSONException e) {
			// Wrapping the checked exception lets this helper be called inside the esperar lambda.
			throw new IllegalStateException(e);
		}
	}

	/** Campo privado de la historia (no tiene accesores). */
	private static Object campo(Historia historia, String nombre) {
		try {
			// Only fields declared on Historia itself are found, not inherited ones.
			java.lang.reflect.Field campo = Historia.class.getDeclaredField(nombre);
			campo.setAccessible(true);
			return campo.get(historia);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
