package es.lorrinor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import es.lorrinor.reproductor.Sesion;
import es.lorrinor.uielements.LorriNorArrayList;
import es.lorrinor.uielements.SesionesAdapter;

import net.csasistemas.lorrinor.R;

/**
 * Mediante un valor almacenado en el GlobalConfig relativo a qué pantalla se ha pulsado, se carga
 * una lista de sesiones correspondientes a dichos valores.
 * En resumen, podemos mostrar un listado cargando lo relativo a intensidades (baja, media, alta,
 * superación, reto), gratuitas o programadas.
 *
 */
public class SesionesPorPermisosFragment extends BaseFragment {

    private static final String TAG = "SesionesPorPermisos";
    
    private SesionesAdapter saAdapter;
    private ViewGroup fondo_pantalla;
    private ListView lista_sesiones;

    // Receptor de los mensajes difundidos sobre los datos obtenidos
    private MyReceiver receptor;

    private LorriNorArrayList<Sesion> coreoList;

    @Override
    public final View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The actionBar used below may still be null. In that case the title is left unchanged.
		super.onCreateView(inflater, container, savedInstanceState);
        fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_catalogo_por_niveles,
                container, false);
        
		if (actionBar != null) {
            ajusta_actionBar();
        }

        lista_sesiones = (ListView) fondo_pantalla.findViewById(R.id.listaNiveles);
        // Created only here. crea_listado appends to this list without clearing it, so entries
        // persist across rebuilds of this view.
        coreoList = new LorriNorArrayList<Sesion>();

		return fondo_pantalla;
	}


    /**
     * Only data broadcasts are handled here. Download progress does not refresh this list.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Filtro de los mensajes que se van a recibir
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("listado_sesiones_obtenido");
        intentFilter.addAction("datos_usuario_obtenidos");

        // Inicialización del receptor
        receptor = new MyReceiver();

        // Paired with unregisterReceiver in onStop.
        getActivity().registerReceiver(receptor, intentFilter);

    }


    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Either flag is enough to build the list. Otherwise the broadcast receiver builds it once
        // data arrives.
        if (datos.isDatosObtenidos() || datos.isSesionesObtenidas()) {
            crea_listado();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (receptor != null) {
            getActivity().unregisterReceiver(receptor);
        }
    }



    /**
     * Filters sessions by config.getPantallaActual(). Screens 0 to 4 keep level pantalla+1, so
     * screen 2 keeps level 3. Screen 5 keeps free sessions, screen 6 keeps the selected month, and
     * anything else keeps all of them.
     */
    private void crea_listado() {
        
        Log.v(TAG, "Dentro de crea_listado");

        // Primero obtenemos la pantalla en la que estamos
        int pantalla = config.getPantallaActual();
        Log.v(TAG, "Pantalla actual: " + pantalla);

        // Se recibe un mensaje en el que se pide que se actualice el listado con aquellos datos
        // relativos a un nivel concreto
        
        
        for (int i=0; i<datos.getListaSesiones().size(); i++) {


            // Vemos que nivel es...
            Sesion itemSesion = datos.getListaSesiones().get(i);

            int nivel = itemSesion.getNivel();

            // In each case, continue drops the session and break falls through to the add below.
            switch (pantalla) {
                case 0:
                    // Si pantalla = 0, se pide el nivel 1
                    if (nivel == 1) {
                        // Usuario pulsó "INTENSIDAD LIGERA"
                    } else {
                        continue;
                    }
                    break;
                case 1:
                    // Si pantalla = 1, se pide el nivel 2
                    if (nivel == 2) {
                        // Usuario pulsó "INTENSIDAD MODERADA"
                    } else {
                        continue;
                    }
                    break;
                case 2:
                    // Si pantalla = 2, se pide el nivel 3
                    if (nivel == 3) {
                        // Usuario pulsó "INTENSIDAD DINÁMICA"
                    } else {
                        continue;
                    }
                    break;
                case 3:
                    // Si pantalla = 3, se pide el nivel 4
                    if (nivel == 4) {
                        // Usuario pulsó "SUPERACIÓN"
                    } else {
                        continue;
                    }
                    break;
                case 4:
                    // Si pantalla = 4, se pide el nivel 5
                    if (nivel == 5) {
                        // Usuario pulsó "RETO MÁXIMO"
                    } else {
                        continue;
                    }
                    break;

                case 5:
                    // Si pantalla = 5, se piden las marcadas como gratuitas
                    if (itemSesion.isGratuita()) {
                        // Usuario pulsó "SESIONES GRATUITAS"
                    } else {
                        continue;
                    }
                    break;

                case 6:
                    // Si pantalla = 6, se piden las correspondientes al mes seleccionado

                    if (itemSesion.getFechaYYYYMMDD().compareTo(config.getPrimerDiaDelMes()) < 0
                            || itemSesion.getFechaYYYYMMDD().compareTo(config.getUltimoDiaDelMes()) > 0) {
                        continue;
                    }
                    break;

                // Covers screen 7, which ajusta_actionBar titles as the totals screen.
                default:
                    // Resto de pantallas: se cargan todas
            }


            // Añadimos itemSesion si aún no está en la lista
            if (!coreoList.getIfExists(itemSesion)) {
                coreoList.add(itemSesion);
            }
        }

        // The adapter is rebuilt over the same accumulated coreoList.
        saAdapter = new SesionesAdapter(faActivity.getLayoutInflater(), coreoList);
        lista_sesiones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View fila, int posicion, long id) {


                    Sesion sesion = saAdapter.getElemento(posicion);
                Log.d(TAG, "click en " + sesion);
                config.setPantallaDetalleSesion(true);
                Bundle b = new Bundle();
                b.putString("sesionId", sesion.getId());
                faActivity.showFragment(DetalleSesionFragment.class, b, true);
            }
        });

        // Se abre la lista
        lista_sesiones.setAdapter(saAdapter);

    }

    /**
     * Sets the title using the same screen numbering as crea_listado. Unknown values show the
     * error string.
     */
    private void ajusta_actionBar() {
        // elimino el icono de la barra de acción de la actividad principal
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        int pantalla = config.getPantallaActual();
        String nombre;

        switch (pantalla) {
            case 0:
                nombre = getString(R.string.txt_ac_ligera);
                break;
            case 1:
                nombre = getString(R.string.txt_ac_moderada);
                break;
            case 2:
                nombre = getString(R.string.txt_ac_dinamica);
                break;
            case 3:
                nombre = getString(R.string.txt_ac_superacion);
                break;
            case 4:
                nombre = getString(R.string.txt_ac_reto);
                break;
            case 5:
                nombre = getString(R.string.txt_ac_gratuitas);
                break;
            case 6:
                nombre = getString(R.string.txt_ac_programadas);
                break;
            case 7:
                nombre = getString(R.string.txt_ac_totales);
                break;
            default:
                nombre = getString(R.string.error);
        }

        super.ajustarActionBar(nombre);
    }






    /**
     * No action check is needed because the filter only admits the two data broadcasts.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            crea_listado();

        }

    }

}
