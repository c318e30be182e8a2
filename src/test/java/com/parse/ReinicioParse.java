package com.parse;

import android.content.Context;

import net.csasistemas.lorrinor.R;

/**
 * Deja Parse sin inicializar entre pruebas: Robolectric vuelve a crear la Aplicacion (y a llamar a
 * Parse.initialize) en cada prueba de la misma JVM.
 */
public class ReinicioParse {

	public static void reiniciar() throws InterruptedException {
		// Lo que la aplicación dejó guardándose (saveEventually) llega al servidor antes de la prueba siguiente
		ParseEventuallyQueue cola = Parse.eventuallyQueue;
		// Waits at most 100 × 100 ms = 10 s; a queue still pending after that is destroyed anyway.
		for (int i = 0; cola != null && cola.pendingCount() > 0 && i < 100; i++) {
			Thread.sleep(100);
		}
		Parse.destroy();
		// Restores the retry delay that cambiarServidor may have lowered.
		ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
	}

	/**
	 * Parse con los ajustes de la aplicación pero con el servidor dado; si no es el de la aplicación, sin espera
	 * entre reintentos.
	 */
	public static void cambiarServidor(Context contexto, String servidor) {
		Parse.destroy();
		// A 1 ms retry delay against any other server, so failing requests end quickly.
		if (!servidor.equals(contexto.getString(R.string.parse_server_url))) ParseRequest.setDefaultInitialRetryDelay(1);
		Parse.initialize(new Parse.Configuration.Builder(contexto).applicationId(contexto.getString(R.string.parse_application_id))
				.clientKey(contexto.getString(R.string.parse_client_key)).server(servidor).enableLocalDataStore().build());
	}
}
