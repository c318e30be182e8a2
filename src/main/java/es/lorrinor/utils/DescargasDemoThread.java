/*
 * Downloads a session's demo audio into its temporary demo file on a minimum-priority background
 * thread, and reports each stage as a broadcast Intent whose action is one of the constants below
 * and whose "sesionId" extra holds the session id. run() stops early if GlobalConfig already lists
 * a demo download for the session. Otherwise it registers this thread there and compares the
 * reported content length with the free space in the app's external Downloads directory. It then
 * copies the stream in 32 KiB chunks until end of stream or interruption. Each outcome after
 * registration (no space, finished, interrupted or exception) ends with
 * GlobalConfig.borrarDescarga for the session id.
 */
package es.lorrinor.utils;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import es.lorrinor.app.Aplicacion;
import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/*
 * Este hilo se encarga de realizar las descargas de contenidos
 */
public class DescargasDemoThread extends Thread {

	/**
	 * These are the Intent actions that run() broadcasts. EMPEZADA also carries an int extra
	 * "masDatos" with the expected total size, and PROGRESO carries the bytes written so far under
	 * the same key.
	 */
	public final static String DESCARGA_COMPLETA = "descarga_demo_completa";
	public final static String DESCARGA_EMPEZADA = "descarga_demo_empezada";
	public final static String DESCARGA_DUPLICADA = "descarga_demo_duplicada";
	public final static String PROGRESO_DESCARGA = "descarga_demo_progreso";
	public final static String DESCARGA_ESPACIO_INSUFICIENTE = "demo_no_hay_espacio_en_dispositivo";
	public final static String DESCARGA_INTERRUMPIDA = "descarga_demo_interrumpida";

	private final static String TAG = "HiloDescargasDemo";

	/**
	 * This is also the size of the read array, so each loop pass moves at most 32768 bytes.
	 */
	private final static int DOWNLOAD_BUFFER_SIZE = 1024 * 32; // Tamaño del
																// buffer para
																// realizar
																// las
																// descargas

	private String downloadUrl;
	private Sesion sesion;

	/**
	 * The URL is read once here, so changing the session's demo URL later does not affect a thread
	 * that already exists.
	 */
	public DescargasDemoThread(Sesion sesion) {
		this.sesion = sesion;
		this.downloadUrl = this.sesion.getAudioDemoUrl();
		Log.w(TAG, this.sesion.getAudioDemoUrl());
		setPriority(Thread.MIN_PRIORITY);
	}

