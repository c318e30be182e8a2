package es.lorrinor.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import es.lorrinor.utils.DescargasDemoThread;
import es.lorrinor.utils.DescargasThread;
import es.lorrinor.utils.ParametroDistancia;
import es.lorrinor.utils.compras.IabHelper;
import es.lorrinor.utils.compras.Inventory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estado compartido de la aplicación (pantallas, compras, descargas en curso, parámetros).
 */
public class GlobalConfig {

	private static final GlobalConfig INSTANCE = new GlobalConfig();

	// Metros por pedalada cuando no hay parámetro para el tramo (la media usada en Rendimiento)
	private static final double DISTANCIA_POR_DEFECTO = 7;
	// Versión mínima exigida: ningún ajuste la da, así que ninguna versión queda obsoleta
	private static final int VERSION_MINIMA = 0;

	private Context context;
	private MainActivity activity;
	private IabHelper iabHelper;
	private Inventory inventario;
	private Fragment currentFragment;
	private int pantallaActual;
	private boolean pantallaDetalleSesion;

	// Distancia por pedalada según "tipo_frecuencia" del tramo
	private volatile Map<String, Integer> tablaDistancias = new HashMap<String, Integer>();

	// Descargas en curso por id de sesión
	private final Map<String, DescargasThread> descargas = new ConcurrentHashMap<String, DescargasThread>();
	private final Map<String, DescargasDemoThread> descargasDemo = new ConcurrentHashMap<String, DescargasDemoThread>();

	public static GlobalConfig getInstance() {
		return INSTANCE;
	}

	public Context getContext() {
		return context != null ? context : Aplicacion.getAppContext();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public IabHelper getIabHelper() {
		return iabHelper;
	}

	public void setIabHelper(IabHelper iabHelper) {
		this.iabHelper = iabHelper;
	}

	public Inventory getInventario() {
		return inventario;
	}

	public void setInventario(Inventory inventario) {
		this.inventario = inventario;
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentFragment(Fragment currentFragment) {
		this.currentFragment = currentFragment;
	}

	public int getPantallaActual() {
		return pantallaActual;
	}

	public void setPantallaActual(int pantallaActual) {
		this.pantallaActual = pantallaActual;
	}

	public void setPantallaDetalleSesion(boolean pantallaDetalleSesion) {
		this.pantallaDetalleSesion = pantallaDetalleSesion;
	}

	/** Fechas como "YYYYMMDD", igual que el campo "fecha" de las sesiones */
	public String getFechaActual() {
		Calendar hoy = Calendar.getInstance();
		return fecha(hoy, hoy.get(Calendar.DAY_OF_MONTH));
	}

	public String getPrimerDiaDelMes() {
		return fecha(Calendar.getInstance(), 1);
	}

	public String getUltimoDiaDelMes() {
		Calendar hoy = Calendar.getInstance();
		return fecha(hoy, hoy.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	private static String fecha(Calendar mes, int dia) {
		return String.format(Locale.US, "%04d%02d%02d", mes.get(Calendar.YEAR), mes.get(Calendar.MONTH) + 1, dia);
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	/** Tabla de distancias por pedalada a partir de los Parametros (Tipo, Frecuencia → Distancia) */
	public void inicializaTablaParams(Map<String, ParametroDistancia> parametros) {
		Map<String, Integer> tabla = new HashMap<String, Integer>();
		for (ParametroDistancia p : parametros.values()) {
			tabla.put(p.getTipoTramo() + "_" + p.getFrecuenciaTramo(), p.getDistancia());
		}
		tablaDistancias = tabla;
	}

	/** Metros por pedalada de un tramo según su tipo y su ritmo cardiaco */
	public double getDistanciaTramo(String tipoTramo, int ritmoCardiaco) {
		Integer distancia = tablaDistancias.get(tipoTramo + "_" + ritmoCardiaco);
		return distancia != null ? distancia : DISTANCIA_POR_DEFECTO;
	}

	public int getMinVersion() {
		return VERSION_MINIMA;
	}

	public boolean existeDescarga(String sesionId) {
		return descargas.containsKey(sesionId);
	}

	public void addDescarga(String sesionId, DescargasThread hilo) {
		descargas.put(sesionId, hilo);
	}

	public DescargasThread getHiloDescarga(String sesionId) {
		return descargas.get(sesionId);
	}

	public boolean existeDescargaDemo(String sesionId) {
		return descargasDemo.containsKey(sesionId);
	}

	public void addDescargaDemo(String sesionId, DescargasDemoThread hilo) {
		descargasDemo.put(sesionId, hilo);
	}

	/** Da por terminada la descarga de la sesión, sea completa o de demo */
	public void borrarDescarga(String sesionId) {
		descargas.remove(sesionId);
		descargasDemo.remove(sesionId);
	}
}
