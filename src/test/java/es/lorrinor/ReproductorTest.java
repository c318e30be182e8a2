package es.lorrinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.lorrinor.app.Compartir;
import es.lorrinor.reproductor.Graficos;
import es.lorrinor.reproductor.ReproductorActivity;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.reproductor.ZonaDatosSesion;
import es.lorrinor.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.csasistemas.lorrinor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** El reproductor de una sesión descargada: lo que enseña, el entrenamiento que guarda y su historia. */
public class ReproductorTest extends Escenario {

	private ActivityController<ReproductorActivity> controladorReproductor;
	private Sesion sesion;

	@Test
	public void reproducirHastaElFinal() throws JSONException {
		// The audio lasts 1081 s, shown as 18:01.
		ReproductorActivity reproductor = reproducir("QUEMAGRASAS", 1081);
		assertEquals("18:01", texto(reproductor, R.id.tvdatoduracion));
		assertEquals("7", texto(reproductor, R.id.tvdatotramos));
		avanzar(700);
		assertEquals("11:40", texto(reproductor, R.id.tvdatotranscurrido));
		// 1081 - 700 = 381 s remain, shown as 06:21.
		assertEquals("06:21", texto(reproductor, R.id.tvdatorestante));
		assertEquals("5", texto(reproductor, R.id.tvdatonumerotramo));
		// 171 s left in the fifth section plus the 69 s already played in it make a 240 s section.
		// The chart counts sections from 0, so it reports 4.
		assertEquals("02:51", texto(reproductor, R.id.tvdatorestantetramo));
		Graficos grafica = (Graficos) ((ViewGroup) reproductor.findViewById(R.id.graficacompartir)).getChildAt(0);
		assertEquals(4, grafica.getNumeroTemaSonando());
		assertEquals(69, grafica.getTiempoEnReproduccion(), 0.001);

		// Un toque pausa y otro reanuda
		reproductor.findViewById(R.id.lycompartir).performClick();
		avanzar(60);
		assertEquals("11:40", texto(reproductor, R.id.tvdatotranscurrido));
		reproductor.findViewById(R.id.lycompartir).performClick();
		// 700 + 380 = 1080 s played, one short of the end. The paused minute is not counted.
		avanzar(380);
		assertFalse(reproductor.isFinishing());
		avanzar(1);
		assertTrue(reproductor.isFinishing());
		// Reaching the end starts the share screen.
		compartirDibujaLaSesion(shadowOf(reproductor).getNextStartedActivity());

		// Una reproducción más en su descarga, y un entrenamiento con el tiempo de cada fase e intensidad
		String descarga = sesion.getDescargaAsociada().getId();
		// Saving is asynchronous, so this polls for up to 10 s. Only a complete play adds to
		// numReproducciones.
		assertTrue(esperar(() -> servidor("GET", "/classes/descargas/" + descarga).optInt("numReproducciones") == 1, 10000));
		JSONObject estadisticas = entrenamiento(1081);
		// 631 + 240 + 210 = 1081 s by phase, and 210.5 + 270 + 360.5 + 240 = 1081 s by intensity.
		assertEquals(631, estadisticas.getDouble("tiempoCalentamiento"), 0.001);
		assertEquals(240, estadisticas.getDouble("tiempoPrincipal"), 0.001);
		assertEquals(210, estadisticas.getDouble("tiempoCalma"), 0.001);
		JSONObject intensidades = estadisticas.getJSONObject("tiempoPorIntensidades");
		assertEquals(4, intensidades.length());
		assertEquals(210.5, intensidades.getDouble("60"), 0.001);
		assertEquals(270, intensidades.getDouble("65"), 0.001);
		assertEquals(360.5, intensidades.getDouble("70"), 0.001);
		assertEquals(240, intensidades.getDouble("75"), 0.001);
		JSONArray filas = filasDelUsuario("entrenamientos");
		assertEquals(1, filas.length());
		assertEquals(descarga, filas.getJSONObject(0).getJSONObject("descarga").getString("objectId"));

		// La reproducción completa en la historia
		List<JSONObject> hitos = reproducciones(descarga);
		assertEquals(1, hitos.size());
		assertTrue(hitos.get(0).getBoolean("completa"));
		// Only incomplete plays record the seconds heard.
		assertFalse(hitos.get(0).has("tiempo"));
	}

