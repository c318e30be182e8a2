/*
 * Shows a non-cancelable dialog titled with the session type, embeds the session's mini player
 * view and starts playing the session's demo audio as soon as it opens. Pressing the button stops
 * and releases the player before dismissing, so playback ends when the dialog closes.
 */
package es.lorrinor.uielements;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;

import net.csasistemas.lorrinor.R;

public class DialogoReproductorDemo {
	
	private String  title;	
	private Activity activity ;
	
	private Sesion sesion;

	private GlobalConfig config;
	
	Dialog dReproductor;
	private Button aceptar;
	private LinearLayout ivMiniaturaSesion;
	private MediaPlayer mediaPlayer;
	private String audioUrl;

	public DialogoReproductorDemo(Activity activity, Sesion sesion) {
		this.activity = activity;
		this.sesion = sesion;
		
		
		config = GlobalConfig.getInstance();

		
		dReproductor = new Dialog(activity);
		dReproductor.setTitle(sesion.getTipo());
		dReproductor.setCancelable(false);
		dReproductor.setContentView(R.layout.dialog_demo_sesion);
		aceptar = (Button) dReproductor.findViewById(R.id.bt_enviar_beneficio);
		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mediaPlayer!=null){
					mediaPlayer.stop();
					mediaPlayer.release();
				}
				dReproductor.dismiss();

			}
		});

		ivMiniaturaSesion = (LinearLayout) dReproductor.findViewById(R.id.ll_mini_sesion);
		View miniatura = sesion.miniaturaReproductor(config.getContext());

		miniatura.invalidate();
		ViewGroup.LayoutParams linearParams = ivMiniaturaSesion
				.getLayoutParams();

		// Changes the height on the container's existing layout params in place rather than
		// setting new ones; the addView below then requests a new layout, which applies it.
		linearParams.height = (int) config.getContext().getResources().getDimension(
				R.dimen.alto_sesion_miniatura_demo);
		ivMiniaturaSesion.addView(miniatura);

		audioUrl = sesion.getAudioDemoFinal();
		Log.d("NOMBRE DEMO",audioUrl);
		// MediaPlayer.create returns null when the player cannot be created, so both the start
		// here and the release in the button handler check for null.
		mediaPlayer = MediaPlayer.create(config.getContext(), Uri.parse(audioUrl));
		if(mediaPlayer!=null) {
			mediaPlayer.start();
		}

			dReproductor.show();
	}

	
}
