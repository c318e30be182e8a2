// Sustituto de Fabric (arranque de los kits de informes de fallos y de Twitter): guarda cada kit por su clase.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fabric {
	private static final Fabric INSTANCIA = new Fabric();

	// Kits registrados; se leen también desde hilos de fondo.
	private final Map<Class<? extends Kit>, Kit> kits = new ConcurrentHashMap<Class<? extends Kit>, Kit>();

	/** Arranca los kits dados: cada uno queda registrado en lugar del anterior de su clase. */
	public static Fabric with(Context context, Kit... kits) {
		for (Kit kit : kits) {
			INSTANCIA.kits.put(kit.getClass(), kit);
		}
		return INSTANCIA;
	}

	/** El kit de esa clase arrancado con with, o null si no se ha arrancado. */
	public static <T extends Kit> T getKit(Class<T> clase) {
		return clase.cast(INSTANCIA.kits.get(clase));
	}
}
