/*
 * Hosts the app's single fragment container and ties login, in-app billing and download tracking
 * to it. On creation it asks for a login unless a user is already set; once logged in it fetches
 * the month's programme image, loads data, shows the start menu and prepares the billing helper
 * that it shares through GlobalConfig. Billing callbacks chain into each other: a finished
 * purchase or consumption re-queries the inventory, and the inventory callback records purchases
 * and consumes single sessions. Local broadcasts about downloads and purchase lists reach an inner
 * receiver that exists only between onResume and onPause.
 */
package es.lorrinor.app;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.parse.ParseAnalytics;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginBuilder;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import es.lorrinor.fragments.CuentaUsuarioFragment;
import es.lorrinor.fragments.MenuInicioFragment;
import es.lorrinor.historia.Historia;
import es.lorrinor.historia.HitosHelper;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Compra;
import es.lorrinor.utils.Datos;
import es.lorrinor.utils.Descarga;
import es.lorrinor.utils.Producto;
import es.lorrinor.utils.Utils;
import es.lorrinor.utils.compras.IabHelper;
import es.lorrinor.utils.compras.IabResult;
import es.lorrinor.utils.compras.Inventory;
import es.lorrinor.utils.compras.Purchase;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.csasistemas.lorrinor.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	public static final String TAG = "Main";
	/**
	 * Key under which other code counts entries into the player; it is only declared here.
	 */
	public static final String CLAVE_NUM_ENTRADAS_EN_REPRODUCTOR = "numEntradasEnReproductor";
	
	private GlobalConfig config;
	
	/**
	 * Receiver registered in onResume and unregistered in onPause, so download and purchase-list
	 * events are handled only while the activity is in the foreground.
	 */
	private MyReceiver receptor;
	
	
	private ActionBar actionBar;
	private User currentUser;
	private Datos datos;
	private Historia historia;
	
	private IabHelper iabHelper;
	/**
	 * Set only when the billing helper reports a finished setup; the receiver checks it before
	 * querying SKUs or the inventory.
	 */
	private boolean isInAppBillingSetup;
	
	
    /**
     * Inventory callback: stores the inventory globally, then, only when a user id is known,
     * notifies listeners and records a Compra for every owned purchase. Any owned "sesion_unica"
     * is consumed at once, so a single session can be bought again; its consume callback queries
     * the inventory again.
     */
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	Crashlytics.getInstance().core.log("Got inventory");
            if (!result.isFailure()) {
            	GlobalConfig.getInstance().setInventario(inventory);
            	
            	
            	// Without a user id the payload prefix used by crearCompraSiNoExiste cannot be
            	// built, so purchases are not processed.
            	if (User.getInstance().getId() != null) {
            		Intent intent = new Intent();
            		intent.setAction("algo_ha_pasado_con_la_compra");
            		Aplicacion.getAppContext().sendBroadcast(intent);
            		
            		List<Purchase> listaCompras = inventory.getAllPurchases();
            		for (Purchase compraGoogle: listaCompras){
            			crearCompraSiNoExiste(compraGoogle);
            			if (compraGoogle.getSku().equals("sesion_unica")){
            				Log.w(TAG, "Se ha encontrado una sesión individual sin consumir");
        					Crashlytics.getInstance().core.log(Log.WARN, TAG, "Se ha encontrado una sesión individual sin consumir");
        					GlobalConfig.getInstance().getIabHelper().flagEndAsync();
        					GlobalConfig.getInstance().getIabHelper().consumeAsync(compraGoogle, mConsumeFinishedListener);
        				}
            		}
            	}
            }
        }
    };
    
    /**
     * Called when a purchase flow ends; failures are only logged. On success it records the
     * purchase locally, then refreshes the inventory, which in turn may consume a single session.
     */
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	Log.i(TAG, "compra finalizada, ahora la procesamos");
        	Crashlytics.getInstance().core.log(Log.INFO, TAG, "mPurchaseFinishedListener");
            if (result.isFailure()) {
            	Log.d(TAG, "Error purchasing: " + result);
            	return;
            } else {
            	Toast.makeText(GlobalConfig.getInstance().getActivity(), R.string.gracias_por_su_compra, Toast.LENGTH_SHORT).show();
            	crearCompraSiNoExiste(purchase);
            	
            	// flagEndAsync is called before each new async request on the shared helper, here
            	// and in the other callbacks.
            	GlobalConfig.getInstance().getIabHelper().flagEndAsync();
            	GlobalConfig.getInstance().getIabHelper().queryInventoryAsync(mGotInventoryListener);
            	
            	Intent intent = new Intent();
        		intent.setAction("algo_ha_pasado_con_la_compra");
        		Aplicacion.getAppContext().sendBroadcast(intent);
            	
            	
            }
        }
    };
    
    /**
     * After a successful consumption the inventory is queried again, so the global inventory no
     * longer lists the consumed item, and listeners are told.
     */
    public IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	Log.i(TAG, "compra consumida");
            if (result.isSuccess()) {
                Log.i(TAG, "Compra consumida con éxito.");
                
            	GlobalConfig.getInstance().getIabHelper().flagEndAsync();
            	GlobalConfig.getInstance().getIabHelper().queryInventoryAsync(mGotInventoryListener);
            	
            	
            	Intent intent = new Intent();
        		intent.setAction("algo_ha_pasado_con_la_compra");
        		Aplicacion.getAppContext().sendBroadcast(intent);
        		
            } else {
            	Log.e(TAG, "Ha habido un error. Enviar correo a soporte@sesiones-app.example para ayuda");
            }
        }
    };
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 12345 is the code passed in solicitarLogin; a cancelled or failed login simply reopens
		// the login screen, so the activity cannot proceed without a user.
		if (requestCode == 12345) {
			if (resultCode == RESULT_OK) {
				currentUser.setUser(ParseUser.getCurrentUser());
				
				accionesSiUsuarioLoggeado();
			} else {
				solicitarLogin();
			}
		} else if (requestCode == 97543433) {
			// Results for request code 97543433 are handed to the billing helper, which delivers
			// them to the purchase listener; the inventory is then re-queried regardless of
			// outcome.
			iabHelper.handleActivityResult(requestCode, resultCode, data);
			
			Intent intent = new Intent();
    		intent.setAction("algo_ha_pasado_con_la_compra");
    		Aplicacion.getAppContext().sendBroadcast(intent);
			
			GlobalConfig.getInstance().getIabHelper().flagEndAsync();
			iabHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        
            // The home button acts like the back key, popping the fragment back stack.
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
	
    @Override
	public void onClick(View view) {
		String nombreClase = null;
		boolean addToBackStack = true;
		// Only the user-account button is handled; other ids leave nombreClase null and nothing is
		// shown. The number 11 is stored as the current screen for GlobalConfig.
		switch (view.getId()) {
	        case R.id.button_launch_user_progress:
	        	nombreClase = CuentaUsuarioFragment.class.getName();
	        	ajusta_actionBar(1);
				config.setPantallaActual(11);
	        	// The account screen replaces the stack instead of being pushed onto it.
	        	addToBackStack = false;
	        	break;
		}
		if (nombreClase != null) {
			
			boolean mostrar = false;
			
			// The fragment is shown only when nothing is current or the current one is of a
			// different class, so tapping the button twice does not recreate it.
			if (config.getCurrentFragment() == null) {
				mostrar = true;
			}
			if (!mostrar) {
				if (!config.getCurrentFragment().getClass().getName().equals(nombreClase)) {
					mostrar = true;
				}
			}
			
			if (mostrar) {
				try {
					showFragment(Class.forName(nombreClase), addToBackStack);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Values 1, 2 and 3 pick specific titles; any other value falls back to the main title. The up
	 * arrow is always hidden.
	 */
	private void ajusta_actionBar(int pestaña) {
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setIcon(R.drawable.ic_launcher);
		if(pestaña == 1) {
			actionBar.setTitle(R.string.txt_ac_usuario);
		} else if(pestaña == 2) {
			actionBar.setTitle(R.string.txt_ac_bonos_suscripciones);
		} else if(pestaña == 3) {
			actionBar.setTitle(R.string.txt_ac_sesion);
		} else {
    		actionBar.setTitle(R.string.txt_ac_main);
    	}
	}
	
	/**
	 * Delegates with no arguments Bundle.
	 */
	public void showFragment(Class<?> fragmentClass, boolean addToBackStack) {
		showFragment(fragmentClass, null, addToBackStack);
	}
	
	/**
	 * Creates the fragment through its no-argument constructor and swaps it into
	 * R.id.fragment_container. With addToBackStack false the whole back stack is popped first, so
	 * the new fragment becomes the root and back leaves the activity.
	 */
	public void showFragment(Class<?> fragmentClass, Bundle argumentos, boolean addToBackStack) {
		if (fragmentClass == null) {
			Log.w(TAG, "fragmentClass no puede ser nulo");
		} else {
			try {
				Fragment fragment = (Fragment) fragmentClass.newInstance();
				if (argumentos != null) {
					fragment.setArguments(argumentos);
				}

				FragmentManager frgManager = getSupportFragmentManager();
				FragmentTransaction transaction = frgManager
						.beginTransaction()
						.replace(R.id.fragment_container, fragment);

				if (addToBackStack) {
					transaction.addToBackStack(null);
				} else {
					try {
						// Popping can throw IllegalStateException, for example when the state was
						// already saved; it is caught and logged so the replacement still happens.
						frgManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					} catch (java.lang.IllegalStateException e) {
						e.printStackTrace();
						Log.w(TAG, "esto sale siempre al loggearse");
					}
				}
				// Allowing state loss lets the commit run even after onSaveInstanceState, such as
				// from billing or login callbacks.
				transaction.commitAllowingStateLoss();
				
				// GlobalConfig keeps the last shown fragment, which onClick uses to avoid showing
				// the same class twice.
				config.setCurrentFragment(fragment);
				
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Single-argument form pushes onto the back stack.
	 */
	public void showFragment(Class<?> fragmentClass) {
		showFragment(fragmentClass, null, true);
	}
	
	/**
	 * Unlike the single-argument form, this overload clears the back stack instead of pushing.
	 */
	public void showFragment(Class<?> fragmentClass, Bundle argumentos) {
		showFragment(fragmentClass, argumentos, false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		
		// Fabric must be set up before any Crashlytics.getInstance() call in the billing
		// callbacks.
		ParseAnalytics.trackAppOpenedInBackground(null);
		
		TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret));
		Fabric.with(this, new Twitter(authConfig), new Crashlytics());
		
		// GlobalConfig is shared state: later code reads the activity, context and billing helper
		// back from it instead of from this instance.
		config = GlobalConfig.getInstance();
		config.setContext(getApplicationContext());
		config.setActivity(this);
		currentUser = User.getInstance();
		datos = Datos.getInstance();
		
		config.setPantallaDetalleSesion(false);
		
		actionBar = getActionBar(); 
		setContentView(R.layout.activity_menu_inicio);
		

		
		
		// With no user, files left in the downloads folder are deleted before login is requested.
		if (currentUser.getUser() == null) {
			limpiarCarpetaDescargas();
        	solicitarLogin();
        	
		} else {
			accionesSiUsuarioLoggeado();
		}
	}
	
	/**
	 * Deletes every entry directly inside the app's external Downloads directory; subdirectories
	 * that are not empty are not removed by File.delete.
	 */
	public static void limpiarCarpetaDescargas() {
		String ruta = Aplicacion.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
		File dir = new File(ruta);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
	}
	
	/**
	 * Runs after a login is known. The order matters: the menu fragment is shown right away while
	 * the image download, data start-up and history load run separately, and the billing helper is
	 * reused from GlobalConfig if an earlier activity left one.
	 */
	private void accionesSiUsuarioLoggeado() {
		
		
        DownloadTask downloadTask = new DownloadTask(this);
        // The URL ends with the zero-based month from averiguaMes, for example "2.png" in March.
        downloadTask.execute(getString(R.string.url_programacion) + averiguaMes() + ".png");
        
        datos.iniciar();
        
        // Historia is created on a separate thread, so the historia field may still be null for a
        // while after this returns.
        new Thread(new Runnable() {
				public void run() {
					historia = Historia.getInstance();
				}
		}).start();
        
        showFragment(MenuInicioFragment.class, false);
		
        
        
        String base64EncodedPublicKey = Utils.construirClavePublica();
        
        iabHelper = config.getIabHelper();
        if (iabHelper == null) {
        	iabHelper = new IabHelper(this, base64EncodedPublicKey);
        	config.setIabHelper(iabHelper);
        }
        
        
        // A helper kept in GlobalConfig may already be set up; then the inventory is queried
        // directly instead of running setup again.
        if (iabHelper.isSetupDone()) {
        	isInAppBillingSetup = true;
        	
        	try {
        		iabHelper.queryInventoryAsync(mGotInventoryListener);
        	} catch (java.lang.IllegalStateException e) {
        		Log.w(TAG, "No tenemos inventario");
        	}
        	
        	cargarSkus();
        } else {
        	iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.e(TAG, "Problem setting up In-app Billing: " + result);
                        isInAppBillingSetup = false;
                    } else {
	                    Log.d(TAG, "In app billing configurado.");
	                    isInAppBillingSetup = true;
	                    
	        			
	    				try {
	    					iabHelper.queryInventoryAsync(mGotInventoryListener);
	    	        	} catch (java.lang.IllegalStateException e) {
	    	        		Log.w(TAG, "No tenemos inventario");
	    	        	}
                    }
                    
                    // SKU prices are requested even when setup failed.
                    cargarSkus();
                }
            });
        }
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    
	    // Disposing and clearing the shared helper makes the next activity build and set up a
	    // fresh one.
	    if (iabHelper != null)
	    	iabHelper.dispose();
	    iabHelper = null;
	    config.setIabHelper(null);
	    isInAppBillingSetup = false;
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
	    if (receptor != null)
	    	unregisterReceiver(receptor);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("descarga_empezada");
	    intentFilter.addAction("descarga_completa");
	    intentFilter.addAction("listado_compras_obtenido");
	    // A new receiver is made on each resume and unregistered in onPause.
	    receptor = new MyReceiver();
	    registerReceiver(receptor, intentFilter);
	}
	
	public void solicitarLogin() {
		ParseLoginBuilder loginBuilder = new ParseLoginBuilder(this);
		Intent parseLoginIntent = loginBuilder.setParseLoginEnabled(true)
		        .setParseLoginEmailAsUsername(true).setAppLogo(R.drawable.ic_logo_rojo).build();
		
		startActivityForResult(parseLoginIntent, 12345);
	}
	
	
	
	/**
	 * Compares the class name against every running service reported by ActivityManager; true on
	 * the first match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
    
    /**
     * Expects a payload of the form user--sku--session--..., for example user "u1", sku
     * "sesion_unica", payload "u1--sesion_unica--s9--x": patron is "u1--sesion_unica--" (18
     * chars), the next "--" is at 20, so sesionId is "s9". Payloads from other users or SKUs are
     * ignored. The session is flagged as not yet updated on the server and a new Compra is added.
     */
    private void crearCompraSiNoExiste(Purchase compraGoogle) {
		String developerPayload = compraGoogle.getDeveloperPayload();
		
		// El payload empieza por "idUsuario--sku--idSesion--"
		String patron = User.getInstance().getId() + "--" + compraGoogle.getSku() + "--";
		if (developerPayload.startsWith(patron)) {
			int inicioPatron = patron.length();
			int finPatron = developerPayload.indexOf("--", patron.length());
			String sesionId = developerPayload.substring(inicioPatron, finPatron);
			Log.i(TAG, sesionId);
			
			Sesion sesion = datos.getSesionById(sesionId);
			if (sesion == null) {
				Log.e(TAG, "La sesión no debería ser null aquí: crearCompraSiNoExiste");
				Crashlytics.getInstance().core.log(Log.ERROR, TAG, "La sesión no debería ser null aquí: crearCompraSiNoExiste");
			} else {
				sesion.setEstadoServidorActualizado(false);
				
				Compra compra = new Compra(compraGoogle);
				datos.add(compra);
			}
		}
	}
    
    /**
     * An existing download for the session wins and its purchase is returned even if null.
     * Otherwise unconsumed purchases are scanned, the last one of each kind winning: a flat rate
     * first, then a single session for this session, then a pack. A single-session purchase for
     * another session is not kept as a pack.
     */
    public Compra encontrarCompra(Sesion sesion, User user) {
    	List<Descarga> listaDescargas = datos.getListaDescargas();
    	Descarga descarga;
    	if (listaDescargas != null) {
	    	for (int i = 0; i < listaDescargas.size(); i++) {
	    		descarga = listaDescargas.get(i);
	    		if (descarga.getSesion().getId().equals(sesion.getId())) {
	    			return descarga.getCompra();
	    		}
	    	}
    	}
    	
    	List<Compra> listaCompras = datos.getListaCompras();
    	if (listaCompras == null)
    		return null;
    		
    	Compra sesionUnica = null;
    	Compra bono = null;
    	Compra tarifaPlana = null;
    	Compra compra = null;
    	for (int i = 0; i < listaCompras.size(); i++) {
    		compra = listaCompras.get(i);
    		if (!compra.isConsumida()) {
	    		String developerPayload = compra.getDeveloperPayload();
	    		// getSku takes field 1 of the "--" split, so "u1--sesion_unica--s9--x" gives
	    		// "sesion_unica" and getSesionString gives "s9".
	    		if (getSku(developerPayload).equals("sesion_unica")) {
	    			if (sesion.getId().equals(getSesionString(developerPayload)))
	    				sesionUnica = listaCompras.get(i);
	    		} else if (getSku(developerPayload).startsWith("tarifa_"))
	    			tarifaPlana = listaCompras.get(i);
	    		else {
	    			bono = listaCompras.get(i);
	    		}
    		}
    	}
    	
    	// Una tarifa plana que ya no está en el inventario se da por consumida
    	if (tarifaPlana != null) {
    		// With no inventory loaded yet the flat rate is trusted; if the inventory lacks its
    		// SKU it is marked consumed locally and the search falls through to single session or
    		// pack.
    		if (GlobalConfig.getInstance().getInventario() == null || GlobalConfig.getInstance().getInventario().hasPurchase(tarifaPlana.getSku()))
	    		return tarifaPlana;
    		else
	    		tarifaPlana.consumir();
    	}
    	
    	if (sesionUnica != null)
    		return sesionUnica;
    	else
			return bono;
    }
    
    /**
     * Only free sessions get a result; paid ones return null. A download for the session with no
     * purchase attached is reused; otherwise a new "descargas" object is saved with saveEventually
     * and appended to the in-memory list, so repeat calls find it.
     */
    public Descarga encontrarDescargaGratuita(Sesion sesion, User user) {
		if (sesion.isGratuita()) {
			List<Descarga> descargas = datos.getListaDescargas();
			Descarga descarga;
			for (int i = 0; i < descargas.size(); i++) {
				descarga = descargas.get(i);
				Sesion aux = descarga.getSesion();
				if (aux != null && aux.getId().equals(sesion.getId()) && descarga.getCompra() == null) {
					return descarga;
				}
			}
			
			
			ParseObject descargaParse = new ParseObject("descargas");
			descargaParse.put("sesion", sesion.getSesionParse());
			descargaParse.put("descargada", false);
			descargaParse.put("numReproducciones", 0);
			descargaParse.put("user", user.getUser());
			descargaParse.saveEventually();
			
			descarga = new Descarga(descargaParse);
			descargas.add(descarga);
			
			Log.i(TAG, "Generada descarga gratuita");
			
			return descarga;
		}
		return null;
    }
    
    
    /**
     * Returns the download matching both the session and the purchase id, or null when none
     * matches.
     */
    public Descarga encontrarDescarga(Sesion sesion, User user, Compra compra) {
    	List<Descarga> descargas = datos.getListaDescargas();
		Descarga descarga;
		for (int i = 0; i < descargas.size(); i++) {
			descarga = descargas.get(i);
			Sesion aux = descarga.getSesion();
			if (aux != null && aux.getId().equals(sesion.getId())) {
				Compra compraDescarga = descarga.getCompra();
				if (compraDescarga != null && descarga.getCompra().getId().equals(compra.getId())) {
					return descarga;
				}
			}
		}
		
		if (compra.isBono()) {
		} else if (compra.isTarifaPlana()) {
			
			
		}
		
    	return null;
    }
	
    
	
	/**
	 * Asks the billing service, API version 3, for details of every product SKU as one-time items
	 * and as subscriptions, and stores the returned price string on each matching Producto. A
	 * RESPONSE_CODE other than 0 skips that type; remote or JSON errors are only printed.
	 */
	public void cargarSkus() {
		try {
			List<Producto> productos = datos.getListaProductos();
			ArrayList<String> skuList = new ArrayList<String>();
			for (Producto p: productos){
			   skuList.add(p.getSku());
			}
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			IInAppBillingService mService = GlobalConfig.getInstance().getIabHelper().getmService();
			ArrayList<String> tipos = new ArrayList<String>();
			tipos.add("inapp");
			tipos.add("subs");
			for (String tipo: tipos) {
				GlobalConfig.getInstance().getIabHelper().flagEndAsync();
				Bundle skuDetails = mService.getSkuDetails(3, GlobalConfig.getInstance().getContext().getPackageName(), tipo, querySkus);
				
				int response = skuDetails.getInt("RESPONSE_CODE");
				if (response == 0) {
				   ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				   for (String thisResponse: responseList) {
				      JSONObject object = new JSONObject(thisResponse);
				      String sku = object.getString("productId");
				      String price = object.getString("price");
				      datos.getProductoBySku(sku).setPrecio(price);
				   }
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getSku(String developerPayload) {
		return developerPayload.split("--")[1];
	}

	private String getSesionString(String developerPayload) {
		return developerPayload.split("--")[2];
	}
	
	/**
	 * Saves the month's programme image to the external Downloads directory as a hidden file named
	 * ".programacion" plus the month and ".png". It returns null on success or cancellation and an
	 * error description otherwise.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                int fileLength = connection.getContentLength();
                
                input = connection.getInputStream();
                File file = new File(Aplicacion.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".programacion" + averiguaMes() + ".png");
                output = new FileOutputStream(file);
                
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }



    }
	
	/**
	 * Calendar.MONTH is zero-based, so January gives "0" and December "11"; the image URL and file
	 * name both depend on this.
	 */
	public static String averiguaMes() {
		Calendar calendar = Calendar.getInstance();
		int mes = calendar.get(Calendar.MONTH);
		return Integer.toString(mes);
	}
	
	

	

	
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
		 	// Both download events look the session up by the "sesionId" extra and add a milestone
		 	// to the history for its associated download.
		 	if (action.equals("descarga_completa")) {
		 		Sesion s = datos.getSesionById(intent.getStringExtra("sesionId"));
		 		Descarga d = s.getDescargaAsociada();
		 		Historia.getInstance().addHito(HitosHelper.descargaFinalizada(d));
		 		
		 	}
		 	if (action.equals("descarga_empezada")) {
		 		Sesion s = datos.getSesionById(intent.getStringExtra("sesionId"));
		 		Descarga d = s.getDescargaAsociada();
		 		Historia.getInstance().addHito(HitosHelper.descargaEmpezada(d));
		 	}
		 	
		 	
		 	// A new purchase list triggers a price reload and inventory refresh, but only once
		 	// billing setup has succeeded.
		 	if (action.equals("listado_compras_obtenido") && isInAppBillingSetup) {
		 		cargarSkus();
		 		iabHelper.flagEndAsync();
			 	iabHelper.queryInventoryAsync(mGotInventoryListener);
		 	}
		}
	}
}
