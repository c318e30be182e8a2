/*
 * Wraps one Parse "descargas" object, reading its fields on demand and queueing any change with
 * saveEventually. The linked session is resolved lazily, first from Datos and otherwise by a
 * blocking Parse query, and is then registered in Datos; the purchase is looked up only in Datos'
 * cache.
 */
package es.lorrinor.utils;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import es.lorrinor.reproductor.Sesion;

/**
 * Descargas de fichero por parte del usuario. Obtiene una sesión y una compra.
 */
public class Descarga implements Comparable {
    private Datos datos;
    private ParseObject descargaParse;
    private Sesion sesion;

    public Descarga(ParseObject descargaParse) {
        datos = Datos.getInstance();
        this.descargaParse = descargaParse;
    }

    /**
     * Runs the blocking ParseQuery.get on the calling thread; a ParseException leaves sesion null,
     * and a found session is put back into Datos' available sessions.
     */
    private void actualizarDatos() {
        if (sesion == null) {
            try {
                String idSesion = ((ParseObject) descargaParse.get("sesion")).getObjectId();
                // Intentar cargar datos desde instancia de Datos
                sesion = datos.getSesionById(idSesion);
                if (sesion == null) {
                    // Cargar
                    sesion = new Sesion(ParseQuery.getQuery("sesiones").get(idSesion));
                }
            } catch (ParseException e) {
                e.printStackTrace();
                sesion = null;
            }
        }
        if (sesion != null)
            datos.add(sesion);
    }

    public String getId() {
        return descargaParse.getObjectId();
    }

    public Sesion getSesion() {
        if (sesion == null) {
            actualizarDatos();
        }
        return sesion;
    }

    /**
     * saveEventually queues the change, which Parse sends once a connection is available.
     */
    public void setDescargada(boolean descargada) {
        descargaParse.put("descargada", descargada);
        descargaParse.saveEventually();
    }

    /**
     * Añade +1 en la columna por nombre
     *
     * @param clave nombre de la columna
     */
    public void increment(String clave) {
        descargaParse.increment(clave);
        descargaParse.saveEventually();
    }

    public Compra getCompra() {
        ParseObject compraParse = descargaParse.getParseObject("compra");
        // Returns null when the download has no purchase reference or when Datos has not loaded
        // that purchase id.
        return compraParse == null ? null : datos.getCompraById(compraParse.getObjectId());
    }

    public boolean isConsumida() {
        return descargaParse.getBoolean("consumida");
    }

    public ParseObject getDescargaParse() {
        return descargaParse;
    }

    @Override
    public int compareTo(Object another) {
        int r = 1;
        if (another != null) {
            try {
                r = getId().compareTo(((Descarga) another).getId());
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }
        } else if (another == null) {
            r = -1;
        }
        return r;
    }
}
