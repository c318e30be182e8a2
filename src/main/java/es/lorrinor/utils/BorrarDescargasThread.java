/*
 * Runs at minimum priority on its own thread and deletes downloaded session audio that is no
 * longer valid. It scans the app's external Downloads directory for ".mp3" files whose names start
 * with the prefix followed by "." or "_". It deletes a file when no session matches the id in its
 * name, or when the matching session's server state is 0 after its states are refreshed.
 */
package es.lorrinor.utils;

import android.os.Environment;
import android.util.Log;

import es.lorrinor.app.Aplicacion;
import es.lorrinor.reproductor.Sesion;

import java.io.File;

public class BorrarDescargasThread extends Thread {

	  private static final int DOWNLOAD_BUFFER_SIZE = 1024 * 32;
	  private static final String TAG = "HiloBorrarDescargas";
	  
	  
	  public BorrarDescargasThread() {
	    // We have work to do, but we don't want to stomp over the UI
	    // in the meantime.
	    this.setPriority(Thread.MIN_PRIORITY);
	  }


	@Override
    public void run() {
	  Aplicacion app = Aplicacion.getInstance();
	  // The app's external Downloads folder, from the Aplicacion singleton's context.
	  File input = (app.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
	  File root = input.getParentFile();
	  String pathDescargas = input.getAbsolutePath();
	  String posDescargas = pathDescargas.substring(root.getAbsolutePath().length()+1);
	  String prefijo = "";
	
      for (final File fileEntry : input.listFiles()) {
    	  String nombre_fichero = fileEntry.getName();
          if ((nombre_fichero.startsWith(prefijo+".") || nombre_fichero.startsWith(prefijo+"_")) && nombre_fichero.endsWith(".mp3")){
        	  // The session id is the part of the name between the one-character separator after
        	  // the prefix and the four-character ".mp3" ending.
        	  String idsesion = nombre_fichero.substring(prefijo.length()+1, nombre_fichero.length() - 4);

        	  Log.d(TAG, "Encontrada sesión: "+idsesion);
        	  
        	  Sesion sesion = Datos.getInstance().getSesionById(idsesion);
        	  if(sesion == null){
          		  Log.i(TAG, "Se va a borrar " + idsesion);
          		  fileEntry.delete();
        	  }else{
        		  // Refreshes the session's states first, so the server-state check below uses
        		  // current values.
        		  sesion.actualizarEstados();
        		  if(sesion.getEstadoServidor() == 0){
        			  Log.i(TAG, "Se va a borrar " + idsesion);
        			  fileEntry.delete();
        		  }

        	  }
          	
          }
      }
    }
}
