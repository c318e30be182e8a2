package com.parse;

/**
 * Deja Parse sin inicializar entre pruebas: Robolectric vuelve a crear la Aplicacion (y a llamar a
 * Parse.initialize) en cada prueba de la misma JVM.
 */
public class ReinicioParse {

	public static void reiniciar() {
		Parse.destroy();
	}
}
