package es.lorrinor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.DescargasDemoThread;
import es.lorrinor.utils.DescargasThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.csasistemas.lorrinor.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class CatalogoTest extends Escenario {

	/** Los tipos de las diez sesiones del mes de los datos de demostración. */
	private static final List<String> MES = asList("BAJA INTENSIDAD", "CONTRARRELOJ", "FARTLEK", "INTERVALOS", "MONTAÑA",
			"PIRAMIDE", "PROGRESIVO", "QUEMAGRASAS", "RETO", "SERIES");

	/**
	 * Trabajo 4: del menú al catálogo; la sesión del día, las categorías con sus cuentas y las listas que abren;
	 * las descargadas no se repiten al empezar y terminar una descarga.
	 */
	@Test
	public void catalogoDeSesiones() throws JSONException {
		String bono = crearCompra("bono_5", 4);
		// Una sesión de pago ya descargada con el bono
		servidor("POST", "/classes/descargas", new JSONObject().put("user", usuario()).put("compra", referencia("compras", bono))
				.put("sesion", referencia("sesiones", filas("sesiones", new JSONObject().put("tipo", "PIRAMIDE")).getJSONObject(0)
				.getString("objectId"))).put("descargada", true).put("numReproducciones", 0));
		entrar();
		Fragment catalogo = catalogo();
		assertEquals(asList("FARTLEK"), tipos(catalogo, R.id.listaDia));
		// Descargadas 4 is the 3 free sessions plus the PIRAMIDE one downloaded with the bono.
		assertEquals(asList("Gratuitas 3", "Por niveles 10", "Programadas 10", "Todas 10", "Descargadas 4"),
				categorias(catalogo, R.id.listaSesiones));

		pulsarFila(lista(catalogo, R.id.listaSesiones), 0);
		assertEquals(asList("BAJA INTENSIDAD", "QUEMAGRASAS", "RETO"), tipos(fragmentoActual(), R.id.listaNiveles));
		// atras returns to the catalogue; row 1 is "Por niveles".
		pulsarFila(lista(atras(), R.id.listaSesiones), 1);
		Fragment niveles = fragmentoActual();
		// Five levels with 2 sessions each add up to the 10 of "Por niveles".
		assertEquals(asList("Ligera 2", "Moderada 2", "Dinámica 2", "Superación 2", "Reto 2"), categorias(niveles, R.id.listaNiveles));
		// Row 2 is "Dinámica".
		pulsarFila(lista(niveles, R.id.listaNiveles), 2);
		assertEquals(asList("CONTRARRELOJ", "FARTLEK"), tipos(fragmentoActual(), R.id.listaNiveles));
		atras();
		// Row 4 is "Descargadas".
		pulsarFila(lista(atras(), R.id.listaSesiones), 4);
		assertEquals(asList("BAJA INTENSIDAD", "PIRAMIDE", "QUEMAGRASAS", "RETO"), tipos(fragmentoActual(), R.id.listaNiveles));
		assertEquals("Te quedan 4 sesiones de tu bono", aviso(fragmentoActual()));

		// Una de ellas se descarga entera con la lista a la vista: cada sesión sigue en una sola fila
		Sesion piramide = sesion("PIRAMIDE");
		// The session downloads again while the list is on screen.
		new DescargasThread(piramide).start();
		assertTrue(esperar(() -> piramide.getEstadoArchivo() == Sesion.DESCARGADA, 15000));
		// Gives the list time to refresh after the state change before it is read.
		esperar(() -> false, 200);
		assertEquals(asList("BAJA INTENSIDAD", "PIRAMIDE", "QUEMAGRASAS", "RETO"), tipos(fragmentoActual(), R.id.listaNiveles));
	}

	/**
	 * Entran las sesiones del mes, hasta su último día, y las gratuitas de otros meses, que no son programadas;
	 * la sesión del día es la de la fecha de hoy, no la del mismo día de otro mes.
	 */
	@Test
	public void ventanaDelMesYSesionDelDia() throws JSONException {
		Calendar hoy = Calendar.getInstance();
		Calendar mesPasado = (Calendar) hoy.clone();
		mesPasado.add(Calendar.MONTH, -1);
		Calendar borde = (Calendar) hoy.clone();
		// The last day of this month, or day 1 when today is the last day. Either way it stays in
		// the month and is never today, so FARTLEK remains the session of the day.
		borde.set(Calendar.DAY_OF_MONTH, hoy.get(Calendar.DAY_OF_MONTH) == hoy.getActualMaximum(Calendar.DAY_OF_MONTH)
				? 1 : hoy.getActualMaximum(Calendar.DAY_OF_MONTH));
		Calendar mesSiguiente = (Calendar) hoy.clone();
		// Day 1 before adding a month gives the first day of next month, just outside the window.
		mesSiguiente.set(Calendar.DAY_OF_MONTH, 1);
		mesSiguiente.add(Calendar.MONTH, 1);
		Map<String, JSONObject> antes = new LinkedHashMap<>();
		try {
			// Free and moved to last month: still counted in Gratuitas and Todas, but not in
			// Programadas.
			antes.put("QUEMAGRASAS", cambiarSesion("QUEMAGRASAS", fecha(mesPasado))); // gratuita
			antes.put("PROGRESIVO", cambiarSesion("PROGRESIVO", fecha(borde)));
			antes.put("SERIES", cambiarSesion("SERIES", fecha(mesSiguiente)));
			entrar();
			Fragment catalogo = catalogo();
			assertEquals(asList("FARTLEK"), tipos(catalogo, R.id.listaDia));
			// Por niveles 9 is 10 − SERIES; Programadas 8 is 10 − QUEMAGRASAS − SERIES.
			// Descargadas 3 is only the free sessions, with no bono in this test.
			assertEquals(asList("Gratuitas 3", "Por niveles 9", "Programadas 8", "Todas 9", "Descargadas 3"),
					categorias(catalogo, R.id.listaSesiones));
			pulsarFila(lista(catalogo, R.id.listaSesiones), 2);
			assertEquals(menos("QUEMAGRASAS", "SERIES"), tipos(fragmentoActual(), R.id.listaNiveles));
			pulsarFila(lista(atras(), R.id.listaSesiones), 3);
			assertEquals(menos("SERIES"), tipos(fragmentoActual(), R.id.listaNiveles));
		} finally {
			// The previous values are written back even when an assertion fails, because later
			// tests use the same server data.
			for (Map.Entry<String, JSONObject> sesion : antes.entrySet()) cambiarSesion(sesion.getKey(), sesion.getValue());
		}
	}

	/**
	 * Trabajo 7: el icono de demo de la sesión del día baja su audio del servidor y un diálogo lo reproduce; al
	 * cerrarlo, la demo se puede oír otra vez (su descarga ya no cuenta como en curso).
	 */
	@Test
	public void demoDeUnaSesion() throws Exception {
		entrar();
		Sesion fartlek = sesion("FARTLEK");
		// ShadowMediaPlayer can only prepare a source that has media info registered; here it is
		// 1000 ms long.
		DataSource demo = DataSource.toDataSource(main, Uri.parse(fartlek.getAudioDemoFinal()));
		ShadowMediaPlayer.addMediaInfo(demo, new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> reproductores = new ArrayList<>();
		// Every MediaPlayer created is collected, so the test can check that each click made a new
		// one.
		ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> reproductores.add(reproductor));
		ListView dia = lista(catalogo(), R.id.listaDia);
		for (int vez = 1; vez <= 2; vez++) {
			dia.getAdapter().getView(0, null, dia).findViewById(R.id.iv_play_demo).performClick();
			// Copied because the lambda needs an effectively final value.
			int creados = vez;
			assertTrue(esperar(() -> reproductores.size() == creados, 10000));
			Dialog dialogo = ShadowDialog.getLatestDialog();
			assertTrue(dialogo.isShowing());
			assertEquals(demo, shadowOf(reproductores.get(vez - 1)).getDataSource());
			assertTrue(reproductores.get(vez - 1).isPlaying());
			// This button closes the demo dialog.
			dialogo.findViewById(R.id.bt_enviar_beneficio).performClick();
			assertFalse(dialogo.isShowing());
		}
		// Terminada cada descarga, nadie espera ya sus avisos
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DescargasDemoThread.DESCARGA_COMPLETA)).isEmpty());
	}

	/** Una demo que no está en el servidor no se queda como descarga en curso. */
	@Test
	public void demoQueNoEstaEnElServidor() throws Exception {
		// A demo URL pointing to a file the server does not have.
		JSONObject antes = cambiarSesion("FARTLEK", new JSONObject().put("urlDemo", SERVIDOR + "/files/lorrinor/no_esta.wav"));
		try {
			entrar();
			ListView dia = lista(catalogo(), R.id.listaDia);
			dia.getAdapter().getView(0, null, dia).findViewById(R.id.iv_play_demo).performClick();
			String fartlek = sesion("FARTLEK").getId();
			// After the failure the demo must no longer count as a download in progress.
			assertTrue(esperar(() -> !GlobalConfig.getInstance().existeDescargaDemo(fartlek), 10000));
		} finally {
			cambiarSesion("FARTLEK", antes);
		}
	}

	private static JSONObject fecha(Calendar dia) throws JSONException {
		// The date as the integer YYYYMMDD, e.g. the 5th of March gives YYYY0305; Locale.US keeps
		// the digits ASCII.
		return new JSONObject().put("fecha", Integer.parseInt(String.format(Locale.US, "%1$tY%1$tm%1$td", dia)));
	}

	/** Los tipos del mes menos los dados. */
	private static List<String> menos(String... tipos) {
		List<String> quedan = new ArrayList<>(MES);
		quedan.removeAll(asList(tipos));
		return quedan;
	}

	/** Los tipos de las sesiones de la lista, en orden alfabético. */
	private static List<String> tipos(Fragment fragmento, int id) {
		List<String> tipos = new ArrayList<>();
		ListView lista = lista(fragmento, id);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			tipos.add(((Sesion) lista.getAdapter().getItem(i)).getTipo());
		}
		// Sorted so the comparison does not depend on the order the list shows.
		tipos.sort(null);
		return tipos;
	}

	/** Cada fila de una lista de categorías o niveles: su nombre y su cuenta. */
	private static List<String> categorias(Fragment fragmento, int id) {
		List<String> categorias = new ArrayList<>();
		ListView lista = lista(fragmento, id);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View fila = lista.getAdapter().getView(i, null, lista);
			// The count text is trimmed, so padding around it does not change the string compared.
			categorias.add(((TextView) fila.findViewById(R.id.filaListadoSesiones)).getText() + " "
					+ ((TextView) fila.findViewById(R.id.filaListadoContSesiones)).getText().toString().trim());
		}
		return categorias;
	}

	/** El aviso de bono o tarifa de la pantalla de sesiones descargadas, si está a la vista. */
	private static String aviso(Fragment fragmento) {
		TextView aviso = (TextView) fragmento.getView().findViewById(R.id.tv_aviso_que_compras_tengo);
		// Null when the notice is hidden, so a test can also check that it is absent.
		return aviso.getVisibility() == View.VISIBLE ? aviso.getText().toString() : null;
	}
}
