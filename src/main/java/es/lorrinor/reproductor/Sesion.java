/*
 * Wraps a workout session stored as a Parse object and derives from it everything the player
 * needs: the list of segments ("tramos"), the purchase status on the server, and the state of the
 * session's audio files on local storage. getEstadoServidor and getDescargaAsociada compute
 * purchase status lazily through actualizarEstados, which asks the current activity for the
 * matching purchase and download. Only that method sets compraAsociada, so descontarDeBono and
 * crearDescargaAsociada must run after a paid session's status has been computed. Audio is
 * downloaded to a "_"-prefixed temporary file and renamed to a "."-prefixed final file. Downloads
 * and votes are written back to Parse asynchronously.
 */
package es.lorrinor.reproductor;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import es.lorrinor.Miniaturas.Pinta_mini_con_puntos;
import es.lorrinor.Miniaturas.Pinta_miniatura_reproductor;
import es.lorrinor.app.Aplicacion;
import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.User;
import es.lorrinor.historia.Historia;
import es.lorrinor.historia.HitosHelper;
import es.lorrinor.utils.Compra;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Descarga;
import es.lorrinor.utils.Miniaturas;
import es.lorrinor.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import net.csasistemas.lorrinor.R;

/**
 * On deserialization the transient fields are not re-initialised, so sesionParse, datos and config
 * come back null and miniaturaGenerada comes back false.
 */
public class Sesion implements Comparable, Serializable {

	private static final String CAMPO_DESCARGADA = "descargada";
	/**
	 * Set and read only through the accessors below; nothing in this class computes it.
	 */
	private int fileSize;

	/**
	 * Cache flag for getMiniaturaUri; once true, the stored Uri is returned without rewriting the
	 * PNG.
	 */
	private transient boolean miniaturaGenerada;
	private boolean demoReproducida = false;
	private transient Uri miniaturaUri;
	private boolean estadoDescarga;
	private transient ParseObject sesionParse;
	/**
	 * One string map per segment with keys "rc", "tipo", "duracion" and "bpm"; entry 0 also holds
	 * "sesion". Stays null until cargaTramosSesion fills it.
	 */
	private HashMap<String, String> vectorTramos[];

	private transient Datos datos = Datos.getInstance();

	private static final String TAG = "claseSesion";

	/**
	 * Values 0–2 describe the purchase status returned by getEstadoServidor; values 3–5 describe
	 * the local file state returned by getEstadoArchivo.
	 */
	public static final int NO_COMPRADA = 0;
	public static final int COMPRADA_BONO = 1;
	public static final int COMPRADA = 2;
	public static final int NO_DESCARGADA = 3;
	public static final int DESCARGANDO = 4;
	public static final int DESCARGADA = 5;
	public static final int REPRODUCIBLE = 6;

	/**
	 * Cached purchase status; it is valid only while estadoServidorActualizado is true.
	 */
	private int estadoServidor;
	private boolean estadoServidorActualizado;
	private transient GlobalConfig config = GlobalConfig.getInstance();

	// RELACIONES ASOCIADAS Y COMPRAS, SOLO SE SERVIRAN FORZANDO REFRESCO!
	private transient Descarga descargaAsociada;
	private transient Compra compraAsociada;

	/**
	 * fetchIfNeeded may block on the network. The status starts as NO_COMPRADA and not updated, so
	 * the first getter call triggers actualizarEstados.
	 */
	public Sesion(ParseObject sesionParse, Descarga descarga) {
		super();
		
		//Fetch; si falla, se queda con el objeto recibido
		this.sesionParse = sesionParse;
		try {
			this.sesionParse = sesionParse.fetchIfNeeded();
		} catch (ParseException e) {
			Crashlytics.logException(e);
		}

		descargaAsociada = descarga;
		estadoServidor = NO_COMPRADA;
		estadoServidorActualizado = false;
	}

