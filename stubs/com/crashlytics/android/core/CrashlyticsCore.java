// Sustituto del núcleo de Crashlytics (campo core): registra los mensajes con android.util.Log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
	private static final String TAG = "Crashlytics";

	/** Registra un mensaje suelto. */
	public void log(String mensaje) {
		Log.d(TAG, mensaje);
	}

	/** Registra un mensaje con su prioridad (Log.INFO, Log.WARN...) y su etiqueta. */
	public void log(int prioridad, String etiqueta, String mensaje) {
		Log.println(prioridad, etiqueta, mensaje);
	}
}