	public void run() {
		// For a duplicate, only the DUPLICADA broadcast is sent. Nothing is registered or deleted,
		// so the download already running keeps its registry entry and its file.
		if (GlobalConfig.getInstance().existeDescargaDemo(sesion.getId())) {
			Log.w(TAG, "Se está intentando descargar un archivo dos veces. Sesión " + sesion.getId());
			
			// Notificar que la descarga está duplicada
			Intent intent = this
					.notificacion(DescargasDemoThread.DESCARGA_DUPLICADA);
			Aplicacion.getAppContext().sendBroadcast(intent);
		}
		else {
			// The thread registers before any network work, so a second thread started for the
			// same session reaches the guard above.
			GlobalConfig.getInstance().addDescargaDemo(sesion.getId(), this);
	
			Log.i(TAG, "Empezando descarga: " + sesion.getId());
			// Every Exception from here on, including I/O errors in the middle of the copy, ends
			// in descargaFallida(), which deletes the temporary file and broadcasts INTERRUMPIDA.
			try {
				int contador = 0;
	
				URL url = new URL(downloadUrl);
	
				URLConnection conn = url.openConnection();
				conn.setUseCaches(false);
	
				// getContentLength() returns -1 when the server sends no length. That value is
				// stored in the session as is, and because 0.95 × free space is never below -1,
				// such a download always goes ahead.
				int fileSize = conn.getContentLength();
				sesion.setFileSize(fileSize);
	
				long espacioDisponible = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					espacioDisponible = getAvailableSpace();
				} else {
					espacioDisponible = getAvailableSpaceHastaApi17();
				}
	
				if (espacioDisponible < 0) {
					espacioDisponible = espacioDisponible * (-1);
				}
	
				Log.d(TAG, "Espacio libre = " + espacioDisponible
						+ "  -  Tam fichero: " + fileSize);
	
				// The check keeps a 5% margin. With 1,000,000 bytes free the limit is 950,000, so
				// a 960,000-byte file is refused and a 900,000-byte file is downloaded.
				if (espacioDisponible * 0.95 < fileSize) {
					// Notificar que no hay espacio suficiente
					Intent intentEspacio = this
							.notificacion(DescargasDemoThread.DESCARGA_ESPACIO_INSUFICIENTE);
	
					Log.w(TAG, "no hay espacio suficiente en el dispositivo");
					// No file exists yet at this point, so only the registry entry is dropped
					// before the broadcast.
					GlobalConfig.getInstance().borrarDescarga(sesion.getId());
					
					Aplicacion.getAppContext().sendBroadcast(intentEspacio);
				} else {
					String fileName = sesion.getAudioDemoTemporal();
	
					// Notificar que la descarga ha empezado
					Intent intentIni = this
							.notificacion(DescargasDemoThread.DESCARGA_EMPEZADA);
					// Listeners get the expected total (which can be -1) before any byte is
					// written.
					intentIni.putExtra("masDatos", fileSize);
					Aplicacion.getAppContext().sendBroadcast(intentIni);
	
					BufferedInputStream inStream = new BufferedInputStream(
							conn.getInputStream());
	
					File file = new File(fileName);
					FileOutputStream fileStream = new FileOutputStream(file);
					BufferedOutputStream outStream = new BufferedOutputStream(
							fileStream, DOWNLOAD_BUFFER_SIZE);
	
					byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
					int bytesRead = 0, totalRead = 0;
	
					int bloquesPorAviso = 10;
	
					Intent intent;
					// The interrupt flag is checked once per chunk. isInterrupted() does not clear
					// it, so the check after the loop still sees it.
					while (!isInterrupted()) {
						bytesRead = inStream.read(data, 0, data.length);
						// read() returns -1 at end of stream, which ends the copy normally.
						if (bytesRead < 0) {
							break;
						}
						outStream.write(data, 0, bytesRead);
						totalRead += bytesRead;
	
						contador++;
	
						// Actualizamos el progreso en el servicio
						if (contador == 1) {
							intent = this
									.notificacion(DescargasDemoThread.PROGRESO_DESCARGA);
							intent.putExtra("masDatos", totalRead);
							Aplicacion.getAppContext().sendBroadcast(intent);
						}
	
						if (contador == bloquesPorAviso)
							contador = 0;
					}
	
					// Closing the buffered output flushes its last bytes into the file before the
					// registry entry is removed and the outcome is announced.
					outStream.close();
					fileStream.close();
					inStream.close();
	
					GlobalConfig.getInstance().borrarDescarga(sesion.getId());
	
					if (isInterrupted()) {
						// An interrupted copy leaves a partial file, which is deleted before the
						// INTERRUMPIDA broadcast.
						file.delete();
						// Notificar que la descarga ha sido interrumpida
						Aplicacion.getAppContext().sendBroadcast(
								notificacion(DescargasDemoThread.DESCARGA_INTERRUMPIDA));
					} else {
						// COMPLETA is sent only when terminarDescargaDemo() returns true. If it
						// returns false, no broadcast follows.
						if (sesion.terminarDescargaDemo()) {
							// Notificar que la descarga ha finalizado
							Aplicacion.getAppContext().sendBroadcast(
									notificacion(DescargasDemoThread.DESCARGA_COMPLETA));
							
						}
					}
						
				}
	
			} catch (MalformedURLException e) {
				e.printStackTrace();
				descargaFallida();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				descargaFallida();
			} catch (Exception e) {
				e.printStackTrace();
				descargaFallida();
			}
		}
	}

	/**
	 * Computes the free bytes with the long-returning StatFs getters from API 18. A null from
	 * getExternalFilesDir makes getPath() throw, and run() handles that through descargaFallida().
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private long getAvailableSpace() {
		File sdCardDirectory = Aplicacion.getAppContext().getExternalFilesDir(
				Environment.DIRECTORY_DOWNLOADS);
		String descargas = sdCardDirectory.getPath();
		StatFs stat = new StatFs(descargas);
		return stat.getAvailableBlocksLong()
				* stat.getBlockSizeLong();
	}

	/**
	 * This is the variant for API levels below 18. The int block count is widened to long before
	 * the multiply, so the product is computed in 64 bits.
	 */
	private long getAvailableSpaceHastaApi17() {
		File sdCardDirectory = Aplicacion.getAppContext().getExternalFilesDir(
				Environment.DIRECTORY_DOWNLOADS);
		String descargas = sdCardDirectory.getPath();
		StatFs stat = new StatFs(descargas);
		@SuppressWarnings("deprecation")
		long bytesAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		return bytesAvailable;
	}

	// Descarga fallida: se borra lo descargado, se quita del registro y se notifica como interrumpida
	private void descargaFallida() {
		// The file is deleted by path, so this also works when the failure happened before the
		// File object was built. delete() just returns false when nothing is there.
		new File(sesion.getAudioDemoTemporal()).delete();
		GlobalConfig.getInstance().borrarDescarga(sesion.getId());
		Aplicacion.getAppContext().sendBroadcast(notificacion(DescargasDemoThread.DESCARGA_INTERRUMPIDA));
	}

	// Crea el intent con el que se notifica al servicio el estado de la descarga
	private Intent notificacion(String tipoNotificacion) {
		Intent intent = new Intent();

		// Ajustamos el tipo de evento
		intent.setAction(tipoNotificacion);
		// The action alone does not say which download a broadcast concerns, so each one built
		// here also carries the session id.
		intent.putExtra("sesionId", this.sesion.getId());

		return intent;
	}

}
