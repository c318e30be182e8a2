// Sustituto de FacebookRequestError del SDK de Facebook (error de una petición): guarda su mensaje.
package com.facebook;

public class FacebookRequestError {
	private final String mensajeError;

	public FacebookRequestError(String mensajeError) {
		this.mensajeError = mensajeError;
	}

	public String getErrorMessage() {
		return mensajeError;
	}
}
