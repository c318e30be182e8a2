package es.lorrinor.utils;

import es.lorrinor.app.Aplicacion;

import net.csasistemas.lorrinor.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Utilidades varias.
 */
public final class Utils {

	/**
	 * Clave pública (base64) de Google Play para verificar las compras. No está en el repositorio:
	 * se toma del ajuste clave_publica_google_play, vacío hasta poner la real, y mientras tanto
	 * se rechaza toda compra.
	 */
	public static String construirClavePublica() {
		return Aplicacion.getAppContext().getString(R.string.clave_publica_google_play);
	}

	/** De la fecha numérica YYYYMMDD (p. ej. 20150314) a "YYYY-MM-DD" */
	public static String getFechaFromNumber(Integer fecha) {
		return String.format(Locale.US, "%04d-%02d-%02d", fecha / 10000, fecha / 100 % 100, fecha % 100);
	}

	/** Comprime con GZIP */
	public static byte[] compress(byte[] datos) {
		try {
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(salida);
			gzip.write(datos);
			gzip.close();
			return salida.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Descomprime lo comprimido con compress */
	public static byte[] decompress(byte[] datos) {
		try {
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(datos));
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int leidos;
			while ((leidos = gzip.read(buffer)) != -1) {
				salida.write(buffer, 0, leidos);
			}
			gzip.close();
			return salida.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("Datos comprimidos no válidos", e);
		}
	}
}
