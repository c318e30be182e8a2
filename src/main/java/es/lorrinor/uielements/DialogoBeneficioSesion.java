/*
 * Shows a non-cancelable dialog describing the benefit of a training session. Its title is the
 * session type, its description text is chosen from the type's prefix, and five fields show the
 * minutes spent at intensity levels 65, 70, 75, 80 and 85. The constructor does all the work in
 * order: set up the dialog, look up the views, fill the description, then fill the minutes, then
 * show the dialog. Its only button just dismisses it.
 */
package es.lorrinor.uielements;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Entrenamiento;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.csasistemas.lorrinor.R;

public class DialogoBeneficioSesion {
	
	private String  title;	
	private Activity activity ;
	
	private Sesion sesion;
	private Entrenamiento dEntrenamiento;
	private Sesion dSesion;
	private GlobalConfig config;
	
	Dialog dBeneficio;
	private TextView tv_min65;
	private TextView tv_min70;
	private TextView tv_min75;
	private TextView tv_min80;
	private TextView tv_min85;
	private TextView tv_descripcion;
		
	/**
	 * The session passed in is kept in both sesion and dSesion. rellena_tipo reads sesion, and the
	 * entrenamiento supplies the times used by rellena_minutos.
	 */
	public DialogoBeneficioSesion(Activity activity, Sesion sesion, Entrenamiento entrenamiento) {
		this.activity = activity;
		this.sesion = sesion;
		
		dEntrenamiento = entrenamiento;
		dSesion = sesion;
		config = GlobalConfig.getInstance();
		int[] resultado_encuesta = {5};

		dBeneficio = new Dialog(activity);
		dBeneficio.setTitle(sesion.getTipo());
		// With cancel disabled, back presses and outside taps do not close the dialog, so the
		// accept button is the only way out.
		dBeneficio.setCancelable(false);
		dBeneficio.setContentView(R.layout.dialog_descripcion_rendimiento);
		Button aceptar = (Button) dBeneficio.findViewById(R.id.bt_enviar_beneficio);

		tv_min65 = (TextView) dBeneficio.findViewById(R.id.tv_tiempo_65);
		tv_min70 = (TextView) dBeneficio.findViewById(R.id.tv_tiempo_70);
		tv_min75 = (TextView) dBeneficio.findViewById(R.id.tv_tiempo_75);
		tv_min80 = (TextView) dBeneficio.findViewById(R.id.tv_tiempo_80);
		tv_min85 = (TextView) dBeneficio.findViewById(R.id.tv_tiempo_85);
		tv_descripcion = (TextView) dBeneficio.findViewById(R.id.tv_descripcion_beneficio);

		aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				dBeneficio.dismiss();

			}
		});
		rellena_tipo();
		// If the text chosen by rellena_tipo equals the no-description string, the generic
		// description is shown instead. This check only has meaning after rellena_tipo has run.
		if(tv_descripcion.getText().equals(config.getContext().getString(R.string.sin_descripcion_beneficio_sesion))){
			tv_descripcion.setText(config.getContext().getString(R.string.desc_generica));
		}
		rellena_minutos();
		dBeneficio.show();
		
	}

	/**
	 * Picks the description by testing the session type against fixed uppercase prefixes with
	 * case-sensitive startsWith. The first match wins, and a type matching none of them, for
	 * example one in lowercase, gets the generic description.
	 */
	private void rellena_tipo() {
		if(
			sesion.getTipo().startsWith("MONTAÑA")) tv_descripcion.setText(config.getContext().getString(R.string.desc_montaña));
		else if(sesion.getTipo().startsWith("TRAINING")) tv_descripcion.setText(config.getContext().getString(R.string.desc_training_mix));
		else if(sesion.getTipo().startsWith("QUEMA")) tv_descripcion.setText(config.getContext().getString(R.string.desc_quemagrasas));
		else if(sesion.getTipo().startsWith("INTENSIVO")) tv_descripcion.setText(config.getContext().getString(R.string.desc_intensivo));
		else if(sesion.getTipo().startsWith("BAJA")) tv_descripcion.setText(config.getContext().getString(R.string.desc_baja_intensidad));
		else if(sesion.getTipo().startsWith("ALTA")) tv_descripcion.setText(config.getContext().getString(R.string.desc_alta_intensidad));
		else if(sesion.getTipo().startsWith("PROGRE")) tv_descripcion.setText(config.getContext().getString(R.string.desc_progressive));
		else if(sesion.getTipo().startsWith("RETO")) tv_descripcion.setText(config.getContext().getString(R.string.desc_reto));
		else if(sesion.getTipo().startsWith("INTERVAL")) tv_descripcion.setText(config.getContext().getString(R.string.desc_interval));
		else if(sesion.getTipo().startsWith("CIRCUI")) tv_descripcion.setText(config.getContext().getString(R.string.desc_circuitos));
		else if(sesion.getTipo().startsWith("OMN")) tv_descripcion.setText(config.getContext().getString(R.string.desc_omnium));
		else if(sesion.getTipo().startsWith("RELE")) tv_descripcion.setText(config.getContext().getString(R.string.desc_relevos));
		else if(sesion.getTipo().startsWith("CRITE")) tv_descripcion.setText(config.getContext().getString(R.string.desc_criterium));
		else if(sesion.getTipo().startsWith("FART")) tv_descripcion.setText(config.getContext().getString(R.string.desc_fartlek));
		else if(sesion.getTipo().startsWith("MADI")) tv_descripcion.setText(config.getContext().getString(R.string.desc_madison));
		else if(sesion.getTipo().startsWith("BALAN")) tv_descripcion.setText(config.getContext().getString(R.string.desc_balance));
		else if(sesion.getTipo().startsWith("SERIE")) tv_descripcion.setText(config.getContext().getString(R.string.desc_series));
		else if(sesion.getTipo().startsWith("PIRAM")) tv_descripcion.setText(config.getContext().getString(R.string.desc_piramide));
		else if(sesion.getTipo().startsWith("VARIA")) tv_descripcion.setText(config.getContext().getString(R.string.desc_variable));
		else if(sesion.getTipo().startsWith("CONTRA")) tv_descripcion.setText(config.getContext().getString(R.string.desc_contrareloj));
		else if(sesion.getTipo().startsWith("CLASIC")) tv_descripcion.setText(config.getContext().getString(R.string.desc_clasica));
		else  tv_descripcion.setText(config.getContext().getString(R.string.desc_generica));

	}

	/**
	 * Fills only the fields whose intensity key appears in the training's time map. A key with no
	 * matching field is skipped, and a field whose key is absent keeps the text it has in the
	 * layout.
	 */
	private void rellena_minutos() {

		// Claves de intensidad ordenadas de menor a mayor
		List<Integer> sortedKeys = new ArrayList(dEntrenamiento.getTiempoPorIntensidades().keySet());
		// Sorting makes the fields fill in ascending intensity order; since each key writes only
		// its own field, the final screen is the same in any order.
		Collections.sort(sortedKeys);

		Iterator iter = sortedKeys.iterator();
		
		for (Iterator<Integer> it = sortedKeys.iterator(); it.hasNext();) {
			int key = it.next();

			double tiempo = dEntrenamiento.getTiempoPorIntensidades().get(key);
			switch (key) {
			case 65:
				tv_min65.setText(segundosToMinutos(tiempo));
				break;
			case 70:
				tv_min70.setText(segundosToMinutos(tiempo));
				break;
			case 75:
				tv_min75.setText(segundosToMinutos(tiempo));
				break;
			case 80:
				tv_min80.setText(segundosToMinutos(tiempo));
				break;
			case 85:
				tv_min85.setText(segundosToMinutos(tiempo));
				break;
			default: break;
			}
		}

	}
	/**
	 * Converts seconds to whole minutes, rounded to nearest with halves going up. For example, 150
	 * seconds is 2.5, which rounds to 3 and gives "3'", and 89 seconds is about 1.48, which gives
	 * "1'".
	 */
	private String segundosToMinutos(double s) {
		int minutos =(int)Math.round(s/60);
		return Integer.toString(minutos)+"'";
	}
}
