package es.lorrinor.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.reproductor.ReproductorActivity;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.uielements.DialogoValoracionSesion;
import es.lorrinor.uielements.ProductosAdapter;
import es.lorrinor.utils.DescargasThread;
import es.lorrinor.utils.Miniaturas;
import es.lorrinor.utils.Producto;
import es.lorrinor.utils.Triangulo;

import io.fabric.sdk.android.Fabric;

import java.util.Collection;
import java.util.Iterator;

import net.csasistemas.lorrinor.R;

/**
 * Muestra el detalle de una sesión y permite comprarla, descargarla o reproducirla
 */
public class DetalleSesionFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = "DetalleSesionFragment";
	private ViewGroup fondo_pantalla;
	private Button btComprar, btDescargar, btReproducir, btCancelar, btBorrar, btTwitter, bt_valoracion, btInfo;

	private MyReceiver receptor;
	// Descarga de sesiones
	private DescargasThread hiloDescarga;
	/** el filtro de intents */
	private IntentFilter intentFilter;
	// elementos de la interfaz que se controlan
	private ProgressBar pbDescarga;
	private TextView tvDescarga;
	private RelativeLayout containerProgressBar;
	private LinearLayout llTriangulo;
	private LinearLayout mini_sesion;
	private Sesion sesion;
	private boolean actualizarServidor;

	/** {@inheritDoc} */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers the TweetComposer kit before the bt_twitter button builds a tweet.
		Fabric.with(faActivity, new TweetComposer());
	}

	/** {@inheritDoc} */
	@Override
	final public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// The requested id is logged before the lookup, so crash reports show it even when no
		// session matches.
		Crashlytics.getInstance().core.log(Log.INFO, TAG, "sesión id: " + getArguments().getString("sesionId"));
		sesion = datos.getSesionById(getArguments().getString("sesionId"));

		fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_detalle_sesion, container, false);

		llTriangulo = (LinearLayout) fondo_pantalla.findViewById(R.id.ll_ic_leyenda_triangulo);
		llTriangulo.setBackground(new Triangulo(faActivity.getResources().getColor(R.color.Black), faActivity.getResources().getColor(com.digits.sdk.android.R.color.tw__light_gray)));
		llTriangulo.setRotation(180);

		//Miniatura de la sesión
		mini_sesion = (LinearLayout) fondo_pantalla.findViewById(R.id.ll_mini_sesion);

		// Without a session no thumbnail is added; logicaBotones and onClick both return early in
		// that case.
		if (sesion != null) {
			mini_sesion.addView(sesion.miniaturaReproductor(faActivity));
		} else {
			Crashlytics.getInstance().core.log(Log.ERROR, TAG, "sesión id: " + getArguments().getString("sesionId"));
			Crashlytics.getInstance().core.log(Log.ERROR, TAG, "sesión nula");
		}

		ajustarActionBar(getString(R.string.txt_ac_comprar_sesion));

		bt_valoracion = (Button) fondo_pantalla.findViewById(R.id.bt_valoracion);
		btTwitter = (Button) fondo_pantalla.findViewById(R.id.bt_twitter);
		btComprar = (Button) fondo_pantalla.findViewById(R.id.bt_comprar);
		btDescargar = (Button) fondo_pantalla.findViewById(R.id.bt_descargar);
		btReproducir = (Button) fondo_pantalla.findViewById(R.id.bt_reproducir);
		btCancelar = (Button) fondo_pantalla.findViewById(R.id.bt_cancelar);
		btBorrar = (Button) fondo_pantalla.findViewById(R.id.bt_borrar);
		pbDescarga = (ProgressBar) fondo_pantalla.findViewById(R.id.pb_descarga);
		tvDescarga = (TextView) fondo_pantalla.findViewById(R.id.tv_descarga);
		containerProgressBar = (RelativeLayout) fondo_pantalla.findViewById(R.id.container_progressbar);
		btInfo = (Button) fondo_pantalla.findViewById(R.id.bt_info);

		bt_valoracion.setOnClickListener(this);
		btTwitter.setOnClickListener(this);
		btComprar.setOnClickListener(this);
		btDescargar.setOnClickListener(this);
		btReproducir.setOnClickListener(this);
		btCancelar.setOnClickListener(this);
		btBorrar.setOnClickListener(this);
		btInfo.setOnClickListener(this);
		// The inventory is queried asynchronously every time the view is created, and the result
		// goes to the activity's listener.
		config.getIabHelper().queryInventoryAsync(GlobalConfig.getInstance().getActivity().mGotInventoryListener);
		// Forces the first logicaBotones call to refresh the states with
		// sesion.actualizarEstados().
		actualizarServidor = true;
		return fondo_pantalla;
	}

	/**
	 * Actualiza la interfaz en el caso que se ejecute onResume
	 */
	public void onResume() {
		super.onResume();
		logicaBotones();
	}

	/**
	 * Se registra el receptor de descargas
	 */
	public void onStart() {
		super.onStart();
		// Intent para escuchar si se recibe o se gestiona un estado de la descarga
		intentFilter = new IntentFilter();
		intentFilter.addAction("descarga_empezada");
		intentFilter.addAction("descarga_progreso");
		intentFilter.addAction("descarga_completa");
		intentFilter.addAction("descarga_interrumpida");
		intentFilter.addAction("no_hay_espacio_en_dispositivo");
		intentFilter.addAction("algo_ha_pasado_con_la_compra");
		receptor = new MyReceiver();
		registrarReceptor();
	}

	/**
	 * Registra el receptor de descargas solo para los avisos de la propia aplicación
	 */
	private void registrarReceptor() {
		// Unregistering first lets this method be called again, from onStart and after each
		// download start, without registering the same receiver twice. IllegalArgumentException
		// only means it was not registered.
		try {
			faActivity.unregisterReceiver(receptor);
		} catch (IllegalArgumentException e) {
			// no estaba registrado
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			faActivity.registerReceiver(receptor, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			faActivity.registerReceiver(receptor, intentFilter);
	}

	/**
	 * Lógica que rige los botones de la interfaz
	 */
	private void logicaBotones() {
		// Sesión no encontrada (ya registrado en onCreateView): no hay estado que mostrar
		if (sesion == null) return;
		// Bucle principal que determina los botones i etc.
		// si el MainFragmentDetail está en primer plano
		if (actualizarServidor) {
			// States are refreshed only while the flag is set: on view creation, after a purchase
			// attempt, after a download paid from a bono, and on "algo_ha_pasado_con_la_compra".
			// Other calls reuse the cached states.
			sesion.actualizarEstados();
			actualizarServidor = false;
		}
		// Sesion -- nada de nada sobre ella
		// - Comprar botón visible
		// - Descargar botón invisible
		// - Reproducir botón invisible
		// - Cancelar botón invisible
		// - Borrar botón invisible
		if (sesion.getEstadoServidor() == 0) {
			btComprar.setVisibility(View.VISIBLE);
			btDescargar.setVisibility(View.GONE);
			btReproducir.setVisibility(View.GONE);
			containerProgressBar.setVisibility(View.GONE);
			btCancelar.setVisibility(View.GONE);
			btBorrar.setVisibility(View.GONE);
		}
		// Sesion -- ya adquirida como comprada en el servidor
		// - Comprar botón invisible
		// - Descargar botón visible
		// - Reproducir botón invisible
		// - Cancelar botón invisible
		// - Borrar botón invisible
		else if (sesion.getEstadoServidor() == 1) {
			btComprar.setVisibility(View.GONE);
			btDescargar.setVisibility(View.VISIBLE);
			btReproducir.setVisibility(View.GONE);
			containerProgressBar.setVisibility(View.GONE);
			btCancelar.setVisibility(View.GONE);
			btBorrar.setVisibility(View.GONE);
		}
		// Sesion -- con el archivo ya en el dispositivo
		// y un estado diverso -> por descargar, con descarga en curso y descargado por completo
		else if (sesion.getEstadoServidor() == 2) {
			// The file state is only checked once the server state is 2.
			switch (sesion.getEstadoArchivo()) {
				// Sesion -- con el archivo por descargar
				// - Comprar botón invisible
				// - Descargar botón visible
				// - Reproducir botón invisible
				// - Cancelar botón invisible
				// - Borrar botón invisible
				case Sesion.NO_DESCARGADA:
					btComprar.setVisibility(View.GONE);
					btDescargar.setVisibility(View.VISIBLE);
					btReproducir.setVisibility(View.GONE);
					containerProgressBar.setVisibility(View.GONE);
					btCancelar.setVisibility(View.GONE);
					btBorrar.setVisibility(View.GONE);
					break;
				// Sesion -- con el archivo descargándose
				// - Comprar botón invisible
				// - Descargar botón invisible
				// - Reproducir botón invisible
				// - Cancelar botón visible
				// - Borrar botón invisible
				case Sesion.DESCARGANDO:
					btComprar.setVisibility(View.GONE);
					btDescargar.setVisibility(View.GONE);
					btReproducir.setVisibility(View.GONE);
					containerProgressBar.setVisibility(View.VISIBLE);
					btCancelar.setVisibility(View.VISIBLE);
					btBorrar.setVisibility(View.GONE);
					// Se lanza el hilo de descargas
					hiloDescarga = config.getHiloDescarga(sesion.getId());
					if (hiloDescarga == null) {
						hiloDescarga = new DescargasThread(sesion);
						hiloDescarga.start();
					}
					break;
				// Sesion -- con el archivo completamente descargado
				// - Comprar botón invisible
				// - Descargar botón invisible
				// - Reproducir botón visible
				// - Cancelar botón invisible
				// - Borrar botón visible
				case Sesion.DESCARGADA:
					btComprar.setVisibility(View.GONE);
					btDescargar.setVisibility(View.GONE);
					btReproducir.setVisibility(View.VISIBLE);
					containerProgressBar.setVisibility(View.GONE);
					btCancelar.setVisibility(View.GONE);
					btBorrar.setVisibility(View.VISIBLE);
					break;
				// Sesion -- nada de nada sobre ella --> error
				default:
					Log.e(TAG, "Error: la sesión tiene que tener uno de esos estados");
			}
		}
	}

	/**
	 * Se desregistra el receptor de descargas y las compras manuales
	 */
	public void onStop() {
		super.onStop();
		if (receptor != null) {
			try {
				// Any failure while unregistering, such as the receiver not being registered, is
				// ignored so that onStop does not throw.
				faActivity.unregisterReceiver(receptor);
			} catch (Exception e) {
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {

		Log.v(TAG, "Click en: " + String.valueOf(v.getId()));
		// Sin sesión los botones no tienen sobre qué actuar
		if (sesion == null) return;

		// Instancia de la clase Bundle para los argumentos necesarios a la
		// hora de pasar al siguiente fragment
		Bundle args = new Bundle();
		switch (v.getId()) {

			case R.id.bt_valoracion:
				Log.d(TAG, "Botón Encuesta");
				new DialogoValoracionSesion(faActivity, sesion);
				break;

			case R.id.bt_twitter:
				Bitmap miniatura = Miniaturas.getBitmapFromView(mini_sesion);

				TweetComposer.Builder builder = new TweetComposer.Builder(faActivity)
						.text(faActivity.getString(R.string.default_tweet))
						.image(sesion.getMiniaturaUri(miniatura));
				builder.show();
				break;

			case R.id.bt_cancelar:
				hiloDescarga.interrupt();
				sesion.borrarArchivoDescargado();
				break;

			// Comprar

			case R.id.bt_comprar:
				try {
					// If versionCode is below config.getMinVersion(), a warning is shown and break
					// leaves the switch without offering products. If the package cannot be found,
					// the error is reported and the purchase dialog is still shown.
					int versionActual = faActivity.getApplicationContext().getPackageManager().getPackageInfo(faActivity.getApplicationContext().getPackageName(), 0).versionCode;
					int versionMinima = config.getMinVersion();
					if (versionActual < versionMinima) {
						new AlertDialog.Builder(faActivity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle(getString(R.string.version_obsoleta))
								.setMessage(getString(R.string.aviso_version_obsoleta))
								.setPositiveButton(getString(R.string.aceptar), null)
								.show();

						break;
					}
				} catch (PackageManager.NameNotFoundException e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}

				AlertDialog.Builder builderSingle = new AlertDialog.Builder(faActivity);
				builderSingle.setIcon(R.drawable.ic_launcher);
				builderSingle.setTitle(getString(R.string.pregunta_comprar));

				final ProductosAdapter productosAdapter = new ProductosAdapter(faActivity.getLayoutInflater());
				Producto producto;
				final Collection<Producto> productos = datos.getListaProductos();
				Iterator<Producto> itr = productos.iterator();
				// Only products for which isValido() is true are offered.
				while (itr.hasNext()) {
					producto = itr.next();
					if (producto.isValido())
						productosAdapter.add(producto);
				}

				builderSingle.setNegativeButton(getString(R.string.txt_cancelar), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builderSingle.setAdapter(productosAdapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						Producto productoElegido = null;
						productoElegido = (Producto) productosAdapter.getItem(position);

						String sku = productoElegido.getSku();
						// Joins the fields with "--". For example, user "u1", SKU "tarifa_mes",
						// session "s9" at millisecond 1234 gives "u1--tarifa_mes--s9--1234". The
						// timestamp makes repeated attempts differ.
						String purchaseIdentifier = user.getId()
								+ "--"
								+ sku
								+ "--"
								+ sesion.getId()
								+ "--"
								+ System.currentTimeMillis();

						// Clears the helper's in-progress flag so that launching a flow is not
						// refused while another async operation, such as the inventory query, is
						// still marked as running.
						config.getIabHelper().flagEndAsync();
						// SKUs starting with "tarifa_" go through the subscription flow and all
						// others through the one-off purchase flow. Both use the same request
						// constant and end in the activity's mPurchaseFinishedListener.
						if (sku.startsWith("tarifa_"))
							config.getIabHelper().launchSubscriptionPurchaseFlow(faActivity, sku, 97543433, GlobalConfig.getInstance().getActivity().mPurchaseFinishedListener, purchaseIdentifier);
						else
							config.getIabHelper().launchPurchaseFlow(faActivity, sku, 97543433, GlobalConfig.getInstance().getActivity().mPurchaseFinishedListener, purchaseIdentifier);

					}
				});
				builderSingle.show();
				// Para disparar la actualización de los estados
				// de los botones de esta pantalla mientras tenga el foco
				actualizarServidor = true;
				logicaBotones();
				break;

			case R.id.bt_borrar:
				sesion.borrarArchivoDescargado();
				logicaBotones();
				break;

			case R.id.bt_info:
				args.putString("sesionId", sesion.getId());
				faActivity.showFragment(InformacionSesionFragment.class, args, true);
				break;

			// Botón de reproducir -> lanza el reproductor con el id de la sesión
			case R.id.bt_reproducir:
				Intent iReproductor = new Intent(faActivity, ReproductorActivity.class);
				iReproductor.putExtra("sesionId", sesion.getId());
				// Increments the counter stored under CLAVE_NUM_ENTRADAS_EN_REPRODUCTOR before the
				// player starts.
				if (sesion.getDescargaAsociada() != null) //Comprobación debug, no debería ser nula nunca si quiere darle a reproducir
					sesion.getDescargaAsociada().increment(MainActivity.CLAVE_NUM_ENTRADAS_EN_REPRODUCTOR);
				startActivity(iReproductor);
				break;

			// Descargar

			case R.id.bt_descargar:

				// State 1 spends a bono, so the user must confirm first. Only the OK button calls
				// descontarDeBono() and starts the download. Cancel leaves the session unchanged.
				if (sesion.getEstadoServidor() == 1) { //Se consume un bono ahora
					new AlertDialog.Builder(faActivity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getString(R.string.descargar_pregunta))
							.setMessage(getString(R.string.aviso_descarga_bono))
							.setPositiveButton(getString(R.string.ok_descargar), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									sesion.descontarDeBono();
									hiloDescarga = new DescargasThread(sesion);
									hiloDescarga.start();
									// Registered again so that broadcasts from the new thread
									// reach this screen.
									registrarReceptor();
									// The server state changed by spending the bono, so it is
									// reloaded before the buttons are redrawn.
									actualizarServidor = true;
									logicaBotones();
								}
							})
							.setNegativeButton(getString(R.string.txt_cancelar), null)
							.show();

					break;
				}

				// The download thread needs an associated Descarga, so one is created when
				// missing.
				if (sesion.getDescargaAsociada() == null) { //comprobacion de seguridad, no debería ser nula.
					sesion.crearDescargaAsociada();
				}

				hiloDescarga = new DescargasThread(sesion);
				hiloDescarga.start();
				registrarReceptor();
				logicaBotones();
				break;

			default:
		}
	}

	/**
	 * El receptor de descargas y compra manual
	 */
	private class MyReceiver extends BroadcastReceiver {

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			// se tiene la action filtrada por los tipos deseados
			String action = intent.getAction();
			// algo ha pasado durante la compra
			if (action.equals("algo_ha_pasado_con_la_compra")) {
				// Purchase broadcasts apply whatever the session. Every other action is handled
				// only when its "sesionId" extra equals this session's id.
				actualizarServidor = true;
				logicaBotones();
			}
			// información de alguna descarga
			else if (sesion != null && intent.getStringExtra("sesionId").equals(sesion.getId())) {
				// descarga completada
				if (action.equals("descarga_completa")) {
				}
				// progreso de la descarga
				if (action.equals("descarga_progreso")) {
					pbDescarga.setMax(sesion.getFileSize());
					// "masDatos" is taken as the amount received so far, on the same scale as
					// getFileSize(), which is the bar's maximum.
					int progreso = intent.getIntExtra("masDatos", 0);
					pbDescarga.setProgress(progreso);

					// Computed in float so that integer division does not truncate it: 250 of 1000
					// gives 25.0, shown as "25 %".
					int porcentaje = (int) (100.0F * progreso / sesion.getFileSize());
					tvDescarga.setText(porcentaje + " %");
				}
				// descarga empezada
				if (action.equals("descarga_empezada")) {
					pbDescarga.setMax(sesion.getFileSize());
				}
				// descargar interrumpida manualmente
				if (action.equals("descarga_interrumpida")) {
					// An interrupted download or a full device leaves a partial file, which is
					// removed before the buttons are recomputed.
					sesion.borrarArchivoDescargado();
				}
				// no hay espacio en el dispositivo
				if (action.equals("no_hay_espacio_en_dispositivo")) {
					sesion.borrarArchivoDescargado();
					Toast.makeText(config.getContext(), context.getString(R.string.espacio_insuficiente), Toast.LENGTH_LONG).show();
				}
				// Buttons are recomputed after every matching download broadcast, without
				// reloading the server state.
				logicaBotones();
			}
		}
	}
}