	@Test
	public void salirAntesDelFinal() throws JSONException {
		// Menos de un minuto: no se guarda entrenamiento
		ReproductorActivity reproductor = reproducir("BAJA INTENSIDAD", 240);
		avanzar(50);
		salir();

		// El tramo cambia en el segundo en que empieza el siguiente
		reproductor = reproducirOtraVez(240);
		// The first section lasts 60 s: at 59 s one second of it remains.
		avanzar(59);
		assertEquals("1", texto(reproductor, R.id.tvdatonumerotramo));
		assertEquals("00:01", texto(reproductor, R.id.tvdatorestantetramo));
		avanzar(1);
		assertEquals("2", texto(reproductor, R.id.tvdatonumerotramo));
		assertEquals("01:00", texto(reproductor, R.id.tvdatorestantetramo));
		avanzar(140);
		salir();
		// Leaving early opens no share screen.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Sólo el entrenamiento de 200 s, con el último tramo (60 %) sumado al primero
		JSONObject estadisticas = entrenamiento(200);
		// The 50 s play left no training.
		assertEquals(1, filasDelUsuario("entrenamientos").length());
		assertEquals(200, estadisticas.getDouble("tiempoCalentamiento"), 0.001);
		assertEquals(0, estadisticas.getDouble("tiempoPrincipal") + estadisticas.getDouble("tiempoCalma"), 0.001);
		JSONObject intensidades = estadisticas.getJSONObject("tiempoPorIntensidades");
		assertEquals(2, intensidades.length());
		assertEquals(80, intensidades.getDouble("60"), 0.001);
		assertEquals(120, intensidades.getDouble("65"), 0.001);

		// Dos reproducciones incompletas en la historia, con los segundos oídos, y ninguna terminada
		String descarga = sesion.getDescargaAsociada().getId();
		List<JSONObject> hitos = reproducciones(descarga);
		assertEquals(2, hitos.size());
		for (int i = 0; i < 2; i++) {
			assertFalse(hitos.get(i).getBoolean("completa"));
			// Entries come in play order: 50 s, then 200 s.
			assertEquals(i == 0 ? 50 : 200, hitos.get(i).getLong("tiempo"));
		}
		// Incomplete plays are not counted.
		assertEquals(0, servidor("GET", "/classes/descargas/" + descarga).optInt("numReproducciones"));
	}