	/**
	 * Same as the constructor above, but descargaAsociada stays null until actualizarEstados finds
	 * a download.
	 */
	public Sesion(ParseObject sesionParse) {
		super();
		
		this.sesionParse = sesionParse;
		try {
			this.sesionParse = sesionParse.fetchIfNeeded();
		} catch (ParseException e) {
			Crashlytics.logException(e);
		}

		estadoServidor = NO_COMPRADA;
		estadoServidorActualizado = false;
	}

	/**
	 * Passing false forces the next getEstadoServidor or getDescargaAsociada call to query
	 * purchases and downloads again.
	 */
	public void setEstadoServidorActualizado(boolean estadoServidorActualizado) {
		this.estadoServidorActualizado = estadoServidorActualizado;
	}

	public Sesion() {
		this(18);
	}

	/**
	 * No Parse object is attached here. The array is preallocated with null slots, so
	 * getVectorTramos never loads from Parse, and each slot must be filled with creaHashMap before
	 * the per-segment getters read it.
	 */
	public Sesion(int numeroDeTramos) {
		vectorTramos = (HashMap<String, String>[]) new HashMap[numeroDeTramos];
	}

	public String getTipo() {
		return sesionParse.getString("tipo");
	}

	public String getFecha() {
		// The date is stored in Parse as a number, and Utils turns it into the display string.
		return Utils.getFechaFromNumber((Integer) sesionParse.getNumber("fecha"));
	}

	public String getHtml() {
		return sesionParse.getString("html");
	}

	public int getNivel() {
		return sesionParse.getInt("nivel");
	}

	public View miniaturaReproductorPuntos(Context contexto) {
		return new Pinta_mini_con_puntos(contexto, this);
	}

	public View miniaturaReproductor(Context contexto) {
		return new Pinta_miniatura_reproductor(contexto, this);
	}

	public int getEstadoServidor() {
		if (!estadoServidorActualizado) {
			actualizarEstados();
		}

		return estadoServidor;
	}

