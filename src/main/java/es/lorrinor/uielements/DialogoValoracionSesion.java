/*
 * Shows a non-cancelable rating dialog with five logo buttons. Tapping logo n stores score n,
 * paints logos 2 through n in color and paints the rest in black and white. Sending passes the
 * stored score to the session's valorar, closes the dialog and shows a thank-you toast, while
 * cancel closes it without rating. The score lives in a one-element array shared by all the
 * listeners.
 */
package es.lorrinor.uielements;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;

import net.csasistemas.lorrinor.R;

public class DialogoValoracionSesion {
	
	private String  title;	
	private Activity activity ;
	private Sesion sesion ;
	
	private GlobalConfig config;
	
	Dialog dValoracion;
	ImageButton logo1;
	ImageButton logo2;
	ImageButton logo3;
	ImageButton logo4;
	ImageButton logo5;
	
	/**
	 * Uses the default rating-dialog title from the string resources.
	 */
	public DialogoValoracionSesion(Activity activity, Sesion sesion) {
		this(activity, sesion, activity.getString(R.string.valorar_sesion));
	}
	
	public DialogoValoracionSesion(final Activity activity, final Sesion sesion, String title) {
		this.activity = activity;
		this.sesion = sesion;
		this.title = title;
		config = GlobalConfig.getInstance();
		// Anonymous listeners can only capture final locals, so the changing score is kept in slot
		// 0 of a final array. It starts at 5, so sending without tapping any logo rates the
		// session 5.
		final int[] resultado_encuesta = new int[1];
		resultado_encuesta[0] = 5;
		
		dValoracion = new Dialog(activity);
		dValoracion.setTitle(title);
		dValoracion.setCancelable(false);
		dValoracion.setContentView(R.layout.dialog_valoracion_sesiones);
		Button enviar = (Button) dValoracion.findViewById(R.id.bt_enviar_encuesta);
		Button cancelar = (Button) dValoracion.findViewById(R.id.bt_cancelar_encuesta);

		//Recogemos los datos de la encuesta

		logo1 = (ImageButton) dValoracion.findViewById(R.id.ib_logo1);
		logo2 = (ImageButton) dValoracion.findViewById(R.id.ib_logo2);
		logo3 = (ImageButton) dValoracion.findViewById(R.id.ib_logo3);
		logo4 = (ImageButton) dValoracion.findViewById(R.id.ib_logo4);
		logo5 = (ImageButton) dValoracion.findViewById(R.id.ib_logo5);

		

		enviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses whatever score the last logo tap left, or the initial 5.
				sesion.valorar(resultado_encuesta[0]);
				dValoracion.dismiss();
				Toast.makeText(config.getContext(), R.string.gracias_por_su_voto, Toast.LENGTH_SHORT)
				.show();
			}
		});
		
		cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dValoracion.dismiss();

			}
		});
		
		// Logo 1 itself is not repainted; only logos 2 to 5 change, and all of them turn black and
		// white.
		logo1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				resultado_encuesta[0] = 1;
				for(int i=2; i<=5; i++){
					poner_logo_en_rojo(i, "byn");
				}
				
			}
		});
		logo2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				poner_logo_en_rojo(2, "rojo");
				for(int i=3; i<=5; i++){
					poner_logo_en_rojo(i, "byn");
				}
				resultado_encuesta[0] = 2;	
			}
		});
		logo3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(int i=2; i<=3; i++){
					poner_logo_en_rojo(i, "rojo");
				}
				for(int i=4; i<=5; i++){
					poner_logo_en_rojo(i, "byn");
				}
				
				resultado_encuesta[0] = 3;
				
			}
		});
		logo4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(int i=2; i<=4; i++){
					poner_logo_en_rojo(i, "rojo");
				}
				for(int i=5; i<=5; i++){
					poner_logo_en_rojo(i, "byn");
				}
				resultado_encuesta[0] = 4;
			}
		});
		logo5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				for(int i=2; i<=5; i++){
					poner_logo_en_rojo(i, "rojo");
				}		
				resultado_encuesta[0] = 5;
			}
		});

		dValoracion.show();
	}
	
	/**
	 * Repaints one logo. Numbers 2 to 5 select the matching field of this dialog; "byn" picks the
	 * black and white drawable and any other tipo picks the color one. For any other number, the
	 * button used comes from a fresh inflation of the layout that is never shown.
	 */
	private void poner_logo_en_rojo(int nLogo, String tipo){
		final LayoutInflater factory = activity.getLayoutInflater();
		final View layoutEncuesta = factory.inflate(R.layout.dialog_valoracion_sesiones, null);
		ImageButton logo = (ImageButton) layoutEncuesta.findViewById(R.id.ib_logo1);
		
		if(nLogo==2) logo = logo2;
		if(nLogo==3) logo = logo3;
		if(nLogo==4) logo = logo4;
		if(nLogo==5) logo = logo5;
		
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (tipo=="byn"){
			// setBackground only exists from API 16 (Jelly Bean), so older devices use
			// setBackgroundDrawable instead.
			if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				logo.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.logo_byn_encuesta));
			} else {
				logo.setBackground(activity.getResources().getDrawable(R.drawable.logo_byn_encuesta));
			}
		}
		else {
			if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				logo.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.logo_color_encuesta));
			} else {
				logo.setBackground(activity.getResources().getDrawable(R.drawable.logo_color_encuesta));
			}
		}

		
		if(nLogo==2) logo2 = logo;
		if(nLogo==3) logo3 = logo;
		if(nLogo==4) logo4 = logo;
		if(nLogo==5) logo5 = logo;
		
	}
}
