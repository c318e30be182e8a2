package es.lorrinor.app;

import android.app.Application;
import android.content.Context;

import com.parse.Parse;

import net.csasistemas.lorrinor.R;

/**
 * Aplicación LorriNor: guarda su instancia y su contexto para los hilos de fondo
 * e inicializa Parse con los ajustes de la aplicación.
 */
public class Aplicacion extends Application {

	private static Aplicacion instancia;
	private static Context contexto;

	@Override
	public void onCreate() {
		super.onCreate();
		instancia = this;
		contexto = getApplicationContext();

		// Almacén local activo: Datos guarda todo lo recibido y lo lee de ahí sin conexión
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.enableLocalDataStore()
				.build());
	}

	public static Aplicacion getInstance() {
		return instancia;
	}

	public static Context getAppContext() {
		return contexto;
	}
}
