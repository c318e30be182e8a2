package es.lorrinor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import es.lorrinor.fragments.DetalleSesionFragment;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.csasistemas.lorrinor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DetalleSesionTest extends Escenario {

	/**
	 * Trabajo 5: una sesión de una lista abre su detalle con los botones de su estado; información muestra su HTML,
	 * valorar guarda la nota en el servidor y en la historia, y el tuit lleva el texto y la miniatura de la sesión.
	 */
	@Test
	public void detalleDeUnaSesion() throws Exception {
		entrar();
		// Taken before any action so the new history entry must be dated at or after it.
		long inicio = System.currentTimeMillis();
		pulsarFila(lista(catalogo(), R.id.listaSesiones), 0);
		pulsarSesion(lista(fragmentoActual(), R.id.listaNiveles), "BAJA INTENSIDAD");
		Fragment detalle = fragmentoActual();
		assertTrue(detalle instanceof DetalleSesionFragment);
		assertEquals(asList(R.id.bt_descargar), botones(detalle));
		Sesion rodaje = sesion("BAJA INTENSIDAD");

		pulsar(detalle, R.id.bt_info);
		WebView html = (WebView) fragmentoActual().getView().findViewById(R.id.wb_informacion_sesion);
		assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.startsWith("<h3>Rodaje suave</h3>"));
		detalle = atras();

		pulsar(detalle, R.id.bt_valoracion);
		Dialog valoracion = ShadowDialog.getLatestDialog();
		// The third logo gives the score 3 expected in the vote row and the history entry.
		valoracion.findViewById(R.id.ib_logo3).performClick();
		valoracion.findViewById(R.id.bt_enviar_encuesta).performClick();
		JSONObject voto = new JSONObject().put("user", usuario()).put("sesion", referencia("sesiones", rodaje.getId())).put("puntuacion", 3);
		assertTrue(esperar(() -> filas("valoraciones", voto).length() == 1, 10000));
		// The history is written after the vote, so the test waits until its newest entry is at
		// least as recent as the start.
		assertTrue(esperar(() -> ultimoHito().optLong("fecha") >= inicio, 10000));
		JSONObject hito = ultimoHito();
		assertEquals("puntuación", hito.getString("evento"));
		assertEquals(rodaje.getId(), hito.getJSONObject("datos").getString("sesion"));
		assertEquals(3, hito.getJSONObject("datos").getInt("puntuacion"));

		pulsar(detalle, R.id.bt_twitter);
		// The started activity wraps the real send intent, which is read from its EXTRA_INTENT.
		Intent tuit = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tuit.getAction());
		assertEquals("Acabo de entrenar con #LorriNor", tuit.getStringExtra(Intent.EXTRA_TEXT));
		View miniatura = detalle.getView().findViewById(R.id.ll_mini_sesion);
		File imagen = new File(((Uri) tuit.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(miniatura.getWidth(), BitmapFactory.decodeFile(imagen.getPath()).getWidth());
		// The image file name ends with the session id, so each session shares its own miniature.
		assertTrue(imagen.getName().endsWith(rodaje.getId() + ".png"));

		// El detalle de una sesión que la aplicación no tiene se abre, y sus botones no hacen nada
		Bundle otra = new Bundle();
		otra.putString("sesionId", "sinSesion");
		// "sinSesion" matches no session. The detail must still open, and pressing download must
		// leave it on screen.
		main.showFragment(DetalleSesionFragment.class, otra, true);
		esperar(() -> false, 200);
		assertTrue(fragmentoActual() instanceof DetalleSesionFragment);
		pulsar(fragmentoActual(), R.id.bt_descargar);
		assertTrue(fragmentoActual() instanceof DetalleSesionFragment);
	}

	/** De pago sin comprar: solo comprar; gratuita con su audio ya en el teléfono: reproducir y borrar. */
	@Test
	public void botonesSegunElEstado() throws Exception {
		entrar();
		// An empty file at the final audio path is enough for the session to count as downloaded.
		assertTrue(new File(sesion("QUEMAGRASAS").getAudioFinal()).createNewFile());
		Fragment catalogo = catalogo();
		pulsarFila(lista(catalogo, R.id.listaDia), 0);
		assertEquals(asList(R.id.bt_comprar), botones(fragmentoActual()));
		pulsarFila(lista(atras(), R.id.listaSesiones), 0);
		pulsarSesion(lista(fragmentoActual(), R.id.listaNiveles), "QUEMAGRASAS");
		assertEquals(asList(R.id.bt_reproducir, R.id.bt_borrar), botones(fragmentoActual()));
	}

	/** La última entrada de la historia comprimida del usuario en el servidor. */
	private static JSONObject ultimoHito() {
		try {
			// The history is stored as base64 of compressed UTF-8 JSON. The last array element is
			// the newest.
			JSONArray historia = new JSONArray(new String(Utils.decompress(Base64.getDecoder().decode(filasDelUsuario("historia")
					.getJSONObject(0).getJSONObject("historia").getString("base64"))), StandardCharsets.UTF_8));
			// Assumes the history array is not empty.
			return historia.getJSONObject(historia.length() - 1);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The condition is always false, so this waits 100 ms for the click to take effect.
	 */
	private static void pulsar(Fragment pantalla, int boton) {
		pantalla.getView().findViewById(boton).performClick();
		esperar(() -> false, 100);
	}
}
