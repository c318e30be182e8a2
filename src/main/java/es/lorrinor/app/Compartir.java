/*
 * Opens a saved session and shows it on a black screen as a chart under a panel of session data.
 * onCreate reads the session date from the launching intent and deserialises the matching Sesion
 * from the app's external Downloads folder. It then sizes a data area to the top fifth of the
 * screen and a chart area below it, adding a ZonaDatosSesion and a Graficos view into them.
 * Finally it registers layout listeners that centre each text label inside a rectangle exposed by
 * the ZonaDatosSesion. The session must be loaded before Graficos is built, and datos must exist
 * before colocaDatosSesion registers listeners that read it.
 */
package es.lorrinor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.lorrinor.reproductor.Graficos;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.reproductor.ZonaDatosSesion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;

import net.csasistemas.lorrinor.R;

public class Compartir extends Activity {
	private static final String TAG = "Compartir";
	public DisplayMetrics displayMetrics;
	public Bundle bundle;
	View imagenCorazon;
	
	/**
	 * Replaced by the deserialised object in cargaSesionConFecha; the Graficos view is built from
	 * whatever this holds at that point.
	 */
	public Sesion sesion;
	Graficos grafica;
	/**
	 * Dereferenced by every layout listener on each layout pass, so it has to be assigned before
	 * any label is laid out.
	 */
	ZonaDatosSesion datos;
	
