/*
 * Shows the monthly schedule image stored in the app's external downloads folder, rotated a
 * quarter turn, under the schedule action-bar title. onCreateView inflates the layout before
 * calling muestraImagen, which needs that order because it looks up the ImageView inside
 * fondo_pantalla.
 */
package es.lorrinor.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;

import java.io.File;

import net.csasistemas.lorrinor.R;

/**
 * Fragmento para mostrar el calendario mensual.
 *
 */
public class CalendarioFragment extends BaseFragment {

	public static final String TAG = "CalendarioFragment";
	private ViewGroup fondo_pantalla;
	private ImageView imagenCalendario;	
	private boolean completada = false;
	private GlobalConfig config;
	
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	config = GlobalConfig.getInstance();
        
        fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_calendario_mensual, container, false);
        
        muestraImagen();
        
        ajustarActionBar(getString(R.string.txt_ac_programacion));
        
    	return fondo_pantalla;
	}

    
    /*
     * Muestra la imagen de la programaci&oacute;n del mes, rotada -90 grados
     */
    public void muestraImagen(){
    	//Archivo con la imagen de la programaci&oacute;n del mes
	    File archivo = new File(config.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".programacion" + MainActivity.averiguaMes() + ".png");
	    
	    
	    imagenCalendario = (ImageView)fondo_pantalla.findViewById(R.id.imgcalendar);
	    
	    // The file name is ".programacion" plus MainActivity.averiguaMes() plus ".png", so which
	    // image is read depends on that method's month value.
	    Bitmap bMap = BitmapFactory.decodeFile(archivo.toString());
	    
	    Matrix mat = new Matrix();
	    mat.postRotate(-90);
	    
	    // Rotating by -90 degrees swaps the dimensions, so an 800x600 image comes out 600x800;
	    // passing true filters the result while it is resampled.
	    Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
	    
	    BitmapDrawable  bmd = new BitmapDrawable(bMapRotate);
	    	    
	    imagenCalendario.setImageBitmap(bMapRotate);
	    // The drawable set here replaces the bitmap set on the line above; both hold the same
	    // rotated bitmap.
	    imagenCalendario.setImageDrawable(bmd);
    }
	
	
	@Override
	public void onStop(){
		super.onStop();
		

	}
    
}
