/*
 * Wraps a Parse object that describes a section measured by distance, reading its "Distancia",
 * "Tipo" and "Frecuencia" fields from the object on each getter call without caching them.
 */
package es.lorrinor.utils;

import com.parse.ParseObject;

import es.lorrinor.app.GlobalConfig;

public class ParametroDistancia {

	private ParseObject parametroParse;
	private GlobalConfig config;

	public ParametroDistancia(ParseObject paramParse) {
		this.config = GlobalConfig.getInstance();
		this.parametroParse = paramParse;
	}

	// Devuelve los valores de las secciones
	public int getDistancia() {
		return parametroParse.getInt("Distancia");
	}

	public String getTipoTramo() {
		return parametroParse.getString("Tipo");
	}

	public int getFrecuenciaTramo() {
		return parametroParse.getInt("Frecuencia");
	}

}
