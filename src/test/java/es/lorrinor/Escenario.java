package es.lorrinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.ServicioFacturacionPlay;
import com.parse.ReinicioParse;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.utils.Datos;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import net.csasistemas.lorrinor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Lo que hace el dispositivo al arrancar la aplicación (la tienda de Google Play presente) y lo que hace el
 * usuario en la pantalla de acceso, para las pruebas y el arranque. Necesita el servidor Parse en marcha.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {

	public static final String EMAIL = "demo@lorrinor.es";
	public static final String CLAVE = "lorrinor";
	public static final String SERVIDOR = "http://127.0.0.1:1337/parse";
	public static final String ACCION_FACTURACION = "com.android.vending.billing.InAppBillingService.BIND";

	/** El sustituto de Google Play registrado en el último arranque, para que una prueba le dé compras. */
	public static ServicioFacturacionPlay servicioPlay;

	protected ActivityController<MainActivity> controlador;
	protected MainActivity main;

	/**
	 * La parte del dispositivo: concede los permisos que pide el manifiesto, como al instalar, y registra el
	 * sustituto de la facturación de Google Play para su intent, como lo haría la tienda instalada.
	 */
	public static void prepararDispositivo() throws NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent intent = new Intent(ACCION_FACTURACION).setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = ServicioFacturacionPlay.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		servicioPlay = Robolectric.setupService(ServicioFacturacionPlay.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", ServicioFacturacionPlay.class.getName()), servicioPlay.onBind(intent));
	}

	/** Llamada REST al servidor Parse con la clave maestra; devuelve el JSON de la respuesta. */
	public static JSONObject servidor(String metodo, String ruta) {
		try {
			HttpURLConnection conexion = (HttpURLConnection) new URL(SERVIDOR + ruta).openConnection();
			conexion.setRequestMethod(metodo);
			conexion.setRequestProperty("X-Parse-Application-Id", "lorrinor");
			conexion.setRequestProperty("X-Parse-Master-Key", "lorrinor-maestra");
			try (Scanner entrada = new Scanner(conexion.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				return new JSONObject(entrada.hasNext() ? entrada.next() : "{}");
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** El objectId del usuario de demostración en el servidor. */
	public static String idUsuario() {
		try {
			return servidor("GET", "/users?where=" + URLEncoder.encode("{\"username\":\"" + EMAIL + "\"}", "UTF-8"))
					.getJSONArray("results").getJSONObject(0).getString("objectId");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Las filas de la clase dada que son del usuario de demostración. */
	public static JSONArray filasDelUsuario(String clase) {
		try {
			String usuario = idUsuario();
			String donde = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + usuario + "\"}}";
			return servidor("GET", "/classes/" + clase + "?limit=1000&where=" + URLEncoder.encode(donde, "UTF-8")).getJSONArray("results");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Cada prueba empieza sin compras, descargas, entrenamientos ni valoraciones del usuario en el servidor. */
	@Before
	public void limpiarServidor() throws JSONException {
		for (String clase : new String[] {"compras", "descargas", "entrenamientos", "valoraciones"}) {
			JSONArray filas = filasDelUsuario(clase);
			for (int i = 0; i < filas.length(); i++) {
				servidor("DELETE", "/classes/" + clase + "/" + filas.getJSONObject(i).getString("objectId"));
			}
		}
	}

	/** Arranca la aplicación por su actividad principal. */
	public MainActivity arrancar() {
		try {
			prepararDispositivo();
		} catch (NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		controlador = Robolectric.buildActivity(MainActivity.class).setup();
		main = controlador.get();
		esperar(() -> false, 200);
		return main;
	}

	/** La pantalla de acceso que ha abierto la actividad principal, ya creada. */
	public Activity pantallaLogin(Intent peticion) {
		return Robolectric.buildActivity(classOf(peticion), peticion).setup().get();
	}

	/** Escribe correo y clave en la pantalla de acceso, pulsa entrar y entrega el resultado a la actividad principal. */
	public Activity iniciarSesion(String email, String clave) {
		Intent peticion = shadowOf(main).getNextStartedActivity();
		Activity login = pantallaLogin(peticion);
		((EditText) login.findViewById(R.id.parse_login_usuario)).setText(email);
		((EditText) login.findViewById(R.id.parse_login_clave)).setText(clave);
		login.findViewById(R.id.parse_login_entrar).performClick();
		esperar(login::isFinishing, 15000);
		if (login.isFinishing()) {
			shadowOf(main).receiveResult(peticion, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			esperar(() -> false, 200);
		}
		return login;
	}

	/** Arranca, entra como el usuario de demostración y espera a que estén sus datos. */
	public MainActivity entrar() {
		arrancar();
		iniciarSesion(EMAIL, CLAVE);
		esperar(() -> Datos.getInstance().isDatosObtenidos(), 30000);
		return main;
	}

	/** Ejecuta el hilo principal hasta que se cumple la condición o pasa el tiempo dado. */
	public static boolean esperar(BooleanSupplier condicion, long milisegundos) {
		long fin = System.currentTimeMillis() + milisegundos;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < fin);
		shadowOf(Looper.getMainLooper()).idle();
		return condicion.getAsBoolean();
	}

	public static Fragment fragmentoActual() {
		return GlobalConfig.getInstance().getCurrentFragment();
	}

	/** Pulsa la fila dada de una lista. */
	public static void pulsarFila(ListView lista, int posicion) {
		lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, lista.getAdapter().getItemId(posicion));
		esperar(() -> false, 100);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void cerrar() {
		if (controlador != null) {
			controlador.pause().stop().destroy();
		}
		ReinicioParse.reiniciar();
	}
}
