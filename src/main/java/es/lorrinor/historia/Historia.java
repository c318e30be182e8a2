package es.lorrinor.historia;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import es.lorrinor.app.User;
import es.lorrinor.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Clase para almacenar, y recuperar, la información del historial del usuario del LorriNor.
 * Se almacena en Parse, dentro de un objeto "historia" asociado al usuario, como una lista
 * comprimida de objetos del tipo Hito.
 *
 */
public class Historia {

    private static String TAG = "Historia";

    private static String CAMPO_HISTORIA = "historia";
    private static String ENCODING = "UTF-8";

    // La historia completa del usuario, almacenada en un array (JsonArray)
    private List<Hito> historia;

    // Es estado de los datos
    private boolean datosObtenidos;
    private boolean datosProcesados;
    private boolean consultaEnCurso;

    // El objeto a volcar a historia
    private ParseObject historiaParse;


    /**
     * Starts the fetch as soon as the instance exists. User.getInstance() must already be usable
     * when this class loads.
     */
    public Historia() {
        datosObtenidos = false;
        datosProcesados = false;

        obtenerDatos();
    }

    /**
     * Eagerly created when the class loads, so the first access to Historia launches the query.
     */
    private static final Historia INSTANCE = new Historia();

    public static Historia getInstance() {
        return INSTANCE;
    }


    /**
     * On any error other than OBJECT_NOT_FOUND, datosObtenidos stays false, so the next addHito or
     * guardarDatos retries the query.
     */
    private void obtenerDatos() {
        // Una sola consulta a la vez: cada respuesta añade la historia entera del servidor
        if (consultaEnCurso) return;
        consultaEnCurso = true;
        // Para coger la historia del usuario, tenemos que coger el objeto que la contenga.
        // Sólo debería haber una por usuario, con lo que cogemos la primera.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("historia");
        query.whereEqualTo("user", User.getInstance().getUser());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject itemObject, ParseException e) {
                // Cleared before handling the result so that a retry can start from inside this
                // callback.
                consultaEnCurso = false;
                if (e == null) {
                    historiaParse = itemObject;
                    datosObtenidos = true;

                    // Se procesan los datos; los hitos añadidos mientras tanto se guardan con ellos
                    boolean hitosPendientes = historia != null && !historia.isEmpty();
                    datosProcesados = procesarDatosParse();
                    if (hitosPendientes) guardarDatos();

                } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                    // Without a logged-in user, nothing is created and datosObtenidos stays false.
                    if (User.getInstance().getUser() != null) {
                        Log.i(TAG, "Creando historia para el usuario " + User.getInstance().getId());
                        // Must be set before guardarDatos, which otherwise calls obtenerDatos
                        // instead of saving.
                        datosObtenidos = true;

                    // Se debe crear y almacenar la nueva historia
                        historiaParse = new ParseObject("historia");
                        historiaParse.put("user", User.getInstance().getUser());

                    // Se crea un nuevo array para historia y se acaba el proceso
                        if (historia == null) {
                            historia = new ArrayList<Hito>();
                        }

                        guardarDatos();
                    }
                } else {
                    Log.e(TAG, "Error: " + e.getMessage());
                    Log.e(TAG, "Error code: " + e.getCode());
                }
            }
        });
    }


    /**
     * The field holds compressed UTF-8 JSON for a list of Hito. Returns false only if data was not
     * obtained or the encoding is unsupported.
     */
    private boolean procesarDatosParse() {
        // Se recuperan los datos de parse y se vuelcan en el array historia

        if (!datosObtenidos) {
            return false;
        }

        try {
            Log.d(TAG, "procesando historia...");
        // Primero pasamos de byte[] a String, mediante codificación ENCODING
            Gson gson = new Gson();
            byte[] cadenaBytes = historiaParse.getBytes(CAMPO_HISTORIA);
            String historiaString = new String(Utils.decompress(cadenaBytes), ENCODING);

            Log.v(TAG, historiaString);

            Type typeOfT = new TypeToken<List<Hito>>(){}.getType();
            if (historia == null) {
                historia = gson.fromJson(historiaString, typeOfT);
            } else {
                // Se inserta en la historia actual, antes de los hitos añadidos mientras se obtenía
                historia.addAll(0, (Collection<Hito>)gson.fromJson(historiaString, typeOfT));
            }

            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Uploads the whole list each time, not just the new hitos. If nothing has been obtained yet,
     * it fetches instead.
     */
    public void guardarDatos() {
        if (datosObtenidos) {
            // Se almacenan los datos del array historia en parse
            try {
                Log.d(TAG, "Volcando datos");
                Gson gson = new Gson();
                String historiaJson = gson.toJson(historia);
                byte[] historiaComprimida = Utils.compress(historiaJson.getBytes(ENCODING));
                historiaParse.put(CAMPO_HISTORIA, historiaComprimida);
                try {
                    // save() blocks until the server answers.
                    historiaParse.save();
                    Log.i(TAG, "Historia guardada");
                } catch (ParseException e1) {
                    Log.w(TAG, "no funcionó el guardado normal");
                    // On failure the save is queued to be retried later by Parse.
                    historiaParse.saveEventually(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.i(TAG, "Historia guardada");
                            } else {
                                Log.e(TAG, "Error guardando la historia");
                            }
                        }
                    });
                }
            } catch (UnsupportedEncodingException e1) {
                Log.e(TAG, "mierda, algo ha fallado");
                e1.printStackTrace();
            }

        } else {
            // Si llegamos hasta este punto es porqué habrá que obtener los datos del usuario
            obtenerDatos();
        }
    }



    /**
     * The hito is always kept locally. If data is not loaded yet, the fetch callback saves it
     * together with the server history.
     */
    public void addHito(Hito h) {
        if (historia == null) {
            historia = new ArrayList<Hito>();
        }
        historia.add(h);

        // Si no se han obtenido aún los datos del usuario, se llama a obtenerDatos()
        if (!datosObtenidos) {
            obtenerDatos();
        } else {
            guardarDatos();
        }
    }


}
