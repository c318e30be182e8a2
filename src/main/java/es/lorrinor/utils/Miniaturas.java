package es.lorrinor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Imágenes de las miniaturas de las sesiones.
 */
public final class Miniaturas {

	private static final String TAG = "Miniaturas";

	/** Dibuja una vista ya maquetada en un bitmap de su tamaño */
	public static Bitmap getBitmapFromView(View vista) {
		Bitmap bitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Guarda el bitmap como PNG en la ruta dada */
	public static void saveImageFromBitmap(Bitmap bitmap, String ruta) {
		try {
			FileOutputStream salida = new FileOutputStream(ruta);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
			salida.close();
		} catch (IOException e) {
			Log.e(TAG, "No se pudo guardar la imagen " + ruta, e);
		}
	}
}
