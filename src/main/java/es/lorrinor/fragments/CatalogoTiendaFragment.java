/*
 * Main store screen: a one-row list with the current day's session at the top, and below it a
 * five-row list of catalogue categories with their session counts. onStart registers a receiver
 * for "listado_sesiones_obtenido" and "datos_usuario_obtenidos", and onStop removes it. onResume
 * hides the content behind an indeterminate progress bar and fills both lists at once if sessions
 * are already obtained; otherwise a broadcast does the same work and swaps the bar for the
 * content. Tapping the day session opens its detail by id. Tapping a category stores a screen code
 * in the inherited config and opens the matching fragment.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import es.lorrinor.reproductor.Sesion;
import es.lorrinor.uielements.LorriNorArrayList;
import es.lorrinor.uielements.SesionesAdapter;
import es.lorrinor.utils.Compra;

import java.util.ArrayList;
import java.util.List;

import net.csasistemas.lorrinor.R;

/**
 * Fragment para la pantalla principal de la aplicación.
 */
public class CatalogoTiendaFragment extends BaseFragment {

    public static final String TAG = "TiendaFragment";
    private ProgressBar pb_cargando; // Progress Bar de Carga de Datos
    private ViewGroup fondo_pantalla;
    private View ly_fondo;
    /**
     * Backing list for the day-session adapter, created once per view; every build passes through
     * the getIfExists check before adding to it.
     */
    private LorriNorArrayList<Sesion> coreoList;
    private SesionesTiendaAdapter saAdapter; // Adaptador con el listado de categorías
    private MyReceiver receptor; // Objeto para capturar eventos
    // Adaptador para la sesión del día.
    private SesionesAdapter sdAdapter;
    private ListView lista_dia;
    private ListView lista_mes;

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                   Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_catalogo_tienda,
                container, false);

        lista_dia = (ListView) fondo_pantalla.findViewById(R.id.listaDia);
        lista_mes = (ListView) fondo_pantalla.findViewById(R.id.listaSesiones);
        ly_fondo = fondo_pantalla.findViewById(R.id.fr_catalogo_tienda);
        pb_cargando = (ProgressBar) fondo_pantalla.findViewById(R.id.pb_cargando_datos);
        // The loading time is unknown, so the bar only spins until the content is shown.
        pb_cargando.setIndeterminate(true);

        coreoList = new LorriNorArrayList<Sesion>();

        ajustarActionBar(getString(R.string.txt_ac_main));

        return fondo_pantalla;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered for the whole started period, not only while resumed, so a broadcast that
        // arrives before onResume still fills the lists.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("listado_sesiones_obtenido");
        intentFilter.addAction("datos_usuario_obtenidos");
        receptor = new MyReceiver();
        getActivity().registerReceiver(receptor, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts in the loading state; only the branch below or the receiver reveals
        // the content.
        pb_cargando.setVisibility(View.VISIBLE);
        ly_fondo.setVisibility(View.GONE);

        // Comprobamos que los datos ya se han descargado.
        if (datos.isSesionesObtenidas()) {
            // Both lists are rebuilt on every resume that finds the sessions ready, so the counts
            // are read again.
            sesion_dia();
            crea_listado();
            pb_cargando.setVisibility(View.GONE);
            ly_fondo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // receptor is assigned in every onStart, so it is set here. A failed unregister is sent to
        // Crashlytics instead of being thrown out of onStop.
        if (receptor != null) {
            try {
                getActivity().unregisterReceiver(receptor);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }


    //Sesión disponible el día actual (si existiera).
    private void sesion_dia() {
        // Obtenemos sesion_dia del día.
        if (!coreoList.getIfExists(datos.getSesionByDia(config.getFechaActual()))) {
            // The day's session is added only when getIfExists returns false for the same lookup
            // by config's current date.
            coreoList.add(datos.getSesionByDia(config.getFechaActual()));
        }
        // A new adapter wraps the same list on each build; the click listener reads through the
        // sdAdapter field, so it uses the latest adapter.
        sdAdapter = new SesionesAdapter(faActivity.getLayoutInflater(), coreoList);
        lista_dia.setAdapter(sdAdapter);

        //Cómo responde la interfaz al evento de pulsar la sesión del día.
        lista_dia.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                config.setPantallaDetalleSesion(true);
                Bundle args = new Bundle();
                // The session id is passed as the "sesionId" argument, the same key
                // ComprarFragment reads from its arguments.
                args.putString("sesionId", sdAdapter.getElemento(position).getId());
                faActivity.showFragment(DetalleSesionFragment.class, args, true);
            }
        });
    }

    /*
    Categorías del listado completo de sesiones: gratuitas, por niveles,
    programadas, totales y descargadas.
     */

    private void crea_listado() {

        // A fresh adapter on each build, filled in a fixed order that the click listener relies
        // on: 0 free, 1 levels, 2 scheduled, 3 totals, 4 downloaded.
        saAdapter = new SesionesTiendaAdapter();
        saAdapter.addCategoria(faActivity.getString(R.string.filtro_gratuitas));
        saAdapter.addCategoria(faActivity.getString(R.string.filtro_niveles));
        saAdapter.addCategoria(faActivity.getString(R.string.filtro_programadas));
        saAdapter.addCategoria(faActivity.getString(R.string.filtro_totales));
        saAdapter.addCategoria(faActivity.getString(R.string.filtro_descargadas));
        lista_mes.setAdapter(saAdapter);

        // Respuesta a opción de lista
        lista_mes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Levels and downloaded open their own fragments with codes 8 and 9. The other three
            // rows share SesionesPorPermisosFragment and differ only in the code: position 0
            // stores 5, 2 stores 6 and 3 stores 7.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // En función de la posición cargaremos un tipo de lista u otro.
                if (position == 1) {
                    config.setPantallaActual(8);
                    faActivity.showFragment(CatalogoNivelesFragment.class, true);
                } else if (position == 4) {
                    config.setPantallaActual(9);
                    faActivity.showFragment(SesionesDescargadasFragment.class, true);
                } else {
                    if (position == 0) {
                        config.setPantallaActual(5);
                    } else if (position == 2) {
                        config.setPantallaActual(6);
                    } else if (position == 3) {
                        config.setPantallaActual(7);
                    }
                    faActivity.showFragment(SesionesPorPermisosFragment.class, true);
                }
            }
        });
    }


    // Receiver para detectar cuándo se han obtenido los datos.
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both registered actions are handled the same way: both lists are rebuilt and the
            // progress bar is swapped for the content, even if onResume has already done so.
            sesion_dia();
            crea_listado();
            pb_cargando.setVisibility(View.GONE);
            ly_fondo.setVisibility(View.VISIBLE);
            Log.v(TAG, "Datos cargados");
        }
    }

    /* ADAPTADOR PARA LISTA DE CATEGORÍAS */
    // mInflator para referenciar el mInflator de la Activity

    private class SesionesTiendaAdapter extends BaseAdapter {

        /**
         * Category labels in insertion order; an index in this list is the row position the click
         * listener switches on.
         */
        private ArrayList<String> categorias;
        private LayoutInflater mInflator;

        public SesionesTiendaAdapter() {
            super();
            categorias = new ArrayList<String>();
            mInflator = faActivity.getLayoutInflater();
        }

        // Añade la categoría si no está ya en la lista
        public void addCategoria(String categoria) {
            if (!categorias.contains(categoria)) {
                categorias.add(categoria);
            }
        }

        @Override
        public int getCount() {
            return categorias.size();
        }

        @Override
        public Object getItem(int position) {
            return categorias.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Iniciar vista donde mostraremos todos los datos
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            TextView tvSesiones;
            TextView tvContSesiones;

            // Same tag-keyed reuse of the row's two TextViews as in the level list, with the same
            // row layout.
            if (view == null) {
                view = mInflator.inflate(R.layout.fila_listado_sesiones, null);
                tvSesiones = (TextView) view.findViewById(R.id.filaListadoSesiones);
                view.setTag(R.id.filaListadoSesiones, tvSesiones);
                tvContSesiones = (TextView) view.findViewById(R.id.filaListadoContSesiones);
                view.setTag(R.id.filaListadoContSesiones, tvContSesiones);

            } else {
                tvSesiones = (TextView) view.getTag(R.id.filaListadoSesiones);
                tvContSesiones = (TextView) view.getTag(R.id.filaListadoContSesiones);
            }

            String categoria = categorias.get(position);
            int contSesiones = 0;

            // The count is chosen by label: free asks for level 0, scheduled uses its own counter,
            // downloaded is computed below, and any other label (the levels and totals rows) asks
            // for level -1.
            if (categoria.equals(faActivity.getString(R.string.filtro_gratuitas))) {
                contSesiones = datos.getNumSesionesPorNivel(0);

            } else if (categoria.equals(faActivity.getString(R.string.filtro_descargadas))) {
                List<Compra> listaCompras = datos.getListaCompras();
                // A flat rate is detected from an unconsumed purchase whose payload's second "--"
                // field starts with "tarifa_". ComprarFragment builds the payload as
                // user--sku--session--time, so for "u1--tarifa_a--s9--123" the split gives
                // "tarifa_a" and the flag is set.
                boolean tieneTarifaPlana = false;

                if (listaCompras != null) {
                    for (int k = 0; k < listaCompras.size(); k++) {
                        Compra compra = listaCompras.get(k);

                        if (!compra.isConsumida() && compra.getDeveloperPayload().split("--")[1].startsWith("tarifa_"))
                            tieneTarifaPlana = true;
                    }
                }

                for (Sesion s : datos.getListaSesiones()) {
                    s.getEstadoArchivo();

                    // Without a flat rate, every session with an associated download counts. With
                    // one, only sessions whose file state is 4 or 5 count, so a download-linked
                    // session in state 3 counts only in the first case.
                    if (s.getDescargaAsociada() != null &&
                            (!tieneTarifaPlana || s.getEstadoArchivo() == 5
                                    || s.getEstadoArchivo() == 4))
                        contSesiones++;
                }
            } else if (categoria.equals(faActivity.getString(R.string.filtro_programadas))) {
                contSesiones = datos.getNumSesionesProgramadas();

            } else {
                contSesiones = datos.getNumSesionesPorNivel(-1);
            }
            tvSesiones.setText(categoria);
            // Single-digit counts get the same one-space padding on each side, so 3 shows as " 3
            // ".
            if (contSesiones < 10) {
                tvContSesiones.setText(" " + Integer.toString(contSesiones) + " ");
            } else {
                tvContSesiones.setText(Integer.toString(contSesiones));
            }

            return view;
        }
    }

}