	/**
	 * Free sessions are marked COMPRADA and only need a download lookup. Paid sessions start as
	 * NO_COMPRADA and are upgraded according to the purchase and download found for the current
	 * user.
	 */
	public void actualizarEstados() {
		if (isGratuita()) {
			Log.d(TAG, "sesión " + getId() + " es gratuita");

			estadoServidor = COMPRADA;
			// Obtenemos su descarga correspondiente, de haberla
			try {
				// If this lookup throws a NullPointerException, the flag stays false, so the next
				// getter call retries it.
				descargaAsociada = GlobalConfig.getInstance().getActivity()
						.encontrarDescargaGratuita(this, User.getInstance());
				estadoServidorActualizado = true;
			} catch (NullPointerException ex) {
				Log.w(TAG, "Null pointer exception???");
				estadoServidorActualizado = false;
			}
			return;
		}

		// Por defecto
		Log.d(TAG, "sesión " + getId() + " es de pago");
		estadoServidor = NO_COMPRADA;

		// Comprobamos si existe alguna compra de esta sesión
		compraAsociada = GlobalConfig
				.getInstance()
				.getActivity()
				.encontrarCompra(this, User.getInstance());

		if (compraAsociada != null) {
			Log.d(TAG, "Compra asociada: " + compraAsociada.getId());
			Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "Compra asociada: " + compraAsociada.getId());
			estadoServidor = COMPRADA;
			// A voucher purchase starts as COMPRADA_BONO. An existing download below overrides it
			// to COMPRADA. Example: a voucher with a download gives COMPRADA, and a voucher
			// without one stays COMPRADA_BONO.
			if (compraAsociada.isBono()) {
				estadoServidor = COMPRADA_BONO;
			}

			descargaAsociada = GlobalConfig.getInstance().getActivity()
					.encontrarDescarga(this, User.getInstance(), compraAsociada);

			// Si llegamos a este punto sin descarga y la compra era de sesión única, se consume
			if (descargaAsociada == null
					&& compraAsociada.getIdProducto().equals("sesion_unica")) {
				// A single-session purchase with no download is consumed, and the session reverts
				// to NO_COMPRADA.
				compraAsociada.consumir();
				estadoServidor = NO_COMPRADA;
			} else if (descargaAsociada != null) {
				estadoServidor = COMPRADA;
			}
		} else {
			Log.d(TAG, "Compra asociada: SIN COMPRAR");
			Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "Compra asociada: SIN COMPRAR");
		}

		// Set even when no purchase was found, so the result is reused until
		// setEstadoServidorActualizado(false) is called.
		estadoServidorActualizado = true;
	}

	/**
	 * Returns false when there is no Parse object or its data is not fetched. It also returns
	 * false when "gratuita" is missing, because unboxing the null throws a NullPointerException
	 * that is swallowed.
	 */
	public boolean isGratuita() {
		// Si el objeto de parse es nulo
		if (sesionParse == null) {
			return false;
		}

		boolean gratuita = false;

		// Si no hay campo gratuita
		try {
			if (sesionParse.isDataAvailable()) {
				gratuita = ((Boolean) sesionParse.get("gratuita"))
						.booleanValue();
			}
		} catch (NullPointerException ex) {
		}

		return gratuita;
	}

	public int getNumeroDeTemas() {
		// Loads the segments first if needed, so the count equals the size of the "tramos" list.
		return getVectorTramos().length;
	}

	public HashMap<String, String>[] getVectorTramos() {

		if (vectorTramos == null) {
			cargaTramosSesion();
		}

		return vectorTramos;
	}

	/**
	 * Each element of "tramos" is a map holding bpm, rc, tipo, duracion and, on the first element,
	 * sesion. Numbers go through compruebaSiEsInt, and a missing bpm becomes 100.0. Example:
	 * {bpm:120, rc:"140", duracion:300} is stored as bpm "120.0", rc "140", duracion "300.0". On
	 * ParseException vectorTramos stays null, so the next getVectorTramos call tries again.
	 */
	public void cargaTramosSesion() {

		try {
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> datos = (List<HashMap<String, Object>>) sesionParse
					.fetchIfNeeded().get("tramos");
			vectorTramos = (HashMap<String, String>[]) new HashMap[datos.size()];

			// datos.size() nos da el numero de temas que tiene la sesion
			for (int i = 0; i < datos.size(); i++) {
				HashMap<String, Object> temporal = datos
						.get(i);
				Double ritmo = temporal.get("bpm") == null ? null : compruebaSiEsInt(temporal.get("bpm"));
				if (ritmo != null)
				{
					creaHashMap(ritmo, (String) temporal.get("rc"), (String) temporal.get("tipo"), compruebaSiEsInt(temporal.get("duracion")), i);
				}
				else
				{
					creaHashMap(100.0, (String) temporal.get("rc"), (String) temporal.get("tipo"), compruebaSiEsInt(temporal.get("duracion")), i);
				}
				// Only the first segment carries the session name that nombreSesion reads.
				if (i == 0) {
					vectorTramos[i].put("sesion",
							(String) temporal.get("sesion"));
				}
			}
		} catch (ParseException e) {
			Crashlytics.logException(e);
		}
	}

	/**
	 * Overwrites the slot for numeroTramo. Numbers are stored with Double.toString, so the getters
	 * below parse them back with Double.parseDouble.
	 */
	public void creaHashMap(Double ritmo, String ritmoCardiaco, String tipoTramo,
			double duracionTramo, int numeroTramo) {
		vectorTramos[numeroTramo] = new HashMap<String, String>();
		vectorTramos[numeroTramo].put("rc", ritmoCardiaco);
		vectorTramos[numeroTramo].put("tipo", tipoTramo);
		vectorTramos[numeroTramo].put("duracion",
				Double.toString(duracionTramo));
		vectorTramos[numeroTramo].put("bpm", Double.toString(ritmo));
	}

	/**
	 * Parse numbers can arrive as Integer or Double, and both are turned into a double; null
	 * becomes 0.0. Example: Integer 45 gives 45.0.
	 */
	public double compruebaSiEsInt(Object valor) {
		if (valor == null) {
			return 0.0;
		} else if (valor instanceof Integer) {
			return (Integer) valor / 1.0;
		} else {
			return (Double) valor;
		}
	}

	public int getRitmoCardiacoTema(int numeroDeTema) {
		// "rc" must hold an integer string such as "140", because it is parsed with
		// Integer.parseInt rather than as a double.
		return Integer.parseInt(getVectorTramos()[numeroDeTema].get("rc"));
	}

	public String getTipoTema(int numeroDeTema) {
		return getVectorTramos()[numeroDeTema].get("tipo");
	}

	public double tiempoPorTramo(int tramo) {
		return Double.parseDouble(getVectorTramos()[tramo].get("duracion"));
	}

	public Double bpmPorTramo(int tramo) {
		return Double.parseDouble(getVectorTramos()[tramo].get("bpm"));
	}

	// Calcula el tiempo hasta el inicio del tramo indicado
	public double tiempoHastaInicioTramoConNumero(int numeroTramo) {
		// Sums the durations of the segments before numeroTramo. Example: with durations 300, 600
		// and 120, segment 2 starts at 900 and segment 0 starts at 0.
		double tiempoHastaInicio = 0;
		if (numeroTramo > 0) {
			for (int j = 0; j < numeroTramo; j++) {
				tiempoHastaInicio += Double.parseDouble(getVectorTramos()[j]
						.get("duracion"));
			}
		}
		return tiempoHastaInicio;
	}

	// Devuelve el nombre de la sesion en un string
	public String nombreSesion() {
		return getVectorTramos()[0].get("sesion");

	}

	// Devuelve la duración total de la sesión en un string
	public String duracionTotal() {
		// Adds every segment's duration; the same example totals 1020, returned as "1020.0".
		int j = getVectorTramos().length;
		double tiempohastafinal = 0;
		for (int i = 0; i < j; i++) {
			tiempohastafinal = tiempohastafinal
					+ Double.parseDouble(getVectorTramos()[i].get("duracion"));
		}
		return Double.toString(tiempohastafinal);
	}

	public String getMesConLetraEntrenamiento() {
		// Characters 5–7 of the formatted date are taken as the two-digit month. "01" to "12" map
		// to localized month names, and any other value is returned as those two characters
		// unchanged.
		String fecha_entrenamiento = getFecha().substring(5, 7);
		if (fecha_entrenamiento.startsWith("01")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_1);
		}

		else if (fecha_entrenamiento.startsWith("02")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_2);
		}

		else if (fecha_entrenamiento.startsWith("03")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_3);
		}

		else if (fecha_entrenamiento.startsWith("04")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_4);
		}

		else if (fecha_entrenamiento.startsWith("05")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_5);
		}

		else if (fecha_entrenamiento.startsWith("06")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_6);
		}

		else if (fecha_entrenamiento.startsWith("07")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_7);
		}

		else if (fecha_entrenamiento.startsWith("08")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_8);
		}

		else if (fecha_entrenamiento.startsWith("09")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_9);
		}

		else if (fecha_entrenamiento.startsWith("10")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_10);
		}

		else if (fecha_entrenamiento.startsWith("11")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_11);
		}

		else if (fecha_entrenamiento.startsWith("12")) {
			fecha_entrenamiento = this.config.getContext().getResources()
					.getString(R.string.mes_12);
		}
		return fecha_entrenamiento;
	}

	// Devuelve el audio url
	public String getAudioUrl() {
		// Unlike the demo URL below, this reads the field without fetching, so it relies on the
		// object already holding data.
		return sesionParse.getString("urlAudioNueva");
	}

	// Devuelve audio demo url
	public String getAudioDemoUrl() {
		String urlDemo = null;
		try {
			// Fetches first and returns null if the fetch fails.
			urlDemo = sesionParse.fetchIfNeeded().getString("urlDemo");
		} catch (ParseException e) {
			Log.e(TAG, "No se pudo obtener la demo de la sesión", e);
		}

		return urlDemo;
	}

	public boolean terminarDescarga() {
		File archivoTemporal = new File(getAudioTemporal());

		File archivoDefinitivo = new File(getAudioFinal());
		Log.d(TAG, "Desgarga terminada");
		// The download record is marked as downloaded only if the rename succeeds.
		// descargaAsociada must already be set at this point.
		boolean terminada = archivoTemporal.renameTo(archivoDefinitivo);
		if (terminada)
			descargaAsociada.setDescargada(true);
		return terminada;
	}

	public boolean terminarDescargaDemo() {
		File archivoTemporal = new File(getAudioDemoTemporal());

		File archivoDefinitivo = new File(getAudioDemoFinal());
		Log.d(TAG, "Desgarga DEMO terminada");
		// The demo has no download record, so only the rename result is returned.
		return archivoTemporal.renameTo(archivoDefinitivo);
	}

	public boolean getDemoReproducida() {
		return this.demoReproducida;
	}

	public void setDemoReproducida(boolean valor) {
		this.demoReproducida = valor;
	}

	/**
	 * All files live in the app's external downloads directory: "_<id>.mp3" while downloading,
	 * ".<id>.mp3" when finished, and the same pattern with a demo suffix for the demo.
	 */
	public String getAudioTemporal() {
		return Aplicacion.getInstance()
				.getAppContext()
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ "/_"
				+ getId() + ".mp3";
	}

	public String getAudioFinal() {
		return Aplicacion.getInstance()
				.getAppContext()
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ "/."
				+ getId() + ".mp3";
	}

	public String getAudioDemoTemporal() {
		return Aplicacion.getInstance()
				.getAppContext()
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ "/_" + getId() + "_demo_.mp3";
	}

	public String getAudioDemoFinal() {
		return Aplicacion.getInstance()
				.getAppContext()
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ "/."
				+ getId() + "_demo.mp3";
	}

	public String getId() {
		return sesionParse.getObjectId();
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public ParseObject getSesionParse() {
		return sesionParse;
	}

	// OJO!!! Se actualiza si fuerza o sino da null pointer!!!
	public Descarga getDescargaAsociada() {
		if (!estadoServidorActualizado) {
			actualizarEstados();
		}
		return descargaAsociada;
	}

	/**
	 * The final file takes precedence over the temporary one, so the result is DESCARGADA even if
	 * a temporary file is left over.
	 */
	public int getEstadoArchivo() {
		File archivoOK = new File(getAudioFinal());
		int estado;

		// Si existe el archivo definitivo...
		if (archivoOK.exists() && !archivoOK.isDirectory()) {
			estado = DESCARGADA;
		} else {
			// Probamos el temporal...
			File archivoTEMP = new File(getAudioTemporal());
			// Si existe el archivo temporal
			if (archivoTEMP.exists() && !archivoTEMP.isDirectory()) {
				estado = DESCARGANDO;
			} else // Si no existe ninguno...
			{
				estado = NO_DESCARGADA;
			}
		}

		return estado;
	}

	public boolean borrarArchivoDescargado() {
		File archivoTemporal = new File(getAudioTemporal());
		File archivoDefinitivo = new File(getAudioFinal());
		// Returns true when neither file exists. Once the temporary file fails to delete, borrado
		// is false and the short-circuit leaves the final file undeleted.
		boolean borrado = true;

		// Si existe el archivo temporal...
		if (archivoTemporal.exists() && !archivoTemporal.isDirectory()) {
			if (borrado && archivoTemporal.delete()) {
				borrado = true;
			} else {
				borrado = false;
			}
		}

		// Si existe el archivo definitivo...
		if (archivoDefinitivo.exists() && !archivoDefinitivo.isDirectory()) {
			if (borrado && archivoDefinitivo.delete()) {
				borrado = true;
			} else {
				borrado = false;
			}
		}

		// Guardamos la descarga del usuario,marcándola como no descargada
		if (descargaAsociada != null) {
			// The download record is marked as not downloaded whether or not the file deletes
			// succeeded.
			descargaAsociada.setDescargada(false);
		}

		return borrado;

	}

	public long getProgresoDescarga() {
		File archivoTemporal = new File(getAudioTemporal());
		// Progress is the current byte size of the temporary file; File.length gives 0 when the
		// file does not exist.
		return archivoTemporal.length();
	}

	/**
	 * The first call saves bmp as a PNG and caches its Uri. Later calls ignore bmp and return the
	 * cached Uri.
	 */
	public Uri getMiniaturaUri(Bitmap bmp) {
		if (miniaturaGenerada)
			return miniaturaUri;
		else {
			Miniaturas.saveImageFromBitmap(bmp, getMiniaturaFilename());
			File myImageFile = new File(getMiniaturaFilename());
			miniaturaUri = Uri.fromFile(myImageFile);
			miniaturaGenerada = true;

			return miniaturaUri;
		}
	}

	public String getMiniaturaFilename() {
		return Aplicacion.getInstance()
				.getAppContext()
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
				+ "/."
				+ getId() + ".png";
	}

	public String getFechaYYYYMMDD() {
		String fechaSesion = null;
		try {
			// Returns the raw numeric date as a string, or null if the fetch fails; compareTo
			// sorts on this value.
			fechaSesion = "" + sesionParse.fetchIfNeeded().getNumber("fecha");
		} catch (ParseException e) {
			Crashlytics.logException(e);
			Log.e(TAG, "No se pudo obtener la fecha de la sesión");
		}

		return fechaSesion;
	}

	/**
	 * Requires compraAsociada, which actualizarEstados sets only for paid sessions that have a
	 * purchase.
	 */
	public void descontarDeBono() {
		// Reducimos el número de unidades del bono.
		compraAsociada.descontarDeBono();
		// Creamos su entrada en las descargas
		crearDescargaAsociada();
	}

	/**
	 * The log line only records which kind of purchase (voucher, single session or flat rate) led
	 * to the download.
	 */
	public void crearDescargaAsociada() 	{

		if (compraAsociada.isBono()) {
			Crashlytics.log(Log.INFO, TAG,"Crear descarga - bono"); 
		} else 	{
			if (!compraAsociada.isTarifaPlana()) {
				Crashlytics.log(Log.INFO, TAG,"Crear descarga - sesion única");
			} else {
				Crashlytics.log(Log.INFO, TAG,"Crear descarga - tarifa plana");
			}
		}

		ParseObject descarga = new ParseObject("descargas");
		descarga.put("sesion", this.getSesionParse());
		descarga.put(CAMPO_DESCARGADA, false);
		descarga.put("numReproducciones", 0);
		descarga.put("user", User.getInstance().getUser());
		descarga.put("compra", compraAsociada.getCompraParse());

		// Guardamos asincronamente la descarga.
		descarga.saveEventually(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.i(TAG, "Descarga creada en Parse correctamente");
				} else {
					Log.e(TAG, "Error al guardar la descarga en Parse");
				}
			}
		});

		// Finalmente, la guardamos en local.
		Descarga descargaLocal = new Descarga(descarga);
		datos.add(descargaLocal);
		// Referencia a la descarga creada
		this.descargaAsociada = descargaLocal;
	}

	public void valorar(final int resultado_encuesta) {
		// Guardamos en parse.
		ParseObject voto = new ParseObject("valoraciones");
		voto.put("sesion", this.getSesionParse());
		voto.put("puntuacion", resultado_encuesta);
		voto.put("user", User.getInstance().getUser());
		// The vote is saved asynchronously, and the history milestone below is added immediately
		// whatever the save's outcome.
		voto.saveEventually(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.i(TAG, "Voto guardado correctamente");
				} else {
					Log.e(TAG, "Error al guardar voto");
				}
			}
		});

		// AÑADIMOS COMO HITO EL VOTO
		Historia.getInstance().addHito(HitosHelper.voto(this, resultado_encuesta));
	}

	// Ordena las sesiones por fecha
	@Override
	public int compareTo(Object o) {
		// Compares the numeric dates as strings, which follows date order only while both have the
		// same number of digits, e.g. 20150215 sorts before 20150301.
		return getFechaYYYYMMDD().compareTo(((Sesion) o).getFechaYYYYMMDD());
	}
}
