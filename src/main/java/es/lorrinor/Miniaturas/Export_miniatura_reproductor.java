/*
 * Loads a serialized Sesion from the app's Downloads folder, builds a cached thumbnail drawer from
 * it, and can save a PNG into a "miniaturas" subfolder. cargaSesionConFecha must run before
 * getGrafica, because the drawer is built from whatever sesion holds at the time of that first
 * call.
 */
package es.lorrinor.Miniaturas;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;

public class Export_miniatura_reproductor extends View {

	private static final String TAG = "ExportMiniatura";

	// ---- referencia al objeto GlobalConfig

	GlobalConfig config = GlobalConfig.getInstance();

	private Sesion sesion;
	
	private  Pinta_miniatura_reproductor 	graficaIni;
	private  Pinta_miniatura_fin_sesion		grafica_fin;
	private  Pinta_mini_con_puntos			grafica_puntos_ini;

	// ---- contexto donde se pinta
	
	private Context pcontext;

	// ---- Constructor de la clase

	public Export_miniatura_reproductor(Context context) {
		super(context);
		pcontext = context;
	}

	private  Pinta_miniatura_reproductor generaGraficaIni() {
			
		// The drawer keeps the Sesion it is given here, so loading a different session later does
		// not change it.
		return new Pinta_miniatura_reproductor(pcontext, sesion);
	}
	public  Pinta_miniatura_reproductor getGrafica() {
		// The drawer is created on the first call only; later calls return the same one even after
		// a new session is loaded.
		if (graficaIni == null)	{
			graficaIni = generaGraficaIni();
		}
		return graficaIni;
	}
	public  Pinta_miniatura_fin_sesion getGraficaFinal() {
		return grafica_fin;
	}

	// ------------------------------------------------------

	public void cargaSesionConFecha(String fechaSesion) {
	    // The file name is a dot, the given string and ".dat". For example, "X" gives ".X.dat".
	    try (FileInputStream fis = new FileInputStream(new File(config.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),  "."+fechaSesion+".dat"));
	        ObjectInputStream is = new ObjectInputStream(fis)) {
	        // If the read or the cast fails, the exception is only printed and sesion keeps its
	        // previous value, which is null if nothing was loaded before.
	        sesion = (Sesion) is.readObject();
	    }
	    catch (FileNotFoundException e1) {
	        e1.printStackTrace();
	    } catch(Exception e2) {
	        e2.printStackTrace();
	    }
	}
	
	// ---- guardado de la miniatura en formato PNG

	private void guarda_imagen_reproductor(String fecha_export) {
		RelativeLayout grafica_mini = new RelativeLayout(pcontext);
		Log.d("Export", "Empezando el export...");
		grafica_mini.setDrawingCacheEnabled(true);

		Bitmap bitmap = grafica_mini.getDrawingCache();
		// Nothing is written unless external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(config.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "miniaturas");
			if (!file.exists()) {
				file.mkdirs();
			}
			// An existing thumbnail with the same name is overwritten.
			File f = new File(file.getAbsolutePath() + File.separator
					+ "mini_png_" + fecha_export + ".png");
			try (FileOutputStream ostream = new FileOutputStream(f)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 10, ostream);
				Log.d("Export", "Completado!...");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
