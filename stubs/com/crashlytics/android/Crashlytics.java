// Sustituto de Crashlytics (servicio de informes de fallos): registra con android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	private static final String TAG = "Crashlytics";

	/** Núcleo del kit: los mensajes de registro. */
	public final CrashlyticsCore core = new CrashlyticsCore();

	/** El kit arrancado con Fabric.with (null antes de arrancarlo, como el kit real). */
	public static Crashlytics getInstance() {
		return Fabric.getKit(Crashlytics.class);
	}

	/** Registra una excepción capturada. */
	public static void logException(Throwable excepcion) {
		// Only logged here, unlike Crashlytics, which also reports it.
		Log.e(TAG, "Excepción registrada", excepcion);
	}

	/** Registra un mensaje con su prioridad (Log.INFO, Log.WARN...) y su etiqueta. */
	public static void log(int prioridad, String etiqueta, String mensaje) {
		Log.println(prioridad, etiqueta, mensaje);
	}
}
