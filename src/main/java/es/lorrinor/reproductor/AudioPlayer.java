/*
 * Wraps one Android MediaPlayer as a process-wide singleton that plays either a bundled demo track
 * or audio from a URL. getInstance builds the player on its first call and resets the shared
 * segment index and the forced-start flag, and setInstanceNull lets the next call build a new one.
 * play can seek to the start of the current segment, using the attached sesion, before it starts.
 */
package es.lorrinor.reproductor;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import net.csasistemas.lorrinor.R;

public class AudioPlayer {

	private static int tramoActual = 0;
	private static final String TAG ="AudioPlayer";
	
	/**
	 * When true, play seeks to the start of tramoActual before starting, instead of resuming from
	 * the current position.
	 */
	private static boolean inicioForzadoEnUnTema = false;

	// lo del singleton
	private static AudioPlayer instance = null;

	public static AudioPlayer getInstance(Context context, String audioUrl,
			boolean bannerActivo) {
		// The arguments are used only when building, so later calls return the existing player
		// whatever context or URL they pass.
		if (instance == null) {
			instance = new AudioPlayer(context, audioUrl, bannerActivo);
			tramoActual = 0;
			inicioForzadoEnUnTema = false;

		}
		return instance;
	}

	public static void setInstanceNull() {
		instance = null;
	}

	// end lo del singleton

	public MediaPlayer mediaPlayer;
	public Sesion sesion;
	
	public int getTramoActual(){
		return this.tramoActual;
	}

	public void setTramoActual(int tramo){
		this.tramoActual = tramo;
	}

	public AudioPlayer(Context context, String audioUrl, boolean bannerActivo) {

		if (bannerActivo) {
			mediaPlayer = MediaPlayer.create(context, R.raw.demo);
		} else {
			mediaPlayer = MediaPlayer.create(context, Uri.parse(audioUrl));
		}



	}

	public void play() {
		
		if(inicioForzadoEnUnTema){
			Log.d(TAG, "Inicio forzado en Tema " + tramoActual );
			// Session times come in seconds and seekTo takes milliseconds, so 12.5 s becomes 12500
			// ms; sesion must be set before this runs.
			int tiempoHastaInicio =(int) (sesion.tiempoHastaInicioTramoConNumero(tramoActual)*1000.0);
			mediaPlayer.seekTo(tiempoHastaInicio);
			mediaPlayer.start();
			inicioForzadoEnUnTema = true;

		}	else if(inicioForzadoEnUnTema == false) {
			mediaPlayer.start();
		}
		
		
	}

	public void stop() {
		mediaPlayer.stop();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public long duracionAudioEnMilisegundos() {
		return mediaPlayer.getDuration();
	}

	public long posicionAudioEnMilisegundos() {

		return mediaPlayer.getCurrentPosition();

	}

	public void jumpTo(int tiempoEnMilisegundos) {
		mediaPlayer.seekTo(tiempoEnMilisegundos);

	}

}
