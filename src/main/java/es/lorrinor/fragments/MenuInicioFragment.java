/*
 * Builds the app's home screen: it shows how many training sessions there are and the total
 * minutes ridden, plus a four-row menu and a progress button that each open another fragment. The
 * totals are recomputed from datos in onResume, and again whenever a "datos_usuario_obtenidos" or
 * "entrenamientos_obtenidos" broadcast arrives while the fragment is started. The receiver is
 * registered in onStart and unregistered in onStop. Each navigation path first stores a screen
 * number in config, then asks faActivity to show the chosen fragment class on the back stack.
 */
package es.lorrinor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import es.lorrinor.utils.Entrenamiento;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.csasistemas.lorrinor.R;

public class MenuInicioFragment extends BaseFragment implements View.OnClickListener {
	
	public static final String TAG = "Main";

	private ViewGroup fondo_pantalla;
	private ListView menu_usuario;
	private MenuUsuarioAdapter muAdapter;
	private MyReceiver receptor;
	private TextView tv_sesiones;
	private TextView tv_minutos;
	private TextView tv_unidad_distancia;

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// The cast needs the root of fragment_menu_inicial to be a FrameLayout, or it throws
		// ClassCastException.
		fondo_pantalla = (FrameLayout) inflater.inflate(
				R.layout.fragment_menu_inicial, container, false);

		//Ajustamos el actionbar
		ajustarActionBar(getString(R.string.txt_ac_main));

		fondo_pantalla.findViewById(R.id.button_launch_user_progress)
				.setOnClickListener(this);
		
		tv_sesiones = (TextView) fondo_pantalla.findViewById(R.id.tv_contador_sesiones);
		tv_minutos = (TextView) fondo_pantalla.findViewById(R.id.tv_contador_pedaladas);
		
		tv_unidad_distancia = (TextView) fondo_pantalla.findViewById(R.id.tv_unidades_distancia);
		tv_unidad_distancia.setVisibility(View.GONE);

		menu_usuario = (ListView) fondo_pantalla
				.findViewById(R.id.lv_user_menu_inicio);

		// This must run after menu_usuario is assigned, because crea_listado sets the adapter and
		// click listener on it.
		crea_listado();

