/*
 * Singleton cache that loads the user's sessions, free sessions, purchases, downloads, trainings,
 * distance parameters and store products from Parse and serves them as maps, sorted lists and
 * counts. iniciar must run before any getter: it resets every map and flag, and cargarDatosParse
 * then starts seven background queries, each storing its result in its own raw Set field. Every
 * query callback calls cargarDesdeDatosParse, which waits until all seven sets are non-null and
 * then, on a separate thread, turns the ParseObjects into domain objects and fills the current and
 * historical maps. When that thread finishes it sets the ready flags and sends broadcast intents
 * so screens can refresh.
 */
package es.lorrinor.utils;

import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import es.lorrinor.app.Aplicacion;
import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.User;
import es.lorrinor.reproductor.Sesion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clase para actualizar los datos con el servidor
 */
public final class Datos {

    private static final String TAG = "DataService";
    /**
     * Eager singleton; the maps stay null until iniciar runs, so a getter called before that
     * throws NullPointerException.
     */
    private static final Datos INSTANCE = new Datos();
    private User user;

    /**
     * Set by the processing thread while it runs, so that a later call to cargarDesdeDatosParse
     * does not start a second processing thread.
     */
    private boolean isHiloCorriendo;

    private Thread hiloDesdeParse;

    /**
     * Each "Historica" map keeps every item seen, while its plain partner keeps only what is
     * currently available (current-month or free sessions, non-consumed downloads).
     */
    private HashMap<String, Compra> compras;
    private HashMap<String, Compra> comprasHistorica;
    private HashMap<String, Sesion> sesiones;
    private HashMap<String, Sesion> sesionesHistorica;
    private HashMap<String, Descarga> descargas;
    private HashMap<String, Descarga> descargasHistorica;
    private HashMap<String, Producto> productos;
    private HashMap<String, Entrenamiento> entrenamientos;
    private HashMap<String, ParametroDistancia> parametros;
    /**
     * These flags become true only at the end of a successful processing run; callers poll them to
     * know which data is ready.
     */
    private boolean datosObtenidos;
    private boolean sesionesObtenidas;
    private boolean comprasObtenidas;
    private boolean entrenamientosObtenidos;
    private GlobalConfig config;


    /**
     * Raw query results, one set per query; null means that query has not yet returned, which is
     * exactly what cargarDesdeDatosParse waits on.
     */
    private Set<ParseObject> sesionesParse;
    private Set<ParseObject> comprasParse;
    private Set<ParseObject> descargasParse;
    private Set<ParseObject> productosParse;
    private Set<ParseObject> entrenamientosParse;
    private Set<ParseObject> paramsParse;
    private Set<ParseObject> sesionesGratuitasParse;

    public static Datos getInstance() {
        return INSTANCE;
    }

    public void add(Descarga descarga) {
        descargas.put(descarga.getId(), descarga);
    }

    public void add(Compra compra) {
        compras.put(compra.getId(), compra);
    }

    public void add(Sesion sesion) {
        sesiones.put(sesion.getId(), sesion);
    }

    public Compra getCompraById(String id) {
        return compras.get(id);
    }


    public Entrenamiento getEntrenamientoById(String id) {
        return entrenamientos.get(id);
    }

    public Sesion getSesionById(String id) {
        return sesiones.get(id);
    }

    public boolean isDatosObtenidos() {
        return datosObtenidos;
    }

    /**
     * Returns a new list sorted by the natural order of Sesion, so changes to the list do not
     * touch the cache.
     */
    public List<Sesion> getListaSesiones() {
        List<Sesion> l = new ArrayList<Sesion>(sesiones.values());
        Collections.sort(l);
        return l;
    }

    public List<Descarga> getListaDescargas() {
        List<Descarga> l = new ArrayList<Descarga>(descargas.values());
        Collections.sort(l);
        return l;
    }

    public List<Compra> getListaCompras() {
        List<Compra> l = new ArrayList<Compra>(compras.values());
        Collections.sort(l);
        return l;
    }

    public List<Compra> getListaComprasHistorica() {
        List<Compra> l = new ArrayList<Compra>(comprasHistorica.values());
        Collections.sort(l);
        return l;
    }


    public List<Entrenamiento> getListaEntrenamientos() {
        List<Entrenamiento> l = new ArrayList<Entrenamiento>(entrenamientos.values());
        Collections.sort(l);
        return l;
    }

    public boolean isSesionesObtenidas() {
        return sesionesObtenidas;
    }

    /**
     * Only logs; all state is created in iniciar, which can be called again to reload.
     */
    public Datos() {
        Crashlytics.getInstance().core.log(Log.INFO, TAG, "Servicio de datos iniciado");
    }


