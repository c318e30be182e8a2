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
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.ServicioFacturacionPlay;
import com.parse.ReinicioParse;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Datos;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
import org.robolectric.shadows.ShadowStatFs;

/**
 * Lo que hace el dispositivo al arrancar la aplicación (la tienda de Google Play presente) y lo que hace el
 * usuario en la pantalla de acceso, para las pruebas y el arranque. Necesita el servidor Parse en marcha.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {

	/**
	 * The demo user must already exist on the server with this email as username and this
	 * password. idUsuario and every login depend on it.
	 */
	public static final String EMAIL = "demo@lorrinor.es";
	public static final String CLAVE = "lorrinor";
	public static final String SERVIDOR = "http://127.0.0.1:1337/parse";
	/**
	 * The billing helper binds with this action. The resolve entry and the bind mapping below use
	 * the same action and package, so the two must stay in step.
	 */
	public static final String ACCION_FACTURACION = "com.android.vending.billing.InAppBillingService.BIND";

	/** El sustituto de Google Play registrado en el último arranque, para que una prueba le dé compras. */
	public static ServicioFacturacionPlay servicioPlay;

	protected ActivityController<MainActivity> controlador;
	protected MainActivity main;

	/**
	 * La parte del dispositivo: concede los permisos que pide el manifiesto, como al instalar, y registra el
	 * sustituto de la facturación de Google Play para su intent, como lo haría la tienda instalada. El
	 * almacenamiento tiene 1 GB libre.
	 */
	public static void prepararDispositivo() throws NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// Every permission the manifest requests is granted up front, so the app's permission
		// checks pass without any request flow.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// The package must be set on this intent. The registered resolve entry and the bind answer
		// are matched against this same intent.
		Intent intent = new Intent(ACCION_FACTURACION).setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = ServicioFacturacionPlay.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		// A new service replaces servicioPlay on every arranque, so a test must read it after
		// arrancar, not before.
		servicioPlay = Robolectric.setupService(ServicioFacturacionPlay.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", ServicioFacturacionPlay.class.getName()), servicioPlay.onBind(intent));
		// 262144 blocks of 4096 bytes is 1 GiB. Total, free and available are all the same.
		ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 262144, 262144, 262144);
	}

	/** Llamada REST al servidor Parse con la clave maestra; devuelve el JSON de la respuesta. */
	public static JSONObject servidor(String metodo, String ruta) {
		return servidor(metodo, ruta, null);
	}

	/** Llamada REST con la clave maestra y un cuerpo JSON (o ninguno). */
	public static JSONObject servidor(String metodo, String ruta, JSONObject cuerpo) {
		try {
			HttpURLConnection conexion = (HttpURLConnection) new URL(SERVIDOR + ruta).openConnection();
			conexion.setRequestMethod(metodo);
			conexion.setRequestProperty("X-Parse-Application-Id", "lorrinor");
			conexion.setRequestProperty("X-Parse-Master-Key", "lorrinor-maestra");
			if (cuerpo != null) {
				conexion.setRequestProperty("Content-Type", "application/json");
				conexion.setDoOutput(true);
				try (OutputStream salida = conexion.getOutputStream()) {
					salida.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// The "\\A" delimiter reads the whole body as one token. An empty body gives no token,
			// so "{}" is parsed instead. A non-2xx reply makes getInputStream throw an
			// IOException.
			try (Scanner entrada = new Scanner(conexion.getInputStream(), "UTF-8").useDelimiter("\\A")) {
				return new JSONObject(entrada.hasNext() ? entrada.next() : "{}");
			}
		} catch (IOException | JSONException e) {
			// Checked failures become unchecked, so the helpers can be called from lambdas and
			// from @Before without throws clauses.
			throw new IllegalStateException(e);
		}
	}

	/** El objectId del usuario de demostración en el servidor. */
	public static String idUsuario() {
		try {
			// If no user has this username, getJSONObject(0) throws, and that surfaces as
			// IllegalStateException.
			return servidor("GET", "/users?where=" + URLEncoder.encode("{\"username\":\"" + EMAIL + "\"}", "UTF-8"))
					.getJSONArray("results").getJSONObject(0).getString("objectId");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Las filas de la clase dada que cumplen la condición JSON dada. */
	public static JSONArray filas(String clase, JSONObject donde) {
		try {
			// The explicit limit lifts the server's default page size. Rows beyond 1000 are still
			// not returned.
			return servidor("GET", "/classes/" + clase + "?limit=1000&where=" + URLEncoder.encode(donde.toString(), "UTF-8")).getJSONArray("results");
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puntero de Parse a la fila dada. */
	public static JSONObject referencia(String clase, String id) {
		try {
			return new JSONObject().put("__type", "Pointer").put("className", clase).put("objectId", id);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puntero al usuario de demostración. */
	public static JSONObject usuario() {
		return referencia("_User", idUsuario());
	}

	/**
	 * Una compra sin consumir del usuario, guardada como la guarda la aplicación, del producto con ese sku
	 * (un bono con las sesiones restantes dadas); devuelve su id.
	 */
	public static String crearCompra(String sku, int restantes) throws JSONException {
		// The product row must exist with this skuGoogle, or getJSONObject(0) throws.
		String usuario = idUsuario();
		JSONObject compra = new JSONObject()
				.put("producto", referencia("_Product", filas("_Product", new JSONObject().put("skuGoogle", sku)).getJSONObject(0).getString("objectId")))
				.put("user", referencia("_User", usuario))
				.put("purchaseIdentifier", usuario + "--" + sku + "--sin_sesion--" + System.currentTimeMillis())
				.put("orderId", "GPA." + System.nanoTime())
				.put("consumida", false);
		// Only "bono_" skus carry a count of remaining sessions. Other products get no restantes
		// field.
		if (sku.startsWith("bono_")) compra.put("restantes", restantes);
		return servidor("POST", "/classes/compras", compra).getString("objectId");
	}

	/** Las filas de la clase dada que son del usuario de demostración. */
	public static JSONArray filasDelUsuario(String clase) {
		try {
			return filas(clase, new JSONObject().put("user", usuario()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Cada prueba empieza sin compras, descargas, entrenamientos ni valoraciones del usuario en el servidor. */
	@Before
	public void limpiarServidor() throws JSONException {
		// Rows are deleted one request at a time. Only these four classes are emptied.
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
		// setup() takes the activity through create, start and resume before any waiting.
		controlador = Robolectric.buildActivity(MainActivity.class).setup();
		main = controlador.get();
		// A condition that is always false makes esperar run the main looper for the full 200 ms,
		// so work posted from background threads gets run.
		esperar(() -> false, 200);
		return main;
	}

	/** La pantalla de acceso que ha abierto la actividad principal, ya creada. */
	public Activity pantallaLogin(Intent peticion) {
		return Robolectric.buildActivity(classOf(peticion), peticion).setup().get();
	}

	/** Escribe correo y clave en la pantalla de acceso, pulsa entrar y entrega el resultado a la actividad principal. */
	public Activity iniciarSesion(String email, String clave) {
		// getNextStartedActivity consumes the intent. arrancar must already have started the login
		// screen.
		Intent peticion = shadowOf(main).getNextStartedActivity();
		Activity login = pantallaLogin(peticion);
		((EditText) login.findViewById(R.id.parse_login_usuario)).setText(email);
		((EditText) login.findViewById(R.id.parse_login_clave)).setText(clave);
		login.findViewById(R.id.parse_login_entrar).performClick();
		// The wait does not fail on timeout. With bad credentials the login stays open and no
		// result is delivered.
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
		// The result of this wait is ignored. A test that needs the data must check it itself.
		esperar(() -> Datos.getInstance().isDatosObtenidos(), 30000);
		return main;
	}

	/** Ejecuta el hilo principal hasta que se cumple la condición o pasa el tiempo dado. */
	public static boolean esperar(BooleanSupplier condicion, long milisegundos) {
		// Each pass runs the main looper, then checks the condition, then sleeps 20 ms so
		// background threads can advance. After the deadline there is one last run and check. An
		// interrupt returns false at once.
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

	/**
	 * Cambia en el servidor los campos dados de la sesión con ese tipo y devuelve los valores que tenían, para
	 * dejarla como estaba con otra llamada.
	 */
	public static JSONObject cambiarSesion(String tipo, JSONObject cambios) throws JSONException {
		// This takes the first session with this tipo and throws if there is none.
		JSONObject sesion = filas("sesiones", new JSONObject().put("tipo", tipo)).getJSONObject(0);
		JSONObject antes = new JSONObject();
		for (Iterator<String> campos = cambios.keys(); campos.hasNext();) {
			String campo = campos.next();
			// sesion.get throws for a field the row lacks. Only fields already present can be
			// changed and later restored.
			antes.put(campo, sesion.get(campo));
		}
		servidor("PUT", "/classes/sesiones/" + sesion.getString("objectId"), cambios);
		return antes;
	}

	/** Abre «Compra de sesiones» en el menú de inicio y devuelve el catálogo. */
	public static Fragment catalogo() {
		// Row 0 of the start menu is taken to be «Compra de sesiones».
		pulsarFila((ListView) GlobalConfig.getInstance().getActivity().findViewById(R.id.lv_user_menu_inicio), 0);
		return fragmentoActual();
	}

	/** La lista con ese id de la pantalla dada. */
	public static ListView lista(Fragment pantalla, int id) {
		return (ListView) pantalla.getView().findViewById(id);
	}

	/** Los botones de acción a la vista en el detalle de una sesión. */
	public static List<Integer> botones(Fragment detalle) {
		List<Integer> botones = new ArrayList<>();
		for (int id : new int[] {R.id.bt_comprar, R.id.bt_descargar, R.id.bt_cancelar, R.id.bt_reproducir, R.id.bt_borrar}) {
			if (detalle.getView().findViewById(id).getVisibility() == View.VISIBLE) botones.add(id);
		}
		return botones;
	}

	/** La sesión del mes con ese tipo, tal como la tiene la aplicación. */
	public static Sesion sesion(String tipo) {
		// get() throws NoSuchElementException if the app has no session of this tipo.
		return Datos.getInstance().getListaSesiones().stream().filter(s -> s.getTipo().equals(tipo)).findFirst().get();
	}

	/** Pulsa en una lista de sesiones la fila de la sesión con ese tipo. */
	public static void pulsarSesion(ListView lista, String tipo) {
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (((Sesion) lista.getAdapter().getItem(i)).getTipo().equals(tipo)) {
				pulsarFila(lista, i);
				return;
			}
		}
		throw new AssertionError("No está la sesión " + tipo);
	}

	/** Pulsa el botón atrás del teléfono y devuelve el fragmento que queda a la vista. */
	public Fragment atras() {
		main.onBackPressed();
		esperar(() -> false, 100);
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Pulsa la fila dada de una lista. */
	public static void pulsarFila(ListView lista, int posicion) {
		// Passing a null convertView makes the adapter build a fresh row view to click.
		lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, lista.getAdapter().getItemId(posicion));
		esperar(() -> false, 100);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The intent must name an explicit component, because getComponent() is dereferenced.
			// The cast is unchecked.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@After
	public void cerrar() throws InterruptedException {
		if (controlador != null) {
			// controlador stays null in tests that never call arrancar.
			controlador.pause().stop().destroy();
		}
		ReinicioParse.reiniciar();
	}
}
