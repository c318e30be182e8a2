package es.lorrinor.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.lorrinor.uielements.DialogoBeneficioSesion;
import es.lorrinor.utils.Entrenamiento;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.csasistemas.lorrinor.R;

/**
 * Shows one training's results: a ring of time per intensity, minutes ridden, distance, a
 * displayed adherence and per-phase times. The arrows cycle through datos' training list, wrapping
 * at both ends.
 */
public class RendimientoUsuarioFragment extends BaseFragment {

	private ViewGroup fondo_pantalla;

	private ImageView siguiente;
	private ImageView anterior;
	
	private RelativeLayout iv_grafico;
	
	private TextView tv_calentamiento;
	private TextView tv_principal;
	private TextView tv_calma;
	
	private TextView tv_txt_cont1;
	private TextView tv_txt_cont2;
	private TextView tv_cont1;
	private TextView tv_cont2;
	
	private TextView tv_centro_grafico;
	private TextView tv_unidad_distancia;
	private TextView tv_fecha_entrenamiento;
	
	public final static String TAG = "GeneraGraficoShape";
	
	private Entrenamiento entrenamiento;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout root must be a FrameLayout, or this cast throws.
		fondo_pantalla = (FrameLayout) inflater.inflate(
				R.layout.fragment_rendimiento_usuario, container,
				false);

		ajustarActionBar(getString(R.string.txt_ac_rendimiento));

		iv_grafico = (RelativeLayout) fondo_pantalla.findViewById(R.id.gr_rendimiento);
		
		// Botoneras
		anterior = (ImageView) fondo_pantalla
				.findViewById(R.id.flecha_anterior);
		siguiente = (ImageView) fondo_pantalla
				.findViewById(R.id.flecha_siguiente);
		
		tv_calentamiento = (TextView) fondo_pantalla.findViewById(R.id.tv_tiempo_calentamiento);
		tv_principal = (TextView) fondo_pantalla.findViewById(R.id.tv_tiempo_principal);
		tv_calma= (TextView) fondo_pantalla.findViewById(R.id.tv_tiempo_calma);
		
		tv_txt_cont1 = (TextView) fondo_pantalla.findViewById(R.id.tv_txt_contador_sesiones);
		tv_txt_cont2 = (TextView) fondo_pantalla.findViewById(R.id.tv_txt_contador_pedaladas);
		
		tv_cont1 = (TextView) fondo_pantalla.findViewById(R.id.tv_contador_sesiones);
		tv_cont2 = (TextView) fondo_pantalla.findViewById(R.id.tv_contador_pedaladas);
		
		tv_unidad_distancia = (TextView) fondo_pantalla.findViewById(R.id.tv_unidades_distancia);
		
		tv_centro_grafico = (TextView) fondo_pantalla.findViewById(R.id.tv_centro_gr_ArcShape);
		
		tv_fecha_entrenamiento = (TextView) fondo_pantalla.findViewById(R.id.tv_fecha_gr_entrenamiento);
		
		tv_txt_cont1.setText(faActivity.getResources().getString(R.string.contador_minutos_ini));
		tv_txt_cont2.setText(faActivity.getResources().getString(R.string.contador_pedaladas_ini));
		tv_unidad_distancia.setVisibility(View.VISIBLE);
		