	/**
	 * Entra, abre la sesión gratuita de ese tipo desde "Compra de sesiones" > "Gratuitas", la descarga con su
	 * botón y pulsa reproducir; el audio dura los segundos dados.
	 */
	private ReproductorActivity reproducir(String tipo, int segundos) {
		entrar();
		// El teléfono tiene sitio libre para la descarga
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 1000, 1000, 1000);
		pulsarFila((ListView) main.findViewById(R.id.lv_user_menu_inicio), 0);
		pulsarFila((ListView) main.findViewById(R.id.listaSesiones), 0);
		ListView lista = (ListView) main.findViewById(R.id.listaNiveles);
		int fila = 0;
		while (!((Sesion) lista.getAdapter().getItem(fila)).getTipo().equals(tipo)) fila++;
		sesion = (Sesion) lista.getAdapter().getItem(fila);
		pulsarFila(lista, fila);
		fragmentoActual().getView().findViewById(R.id.bt_descargar).performClick();
		// The play button becomes visible when the download is done. This waits up to 15 s for it.
		assertTrue(esperar(() -> fragmentoActual().getView().findViewById(R.id.bt_reproducir).getVisibility() == View.VISIBLE, 15000));
		return reproducirOtraVez(segundos);
	}

	/** Pulsa reproducir en el detalle de la sesión y abre el reproductor que pide. */
	private ReproductorActivity reproducirOtraVez(int segundos) {
		// Repintar no adelanta el reloj (Robolectric lo adelanta 15 ms por fotograma), como en el teléfono
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		// The audio reports a duration of segundos·1000 ms and takes no time to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sesion.getAudioFinal()), new ShadowMediaPlayer.MediaInfo(segundos * 1000, 0));
		fragmentoActual().getView().findViewById(R.id.bt_reproducir).performClick();
		// In Robolectric the click only records the intent. The activity is built from that intent
		// and taken through setup.
		controladorReproductor = Robolectric.buildActivity(ReproductorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return controladorReproductor.get();
	}

	/**
	 * Trabajo 16: la pantalla de compartir, abierta con la fecha de la sesión oída, tiene sus tramos y se dibuja
	 * con la gráfica abajo y la zona de datos arriba, con sus etiquetas.
	 */
	private void compartirDibujaLaSesion(Intent intent) {
		assertEquals(Compartir.class.getName(), intent.getComponent().getClassName());
		assertEquals(sesion.getFechaYYYYMMDD(), intent.getStringExtra("fechaSesion"));
		Compartir compartir = Robolectric.buildActivity(Compartir.class, intent).setup().get();
		assertArrayEquals(sesion.getVectorTramos(), compartir.sesion.getVectorTramos());
		View pantalla = compartir.getWindow().getDecorView();
		// Drawing the whole window once runs each view's drawing before the sizes and boxes below
		// are checked.
		pantalla.draw(new Canvas(Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888)));

		DisplayMetrics medidas = compartir.getResources().getDisplayMetrics();
		ViewGroup grafica = (ViewGroup) compartir.findViewById(R.id.graficacompartir);
		ViewGroup datos = (ViewGroup) compartir.findViewById(R.id.datoscompartir);
		assertTrue(grafica.getChildAt(0) instanceof Graficos);
		// The chart takes the bottom 80 % of the height and the data area the top 20 %.
		assertEquals((int) (medidas.heightPixels * 0.8), grafica.getHeight());
		assertEquals((float) (medidas.heightPixels * 0.2), grafica.getY(), 0.5f);
		assertTrue(datos.getChildAt(0) instanceof ZonaDatosSesion);
		assertEquals((int) (medidas.heightPixels * 0.2), datos.getHeight());
		assertEquals(0f, datos.getY(), 0f);
		int[] ids = {R.id.tvduracion, R.id.tvtranscurrido, R.id.tvrestante, R.id.tvtiposesion, R.id.tvtramos,
				R.id.tvnumerotramo, R.id.tvrestantetramo};
		String[] textos = {"Duración", "Transcurrido", "Restante", "Tipo de Sesión", "Tramos", "Nº de Tramo", "Restante"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(textos[i], ((TextView) compartir.findViewById(ids[i])).getText().toString());
		}
		// Un título y un dato, cada uno centrado en su recuadro de la zona de datos
		ZonaDatosSesion zona = (ZonaDatosSesion) datos.getChildAt(0);
		View[] etiquetas = {compartir.findViewById(R.id.tvduracion), compartir.findViewById(R.id.tvdatorestantetramo)};
		RectF[] recuadros = {zona.rectDuracion, zona.rectDatoRestanteTramo};
		for (int i = 0; i < etiquetas.length; i++) {
			assertEquals(recuadros[i].centerX(), etiquetas[i].getX() + etiquetas[i].getWidth() / 2f, 1f);
			assertEquals(recuadros[i].centerY(), etiquetas[i].getY() + etiquetas[i].getHeight() / 2f, 1f);
		}
	}

	/** Deja correr el reloj esos segundos, incluido lo que toca en el último. */
	private static void avanzar(int segundos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
		// idleFor runs tasks due up to the new time. idle() then runs what those tasks posted for
		// the same moment, so an update due exactly at the last second is already shown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** El usuario deja el reproductor antes del final. */
	private void salir() {
		// This is the lifecycle of leaving the player. The checks made after salir() rely on the
		// incomplete play, and any training over a minute, being saved during it.
		controladorReproductor.pause().stop().destroy();
		// Set to null so that the @After method does not destroy the player a second time.
		controladorReproductor = null;
	}

	private static String texto(ReproductorActivity reproductor, int id) {
		return ((TextView) reproductor.findViewById(id)).getText().toString();
	}

	/** Las estadísticas del entrenamiento del usuario en el servidor, una vez que llevan esos segundos. */
	private static JSONObject entrenamiento(double tiempoTotal) throws JSONException {
		JSONObject[] estadisticas = new JSONObject[1];
		assertTrue(esperar(() -> {
			try {
				JSONArray filas = filasDelUsuario("entrenamientos");
				// Row 0 is taken only once tiempoTotal matches, so a row that is missing or from
				// another play keeps the polling going.
				estadisticas[0] = filas.length() == 0 ? null : new JSONObject(filas.getJSONObject(0).getString("estadisticas"));
				return estadisticas[0] != null && estadisticas[0].getDouble("tiempoTotal") == tiempoTotal;
			} catch (JSONException e) {
				// The lambda cannot throw the checked JSONException.
				throw new IllegalStateException(e);
			}
		}, 10000));
		return estadisticas[0];
	}

	/** Los datos de las entradas de reproducción de esa descarga en la historia comprimida del usuario en el servidor. */
	private static List<JSONObject> reproducciones(String descarga) throws JSONException {
		List<JSONObject> hitos = new ArrayList<>();
		JSONObject fila = filasDelUsuario("historia").getJSONObject(0);
		byte[] bytes = Base64.getDecoder().decode(fila.getJSONObject("historia").getString("base64"));
		// The history is Base64 of compressed UTF-8 JSON: an array of events.
		JSONArray historia = new JSONArray(new String(Utils.decompress(bytes), StandardCharsets.UTF_8));
		for (int i = 0; i < historia.length(); i++) {
			JSONObject hito = historia.getJSONObject(i);
			// optString gives "" when there is no descarga, so such entries do not match.
			if (hito.getString("evento").equals("reproducción") && descarga.equals(hito.getJSONObject("datos").optString("descarga"))) {
				hitos.add(hito.getJSONObject("datos"));
			}
		}
		return hitos;
	}

	@After
	public void cerrarReproductor() {
		// Also closes a player that reached its end, or a test that failed before calling salir().
		if (controladorReproductor != null) {
			salir();
		}
	}
}
