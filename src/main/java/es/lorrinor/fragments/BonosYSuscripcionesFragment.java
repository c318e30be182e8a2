/*
 * Shows the user's purchase history and the store products they can buy, and replaces the product
 * list with a message when an unconsumed bundle or flat-rate purchase remains. onStart registers a
 * receiver for three purchase and user broadcasts, and onStop unregisters it. onResume shows a
 * spinner and builds the screen at once only if the purchases were already fetched; otherwise the
 * receiver builds it when a broadcast arrives. Both paths run logicaCompras and crea_listado,
 * which read the purchase and product lists from the shared Datos instance.
 */
package es.lorrinor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.app.User;
import es.lorrinor.uielements.ComprasAdapter;
import es.lorrinor.uielements.ProductosAdapter;
import es.lorrinor.utils.Compra;
import es.lorrinor.utils.Producto;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.csasistemas.lorrinor.R;

public class BonosYSuscripcionesFragment extends BaseFragment {
	
	public static final String TAG = "BonosSuscripciones";
	/**
	 * This class keeps its own activity reference, set in onCreateView, which the list handlers
	 * use to show fragments and launch purchase flows.
	 */
	private MainActivity faActivity;
	private ViewGroup fondo_pantalla;
	
	private ListView lista_compras;		
	private ListView lista_productos;
	private TextView tv_tieneTarifaPlana;
	/**
	 * True when logicaCompras found an unconsumed purchase other than a single session; it decides
	 * whether the message or the product list is visible.
	 */
	private boolean tieneBonosOTarifaPlana;
	
	private View ly_fondo;
	private ProgressBar pb_cargando;
	
	private MyReceiver receptor;

	
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	faActivity = (MainActivity)super.getActivity();
    	config = GlobalConfig.getInstance();
        user = User.getInstance();
        
        fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_bonos_y_suscripciones, container, false);
        lista_compras = (ListView) fondo_pantalla.findViewById(R.id.lv_lista_compras);
        lista_productos = (ListView) fondo_pantalla.findViewById(R.id.lv_lista_productos);
        tv_tieneTarifaPlana = (TextView) fondo_pantalla.findViewById(R.id.tv_tiene_tarifa_plana);
        ly_fondo = fondo_pantalla.findViewById(R.id.fr_bonos_y_suscripciones);
        
        pb_cargando = (ProgressBar) fondo_pantalla.findViewById(R.id.pb_cargando_datos);
        pb_cargando.setIndeterminate(true);
        
        // Stores and applies the title, which BaseFragment's onResume reapplies each time the
        // fragment returns.
        ajustarActionBar(getString(R.string.txt_mis_compras));
      
        tieneBonosOTarifaPlana = false;
		return fondo_pantalla;
	}
	
	/*
	 * M&eacute;todo que comprueba si quedan bonos o tarifas planas sin consumir y lo muestra por pantalla
	 */
	private void logicaCompras() {
		tieneBonosOTarifaPlana = false;
		String texto = null;
		List<Compra> listaCompras = datos.getListaCompras();
		String[] parscompra;
		String sku;
		Compra bono = null;
		Compra tarifa_plana = null;
		int sesiones;
		
		if (listaCompras != null) 
			for (int i = 0; i < listaCompras.size(); i++) {
				Compra c = listaCompras.get(i);
				if (!c.isConsumida()){
					// Payloads follow the format built in the product click handler, user
					// id--sku--sin_sesion--timestamp, so index 1 is the sku; for example
					// "7--tarifa_mes--sin_sesion--1" gives "tarifa_mes".
					parscompra = c.getDeveloperPayload().split("--");
					
					sku = parscompra[1];
					// Single-session purchases are ignored; any other sku starting with tarifa_
					// counts as flat rate and the rest as a bundle, and a later matching purchase
					// replaces an earlier one.
					if (!sku.equals("sesion_unica")){
						if (sku.startsWith("tarifa_"))
							tarifa_plana = listaCompras.get(i);
						else
							bono = listaCompras.get(i);
					}
				}
			}
		
		if (bono != null){
			tieneBonosOTarifaPlana = true;
			sesiones = bono.getSesionesRestantes();
			texto = getString(R.string.te_queda_bono, sesiones);
		}
			
		// Checked after the bundle, so when both exist the flat-rate text overwrites the
		// remaining-sessions text.
		if (tarifa_plana != null){
			tieneBonosOTarifaPlana = true;
			texto = getString(R.string.tienes_tarifa_plana);
		}
		
		if (tieneBonosOTarifaPlana){
			tv_tieneTarifaPlana.setVisibility(View.VISIBLE);
			lista_productos.setVisibility(View.GONE);
			tv_tieneTarifaPlana.setText(texto);
		} else {
			tv_tieneTarifaPlana.setVisibility(View.GONE);
			lista_productos.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void crea_listado() {
		// construye la lista		
		
		final ComprasAdapter comprasAdapter = new ComprasAdapter(faActivity.getLayoutInflater());
		// The historical list is shown whole, consumed purchases included, while logicaCompras
		// reads the current list.
		comprasAdapter.add(datos.getListaComprasHistorica());
		lista_compras.setAdapter(comprasAdapter);		
		
		lista_compras.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adaptador, View vista, int position, long id) {
				Compra pedido = comprasAdapter.getElemento(position);
				// Paso por parametro id de la Compra seleccionada
				config.setPantallaDetalleSesion(true);
				        
				Bundle bundle = new Bundle();

	    		bundle.putString("compraId", pedido.getId());
	    		
	    		// Opens the purchase detail screen with the selected purchase id, adding it to the
	    		// back stack.
	    		faActivity.showFragment(DetalleCompraFragment.class, bundle, true);
								
			}
		});
		
		final ProductosAdapter productosAdapter = new ProductosAdapter(faActivity.getLayoutInflater());
		Collection<Producto> productos = datos.getListaProductos();
		Iterator<Producto> itr = productos.iterator();
		Producto p;
		while (itr.hasNext()) {
			p = itr.next();
			// Only valid products are offered, and skus starting with sesion_unica are left out of
			// the list.
			if (p.isValido() && !p.getSku().startsWith("sesion_unica"))
				productosAdapter.add(p);
		}
		lista_productos.setAdapter(productosAdapter);
		
		lista_productos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adaptador, View vista, int position, long id) {
				Producto pedido = (Producto) productosAdapter.getItem(position);
				String sku  = pedido.getSku();
				
				// The payload carries buyer and sku so logicaCompras can later recover the sku at
				// index 1; sin_sesion fills the third slot and the timestamp makes each payload
				// distinct.
				String dev_payload = user.getId() + "--" + sku + "--" + "sin_sesion" + "--" + System.currentTimeMillis();
				
				// Clears the helper's in-progress flag before launching, so a new flow is not
				// refused because of an earlier one still marked as running.
				config.getIabHelper().flagEndAsync();
				/** Proceso de compra para tarifas planas. */
				if (sku.startsWith("tarifa_")){
					// Skus starting with tarifa_ are launched as subscriptions and all others as
					// one-time purchases; the activity's mPurchaseFinishedListener receives the
					// result.
					config.getIabHelper().launchSubscriptionPurchaseFlow(faActivity, 
				        sku, 97543433,  
				        GlobalConfig.getInstance().getActivity().mPurchaseFinishedListener, dev_payload);
				}
				else{
					config.getIabHelper().launchPurchaseFlow(faActivity, 
					        sku, 97543433,  // 97543433 es el codigo de peticion de la compra
					        GlobalConfig.getInstance().getActivity().mPurchaseFinishedListener, dev_payload);
				}
				
			}
		});
	}
		
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filtro = new IntentFilter();
	      filtro.addAction("listado_compras_obtenido");
	      filtro.addAction("datos_usuario_obtenidos");
	      filtro.addAction("algo_ha_pasado_con_la_compra");
	      
	      receptor = new MyReceiver();
	      getActivity().registerReceiver(receptor, filtro);
	      

    }
	
	@Override
    public void onResume() {
        super.onResume();

        // Content stays hidden behind the spinner until the data exists, either right now or when
        // the receiver fires.
        pb_cargando.setVisibility(View.VISIBLE);
        ly_fondo.setVisibility(View.GONE);
        
        if (datos.isComprasObtenidas()){
        	logicaCompras();
        	crea_listado();
        	pb_cargando.setVisibility(View.GONE);
            ly_fondo.setVisibility(View.VISIBLE);
        }
    }
	
	
	@Override
	public void onStop(){
		super.onStop();
		
		// Unregister de los receiver
        if (receptor != null) {
            // Unregistering a receiver that is not registered throws, so the call is wrapped and
            // any exception is swallowed.
            try {
            	getActivity().unregisterReceiver(receptor);
            } catch (Exception e) {
                
            } 
        } 

	}
	 
	private class MyReceiver extends BroadcastReceiver {
  	  @Override
  	  public void onReceive(Context context, Intent intent) {  		  
     	// Any of the three broadcasts rebuilds both lists and the message, then hides the spinner
     	// and reveals the content.
     	crea_listado();
     	logicaCompras();
     	pb_cargando.setVisibility(View.GONE);
        ly_fondo.setVisibility(View.VISIBLE);
  		Log.v(TAG, "Datos cargados");
  	  }
  	} 

}
