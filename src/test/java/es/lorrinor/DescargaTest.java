/*
 * Checks how a session's audio is downloaded through the session detail screen, driving the app
 * under Robolectric against the Parse server that Escenario needs. Each test logs in with
 * entrar(), opens a detail screen, presses its buttons with pulsar and then polls with esperar
 * until the visible buttons, files, progress bar or server rows reach the expected state. The
 * in-progress test serves the audio from a local HTTP server that stops halfway until a latch is
 * released, so the download can be seen and cancelled while it runs. Tests that change a session
 * on the server put back the old values in a finally block.
 */
package es.lorrinor;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.DescargasThread;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.csasistemas.lorrinor.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DescargaTest extends Escenario {

	/** Trabajo 6: descargar una sesión gratuita trae su audio del servidor con progreso; borrar lo quita. */
	@Test
	public void descargarSesionGratuita() throws Exception {
		entrar();
		Fragment detalle = abrirGratuita("BAJA INTENSIDAD");
		Sesion rodaje = sesion("BAJA INTENSIDAD");
		File audio = new File(rodaje.getAudioFinal());
		pulsar(detalle, R.id.bt_descargar);
		// The download runs off the main thread, so this polls for up to 10 s until the detail
		// shows only play and delete, which is the state after a finished download.
		assertTrue(esperar(() -> botones(detalle).equals(asList(R.id.bt_reproducir, R.id.bt_borrar)), 10000));
		// The file on disk must be as long as the Content-Length the server reports for the audio
		// URL, so the whole file was written.
		assertEquals(new URL(rodaje.getAudioUrl()).openConnection().getContentLength(), audio.length());
		ProgressBar progreso = (ProgressBar) detalle.getView().findViewById(R.id.pb_descarga);
		// The bar's maximum is set from the file length, and any progress above zero shows it was
		// updated during the transfer.
		assertEquals(audio.length(), progreso.getMax());
		assertTrue(progreso.getProgress() > 0);

		pulsar(detalle, R.id.bt_borrar);
		assertFalse(audio.exists());
		assertEquals(asList(R.id.bt_descargar), botones(detalle));
	}

	/** Una sesión de pago con bono: confirmar la descarga resta una sesión del bono y crea su fila de descargas. */
	@Test
	public void descargarConBono() throws JSONException {
		// A bono with 5 sessions left lets the paid session be downloaded, which should bring it
		// down to 4.
		String bono = crearCompra("bono_5", 5);
		entrar();
		// Row 0 of the day list is a paid session, and this test expects it to be FARTLEK.
		pulsarFila(lista(catalogo(), R.id.listaDia), 0);
		Fragment detalle = fragmentoActual();
		// Because of the bono, the paid session offers download instead of buy.
		assertEquals(asList(R.id.bt_descargar), botones(detalle));
		pulsar(detalle, R.id.bt_descargar);
		AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("La descarga descuenta una sesión de tu bono.", shadowOf(confirmar).getMessage().toString());
		confirmar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(esperar(() -> botones(detalle).equals(asList(R.id.bt_reproducir, R.id.bt_borrar)), 10000));
		Sesion fartlek = sesion("FARTLEK");
		assertTrue(new File(fartlek.getAudioFinal()).exists());
		// The bono count is updated on the server asynchronously, so this polls the compra row
		// until restantes is 4.
		assertTrue(esperar(() -> servidor("GET", "/classes/compras/" + bono).optInt("restantes") == 4, 10000));
		JSONObject conBono = new JSONObject().put("compra", referencia("compras", bono));
		// The descargas row is found by its pointer to the bono purchase, and exactly one must
		// exist.
		assertTrue(esperar(() -> filas("descargas", conBono).length() == 1, 10000));
		assertEquals(fartlek.getId(), filas("descargas", conBono).getJSONObject(0).getJSONObject("sesion").getString("objectId"));
	}

	/**
	 * Durante una descarga: el detalle da su progreso y cancelar; otra descarga de la misma sesión se rechaza, y
	 * cancelar borra lo descargado. El audio de «Reto del mes» llega aquí a medias hasta que la prueba suelta el resto.
	 */
	@Test
	public void descargaEnCurso() throws Exception {
		byte[] audio;
		// Fetches the real audio once, so the slow server can send the same bytes in two parts.
		try (InputStream entrada = new URL(SERVIDOR + "/files/lorrinor/sesion09.wav").openStream()) {
			audio = entrada.readAllBytes();
		}
		// Holds back the second half of the audio until the test counts it down.
		CountDownLatch resto = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is read back when building the URL
		// below.
		HttpServer lento = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		lento.createContext("/lenta.wav", intercambio -> {
			// The full length is declared in the headers, so the client knows the total size while
			// only half has arrived.
			intercambio.sendResponseHeaders(200, audio.length);
			try (OutputStream salida = intercambio.getResponseBody()) {
				// Sends the first half and flushes it so the client sees progress, then waits up
				// to 20 s for the latch before sending the rest.
				salida.write(audio, 0, audio.length / 2);
				salida.flush();
				resto.await(20, TimeUnit.SECONDS);
				salida.write(audio, audio.length / 2, audio.length - audio.length / 2);
			} catch (InterruptedException e) {
				// Restores the interrupt flag after an interrupted wait.
				Thread.currentThread().interrupt();
			}
		});
		lento.start();
		// Points the RETO session's audio at the slow server and keeps the old value in antes so
		// finally can restore it.
		JSONObject antes = cambiarSesion("RETO", new JSONObject()
				.put("urlAudioNueva", "http://127.0.0.1:" + lento.getAddress().getPort() + "/lenta.wav"));
		try {
			entrar();
			Sesion reto = sesion("RETO");
			List<String> duplicadas = new ArrayList<>();
			// Records the session id of every duplicate-download broadcast, so the test can check
			// that exactly one was rejected and for which session.
			main.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context contexto, Intent aviso) {
					duplicadas.add(aviso.getStringExtra("sesionId"));
				}
			}, new IntentFilter(DescargasThread.DESCARGA_DUPLICADA));
			Fragment detalle = abrirGratuita("RETO");
			pulsar(detalle, R.id.bt_descargar);
			// While the download is stalled at half, only the cancel button is visible.
			assertTrue(esperar(() -> botones(detalle).equals(asList(R.id.bt_cancelar)), 10000));
			ProgressBar progreso = (ProgressBar) detalle.getView().findViewById(R.id.pb_descarga);
			assertEquals(audio.length, progreso.getMax());
			// Progress must be above zero but not beyond the half that has been sent.
			assertTrue(progreso.getProgress() > 0 && progreso.getProgress() <= audio.length / 2);

			// A second download thread for the same session while the first is still running
			// should be refused with one DESCARGA_DUPLICADA broadcast.
			new DescargasThread(reto).start();
			assertTrue(esperar(() -> !duplicadas.isEmpty(), 10000));
			assertEquals(asList(reto.getId()), duplicadas);

			// The test cancels first and only then releases the rest, so the cancel happens while
			// the transfer is still open.
			pulsar(detalle, R.id.bt_cancelar);
			resto.countDown();
			assertTrue(esperar(() -> botones(detalle).equals(asList(R.id.bt_descargar)), 10000));
			// After cancelling, the session must no longer be registered as a download, and
			// neither the temporary nor the final audio file may remain.
			assertFalse(GlobalConfig.getInstance().existeDescarga(reto.getId()));
			assertFalse(new File(reto.getAudioTemporal()).exists());
			assertFalse(new File(reto.getAudioFinal()).exists());
		} finally {
			// Counting down again is harmless if already at zero, and it keeps the server handler
			// from waiting the full 20 s when an assertion above failed.
			resto.countDown();
			lento.stop(0);
			cambiarSesion("RETO", antes);
		}
	}

	/** Una descarga que falla (el audio no está en el servidor) deja de contar como en curso: se puede pedir otra vez. */
	@Test
	public void descargaFallida() throws Exception {
		// Points RETO at an audio path the server does not have, so the download fails.
		JSONObject antes = cambiarSesion("RETO", new JSONObject().put("urlAudioNueva", SERVIDOR + "/files/lorrinor/no_esta.wav"));
		try {
			entrar();
			Sesion reto = sesion("RETO");
			Fragment detalle = abrirGratuita("RETO");
			pulsar(detalle, R.id.bt_descargar);
			// A failed download must stop being registered for that session, leaving the download
			// button available again.
			assertTrue(esperar(() -> !GlobalConfig.getInstance().existeDescarga(reto.getId()), 10000));
			assertEquals(asList(R.id.bt_descargar), botones(detalle));
		} finally {
			cambiarSesion("RETO", antes);
		}
	}

	/** Sin espacio libre: aviso y nada descargado; con espacio otra vez, la descarga se puede repetir. */
	@Test
	public void sinEspacioSuficiente() {
		entrar();
		File carpeta = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Leaves only one available block in the downloads folder, too little for the audio.
		ShadowStatFs.registerStats(carpeta, 100, 1, 1);
		Fragment detalle = abrirGratuita("BAJA INTENSIDAD");
		pulsar(detalle, R.id.bt_descargar);
		assertTrue(esperar(() -> "No hay espacio suficiente en el dispositivo".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(asList(R.id.bt_descargar), botones(detalle));
		File audio = new File(sesion("BAJA INTENSIDAD").getAudioFinal());
		assertFalse(audio.exists());

		// Restores the same figures as prepararDispositivo (262144 blocks, 1 GB free), so the
		// retried download can succeed.
		ShadowStatFs.registerStats(carpeta, 262144, 262144, 262144);
		pulsar(detalle, R.id.bt_descargar);
		assertTrue(esperar(() -> audio.exists(), 10000));
	}

	/** Abre el detalle de la sesión gratuita con ese tipo desde la lista de gratuitas del catálogo. */
	private static Fragment abrirGratuita(String tipo) {
		// Row 0 of the sessions list in the catalog leads to the list of levels, where the session
		// is picked by its type.
		pulsarFila(lista(catalogo(), R.id.listaSesiones), 0);
		pulsarSesion(lista(fragmentoActual(), R.id.listaNiveles), tipo);
		return fragmentoActual();
	}

	private static void pulsar(Fragment pantalla, int boton) {
		pantalla.getView().findViewById(boton).performClick();
		// A condition that is never true makes esperar run the main looper for the full 100 ms, so
		// the click's posted work finishes.
		esperar(() -> false, 100);
	}
}
