/*
 * Accumulates how long a session was trained, split into warm-up, main and cool-down phases, flat
 * and mountain sections, and time per heart-rate value. Each call to actualizarEstadisticas adds
 * one section's seconds. Once the total exceeds 60 s, every call writes the counters as JSON into
 * an "entrenamientos" ParseObject and queues it with saveEventually. The second constructor
 * rebuilds the counters from such an object. Date getters slice the session's date string, and
 * compareTo orders trainings by that string, newest first.
 */
package es.lorrinor.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.ParseObject;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.User;
import es.lorrinor.reproductor.Sesion;

import java.lang.reflect.Type;
import java.util.HashMap;

import net.csasistemas.lorrinor.R;

public class Entrenamiento implements Comparable {

	private static String TAG = "Entrenamiento";
	
	/**
	 * This is the total-time threshold in seconds. The Parse record is written only when
	 * tiempoTotal is strictly greater than it.
	 */
	private static int UMBRAL_TIEMPO = 60; // 60 segundos

	private Sesion sesion;

	private Descarga descarga;

	private HashMap<String, Object> estadisticas;

	// Contiene los parámetros del entrenamiento pero como Object para ser
	// persistidos en Parse.
	private ParseObject entrenamientoParse;

	private User user;

	// ESTADISTICAS
	private double tiempoTotal;
	private double tiempoCalentamiento;
	private double tiempoPrincipal;
	private double tiempoCalma;
	private double tiempoMontana;
	private double tiempoLlano;
	/**
	 * Maps the value of getRitmoCardiacoTema for a section to the seconds spent in it.
	 */
	private HashMap<Integer, Double> tiempoPorIntensidades;

	private GlobalConfig config;

	// Getters
	public HashMap<Integer, Double> getTiempoPorIntensidades() {
		return tiempoPorIntensidades;
	}

	public double getTiempoCalentamiento() {
		return tiempoCalentamiento;
	}

	public double getTiempoCalma() {
		return tiempoCalma;
	}

	public double getTiempoPrincipal() {
		return tiempoPrincipal;
	}

	public int getNivelSesion() {
		return this.sesion.getNivel();
	}

	public String getTipoSesion() {
		return this.sesion.getTipo();
	}

	public Sesion getSesion() {
		return sesion;
	}

	// Constructor
	public Entrenamiento(Sesion sesion) {
		// The counters start at zero, and the ParseObject stays null until the time threshold is
		// first passed.
		this.sesion = sesion;
		this.user = User.getInstance();
		this.config = GlobalConfig.getInstance();

		// descarga
		this.descarga = sesion.getDescargaAsociada();

		tiempoTotal = 0;
		tiempoCalentamiento = 0;
		tiempoPrincipal = 0;
		tiempoCalma = 0;
		tiempoMontana = 0;
		tiempoLlano = 0;
		tiempoPorIntensidades = new HashMap<Integer, Double>();
	}

	// Cuando se obtiene de Parse
	public Entrenamiento(ParseObject entrenamientoParse) {
		// The Descarga and Sesion are built from the stored Parse objects, so the training can be
		// read without local data for them.
		this.entrenamientoParse = entrenamientoParse;
		this.user = User.getInstance();
		// descarga y sesion - creados de forma que también se puede consultar
		// con una descarga no existente en local
		this.descarga = new Descarga(
				(ParseObject) entrenamientoParse.get("descarga"));
		this.sesion = new Sesion(
				(ParseObject) entrenamientoParse.get("sesion"), this.descarga);

		Gson gson = new Gson();
		String estadisticas = entrenamientoParse.getString("estadisticas");
		Type tipoHash = new TypeToken<HashMap<String, Object>>() {
		}.getType();

		// With Object as the target type, Gson turns every JSON number into a Double, which is why
		// the casts below are to Double. A missing key gives null, and unboxing that null throws
		// NullPointerException.
		HashMap<String, Object> r = gson.fromJson(estadisticas, tipoHash);

		// Config
		this.config = GlobalConfig.getInstance();

		// Se pasan todos los datos a las variables
		tiempoTotal = (Double) r.get("tiempoTotal");
		tiempoCalentamiento = (Double) r.get("tiempoCalentamiento");
		tiempoPrincipal = (Double) r.get("tiempoPrincipal");
		tiempoCalma = (Double) r.get("tiempoCalma");
		tiempoMontana = (Double) r.get("tiempoMontana");
		tiempoLlano = (Double) r.get("tiempoLlano");

		Type tipoHashIntensidades = new TypeToken<HashMap<Integer, Double>>() {
		}.getType();

		// The nested map comes back with String keys. It is written back to JSON and parsed with
		// an Integer-keyed type, which restores the keys that actualizarEstadisticas uses.
		String aux = gson.toJson(r.get("tiempoPorIntensidades"));
		tiempoPorIntensidades = gson.fromJson(aux, tipoHashIntensidades);

	}

	// Devuelve los valores del entrenamiento
	public String getFechaEntrenamiento() {

		return sesion.getFecha();
	}

	/**
	 * Returns characters 8 and 9 of the session date, keeping any leading zero.
	 */
	public String getDiaEntrenamiento() {

		String fecha_entrenamiento = sesion.getFecha();

		if (fecha_entrenamiento.startsWith("0"))
			return fecha_entrenamiento.substring(8, 10);
		else {
			return fecha_entrenamiento.substring(8, 10);
		}
	}

	/**
	 * Returns characters 5 and 6 of the date without a leading zero: "03" gives "3" and "11" stays
	 * "11".
	 */
	public String getMesEntrenamiento() {

		String fecha_entrenamiento = sesion.getFecha();

		if (fecha_entrenamiento.substring(5, 7).startsWith("0"))
			return fecha_entrenamiento.substring(6, 7);
		else
			return fecha_entrenamiento.substring(5, 7);
	}

