package es.lorrinor.historia;

import com.google.gson.JsonObject;

/**
 * Entrada de la historia del usuario: evento, momento (ms) y sus datos. Se guarda con Gson.
 */
public class Hito {

	private String evento;
	private long fecha;
	private JsonObject datos;

	public Hito(String evento, long fecha, JsonObject datos) {
		this.evento = evento;
		this.fecha = fecha;
		this.datos = datos;
	}
}