    public void iniciar() {
        user = User.getInstance();
        config = GlobalConfig.getInstance();
        sesiones = new HashMap<>();
        sesionesHistorica = new HashMap<>();
        compras = new HashMap<>();
        comprasHistorica = new HashMap<>();
        descargas = new HashMap<>();
        descargasHistorica = new HashMap<>();
        productos = new HashMap<>();
        entrenamientos = new HashMap<>();
        parametros = new HashMap<>();
        datosObtenidos = false;
        sesionesObtenidas = false;
        comprasObtenidas = false;
        entrenamientosObtenidos = false;
        // Clearing the raw sets makes processing wait for the new queries instead of reusing
        // results from an earlier load.
        sesionesParse = comprasParse = descargasParse = productosParse = entrenamientosParse = paramsParse = sesionesGratuitasParse = null;
        isHiloCorriendo = false;
        // Interrupts a processing thread left over from an earlier load before new queries start.
        if (hiloDesdeParse != null) hiloDesdeParse.interrupt();
        cargarDatosParse();
    }

    private void cargarDatosParse() {
        // Sesiones
        // Solo las que corresponden al mes actual

        final boolean online = config.isOnline();
        // The first and last day of the month come from GlobalConfig as digit strings and are
        // compared as integers with the "fecha" column; a non-numeric string throws
        // NumberFormatException here.
        final int fec_ini = Integer.parseInt(config.getPrimerDiaDelMes());
        final int fec_fin = Integer.parseInt(config.getUltimoDiaDelMes());

        ParseQuery<ParseObject> querySesiones = ParseQuery.getQuery("sesiones");
        querySesiones.whereGreaterThanOrEqualTo("fecha", fec_ini);
        querySesiones.whereLessThanOrEqualTo("fecha", fec_fin);
        // When offline, the query reads only objects pinned earlier to the local datastore instead
        // of asking the server.
        if (!online) {
            // cargar desde LocalDatastore
            querySesiones.fromLocalDatastore();
        }
        querySesiones.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // objeto válido
                    sesionesParse = new HashSet<ParseObject>(parseObjects);
                    // Pinning keeps a local copy so that a later offline start can serve the same
                    // objects.
                    ParseObject.pinAllInBackground(parseObjects); // guardamos todo por si no hubiera conección
                    cargarDesdeDatosParse();
                } else {
                    Log.e(TAG, "Sesiones Error: " + e.getMessage());
                    // Sin conexión con el servidor: lo guardado en local, como sin red
                    if (e.getCode() == ParseException.CONNECTION_FAILED) querySesiones.fromLocalDatastore().findInBackground(this);
                    return;
                }
            }
        });

        // Sesiones gratuitas
        ParseQuery<ParseObject> querySesionesGratuitas = ParseQuery.getQuery("sesiones");
        // No date filter here: every session marked free is fetched, whatever its month.
        querySesionesGratuitas.whereEqualTo("gratuita", true);
        if (!online) {
            // cargar desde LocalDatastore
            querySesionesGratuitas.fromLocalDatastore();
        }
        querySesionesGratuitas.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // objeto válido
                    sesionesGratuitasParse = new HashSet<ParseObject>(parseObjects);
                    ParseObject.pinAllInBackground(parseObjects); // guardamos todo por si no hubiera conección
                    cargarDesdeDatosParse();
                } else {
                    Log.e(TAG, "Sesiones Error: " + e.getMessage());
                    if (e.getCode() == ParseException.CONNECTION_FAILED) querySesionesGratuitas.fromLocalDatastore().findInBackground(this);
                    return;
                }
            }
        });


        //compras del usuario
        ParseQuery<ParseObject> queryCompras = ParseQuery.getQuery("compras");
        // Only the current user's purchases; include makes the referenced producto object arrive
        // with each purchase.
        queryCompras.whereEqualTo("user", user.getUser());
        queryCompras.include("producto");
        if (!online) {
            // cargar desde LocalDatastore
            queryCompras.fromLocalDatastore();
        }
        queryCompras.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // objeto válido
                    comprasParse = new HashSet<ParseObject>(parseObjects);
                    ParseObject.pinAllInBackground(parseObjects); // guardamos todo por si no hubiera conección
                    cargarDesdeDatosParse();
                } else {
                    Log.e(TAG, "Compras Error: " + e.getMessage());
                    if (e.getCode() == ParseException.CONNECTION_FAILED) queryCompras.fromLocalDatastore().findInBackground(this);
                    return;
                }
            }
        });

        // descargas del usuario
        ParseQuery<ParseObject> queryDescargas = ParseQuery.getQuery("descargas");
        queryDescargas.whereEqualTo("user", user.getUser());
        // Including "sesion" lets the processing loop build a Sesion from p.get("sesion") without
        // another fetch.
        queryDescargas.include("sesion");
        if (!online) {
            // cargar desde LocalDatastore
            queryDescargas.fromLocalDatastore();
        }
        queryDescargas.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // objeto válido
                    descargasParse = new HashSet<ParseObject>(parseObjects);
                    ParseObject.pinAllInBackground(parseObjects); // guardamos todo por si no hubiera conección
                    cargarDesdeDatosParse();
                } else {
                    Log.e(TAG, "Descargas Error: " + e.getMessage());
                    if (e.getCode() == ParseException.CONNECTION_FAILED) queryDescargas.fromLocalDatastore().findInBackground(this);
                    return;
                }
            }
        });

        //entrenamientos
        ParseQuery<ParseObject> queryEntrenamientos = ParseQuery.getQuery("entrenamientos");
        queryEntrenamientos.whereEqualTo("user", user.getUser());
        queryEntrenamientos.include("sesion");
        if (!online) {
            // cargar desde LocalDatastore
            queryEntrenamientos.fromLocalDatastore();
        }
        queryEntrenamientos.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // objeto válido
                    entrenamientosParse = new HashSet<ParseObject>(parseObjects);
                    ParseObject.pinAllInBackground(parseObjects); // guardamos todo por si no hubiera conección
                    cargarDesdeDatosParse();
                } else {
                    Log.e(TAG, "Entrenamientos Error: " + e.getMessage());
                    if (e.getCode() == ParseException.CONNECTION_FAILED) queryEntrenamientos.fromLocalDatastore().findInBackground(this);
                    return;
                }
            }
        });

        // All parameter rows are loaded; they feed the training rate table built by
        // config.inicializaTablaParams.
        ParseQuery<ParseObject> queryParametros = ParseQuery.getQuery("Parametros");
        if (!online) {
            // cargar desde LocalDatastore
            queryParametros.fromLocalDatastore();
        }
        queryParametros.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    //objeto válido
                    paramsParse = new HashSet<ParseObject>(parseObjects);
                    ParseObject.pinAllInBackground(parseObjects); // guardamos todo por si no hubiera conección
                    cargarDesdeDatosParse();
                } else {
                    Log.e(TAG, "Parametros Error: " + e.getMessage());
                    if (e.getCode() == ParseException.CONNECTION_FAILED) queryParametros.fromLocalDatastore().findInBackground(this);
                    return;
                }
            }
        });

        //Se cargan los SKU de Parse.com
        ParseQuery<ParseObject> querySkus = ParseQuery.getQuery("_Product");
        if (!online) {
            // cargar desde LocalDatastore
            querySkus.fromLocalDatastore();
        }
        querySkus.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // objeto válido
                    productosParse = new HashSet<ParseObject>(parseObjects);
                    ParseObject.pinAllInBackground(parseObjects); // guardamos todo por si no hubiera conección
                    cargarDesdeDatosParse();
                } else {
                    Log.e(TAG, "Productos Error: " + e.getMessage());
                    if (e.getCode() == ParseException.CONNECTION_FAILED) querySkus.fromLocalDatastore().findInBackground(this);
                    return;
                }
            }
        });

    }


    /**
     * Adquirir Datos de usuario desde Parse (Sesiones, Compras, Packs activos)
     * cuando todas las consultas han terminado
     */
    private void cargarDesdeDatosParse() {
        // Solo la última consulta en terminar (todas llaman en el hilo principal) lanza el hilo: un único hilo
        if (productosParse == null || entrenamientosParse == null || descargasParse == null ||
                comprasParse == null || sesionesParse == null || paramsParse == null || sesionesGratuitasParse == null) return;
        if (isHiloCorriendo) {
            Log.v(TAG, "Rechazando ejecución de cargarDatosDesdeParse - isHiloCorriendo");
            return;
        }
        hiloDesdeParse = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is raised inside the thread, so it is true only once the thread is
                // actually running.
                isHiloCorriendo = true;
                Log.i(TAG, "Procesando datos de parse");
                // Checked again inside the thread because iniciar may have cleared the sets
                // between the first check and this point.
                if (productosParse == null || entrenamientosParse == null || descargasParse == null ||
                        comprasParse == null || sesionesParse == null || paramsParse == null || sesionesGratuitasParse == null) {
                    Log.i(TAG, "Todavía no está todo");
                    isHiloCorriendo = false;
                    return;
                }

                try {

                    // Only the first six characters, the year and month part, are kept, to match
                    // sessions by month.
                    String fec_ini = config.getPrimerDiaDelMes().substring(0, 6);
                    String fec_fin = config.getUltimoDiaDelMes().substring(0, 6);
                    Sesion s;

                    // se integra la lista de sesiones recuperada desde parse en la propia lista de sesiones disponibles
                    Log.v(TAG, "procesando sesiones parse " + " " + sesionesParse.size());
                    for (ParseObject p : sesionesParse) {
                        s = new Sesion(p);
                        sesionesHistorica.put(p.getObjectId(), s);
                        //Por procedimiento, solo añado a la lista de sesiones disponibles las sesiones del mes actual.
                        Log.d("COMPROBANDO:", s.getFechaYYYYMMDD().substring(0, 6) + "," + fec_ini + "," + fec_fin);
                        // A session becomes available when its year-month matches the month of
                        // either the first or the last day; every session still goes into
                        // sesionesHistorica.
                        if (s.getFechaYYYYMMDD().substring(0, 6).startsWith(fec_ini) ||
                                s.getFechaYYYYMMDD().substring(0, 6).startsWith(fec_fin)) {
                            sesiones.put(p.getObjectId(), s);
                            Log.d("INSERTANDO:", s.getFechaYYYYMMDD());
                        }

                    }
                    Log.d(TAG, "Recuperadas " + sesiones.size() + " sesiones");

                    // sesiones gratuitas para la inicialización de la Home
                    for (ParseObject p : sesionesGratuitasParse) {
                        s = new Sesion(p);
                        sesionesHistorica.put(p.getObjectId(), s);
                        Log.d("COMPROBANDO:", s.getFechaYYYYMMDD() + "," + fec_ini + "," + fec_fin);

                        //sólo las sesiones que son gratuitas
                        if (s.isGratuita()) {
                            sesiones.put(p.getObjectId(), s);
                            Log.d("INSERTANDO:", s.getFechaYYYYMMDD());
                        }
                    }

                    Log.d(TAG, "Recuperadas " + sesiones.size() + " sesiones");

                    ParametroDistancia param;
                    for (ParseObject p : paramsParse) {
                        param = new ParametroDistancia(p);
                        Log.d("PARAMETROS:", param.getTipoTramo() + ","
                                + param.getDistancia()
                                + ","
                                + param.getFrecuenciaTramo());
                        parametros.put(p.getObjectId(), param);
                    }
                    Log.d(TAG, "Recuperados " + parametros.size() + " valores");

                    // inicializar tabla de ritmos de entrenamiento
                    config.inicializaTablaParams(parametros);

                    for (ParseObject p : comprasParse) {
                        // The same Compra instance is stored in both purchase maps.
                        Compra c = new Compra(p);
                        compras.put(p.getObjectId(), c);
                        comprasHistorica.put(p.getObjectId(), c);
                    }
                    comprasObtenidas = true;
                    Log.d(TAG, "Compras obtenidas");

                    //Lanzar hilo para borrar descargas obsoletas en segundo plano
                    BorrarDescargasThread borrarDescargas = new BorrarDescargasThread();
                    borrarDescargas.start();


                    // Entrenamientos
                    for (ParseObject p : entrenamientosParse) {
                        Entrenamiento entrenamiento = new Entrenamiento(p);
                        entrenamientos.put(p.getObjectId(), entrenamiento);
                    }
                    entrenamientosObtenidos = true;
                    Log.i(TAG, "Entrenamientos parse obtenidos");

                    // SKU de Google Play != gratuita
                    String sku;
                    for (ParseObject p : productosParse) {
                        sku = p.getString("skuGoogle");
                        // Products whose SKU is "gratuita" are skipped, so the products map keeps
                        // only the other SKUs.
                        if (!sku.equals("gratuita")) {
                            productos.put(p.getObjectId(), new Producto(sku, p));
                        }
                    }
                    Log.i(TAG, "Productos parse obtenidos");

                    // Procesar Descargas
                    ParseObject sesionParse;
                    Descarga d;
                    for (ParseObject p : descargasParse) {
                        Log.v(TAG, "procesando descarga");
                        d = new Descarga(p);
                        descargasHistorica.put(p.getObjectId(), d);
                        sesionParse = (ParseObject) p.get("sesion");
                        s = new Sesion(sesionParse);
                        // Adding to sesionesParse makes the session count in
                        // getNumSesionesProgramadas too; the set ignores objects it already holds.
                        sesionesParse.add(sesionParse); //añado la sesión para poder presentarla en el historial
                        sesionesHistorica.put(sesionParse.getObjectId(), s);
                        // A non-consumed download puts its session among the available ones even
                        // when that session falls outside the current month.
                        if (!d.isConsumida()) {
                            descargas.put(p.getObjectId(), d);
                            // en local quiero comprobar que se muestran todas las sesiones de un pack que se descargó
                            //poco importa si está caducado por la fecha o ha sido consumida por número de veces
                            sesiones.put(sesionParse.getObjectId(), s);
                        }
                    }
                    Log.d(TAG, "Descargas procesadas");

                    // Actualizar estados de caducidad o ya consumido por número de veces
                    for (Sesion rs : sesionesHistorica.values()) {
                        rs.actualizarEstados();
                    }

                    // The flags are set before their broadcasts so that receivers see them as
                    // true.
                    sesionesObtenidas = true;
                    Aplicacion.getAppContext().sendBroadcast(new Intent().setAction("listado_sesiones_obtenido"));
                    Aplicacion.getAppContext().sendBroadcast(new Intent().setAction("listado_compras_obtenido"));
                    Log.i(TAG, "Datos obtenidos!!!!");
                    datosObtenidos = true;
                    Intent intent = new Intent();
                    intent.setAction("datos_usuario_obtenidos");
                    Aplicacion.getAppContext().sendBroadcast(intent);
                } catch (ConcurrentModificationException e) {
                    Crashlytics.logException(e);
                    isHiloCorriendo = false;
                    return;
                }
                isHiloCorriendo = false;
            }
        });
        hiloDesdeParse.start();
    }

    /**
     * Level 0 counts free sessions, -1 counts all available sessions, any other value counts
     * sessions whose getNivel equals it; for example nivel 2 counts only level-2 sessions.
     */
    public int getNumSesionesPorNivel(final int nivel) {

        Predicate<Sesion> nivelFilter = new Predicate<Sesion>() {
            @Override
            public boolean apply(Sesion s) {
                if (nivel == 0) return s.isGratuita();
                return (s.getNivel() == nivel || nivel == -1);
            }
        };

        // filterValues gives a live filtered view of sesiones, and its size is read at once.
        Map<String, Sesion> sesionesNivel = Maps.filterValues(sesiones, nivelFilter);

        return sesionesNivel.values().size();
    }

    /**
     * Counts over the raw query set, so sessions added by download processing count too if they
     * fall in the month; a new Sesion is built for each object.
     */
    public int getNumSesionesProgramadas() {
        //solo las sesiones del mes actual
        int contador = 0;
        String fec_ini = config.getPrimerDiaDelMes().substring(0, 6);
        String fec_fin = config.getUltimoDiaDelMes().substring(0, 6);

        // sesionesParse is null until the sessions query returns, so this needs a completed load.
        for (ParseObject p : sesionesParse) {
            Sesion s = new Sesion(p);
            if (s.getFechaYYYYMMDD().substring(0, 6).startsWith(fec_ini) ||
                    s.getFechaYYYYMMDD().substring(0, 6).startsWith(fec_fin)) {
                contador++;
            }
        }
        return contador;
    }


    /**
     * Matches the full date string ignoring case; if several sessions share the date, the one
     * returned depends on map iteration order.
     */
    public Sesion getSesionByDia(final String fechaActual) {

        Predicate<Sesion> fechaFilter = new Predicate<Sesion>() {
            @Override
            public boolean apply(Sesion s) {
                return (s.getFechaYYYYMMDD().equalsIgnoreCase(fechaActual));
            }
        };

        Map<String, Sesion> sesionDia = Maps.filterValues(sesiones, fechaFilter);
        Sesion sesion = null;
        try {
            // An empty view throws IndexOutOfBoundsException, which is caught so the method
            // returns null when there is no session that day.
            sesion = new ArrayList<>(sesionDia.values()).get(0);
        } catch (IndexOutOfBoundsException e) {
            // no hay sesión para ese día
        }
        return sesion;
    }


    public boolean isComprasObtenidas() {
        return comprasObtenidas;
    }

    public List<Producto> getListaProductos() {
        // A copy in map iteration order, not sorted.
        return new ArrayList<Producto>(productos.values());
    }

    /**
     * Linear scan returning the first product whose SKU equals the argument, or null when none
     * matches.
     */
    public Producto getProductoBySku(String sku) {
        Producto producto;

        for (Iterator<Producto> it = productos.values().iterator(); it.hasNext(); ) {
            producto = it.next();
            if (producto.getSku().equals(sku)) {
                return producto;
            }
        }
        return null;
    }
}