	/**
	 * Maps characters 5 and 6 of the date to the localized resources mes_1 to mes_12. Any other
	 * pair is returned unchanged.
	 */
	public String getMesConLetraEntrenamiento() {
		String fecha_entrenamiento = sesion.getFecha().substring(5, 7);

		if (fecha_entrenamiento.startsWith("01")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_1);
		} else if (fecha_entrenamiento.startsWith("02")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_2);
		} else if (fecha_entrenamiento.startsWith("03")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_3);
		} else if (fecha_entrenamiento.startsWith("04")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_4);
		} else if (fecha_entrenamiento.startsWith("05")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_5);
		} else if (fecha_entrenamiento.startsWith("06")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_6);
		} else if (fecha_entrenamiento.startsWith("07")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_7);
		} else if (fecha_entrenamiento.startsWith("08")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_8);
		} else if (fecha_entrenamiento.startsWith("09")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_9);
		} else if (fecha_entrenamiento.startsWith("10")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_10);
		} else if (fecha_entrenamiento.startsWith("11")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_11);
		} else if (fecha_entrenamiento.startsWith("12")) {
			fecha_entrenamiento = config.getContext().getResources()
					.getString(R.string.mes_12);
		}

		return fecha_entrenamiento;
	}

	/**
	 * Adds one section's seconds to the total, to a phase counter chosen by the section's index
	 * and to its heart-rate bucket. Once the total passes the threshold, it also pushes the
	 * counters to Parse.
	 */
	public void actualizarEstadisticas(int numTramo, double tiempo_en_segundos) {

		Log.v(TAG, "Número de tramo - tiempo: " + String.valueOf(numTramo) + " - "
				+ String.valueOf(tiempo_en_segundos));
		// tiempo total
		tiempoTotal += tiempo_en_segundos;

		// Tipo de tramo al que corresponde
		String tipoTramo = sesion.getTipoTema(numTramo);

		int numTramos = sesion.getNumeroDeTemas();

		// Clasificando por tipo de tramo
		if (numTramo >= 4 && numTramo < numTramos - 2) {
			tiempoPrincipal += tiempo_en_segundos;

			// Only types "l" and "m" are split out. Any other type counts toward the main phase
			// alone.
			if (tipoTramo.equals("l")) {
				tiempoLlano += tiempo_en_segundos;
			}

			if (tipoTramo.equals("m")) {
				tiempoMontana += tiempo_en_segundos;
			}
		} else if (numTramo < 4) {
			tiempoCalentamiento += tiempo_en_segundos;
		} else {
			tiempoCalma += tiempo_en_segundos;
		}

		// Clasificando por nivel
		try {
			// The first time a heart-rate value appears, get() returns null and adding a double to
			// it throws NullPointerException. The catch below then stores the seconds as the first
			// value.
			tiempoPorIntensidades.put(this.sesion
					.getRitmoCardiacoTema(numTramo), tiempoPorIntensidades
					.get(this.sesion.getRitmoCardiacoTema(numTramo))
					+ tiempo_en_segundos);
		} catch (java.lang.NullPointerException e) {
			tiempoPorIntensidades.put(this.sesion
					.getRitmoCardiacoTema(numTramo), tiempo_en_segundos);
		}

		// Si se ha entrenado (tiempo total del entrenamiento) más de 1 minuto
		// se actualiza la tabla
		if (tiempoTotal > Entrenamiento.UMBRAL_TIEMPO) {
			// The ParseObject is created once. Later calls overwrite its fields and queue the same
			// object again, so one training keeps one record.
			if (entrenamientoParse == null)
				entrenamientoParse = new ParseObject("entrenamientos");

			entrenamientoParse.put("user", user.getUser());
			entrenamientoParse.put("descarga", descarga.getDescargaParse());
			entrenamientoParse.put("sesion", sesion.getSesionParse());
			entrenamientoParse.put("estadisticas", this
					.convertirAObjetoParaParse());
			// saveEventually stores the object when the network allows, and queues it locally
			// until then.
			entrenamientoParse.saveEventually();
		} else
			Log.v(TAG, "Todavía no se ha alcanzado el tiempo mínimo");

	}

	/**
	 * Serializes all counters, including the heart-rate map, into one JSON string under the same
	 * keys that the Parse constructor reads back.
	 */
	private String convertirAObjetoParaParse() {

		Log.d(TAG, "Volcando datos");

		Gson gson = new Gson();
		HashMap<String, Object> r = new HashMap<String, Object>();

		r.put("tiempoTotal", tiempoTotal);
		r.put("tiempoLlano", tiempoLlano);
		r.put("tiempoMontana", tiempoMontana);
		r.put("tiempoCalma", tiempoCalma);
		r.put("tiempoCalentamiento", tiempoCalentamiento);
		r.put("tiempoPrincipal", tiempoPrincipal);

		r.put("tiempoPorIntensidades", tiempoPorIntensidades);

		return gson.toJson(r);
	}

	/**
	 * Before any ParseObject exists, the call throws. The exception is logged to Crashlytics and a
	 * placeholder text is returned. An object that has not been saved yet can give a null id.
	 */
	public String getId() {
		String idEntrenamiento = "";
		try {
			idEntrenamiento = entrenamientoParse.getObjectId();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			idEntrenamiento = "todavía no hay id";
		}

		return idEntrenamiento;
	}

	@Override
	public int compareTo(Object other) {
		Entrenamiento o = (Entrenamiento) other;
		return o.getFechaEntrenamiento().compareTo(
				this.getFechaEntrenamiento());
	}

}
