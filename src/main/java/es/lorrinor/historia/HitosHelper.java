/*
 * Builds Hito records for purchases, playback, downloads and votes, each stamped with the current
 * time in milliseconds and carrying a JsonObject of ids and values. The descargaEmpezada and
 * descargaFinalizada wrappers go through descarga with fixed event names.
 */
package es.lorrinor.historia;

import com.google.gson.JsonObject;

import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Compra;
import es.lorrinor.utils.Descarga;

/**
 * Helper para crear los hitos, y no manejar manualmente los del JsonObject
 *
 */
public class HitosHelper {
    public static Hito compra(Compra c) {
        JsonObject jo = new JsonObject();

        jo.addProperty("compra", c.getId());
        jo.addProperty("producto", c.getIdProducto());

        return new Hito("compra", System.currentTimeMillis(), jo);
    }

    public static Hito reproduccion(Sesion s, boolean completa, long final_segundos) {
        JsonObject jo = new JsonObject();

        jo.addProperty("sesion", s.getId());
        jo.addProperty("completa", completa);
        // The elapsed time is recorded only for an incomplete playback, while the download id is
        // always read, so the session needs an associated download.
        if (!completa) {
            jo.addProperty("tiempo", final_segundos);
        }

        jo.addProperty("descarga", s.getDescargaAsociada().getId());

        return new Hito("reproducción", System.currentTimeMillis(), jo);
    }

    public static Hito descargaEmpezada(Descarga d) {
        return descarga(d, "descarga_inicio");
    }

    public static Hito descarga(Descarga d, String evento) {
        JsonObject jo = new JsonObject();

        // A null download still yields a hito, only with an empty JsonObject.
        if (d != null) {
            jo.addProperty("descarga", d.getId());
            jo.addProperty("sesion", d.getSesion().getId());
        }

        return new Hito(evento, System.currentTimeMillis(), jo);
    }




    public static Hito voto(Sesion s, int puntuacion) {
        JsonObject jo = new JsonObject();

        jo.addProperty("sesion", s.getId());
        jo.addProperty("puntuacion", puntuacion);

        return new Hito("puntuación", System.currentTimeMillis(), jo);
    }


    public static Hito descargaFinalizada(Descarga d) {
        return descarga(d, "descarga_fin");
    }
}
