/*
 * Shows a fixed list of five difficulty levels, each row with the number of sessions at that
 * level, and opens the session list for the tapped level. When the fragment resumes, the list is
 * built at once if the inherited data object already reports its data as obtained. Otherwise a
 * receiver registered in onResume waits for the "listado_sesiones_obtenido" broadcast and builds
 * the list then, and onPause unregisters it. Row counts are read from the data object each time a
 * row is drawn. A tap stores a screen code in the inherited config, then asks the activity to show
 * SesionesPorPermisosFragment.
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

import java.util.ArrayList;

import net.csasistemas.lorrinor.R;

/**
 * <p/>
 * Fragment para la pantalla de nivel de sesiones
 */
public class CatalogoNivelesFragment extends BaseFragment {

    public static final String TAG = "NivelesFragment";

    /**
     * Created on the first build and reused afterwards, so a later build adds the same labels to
     * the existing adapter.
     */
    private NivelesAdapter naAdapter;
    private ListView lista_niveles;
    private ViewGroup fondo_pantalla;
    /**
     * Set only in the branch of onResume that waits for data; onPause unregisters it and resets it
     * to null.
     */
    private MyReceiver receptor; // Objeto para capturar eventos


    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                   Bundle savedInstanceState) {

        // The root view of this layout must be a FrameLayout, or the cast fails.
        fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_catalogo_por_niveles,
                container, false);

        lista_niveles = (ListView) fondo_pantalla.findViewById(R.id.listaNiveles);

        // Seteamos título.
        ajustarActionBar(getString(R.string.txt_ac_niveles));

        return fondo_pantalla;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Comprobamos que los datos ya se han descargado.
        if (datos.isDatosObtenidos()) {
            // The data is already present, so the list is built at once and no receiver is
            // registered, which leaves receptor untouched for onPause.
            crea_listado();
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("listado_sesiones_obtenido");
            receptor = new MyReceiver();
            // A new receiver is registered on each resume that finds no data; its broadcast
            // triggers crea_listado.
            getActivity().registerReceiver(receptor, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (receptor != null) {
            getActivity().unregisterReceiver(receptor);
            receptor = null;
        }
    }


    /**
     * Fills the adapter with the five level labels in a fixed order and attaches it. It can run
     * both from onResume and from the receiver. Because addSesion skips labels already present,
     * repeated calls keep one row per distinct label instead of stacking copies.
     */
    private void crea_listado() {
        // Generamos adaptador para lista de sesiones
        if (naAdapter == null)
            naAdapter = new NivelesAdapter();
        naAdapter.addSesion(faActivity.getString(R.string.filtro_ligera));
        naAdapter.notifyDataSetChanged();
        naAdapter.addSesion(faActivity.getString(R.string.filtro_moderada));
        naAdapter.notifyDataSetChanged();
        naAdapter.addSesion(faActivity.getString(R.string.filtro_dinamica));
        naAdapter.notifyDataSetChanged();
        naAdapter.addSesion(faActivity.getString(R.string.filtro_superacion));
        naAdapter.notifyDataSetChanged();
        naAdapter.addSesion(faActivity.getString(R.string.filtro_reto));
        naAdapter.notifyDataSetChanged();
        lista_niveles.setAdapter(naAdapter);

        // Row position maps one-to-one onto the screen code: tapping the third row (position 2,
        // the Dinamica label) stores 2. Any other position leaves the config unchanged, but the
        // list still opens.
        lista_niveles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // En función de la posición cargaremos un tipo de lista u otro.
                if (position == 0) {
                    config.setPantallaActual(0);
                } else if (position == 1) {
                    config.setPantallaActual(1);
                } else if (position == 2) {
                    config.setPantallaActual(2);
                } else if (position == 3) {
                    config.setPantallaActual(3);
                } else if (position == 4) {
                    config.setPantallaActual(4);
                }
                faActivity.showFragment(SesionesPorPermisosFragment.class, true);
            }
        });
    }


    // Receiver para forzar el refresco de la pantalla actual
    private class MyReceiver extends BroadcastReceiver {

        /**
         * A receiver registered on the activity is called on the main thread, so crea_listado can
         * touch the views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            crea_listado();
        }
    }


    /**********************************************************************************/
    /********************** ADAPTADOR PARA LISTA DE NIVELES **************************/
    // mInflator para referenciar el mInflator de la Activity
    private class NivelesAdapter extends BaseAdapter {

        /**
         * Level labels in insertion order; an index in this list is both the row position and the
         * screen code sent on a tap.
         */
        private ArrayList<String> listSesiones;
        private LayoutInflater mInflator;

        // Constructor de Adapter
        public NivelesAdapter() {
            super();
            listSesiones = new ArrayList<String>();
            mInflator = faActivity.getLayoutInflater();
        }

        // Añade el nivel si no está ya en la lista
        public void addSesion(String categoria) {
            if (!listSesiones.contains(categoria)) {
                listSesiones.add(categoria);
            }
        }

        public String getSesion(int pos) {
            return listSesiones.get(pos);
        }

        public void clear() {
            listSesiones.clear();
        }

        public int getNumSesiones() {
            return listSesiones.size();
        }

        @Override
        public int getCount() {
            return listSesiones.size();
        }

        @Override
        public Object getItem(int position) {
            return listSesiones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Iniciar vista donde mostraremos todos los datos
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            TextView tvSesionDia;
            TextView tvContSesiones;

            // A new row stores its two TextViews as tags keyed by their own ids. A recycled row
            // reads them back from those tags instead of searching the view tree again.
            if (view == null) {
                view = mInflator.inflate(R.layout.fila_listado_sesiones, null);
                tvSesionDia = (TextView) view.findViewById(R.id.filaListadoSesiones);
                view.setTag(R.id.filaListadoSesiones, tvSesionDia);
                tvContSesiones = (TextView) view.findViewById(R.id.filaListadoContSesiones);
                view.setTag(R.id.filaListadoContSesiones, tvContSesiones);

            } else {
                tvSesionDia = (TextView) view.getTag(R.id.filaListadoSesiones);
                tvContSesiones = (TextView) view.getTag(R.id.filaListadoContSesiones);
            }
            String sesion = listSesiones.get(position);
            int contSesiones = 0;

            // The level number is found by comparing the row label with each resource string, so
            // it does not depend on row position. The Ligera label asks for level 1 and the Reto
            // label asks for level 5, so position 0 shows level 1 while its tap stores screen code
            // 0. A label that matches none of them leaves the count at 0.
            if (sesion.equals(faActivity.getString(R.string.filtro_ligera))) {
                contSesiones = datos.getNumSesionesPorNivel(1);

            } else if (sesion.equals(faActivity.getString(R.string.filtro_moderada))) {
                contSesiones = datos.getNumSesionesPorNivel(2);

            } else if (sesion.equals(faActivity.getString(R.string.filtro_dinamica))) {
                contSesiones = datos.getNumSesionesPorNivel(3);

            } else if (sesion.equals(faActivity.getString(R.string.filtro_superacion))) {
                contSesiones = datos.getNumSesionesPorNivel(4);

            } else if (sesion.equals(faActivity.getString(R.string.filtro_reto))) {
                contSesiones = datos.getNumSesionesPorNivel(5);

            }

            tvSesionDia.setText(sesion);
            // Counts below 10 get one space on each side: 7 becomes " 7 " while 12 stays "12", so
            // one-digit and two-digit counters are the same number of characters long.
            if (contSesiones < 10) {
                tvContSesiones.setText(" " + Integer.toString(contSesiones) + " ");
            } else {
                tvContSesiones.setText(Integer.toString(contSesiones));
            }

            return view;
        }

    }
}