		iv_grafico.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The dialog opens only when a training is shown. With none loaded, a tap does
				// nothing.
				if (entrenamiento != null)
					new DialogoBeneficioSesion(faActivity, entrenamiento.getSesion(), entrenamiento);
				
			}
		});

		// Pulsación flecha izquierda
		anterior.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leemos el array de entrenamientos y obtenemos el
				// entrenamiento
				// actual
				List<Entrenamiento> lista = datos.getListaEntrenamientos();
				// Returning early on an empty list keeps lista.get below from throwing.
				if (lista.isEmpty()) return;
				// If the current training is not in the list, indexOf gives -1. prev becomes -2
				// and wraps to the last item.
				int index = lista.indexOf(entrenamiento);

	            // Obtenemos el anterior
	            int prev = index - 1;
	            if (prev < 0) prev = lista.size() - 1;
	            entrenamiento = lista.get(prev);

	            actualiza_minutos_rodados();
	            
	            rellenarDatosEntrenamiento();

			}
		});

		// Pulsación flecha derecha (-->)
		siguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Leemos el array de entrenamientos y obtenemos el
				// entrenamiento
				// actual
				List<Entrenamiento> lista = datos.getListaEntrenamientos();
				if (lista.isEmpty()) return;
				// With indexOf at -1, next becomes 0, so this arrow jumps to the first training.
				int index = lista.indexOf(entrenamiento);

				// Obtenemos el siguiente
				int next = index + 1;
				
				// Wraps past the last training back to the first.
				if (next >= lista.size()) next = 0;

				entrenamiento = lista.get(next);
				
				actualiza_minutos_rodados();

				rellenarDatosEntrenamiento();

			}
		});
		
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			entrenamiento = datos
					.getEntrenamientoById(getArguments().getString(
							"entrenamientoId"));
		} else {
			// Obtenemos el primer entrenamiento en caso de haber
			if (datos.getListaEntrenamientos().size() > 0) {
				entrenamiento = datos.getListaEntrenamientos().get(0);
				actualiza_minutos_rodados();
							}
			else{
				entrenamiento = null;
			}
		}
		// entrenamiento may be null here, for example with no trainings. Both calls below handle
		// null: the first skips its work, the second draws the empty grey ring.
		actualiza_minutos_rodados();
		rellenarDatosEntrenamiento();

		return fondo_pantalla;
	}

	private float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}
	
	private void actualiza_minutos_rodados() {
		double tiempo_total_rodado = 0;
		double distancia_total_rodada = 0;
		double contador_total_pedaladas = 0;
		double distancia_tramo;
		double pedaladas;
		double velocidad_por_pedalada;
		
		double duracion_sesion = 0;
		
		// Reetiramos los datos del entrenamiento
		if (entrenamiento != null) {
			
			List<Integer> listKeys = new ArrayList<Integer>(entrenamiento.getTiempoPorIntensidades()
					.keySet());
			Collections.sort(listKeys);
			Iterator<Integer> iter = listKeys.iterator();
			while (iter.hasNext()) {
				int key = iter.next();
				tiempo_total_rodado = tiempo_total_rodado + entrenamiento.getTiempoPorIntensidades().get(key);
			}
			
			for(int i=0; i<entrenamiento.getSesion().getNumeroDeTemas();i++) {
				duracion_sesion = duracion_sesion + entrenamiento.getSesion().tiempoPorTramo(i);
				// Contador de pedaladas de toda la sesión planificada
				contador_total_pedaladas = contador_total_pedaladas + Math.round(entrenamiento.getSesion().tiempoPorTramo(i)/60)*entrenamiento.getSesion().bpmPorTramo(i);
			}
			
			Log.d(TAG, "Sesion : "+Double.toString(duracion_sesion)+" Entrenamiento: "+Double.toString(tiempo_total_rodado));
			Log.d("PEDALADAS SESION:", Double.toString(contador_total_pedaladas));
			
			//Si se ha hecho más del 85% del entrenamiento sumamos los metros y los tiempos del entrenamiento sobre INTENSIDADES
			if(tiempo_total_rodado > duracion_sesion*0.85) {
				// Above 85% of the planned duration, distance comes from the planned segments
				// instead of the recorded times. For a 3600 s session the threshold is 3060 s.
				// Each segment gives rounded minutes × bpmPorTramo × config distance in metres.
				// For example, 5 min × 80 × 7 m = 2800 m, which adds 2.8 km.
				for(int i=0; i<entrenamiento.getSesion().getNumeroDeTemas();i++) {
					// Cálculo de tiempos por tramo en el caso de superar el 85% de la sesión en los registros realizados
					distancia_tramo = Math.round((entrenamiento.getSesion().tiempoPorTramo(i)/60.0));
					Log.d(TAG, "Tiempo "+i+": "+Double.toString(distancia_tramo));
					// Cálculo de pedaladas por tramo
					distancia_tramo = distancia_tramo*entrenamiento.getSesion().bpmPorTramo(i);
					Log.d(TAG, "Pedaladas "+i+": "+Double.toString(distancia_tramo));
					// Cálculo de distancia por pedalada para cada pedalada por tramo
					distancia_tramo = distancia_tramo*config.getDistanciaTramo(entrenamiento.getSesion().getTipoTema(i),entrenamiento.getSesion().getRitmoCardiacoTema(i));
					Log.d(TAG, "Metros "+i+": "+Double.toString(distancia_tramo));
					// Cálculo de kilómetros totales rodados en la sesión
					distancia_total_rodada = distancia_total_rodada + distancia_tramo/1000;
					Log.d(TAG, "km "+i+": "+Double.toString(distancia_tramo));
				}	
			}
			else { //Si el entrenamiento rodado no llega al 85% de la sesion, se hacen las operaciones sobre los TIEMPOS POR INTENSIDAD DEL REGISTRO DEL ENTRENAMIENTO,
				//Obteniendo el Ritmo cardiaco y las pedaladas por cada tiempo de intensidades recorrido
				double bpm_60 = 0;
				double bpm_65 = 0;
				double bpm_70 = 0;
				double bpm_75 = 0;
				double bpm_80 = 0;
				double bpm_85 = 0;
				double bpm_90 = 0;
				
				// Sacamos la distancia en cada intensidad
				double distancia_65 = 0;
				double distancia_70 = 0;
				double distancia_75 = 0;
				double distancia_80 = 0;
				double distancia_85 = 0;
				int cont_bpm_60 = 0;
				int cont_bpm_65 = 0;
				int cont_bpm_70 = 0;
				int cont_bpm_75 = 0;
				int cont_bpm_80 = 0;
				int cont_bpm_85 = 0;
				int cont_bpm_90 = 0;
				
				// Primero buscamos las cantidades de pedaladas por cada intensidad
				for(int i=0; i<entrenamiento.getSesion().getNumeroDeTemas();i++) {
					// Segments are grouped by their heart-rate value. Only 65 to 85 collect a
					// distance. Segments with any other value add nothing and are only logged.
					if(entrenamiento.getSesion().getRitmoCardiacoTema(i)==60) {
						cont_bpm_60 = cont_bpm_60+1;
						bpm_60 = bpm_60 + entrenamiento.getSesion().bpmPorTramo(i);
						
					}else if(entrenamiento.getSesion().getRitmoCardiacoTema(i)==65) {
						cont_bpm_65 = cont_bpm_65+1;
						bpm_65 = bpm_65 + entrenamiento.getSesion().bpmPorTramo(i);
						distancia_65 = distancia_65 + config.getDistanciaTramo(entrenamiento.getSesion().getTipoTema(i),entrenamiento.getSesion().getRitmoCardiacoTema(i));
						
					}else if(entrenamiento.getSesion().getRitmoCardiacoTema(i)==70) {
						cont_bpm_70 = cont_bpm_70+1;
						bpm_70 = bpm_70 + entrenamiento.getSesion().bpmPorTramo(i);
						distancia_70 = distancia_70 + config.getDistanciaTramo(entrenamiento.getSesion().getTipoTema(i),entrenamiento.getSesion().getRitmoCardiacoTema(i));
						
					}else if(entrenamiento.getSesion().getRitmoCardiacoTema(i)==75) {
						cont_bpm_75 = cont_bpm_75+1;
						bpm_75 = bpm_75 + entrenamiento.getSesion().bpmPorTramo(i);
						distancia_75 = distancia_75 + config.getDistanciaTramo(entrenamiento.getSesion().getTipoTema(i),entrenamiento.getSesion().getRitmoCardiacoTema(i));
						
					}else if(entrenamiento.getSesion().getRitmoCardiacoTema(i)==80) {
						cont_bpm_80 = cont_bpm_80+1;
						bpm_80 = bpm_80 + entrenamiento.getSesion().bpmPorTramo(i);
						distancia_80 = distancia_80 + config.getDistanciaTramo(entrenamiento.getSesion().getTipoTema(i),entrenamiento.getSesion().getRitmoCardiacoTema(i));
						
					}else if(entrenamiento.getSesion().getRitmoCardiacoTema(i)==85) {
						cont_bpm_85 = cont_bpm_85+1;
						bpm_85 = bpm_85 + entrenamiento.getSesion().bpmPorTramo(i);
						distancia_85 = distancia_85 + config.getDistanciaTramo(entrenamiento.getSesion().getTipoTema(i),entrenamiento.getSesion().getRitmoCardiacoTema(i));
						
					}else if(entrenamiento.getSesion().getRitmoCardiacoTema(i)==90) {
						cont_bpm_90 = cont_bpm_90+1;
						bpm_90 = bpm_90 + entrenamiento.getSesion().bpmPorTramo(i);
					}
					Log.d("DISTANCIA", "Tramo "+i+": "+config.getDistanciaTramo(entrenamiento.getSesion().getTipoTema(i),entrenamiento.getSesion().getRitmoCardiacoTema(i)));
				}		
				
				// Math.max(cont, 1) avoids dividing by zero, so an intensity with no segments
				// averages to 0. For example, two segments at 70 with 80 and 90 give 85.
				bpm_60 = bpm_60/Math.max(cont_bpm_60, 1);
				bpm_65 = bpm_65/Math.max(cont_bpm_65, 1);
				bpm_70 = bpm_70/Math.max(cont_bpm_70, 1);
				bpm_75 = bpm_75/Math.max(cont_bpm_75, 1);
				bpm_80 = bpm_80/Math.max(cont_bpm_80, 1);
				bpm_85 = bpm_85/Math.max(cont_bpm_85, 1);
				bpm_90 = bpm_90/Math.max(cont_bpm_90, 1);
				
				
				// Hacemos la distancia media en cada intensidad (0 si la sesión no tiene tramos en ella)
				distancia_65 = distancia_65/Math.max(cont_bpm_65, 1);
				distancia_70 = distancia_70/Math.max(cont_bpm_70, 1);
				distancia_75 = distancia_75/Math.max(cont_bpm_75, 1);
				distancia_80 = distancia_80/Math.max(cont_bpm_80, 1);
				distancia_85 = distancia_85/Math.max(cont_bpm_85, 1);
				
				//Obtenemos el elemento del tiempo por intensidades de la sesion
				listKeys = new ArrayList<Integer>(entrenamiento.getTiempoPorIntensidades().keySet());
				Collections.sort(listKeys);
				iter = listKeys.iterator();
				// Una vez tenemos las pedaladas podemos sacar la cantidad de pedaladas por intensidad
				while (iter.hasNext()) {
					int key = iter.next();
					
					// Cálculo de tiempos por intensidades en el caso de no superar el 85% de la sesión en los registros
					distancia_tramo = Math.round((entrenamiento.getTiempoPorIntensidades().get(key)/60));
					Log.d(TAG, "Tiempo "+key+": "+Double.toString(distancia_tramo));

					//Elegimos cada caso del tiempo en una intensidad y seleccionamos su Ritmo cardiaco y distancia por pedalada
			    	switch(key) {
		        	case 60: {
		        		pedaladas = bpm_60;
		        		velocidad_por_pedalada = distancia_65;
			        	break;}
			        case 65: {
			        	pedaladas = bpm_65;
			        	velocidad_por_pedalada = distancia_65;
			        	break;}
			        case 70: {
			        	pedaladas = bpm_70;
			        	velocidad_por_pedalada = distancia_70;
			        	break;}
			        case 75: {
			        	pedaladas = bpm_75;
			        	velocidad_por_pedalada = distancia_75;
			        	break;}
			        case 80: {
			        	pedaladas = bpm_80;
			        	velocidad_por_pedalada = distancia_80;
			        	break;}
			        case 85: {
			        	pedaladas = bpm_85;
			        	velocidad_por_pedalada = distancia_85;
			        	break;}
			        case 90: {
			        	pedaladas = bpm_90;
			        	velocidad_por_pedalada = distancia_85;
			        	break;}
			        // Any key outside 60 to 90 falls back to fixed values of 100 pedals and 7 per
			        // pedal, not session data.
			        default: 
			        {
			        	pedaladas = 100; // numero medio de pedaladas
			        	velocidad_por_pedalada = 7; // Velocidad media en la sesión
			        }
			    }
				
				// Cálculo de pedaladas por intensidad
				distancia_tramo = distancia_tramo * pedaladas ;
				Log.d(TAG, "Pedaladas "+key+": "+Double.toString(distancia_tramo));
   			 	
				// Cálculo de distancia por pedalada por intensidad
				distancia_tramo = distancia_tramo * velocidad_por_pedalada;
			    Log.d(TAG, "Distancia metros "+key+": "+Double.toString(distancia_tramo));
	
			    // Cálculo de kilómetros totales rodados por intensidad
			    distancia_total_rodada  = distancia_total_rodada + distancia_tramo/1000;
			    Log.d(TAG, "Distancia km "+key+": "+Double.toString(distancia_tramo));
				
			}
			}
		
			//Falta agregar datos totales sobre pedaladas
			
			DecimalFormat f = new DecimalFormat("###.00");
			Log.d(TAG, "DISTANCIA RODADA: "+Double.toString(distancia_total_rodada));
			// The minutes counter always shows the recorded time, whichever branch computed the
			// distance.
			tv_cont1.setText(segundosToMinutos(tiempo_total_rodado));
			// Añadimos un 0 antes de la coma si la distancia es menor de 1
			if (distancia_total_rodada <1) {
				tv_cont2.setText("0"+f.format(distancia_total_rodada));
			}
			else {
				tv_cont2.setText(f.format(distancia_total_rodada));
			}
			
		}
		
	}

	private void genera_arco() {
		
		// Datos de la pantalla
		Display display = faActivity.getWindowManager().getDefaultDisplay();
		double width = display.getWidth();
		// The ring's intrinsic width and height are two-thirds of the display width. For example,
		// a 1080 px display gives 720 px.
		int radio_ext = (int) (width/1.5);
				
		List<Integer> listKeys = new ArrayList<Integer>(entrenamiento.getTiempoPorIntensidades()
				.keySet());
		
		Drawable[] drawable = new Drawable[listKeys.size()];

		// Keys are sorted so slices run in ascending intensity order. Each slice starts where the
		// previous one ended, and drawable[i] follows the same order.
		Collections.sort(listKeys);
		Iterator<Integer> iter = listKeys.iterator();
		double total_ar = 0;
		while (iter.hasNext()) {
			int key = iter.next();
			total_ar = total_ar + entrenamiento.getTiempoPorIntensidades().get(key);
		}
		
		iter = listKeys.iterator();
				
		int sweep_angle;
		int start_angle;
		int i = 0;
		start_angle = 0;
		
		while (iter.hasNext()) {
			int intensidad = iter.next();
			double tiempo_por_intensidad = entrenamiento.getTiempoPorIntensidades().get(intensidad);
			// Each sweep is rounded on its own, so the slices may not add up to 360. Seven equal
			// times give 51° each, 357° in total, leaving a 3° gap. If every time is 0, total_ar
			// is 0, the division yields NaN, and Math.round(NaN) is 0. Every slice then has zero
			// sweep.
			sweep_angle = (int) (Math.round(tiempo_por_intensidad * 360 / total_ar)) ;
			
			drawable[i] = new ShapeDrawable(new ArcShape(start_angle, sweep_angle));
			ShapeDrawable shapeDrawable = ((ShapeDrawable) drawable[i]);
			shapeDrawable.setIntrinsicHeight(radio_ext);
			shapeDrawable.setIntrinsicWidth(radio_ext);
			
			// Ponemos un color en función de la intensidad.
			int color;
			// 50 and 55 share one colour. Any intensity not listed is drawn grey.
			switch (intensidad) {
				case 50:
				case 55:
					color = faActivity.getResources().getColor(R.color.rosa_50);
					break;
				case 60:
					color = faActivity.getResources().getColor(R.color.rosa_60);
					break;
				case 65:
					color = faActivity.getResources().getColor(R.color.naranja_65);
					break;
				case 70:
					color = faActivity.getResources().getColor(R.color.verde_70);
					break;
				case 75:
					color = faActivity.getResources().getColor(R.color.azul_75);
					break;
				case 80:
					color = faActivity.getResources().getColor(R.color.marron_80);
					break;
				case 85:
					color = faActivity.getResources().getColor(R.color.rojo_85);
					break;
				case 90:
					color = faActivity.getResources().getColor(R.color.negro_90);
					break;
				default:
					color = faActivity.getResources().getColor(R.color.Gray);
					break;
			}
			
			shapeDrawable.getPaint().setColor(color);
			
			start_angle = start_angle + sweep_angle;
			
			i++;
						
			
		}
		
		LayerDrawable layerDrawable = new LayerDrawable(drawable);
		iv_grafico.setBackground(layerDrawable);
		
	}
	
	/**
	 * Rounds to the nearest whole minute, half up. For example, 89 s gives "1'" and 90 s gives
	 * "2'".
	 */
	private String segundosToMinutos(double segundos){
		int minutos;
		
		minutos = (int) Math.round(segundos/60);
		
		return Integer.toString(minutos)+"'";
		
	}
	
	private void rellenarDatosEntrenamiento() {
		
		// With no training, the date line shows the "not available" text, the centre shows 0% and
		// the ring is a full grey circle.
		if (entrenamiento == null) {
			// Montamos fecha entrenamiento
			tv_fecha_entrenamiento.setText(faActivity
					.getResources().getString(R.string.sesion_no_disponible));
			
			// Adherencia
			tv_centro_grafico.setText("0%");
							
			// Gráfica
			genera_arco_vacio();
		}
		else {
			//Montamos fecha entrenamiento
			tv_fecha_entrenamiento.setText(entrenamiento.getTipoSesion() + " "
					+ entrenamiento.getDiaEntrenamiento() + " - "
					+ entrenamiento.getMesConLetraEntrenamiento());
			
			//Adherencia
			Random r = new Random();
			// Default range for levels other than 1 to 5. nextInt excludes High, so this gives 70
			// to 72.
			int Low = 70;
			int High = 73;
			
			// Depende del nivel de la sesión la adherencia tendrá unos u otros valores entre el 70 y el 84%
			
			if (entrenamiento.getNivelSesion() == 1){
				// Nivel bajo (adherencia entre 74 y 75 %) 
				Low = 74;
				High = 76;
			}
			else if (entrenamiento.getNivelSesion() == 2){
				// Nivel medio bajo (adherencia del 76 %) 
				Low = 76;
				High = 77;
			}
			else if (entrenamiento.getNivelSesion() == 3){
				// Nivel medio (adherencia entre 77 y 78 %)
				Low = 77;
				High = 79;
			}
			else if (entrenamiento.getNivelSesion() == 4){
				// Nivel medio alto (adherencia entre 79 y 80 %)
				Low = 79;
				High = 81;
			}
			else if (entrenamiento.getNivelSesion() == 5){
				//Nivel alto (adherencia entre 81 y 84%)
				Low = 81;
				High = 85;	
			}
	         
				
			// nextInt(High - Low) yields Low to High - 1. For example, level 5 gives 81 to 84.
			// Every range keeps High - Low at 1 or more, which nextInt requires. A new value is
			// drawn on each call, so revisiting the same training can show a different figure.
			int adherencia = r.nextInt(High-Low) + Low;
						
			tv_centro_grafico.setText(Integer.toString(adherencia) + "%");
							
			// Gráfica
			genera_arco();
			
			// Actualizamos tiempo realizado en cada fase del entrenamiento
			tv_calentamiento.setText(segundosToMinutos(entrenamiento.getTiempoCalentamiento()));
			tv_principal.setText(segundosToMinutos(entrenamiento.getTiempoPrincipal()));
			tv_calma.setText(segundosToMinutos(entrenamiento.getTiempoCalma()));
	
		}
		
	}
	
	private void genera_arco_vacio(){
		// Datos de la pantalla
		Display display = faActivity.getWindowManager().getDefaultDisplay();
		double width = display.getWidth();
		int radio_ext = (int) (width/1.5);
		
		// Construimos arco
		Drawable[] drawable = new Drawable[1];
		// A single 360° arc starting at 0 fills the whole ring, so the empty state matches the
		// size of the real chart.
		drawable[0] = new ShapeDrawable(new ArcShape(0, 360));
		ShapeDrawable shapeDrawable = ((ShapeDrawable) drawable[0]);
		shapeDrawable.setIntrinsicHeight(radio_ext);
		shapeDrawable.setIntrinsicWidth(radio_ext);
		
		shapeDrawable.getPaint().setColor(faActivity.getResources().getColor(R.color.Gray));
		
		LayerDrawable layerDrawable = new LayerDrawable(drawable);
		iv_grafico.setBackground(layerDrawable);
	}
}
