package com.parse;

/**
 * Deja Parse sin inicializar entre pruebas: Robolectric vuelve a crear la Aplicacion (y a llamar a
 * Parse.initialize) en cada prueba de la misma JVM.
 */
public class ReinicioParse {

	public static void reiniciar() throws InterruptedException {
		// Lo que la aplicación dejó guardándose (saveEventually) llega al servidor antes de la prueba siguiente
		ParseEventuallyQueue cola = Parse.eventuallyQueue;
		for (int i = 0; cola != null && cola.pendingCount() > 0 && i < 100; i++) {
			Thread.sleep(100);
		}
		Parse.destroy();
	}
}
