package es.lorrinor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.app.User;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.uielements.LorriNorArrayList;
import es.lorrinor.uielements.SesionesAdapter;
import es.lorrinor.utils.Compra;
import es.lorrinor.utils.Descarga;

import net.csasistemas.lorrinor.R;

/**
 * Muestra las sesiones descargadas de una compra y permite abrir su detalle
 */
public class DetalleCompraFragment extends BaseFragment {

	public static final String TAG = "DetalleCompra";
	private ViewGroup fondo_pantalla;
	private MainActivity faActivity;
	private LorriNorArrayList<Sesion> coreoList;
	private ListView lista_sesiones;
	private SesionesAdapter saAdapter;
	private Compra compra;
	private TextView tvAvisoCompras;
	private MyReceiver receptor;

	/** {@inheritDoc} */
	@Override
	final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		faActivity = (MainActivity) super.getActivity();
		config = GlobalConfig.getInstance();
		// The session list is filtered against the id of the purchase found here from the
		// "compraId" argument.
		compra = datos.getCompraById(getArguments().getString("compraId"));
		user = User.getInstance();

		fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_catalogo_por_niveles, container, false);
		lista_sesiones = (ListView) fondo_pantalla.findViewById(R.id.listaNiveles);

		tvAvisoCompras = (TextView) fondo_pantalla.findViewById(R.id.tv_aviso_que_compras_tengo);
		// The shared layout's purchases notice is hidden, because this screen only lists the
		// sessions of one purchase.
		tvAvisoCompras.setVisibility(View.GONE);

		coreoList = new LorriNorArrayList<>();

		ajustarActionBar(compra.getProducto().getTitulo());

		return fondo_pantalla;
	}

	/**
	 * Se registra el receptor del listado de compras y de los datos del usuario
	 */
	public void onStart() {
		super.onStart();
		// Intent para escuchar si se recibe o no la información de las compras o los datos del usuario actualizados
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("listado_compras_obtenido");
		intentFilter.addAction("datos_usuario_obtenidos");

		receptor = new MyReceiver();
		// From API 33 on, a receiver registered at runtime must say whether it is exported.
		// RECEIVER_NOT_EXPORTED limits it to broadcasts sent by this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getActivity().registerReceiver(receptor, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			getActivity().registerReceiver(receptor, intentFilter);
	}

	/**
	 * Lógica de creación del listado de sesiones
	 */
	public void onResume() {
		super.onResume();
		// If the data has not arrived yet, the list is built later, when the receiver gets
		// "listado_compras_obtenido" or "datos_usuario_obtenidos".
		if (datos.isDatosObtenidos())
			crea_listado();
	}

	/**
	 * Se desregistra el receptor del listado de compras y de los datos del usuario
	 */
	public void onStop() {
		super.onStop();
		if (receptor != null) {
			// Any failure while unregistering, such as the receiver never having been registered,
			// is ignored so that onStop does not throw.
			try {
				getActivity().unregisterReceiver(receptor);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Crea el listado con las sesiones descargadas correspondientes a esta compra
	 * Es usado tanto en el Receiver como en el onResume
	 */
	private void crea_listado() {

		// Se rehace el listado para no duplicar sesiones en llamadas sucesivas
		coreoList = new LorriNorArrayList<>();

		for (Descarga d : datos.getListaDescargas()) {

			// Downloads with no purchase are skipped. Matching sessions keep the order of the
			// download list.
			Compra c = d.getCompra();
			if (c != null)
				if (c.getId().equals(compra.getId()))
					coreoList.add(d.getSesion());

		}

		// A new adapter is set on every rebuild so the view shows the fresh list. The click
		// handler reads positions from this adapter.
		saAdapter = new SesionesAdapter(faActivity.getLayoutInflater(), coreoList);
		lista_sesiones.setAdapter(saAdapter);

		// Clic en la sesión --> detalle de la sesión
		lista_sesiones.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Sesion sesion_seleccionada = saAdapter.getElemento(position);

				config.setPantallaDetalleSesion(true);

				Bundle args = new Bundle();
				args.putString("sesionId", sesion_seleccionada.getId());

				faActivity.showFragment(DetalleSesionFragment.class, args, true);
			}
		});
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions trigger the same full rebuild, so the intent's action is not checked.
			crea_listado();
		}

	}

}
