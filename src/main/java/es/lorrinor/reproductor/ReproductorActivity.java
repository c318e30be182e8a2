package es.lorrinor.reproductor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import es.lorrinor.app.Compartir;
import es.lorrinor.historia.Historia;
import es.lorrinor.historia.HitosHelper;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Entrenamiento;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import net.csasistemas.lorrinor.R;

/**
 * Reproductor de una sesión descargada: gráfica de intensidad y zona de datos que siguen al audio,
 * estadísticas del entrenamiento por tramo e hito de reproducción en la historia.
 */
public class ReproductorActivity extends Activity {

	private Sesion sesion;
	private AudioPlayer audioPlayer;
	private Entrenamiento entrenamiento;
	private Graficos grafica;
	private ZonaDatosSesion datos;
	private final Handler handler = new Handler(Looper.getMainLooper());

	// Actualización de la pantalla cada segundo
	private final Runnable actualizacion = new Runnable() {
		@Override
		public void run() {
			actualizar();
			// Reposts itself every second; terminar removes it, so the cycle stops together with
			// the audio.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reproductor);

		sesion = Datos.getInstance().getSesionById(getIntent().getStringExtra("sesionId"));

		// Un toque en la pantalla pausa o reanuda la reproducción
		RelativeLayout reproductor = (RelativeLayout) findViewById(R.id.lycompartir);
		reproductor.setBackgroundColor(Color.BLACK);
		reproductor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioPlayer.mediaPlayer.isPlaying())
					audioPlayer.pause();
				else
					audioPlayer.play();
			}
		});

		// Gráfica debajo y zona de datos arriba, como en la pantalla de compartir
		grafica = new Graficos(this, sesion);
		// The graph takes 80% of the screen height and 85% of its width, starting 20% down. On a
		// 1920 px tall screen it is 1536 px tall at y = 384, just under the data zone (0.2 × 1920
		// = 384 px from y = 0).
		colocaZona(R.id.graficacompartir, 0.8, 0.85, 0.2).addView(grafica);
		grafica.setKeepScreenOn(true);
		datos = new ZonaDatosSesion(this);
		colocaZona(R.id.datoscompartir, 0.2, 0.86, 0).addView(datos);

		// Cada etiqueta se centra en su recuadro de la zona de datos
		TextView[] etiquetas = {datos.etiquetaDuracion, datos.etiquetaTranscurrido, datos.etiquetaDatoTranscurrido,
				datos.etiquetaDatoDuracion, datos.etiquetaRestante, datos.etiquetaDatoRestante, datos.etiquetaTipoSesion,
				datos.etiquetaDatoTipoSesion, datos.etiquetaTramos, datos.etiquetaNumeroTramo, datos.etiquetaDatoNumeroTramo,
				datos.etiquetaDatoTramos, datos.etiquetaRestanteTramo, datos.etiquetaDatoRestanteTramo};
		RectF[] recuadros = {datos.rectDuracion, datos.rectTranscurrido, datos.rectDatoTranscurrido,
				datos.rectDatoDuracion, datos.rectRestante, datos.rectDatoRestante, datos.rectTipoSesion,
				datos.rectDatoTipoSesion, datos.rectTramos, datos.rectNumeroTramo, datos.rectDatoNumeroTramo,
				datos.rectDatoTramos, datos.rectRestanteTramo, datos.rectDatoRestanteTramo};
		for (int i = 0; i < etiquetas.length; i++) {
			final RectF recuadro = recuadros[i];
			// The label's own size is only known after layout, so centring happens in the layout
			// listener and not when the text is set.
			etiquetas[i].addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					// Example: a box 200 px wide with left = 10 and a label 120 px wide gives x =
					// 10 + (200 − 120) / 2 = 50.
					v.setX(recuadro.left + (recuadro.width() - (right - left)) / 2.0F);
					v.setY(recuadro.top + (recuadro.height() - (bottom - top)) / 2.0F);
				}
			});
		}

		datos.etiquetaDatoDuracion.setText(minutos(Double.parseDouble(sesion.duracionTotal())));
		datos.etiquetaDatoTipoSesion.setText(sesion.getTipo());
		datos.etiquetaDatoTramos.setText(String.valueOf(sesion.getNumeroDeTemas()));

		entrenamiento = new Entrenamiento(sesion);
		audioPlayer = AudioPlayer.getInstance(this, sesion.getAudioFinal(), false);
		audioPlayer.sesion = sesion;
		// terminar runs before compartir so the final tramo time and the complete hito are
		// recorded first. It leaves audioPlayer null, so onDestroy adds no second, incomplete
		// hito.
		audioPlayer.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				terminar(true);
				compartir();
				finish();
			}
		});
		audioPlayer.play();
		// Called directly so the screen is filled at once; the call also starts the one-second
		// cycle.
		actualizacion.run();
	}

	// Salir antes del final del audio: hito incompleto
	@Override
	protected void onDestroy() {
		// audioPlayer is null here after a complete playback, so only an early exit records an
		// incomplete hito.
		if (audioPlayer != null)
			terminar(false);
		super.onDestroy();
	}

	// Dimensiona y sitúa una zona del layout en proporción a la pantalla
	private RelativeLayout colocaZona(int id, double alto, double ancho, double y) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		RelativeLayout zona = (RelativeLayout) findViewById(id);
		ViewGroup.LayoutParams layoutParams = zona.getLayoutParams();
		layoutParams.height = (int) (displayMetrics.heightPixels * alto);
		layoutParams.width = (int) (displayMetrics.widthPixels * ancho);
		zona.setX(0);
		zona.setY((float) (displayMetrics.heightPixels * y));
		zona.setLayoutParams(layoutParams);
		return zona;
	}

	// Lleva la gráfica y las etiquetas al tiempo de reproducción; al cambiar de tramo suma a las
	// estadísticas el tiempo del tramo dejado. Devuelve los segundos reproducidos.
	private double actualizar() {
		double segundos = audioPlayer.posicionAudioEnMilisegundos() / 1000.0;
		int tramo = 0;
		// The tramo is the last one whose start time is at or before the position. With starts 0,
		// 60 and 150 s, at 100 s the tramo is 1; before the first tick it is 0.
		while (tramo + 1 < sesion.getNumeroDeTemas() && sesion.tiempoHastaInicioTramoConNumero(tramo + 1) <= segundos)
			tramo++;
		int tramoAnterior = audioPlayer.getTramoActual();
		if (tramo != tramoAnterior) {
			// The time added is the difference between start times. When several tramos pass
			// between two ticks, all of it is credited to tramoAnterior.
			entrenamiento.actualizarEstadisticas(tramoAnterior, sesion.tiempoHastaInicioTramoConNumero(tramo) - sesion.tiempoHastaInicioTramoConNumero(tramoAnterior));
			audioPlayer.setTramoActual(tramo);
		}

		// El vúmetro del tramo sonando se llena con el tiempo pasado en él
		grafica.setNumeroTemaSonando(tramo);
		grafica.setTiempoEnReproduccion((float) (segundos - sesion.tiempoHastaInicioTramoConNumero(tramo)));
		grafica.setTiempoTotal((float) sesion.tiempoPorTramo(tramo));
		grafica.invalidate();

		datos.etiquetaDatoTranscurrido.setText(minutos(segundos));
		// The cast to int drops the fraction, so the remaining time moves in whole seconds, like
		// the elapsed label.
		datos.etiquetaDatoRestante.setText(minutos(Double.parseDouble(sesion.duracionTotal()) - (int) segundos));
		datos.etiquetaDatoNumeroTramo.setText(String.valueOf(tramo + 1));
		datos.etiquetaDatoRestanteTramo.setText(minutos(sesion.tiempoHastaInicioTramoConNumero(tramo + 1) - (int) segundos));
		return segundos;
	}

	// Fin de la reproducción (completa o no): tiempo del último tramo, hito en la historia y parada del audio
	private void terminar(boolean completa) {
		// Removed first so no tick can run after the player is stopped and cleared.
		handler.removeCallbacks(actualizacion);
		// A last update catches a tramo change since the previous tick, so the time below belongs
		// to the tramo really sounding.
		double segundos = actualizar();
		// The current tramo gets only the part actually played, measured from its start.
		entrenamiento.actualizarEstadisticas(audioPlayer.getTramoActual(), segundos - sesion.tiempoHastaInicioTramoConNumero(audioPlayer.getTramoActual()));
		Historia.getInstance().addHito(HitosHelper.reproduccion(sesion, completa, (long) segundos));
		if (completa)
			sesion.getDescargaAsociada().increment("numReproducciones");
		audioPlayer.stop();
		// Clearing the singleton makes the next getInstance create a new player and not reuse this
		// stopped one.
		AudioPlayer.setInstanceNull();
		audioPlayer = null;
	}

	// Reproducción completa: la sesión, con sus tramos, se guarda en `.<fecha>.dat` de las descargas y se abre
	// la pantalla de compartir con esa fecha
	private void compartir() {
		String fecha = sesion.getFechaYYYYMMDD();
		sesion.getVectorTramos();
		try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(
					new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "." + fecha + ".dat")))) {
			os.writeObject(sesion);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
		startActivity(new Intent(this, Compartir.class).putExtra("fechaSesion", fecha));
	}

	// Segundos en formato mm:ss
	private static String minutos(double segundos) {
		// Minutes do not wrap into hours: 125.7 s gives "02:05" and 3725 s gives "62:05".
		return String.format("%02d:%02d", (int) segundos / 60, (int) segundos % 60);
	}
}