		return fondo_pantalla;
	}
	/**
	 * Adds up every value in each training's time-per-intensity map (in seconds), then shows the
	 * rounded minutes and the number of trainings. For example, maps {1:300, 2:450} and {3:90}
	 * give 840 s and "14'". If datos is null, both counters keep their previous text. It relies on
	 * the TextViews set in onCreateView.
	 */
	private void actualiza_minutos_rodados(){
		double tiempo_total_rodado=0;
		if(datos!=null){
			for(Entrenamiento lEntrenamiento:datos.getListaEntrenamientos()){
				List<Integer> list = new ArrayList<Integer>(lEntrenamiento.getTiempoPorIntensidades().keySet());
				Collections.sort(list);	
	 			double totEntrenamiento = 0; //en segundos;
	 			for(int intensidad:list){
	 				totEntrenamiento+=lEntrenamiento.getTiempoPorIntensidades().get(intensidad);
	 			}
	 			tiempo_total_rodado+=totEntrenamiento;
			}
			tv_minutos.setText(segundosToMinutos(tiempo_total_rodado));
			tv_sesiones.setText(Integer.toString(datos.getListaEntrenamientos().size()));
		}
	}
	/**
	 * Math.round rounds halves up, so 89 s (1.48) gives "1'" and 90 s (1.5) gives "2'".
	 */
	private String segundosToMinutos(double s){
		int minutos = (int) Math.round(s/60);
		return Integer.toString(minutos)+"'";
		
	}
	
	

	@Override
	public void onClick(View v) {
		String newFragmentClass = null;
		boolean backstack = true;

		// Decidimos que fragment queremos ejecutar.
		switch (v.getId()) {
		
		case R.id.button_launch_user_progress:
			newFragmentClass = RendimientoUsuarioFragment.class.getName();
			// This button stores screen number 11, the same value the account menu row uses.
			config.setPantallaActual(11);
			break;
		}
		if (newFragmentClass != null) {
			try {
				// Cargamos el Fragment que queremos que se muestre
				faActivity.showFragment(
						Class.forName(newFragmentClass),
						backstack);

			} catch (ClassNotFoundException e) {
				// The class name comes from a class literal, so forName resolves it; the exception
				// is only printed.
				e.printStackTrace();
			}
		}
	}


	/**
	 * The order of the addElementoMenu calls sets each row's position, and onItemClick maps
	 * positions 0 to 3 to fragments in that same order. Because duplicates are ignored, calling
	 * this again with a kept adapter adds no extra rows.
	 */
	private void crea_listado() {
		if (muAdapter == null) {
			muAdapter = new MenuUsuarioAdapter();
		}

		muAdapter.addElementoMenu(faActivity
				.getString(R.string.txt_ac_menu_sesiones));
		muAdapter.addElementoMenu(faActivity
				.getString(R.string.txt_ac_bonos_suscripciones));
		muAdapter.addElementoMenu(faActivity
				.getString(R.string.txt_mi_cuenta));
		muAdapter.addElementoMenu(faActivity.getString(R.string.txt_ac_programacion));

		menu_usuario.setAdapter(muAdapter);

		menu_usuario.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				String newFragmentClass = null;
				// Ok se seleccionado una opcion. Debemos llamar al fragment
				// correspondiente con la informacion solicitada por el User.
				if (pos == 0) { // Compra de sesiones
					config.setPantallaActual(10);
					newFragmentClass = CatalogoTiendaFragment.class.getName();
				} else if (pos == 1) { // Bonos y suscripciones
					config.setPantallaActual(12);
					newFragmentClass = BonosYSuscripcionesFragment.class
							.getName();
				} else if (pos == 2) { // opciones d eusuario
					config.setPantallaActual(11);
					newFragmentClass = CuentaUsuarioFragment.class.getName();
				} else if (pos == 3) { // Programacion
					config.setPantallaActual(13);
					newFragmentClass = CalendarioFragment.class.getName();
				}

				if (newFragmentClass != null) {
					boolean showFragment = true;

					if (config.getCurrentFragment() == null) {
						showFragment = true;
					}

					if (showFragment) {
						try {
							faActivity.showFragment(
									Class.forName(newFragmentClass), true);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	/**
	 * Holds the menu labels with no duplicates; each row's id is simply its position.
	 */
	private class MenuUsuarioAdapter extends BaseAdapter {
		private ArrayList<String> listOpciones;
		private LayoutInflater mInflator;

		public MenuUsuarioAdapter() {
			super();
			listOpciones = new ArrayList<String>();
			mInflator = faActivity.getLayoutInflater();
		}

		public void addElementoMenu(String opcion) {
			// A label equal to one already in the list is dropped, which would shift every later
			// row's position.
			if (!listOpciones.contains(opcion))
				listOpciones.add(opcion);
		}

		@Override
		public int getCount() {
			return listOpciones.size();
		}

		@Override
		public Object getItem(int i) {
			return listOpciones.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			TextView tvOpcionMenu;
			
			// The row's TextView is stored as the view tag, so a recycled row skips findViewById.
			if (view == null) {
				view = mInflator.inflate(R.layout.fila_listado_menu_ini, null);
				tvOpcionMenu = (TextView) view
						.findViewById(R.id.tv_opciones_usuario);
				view.setTag(tvOpcionMenu);

			} else {
				tvOpcionMenu = (TextView) view.getTag();
			}

			String opcion = listOpciones.get(i);
			tvOpcionMenu.setText(opcion);

			return view;
		}	
	}
	@Override
	public void onResume() {
	 	super.onResume();
	 	actualiza_minutos_rodados();
	}
	@Override
	public void onStart() {
		super.onStart();
	    // These action strings must match the ones used by whoever sends the broadcasts, or the
	    // counters only refresh on resume.
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("datos_usuario_obtenidos");
	    intentFilter.addAction("entrenamientos_obtenidos");
	    receptor = new MyReceiver();
	    getActivity().registerReceiver(receptor, intentFilter);
	}
	@Override
	public void onStop() {
		super.onStop();
		// Unregistering is wrapped so that a failure is reported to Crashlytics and onStop still
		// completes.
		if(receptor!=null){
			try{
				getActivity().unregisterReceiver(receptor);
			}catch(Exception e){
				Crashlytics.logException(e);
			}
		}
	}
	private class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, final Intent intent){
			// A receiver registered without a Handler runs onReceive on the main thread, so
			// updating the TextViews here is allowed.
			actualiza_minutos_rodados();
		}
	}

}
