package es.lorrinor.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.app.User;
import es.lorrinor.utils.Datos;

import net.csasistemas.lorrinor.R;

/**
 * Fragmento base del que heredan todos los de esta clase. Proporciona algunas funcionalidades básicas que son comunes a todos, aparte por supuesto de las que ofrece la clase base Fragment.
 * @see Fragment
 *
 */
public abstract class BaseFragment extends Fragment {
	
	private static final String TAG = "BaseFragment";
	
	private String actionBarTitle;
	protected GlobalConfig config;
	protected User user;
	protected Datos datos;
	protected ActionBar actionBar;
	protected MainActivity faActivity;
	
	/**
	 * Método de inicialización que obtiene los objetos necesarios.
	 */
	@Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        faActivity = (MainActivity)super.getActivity();
        this.config = GlobalConfig.getInstance();
        this.user = User.getInstance();
        this.datos = Datos.getInstance();
    }
	
	/**
	 * Método para ajustar la barra de acción.
	 * @param titulo El título de la barra de acción.
	 */
	protected void ajustarActionBar(String titulo) {
		// The title is kept so onResume can put it back when the user returns to this fragment.
		actionBarTitle = titulo;
		actionBar = faActivity.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
        actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(titulo);
		Log.v(TAG, "Título: " + titulo);
	}
	
	/**
	 * Método para determinar si es necesario mostrar el botón para volver atrás, siempre que no sea el fragmento a mostrar en raíz de todos.
	 * @return <code><b>true</b></code> Mostrar botón de volver atrás
	 * @return <code><b>false</b></code> No mostrar botón de volver atrás
	 */
	private boolean isHomeAsUpEnabled() {
		FragmentManager fm = faActivity.getSupportFragmentManager();
		boolean mostrar_boton = false; // Por defecto a false
		if (fm != null) {
			int entradas_backstack = fm.getBackStackEntryCount();
			if (entradas_backstack > 0) {
				 mostrar_boton = true;
			}
		}
		return mostrar_boton;
	}
	
	/**
	 * Método que se ejecuta al entrar de nuevo en el fragmento. Recoloca el título de la barra de acción.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    // If ajustarActionBar was never called, this applies a null title.
	    ajustarActionBar(actionBarTitle);
	    Log.v(TAG, "Resume, título: " + actionBarTitle);
	}
	
}