	// Etiquetas de datos de la sesion
	TextView etiquetaDuracion;
	TextView etiquetaTranscurrido;
	TextView etiquetaRestante;
	TextView etiquetaNumeroTramo;
	TextView etiquetaRestanteTramo;
	TextView etiquetaTipoSesion;
	TextView etiquetaTramos;
	// Etiquetas de datos de la sesion
	TextView etiquetaDatoDuracion;
	TextView etiquetaDatoTranscurrido;
	TextView etiquetaDatoRestante;
	TextView etiquetaDatoNumeroTramo;
	TextView etiquetaDatoRestanteTramo;
	TextView etiquetaDatoTipoSesion;
	TextView etiquetaDatoTramos;
	TextView etiquetaDatoPorcentaje;
	
	
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compartir);
		
		RelativeLayout compartir = (RelativeLayout) findViewById(R.id.lycompartir);
		compartir.setBackgroundColor(Color.BLACK);
		
		displayMetrics = getResources().getDisplayMetrics();
		// Raw pixel sizes of the whole display, the base for every fractional size and position
		// set below.
		int alto = displayMetrics.heightPixels;
		int ancho = displayMetrics.widthPixels;
		
		Log.d(TAG, "alto"+Integer.toString(alto));
		Log.d(TAG, "ancho"+Integer.toString(ancho));
		
		// Fallback object: when loading fails, finish() only schedules the close and onCreate runs
		// on, so the chart is then built from this empty Sesion rather than from null.
		this.sesion = new Sesion();
		
		bundle = getIntent().getExtras();
		// The launching intent must carry extras holding fechaSesion; a missing key makes
		// getString return null and the file name becomes ".null.dat".
		cargaSesionConFecha(bundle.getString("fechaSesion"));
		
		// RelativeLayout donde se sitúa la grafica
		RelativeLayout relativelayoutgrafica = (RelativeLayout) findViewById(R.id.graficacompartir);
		ViewGroup.LayoutParams layoutParams = relativelayoutgrafica
				.getLayoutParams(); // get layout params
		
		// The casts truncate. On a display with alto 1920 and ancho 1080, the chart gets a height
		// of 1536 and a width of 918, since 1080 × 0.85 = 918.
		layoutParams.height = (int) (alto * 0.8); // change height
		layoutParams.width = (int) (ancho * 0.85); // change width
		relativelayoutgrafica.setX(0);
		// The chart starts where the data area ends, at 0.2 × alto (384 pixels in that example),
		// so the two areas stack without overlapping. setX and setY place the view through its
		// translation.
		relativelayoutgrafica.setY((float) (alto * 0.2));
		relativelayoutgrafica.setLayoutParams(layoutParams); // set layout params
		
		grafica = new Graficos(this, sesion);// Rellenamos la grafica
		relativelayoutgrafica.addView(grafica);
		
		// Keeps the display awake while this chart view is shown.
		grafica.setKeepScreenOn(true);
		 
		// RelativeLayout donde se sitúan los datos de las sesion
		RelativeLayout relativelayoutdatos= (RelativeLayout) findViewById(R.id.datoscompartir);
		ViewGroup.LayoutParams layoutParamsDatos = relativelayoutdatos
				.getLayoutParams(); // get layout params
		// The data area spans the top 0.2 × alto, 384 pixels for alto 1920, and 0.86 × ancho,
		// slightly wider than the chart's 0.85.
		layoutParamsDatos.height = (int) (alto * 0.2); // change height
		layoutParamsDatos.width = (int) (ancho * 0.86); // change width
		relativelayoutdatos.setX(0);
		relativelayoutdatos.setY(0);
		relativelayoutdatos.setLayoutParams(layoutParamsDatos); // set layout
		 
		datos = new ZonaDatosSesion(this);
		relativelayoutdatos.addView(datos);
		// Etiquetas de la zona de datos, cada una en su recuadro
		etiquetaDuracion = (TextView) findViewById(R.id.tvduracion);
		etiquetaTranscurrido = (TextView) findViewById(R.id.tvtranscurrido);
		etiquetaRestante = (TextView) findViewById(R.id.tvrestante);
		etiquetaNumeroTramo = (TextView) findViewById(R.id.tvnumerotramo);
		etiquetaRestanteTramo = (TextView) findViewById(R.id.tvrestantetramo);
		etiquetaTipoSesion = (TextView) findViewById(R.id.tvtiposesion);
		etiquetaTramos = (TextView) findViewById(R.id.tvtramos);
		etiquetaDatoDuracion = (TextView) findViewById(R.id.tvdatoduracion);
		etiquetaDatoTranscurrido = (TextView) findViewById(R.id.tvdatotranscurrido);
		etiquetaDatoRestante = (TextView) findViewById(R.id.tvdatorestante);
		etiquetaDatoNumeroTramo = (TextView) findViewById(R.id.tvdatonumerotramo);
		etiquetaDatoRestanteTramo = (TextView) findViewById(R.id.tvdatorestantetramo);
		etiquetaDatoTipoSesion = (TextView) findViewById(R.id.tvdatotiposesion);
		etiquetaDatoTramos = (TextView) findViewById(R.id.tvdatotramos);
		// Called last, once every label field has been looked up; calling it earlier would
		// register listeners on null labels and throw.
		colocaDatosSesion();

		
		 
	}
	 
	 /**
	  * Registers a layout listener on every label looked up in onCreate. Each listener runs after
	  * its label is laid out, takes the label's size from the new bounds and centres it on the
	  * matching rectangle of datos. The rectangle is read at callback time, not at registration,
	  * so it must be filled by the time layout happens. Moving a view with setX and setY changes
	  * only its translation, which does not request a new layout, so the listeners do not
	  * retrigger themselves.
	  */
	 public void colocaDatosSesion (){
		 //posicion duracion
		 etiquetaDuracion.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 // Size of the label after this layout pass, taken from the new bounds rather than
				 // the old ones.
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDuracion.left + (datos.rectDuracion.width()
		    	      - width) / 2.0F;
		    	    // Centring example: a rectangle with left 100 and width 300 and a label 120
		    	    // wide give x = 100 + (300 − 120) / 2 = 190. A label wider than its rectangle
		    	    // gets an x left of the rectangle, and the float division keeps half-pixel
		    	    // offsets.
		    	    y = datos.rectDuracion.top + (datos.rectDuracion.height()
		    		      - height) / 2.0F;
		    	    etiquetaDuracion.setX(x);
		    	    etiquetaDuracion.setY(y);
			    }
		});

		
		//posicion tiempo transcurrido
		 etiquetaTranscurrido.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectTranscurrido.left + (datos.rectTranscurrido.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectTranscurrido.top + (datos.rectTranscurrido.height()
		    		      - height) / 2.0F;
		    	    etiquetaTranscurrido.setX(x);
		    	    etiquetaTranscurrido.setY(y);
			    }
		});
		
		
		
		
		//posicion dato del tiempo transcurrido
		 etiquetaDatoTranscurrido.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 // Value labels are centred on their own rectangles, separate from the caption
				 // rectangles, so a caption and its value can sit in different boxes.
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDatoTranscurrido.left + (datos.rectDatoTranscurrido.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectDatoTranscurrido.top + (datos.rectDatoTranscurrido.height()
		    		      - height) / 2.0F;
		    	    etiquetaDatoTranscurrido.setX(x);
		    	    etiquetaDatoTranscurrido.setY(y);
			    }
		});
		
		//posicion de la duracion
		 etiquetaDatoDuracion.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDatoDuracion.left + (datos.rectDatoDuracion.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectDatoDuracion.top + (datos.rectDatoDuracion.height()
		    		      - height) / 2.0F;
		    	    etiquetaDatoDuracion.setX(x);
		    	    etiquetaDatoDuracion.setY(y);
			    }
		});
		
		//posicion del tiempo restante de la sesion
		etiquetaRestante.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectRestante.left + (datos.rectRestante.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectRestante.top + (datos.rectRestante.height()
		    		      - height) / 2.0F;
		    	    etiquetaRestante.setX(x);
		    	    etiquetaRestante.setY(y);
			    }
		});
		
		//posicion del dato del tiempo restante del a sesion
		etiquetaDatoRestante.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDatoRestante.left + (datos.rectDatoRestante.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectDatoRestante.top + (datos.rectDatoRestante.height()
		    		      - height) / 2.0F;
		    	    etiquetaDatoRestante.setX(x);
		    	    etiquetaDatoRestante.setY(y);
			    }
		});
		
		//posicion del tipo de la sesion
		etiquetaTipoSesion.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectTipoSesion.left + (datos.rectTipoSesion.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectTipoSesion.top + (datos.rectTipoSesion.height()
		    		      - height) / 2.0F;
		    	    etiquetaTipoSesion.setX(x);
		    	    etiquetaTipoSesion.setY(y);
			    }
		});
		
		//posicion del dato del tipo del tipo de la sesion
		etiquetaDatoTipoSesion.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDatoTipoSesion.left + (datos.rectDatoTipoSesion.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectDatoTipoSesion.top + (datos.rectDatoTipoSesion.height()
		    		      - height) / 2.0F;
		    	    etiquetaDatoTipoSesion.setX(x);
		    	    etiquetaDatoTipoSesion.setY(y);
			    }
		});
		
		//posicion de los tramos de la sesion
		etiquetaTramos.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectTramos.left + (datos.rectTramos.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectTramos.top + (datos.rectTramos.height()
		    		      - height) / 2.0F;
		    	    etiquetaTramos.setX(x);
		    	    etiquetaTramos.setY(y);
			    }
		});
		
		//posicion del texto del numero de tramo
		etiquetaNumeroTramo.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectNumeroTramo.left + (datos.rectNumeroTramo.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectNumeroTramo.top + (datos.rectNumeroTramo.height()
		    		      - height) / 2.0F;
		    	    etiquetaNumeroTramo.setX(x);
		    	    etiquetaNumeroTramo.setY(y);
			    }
		});
		
		//posicion del dato del numero de tramo
		etiquetaDatoNumeroTramo.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDatoNumeroTramo.left + (datos.rectDatoNumeroTramo.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectDatoNumeroTramo.top + (datos.rectDatoNumeroTramo.height()
		    		      - height) / 2.0F;
		    	    etiquetaDatoNumeroTramo.setX(x);
		    	    etiquetaDatoNumeroTramo.setY(y);
			    }
		});
		
		
		
		
		//posicion del texto de la etiqueta de los tramos
		etiquetaDatoTramos.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDatoTramos.left + (datos.rectDatoTramos.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectDatoTramos.top + (datos.rectDatoTramos.height()
		    		      - height) / 2.0F;
		    	    etiquetaDatoTramos.setX(x);
		    	    etiquetaDatoTramos.setY(y);
			    }
		});
		
		//posicion del texto de la etiqueta de los tramos que faltan
		etiquetaRestanteTramo.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectRestanteTramo.left + (datos.rectRestanteTramo.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectRestanteTramo.top + (datos.rectRestanteTramo.height()
		    		      - height) / 2.0F;
		    	    etiquetaRestanteTramo.setX(x);
		    	    etiquetaRestanteTramo.setY(y);
			    }
		});
		
		//posicion del texto del numero de tramos que faltan
		etiquetaDatoRestanteTramo.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			 @Override
			 public void onLayoutChange(View v, int left, int top, int 
			            right,int bottom, int oldLeft, int oldTop, int oldRight
			            , int oldBottom) {
				 // Last listener: a label added to onCreate needs its own listener here, or it
				 // stays where the layout put it.
				 int width = right - left;
				   int height = bottom - top;
				 float x = 0;
		    	    float y = 0;
		    	// Obtenemos la posicion donde debe estar la etiqueta
		    	    x = datos.rectDatoRestanteTramo.left + (datos.rectDatoRestanteTramo.width()
		    	      - width) / 2.0F;
		    	    y = datos.rectDatoRestanteTramo.top + (datos.rectDatoRestanteTramo.height()
		    		      - height) / 2.0F;
		    	    etiquetaDatoRestanteTramo.setX(x);
		    	    etiquetaDatoRestanteTramo.setY(y);
			    }
		});
	 }
	 
	 
	 
	 /**
	  * Converts pixels to scaled pixels by dividing by scaledDensity, which includes the user's
	  * font scale: 48 px at a scaledDensity of 3.0 gives 16 sp.
	  */
	 public static float pixelsToSp(Context context, float px) {
		    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		    return px/scaledDensity;
		}
	 
	 
	 public void cargaSesionConFecha (String fechaSesion){
		
	 // Reads the dot-prefixed file "." + fechaSesion + ".dat" from the app's external Downloads
	 // folder. try-with-resources closes the ObjectInputStream and then the FileInputStream
	 // whether reading succeeds or throws.
	 try (FileInputStream fis = new FileInputStream(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 
				   "."+fechaSesion+".dat"));
		   ObjectInputStream is = new ObjectInputStream(fis)) {
		   
		   // The cast throws ClassCastException if the file holds another type. That lands in the
		   // general catch below, as do a corrupt stream header and a class that cannot be loaded.
		   this.sesion = (Sesion) is.readObject();
		   
		  } catch (FileNotFoundException e1) {
		   // A missing file has its own branch but gets the same handling as every other failure:
		   // a long toast and finish().
		   e1.printStackTrace();
		   Toast.makeText(this, R.string.sesion_no_disponible, Toast.LENGTH_LONG).show();
		   finish();
		  } catch (Exception e) {
		   e.printStackTrace();
		   Toast.makeText(this, R.string.sesion_no_disponible, Toast.LENGTH_LONG).show();
		   // finish() does not return from this method or from onCreate; the caller keeps going
		   // with the Sesion it already held.
		   finish();
		  }//end try
	 }//end cargaSesionConFecha
}
