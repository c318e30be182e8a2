// Sustituto de TwitterAuthConfig (claves de la aplicación en Twitter): guarda la clave y el secreto.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
	private final String clave;
	private final String secreto;

	public TwitterAuthConfig(String clave, String secreto) {
		this.clave = clave;
		this.secreto = secreto;
	}
}
