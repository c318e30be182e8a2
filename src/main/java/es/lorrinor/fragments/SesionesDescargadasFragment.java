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
import android.widget.TextView;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.MainActivity;
import es.lorrinor.app.User;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.uielements.LorriNorArrayList;
import es.lorrinor.uielements.SesionesAdapter;
import es.lorrinor.utils.Compra;

import java.util.List;

import net.csasistemas.lorrinor.R;

/**
 * Fragmento para mostrar las sesiones que se hayan descargado para un usuario.
 * Por tanto, este fragmento se mostrará tanto vacío (si nunca se ha descargado una sesión) como
 * con aquellas sesiones que se hayan descargado.
 *
 */
public class SesionesDescargadasFragment extends BaseFragment {

    @SuppressWarnings("unused")
    public static final String TAG = "SesionesDescargadas";


    private SesionesAdapter saAdapter;
    private ViewGroup fondo_pantalla;
    private ListView lista_sesiones;

    // Receptor de los mensajes difundidos sobre datos y descargas
    private MyReceiver receptor;

    private LorriNorArrayList<Sesion> coreoList;

    private MainActivity faActivity;

    // Para saber si tiene tarifa plana el usuario
    private boolean tieneTarifaPlana;

    // Aviso del tipo de compras que tiene
    private TextView tvAvisoCompras;


    /**
     * Caches the activity and the config and user singletons. The list starts empty and is filled
     * only in onResume or when a broadcast arrives.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        faActivity = (MainActivity) super.getActivity();
        config = GlobalConfig.getInstance();
        user = User.getInstance();

        // The catalogue layout is reused here. Its root must be a FrameLayout or this cast fails.
        fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_catalogo_por_niveles, container, false);

        lista_sesiones = (ListView) fondo_pantalla.findViewById(R.id.listaNiveles);
        tvAvisoCompras = (TextView) fondo_pantalla.findViewById(R.id.tv_aviso_que_compras_tengo);

        ajustarActionBar(getString(R.string.txt_ac_mis_sesiones));
        coreoList = new LorriNorArrayList<Sesion>();
        tieneTarifaPlana = false;


		return fondo_pantalla;
	}


    /**
     * Listens for both data and download broadcasts, so the list follows download state while the
     * fragment is started. The registration is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Filtro de los mensajes que se van a recibir
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("listado_sesiones_obtenido");
        intentFilter.addAction("datos_usuario_obtenidos");
        intentFilter.addAction("descarga_empezada");
        intentFilter.addAction("descarga_completa");
        intentFilter.addAction("descarga_progreso");
        intentFilter.addAction("descarga_interrumpida");
        intentFilter.addAction("no_hay_espacio_en_dispositivo");


        // Inicialización del receptor
        receptor = new MyReceiver();
        // Registered on the activity, so it must be unregistered in onStop to avoid leaking the
        // receiver.
        getActivity().registerReceiver(receptor, intentFilter);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Without data there is nothing to build; the list then waits for
        // "datos_usuario_obtenidos" or "listado_sesiones_obtenido". logicaCompras must run first
        // because crea_listado reads tieneTarifaPlana.
        if (datos.isDatosObtenidos()) {
            logicaCompras();
            crea_listado();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (receptor != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // and any error here is swallowed.
                getActivity().unregisterReceiver(receptor);
            } catch (Exception e) {
                // ignoramos el error
            }
        }
    }


    /**
     * Scans the unconsumed purchases to set tieneTarifaPlana and the notice text. Each developer
     * payload must contain at least one "--", and its second field is the purchase type.
     */
    private void logicaCompras() {
        // Reset on every call so that a flat rate seen on an earlier call does not persist.
        tieneTarifaPlana = false;
        // Primero obtenemos aquellos bonos que no se han consumido
        String mensaje = null;
        int sesionesRestantes;

        List<Compra> listaCompras = datos.getListaCompras();

        Compra compraMensual = null;
        Compra compraBono = null;

        if (listaCompras != null) {
            for (int i=0; i<listaCompras.size(); i++) {
                Compra compra = listaCompras.get(i);

                if (!compra.isConsumida()) {
                    // no consumido
                    String[] splittedPayload = compra.getDeveloperPayload().split("--");
                    String tipoCompra = splittedPayload[1];

                    if (!tipoCompra.equals("sesion_unica")) {
                        // no es sesión suelta, ahora podemos tener dos casos:
                        // 1) si es una tarifa plana, pasamos del resto y le decimos que tiene tarifa plana
                        if (tipoCompra.startsWith("tarifa_")) {
                            // If several purchases match, the last one in the list wins, both here
                            // and for the voucher.
                            compraMensual = listaCompras.get(i);
                        } else {
                            // 2) el usuario tiene cualquier bono de sesiones
                            compraBono = listaCompras.get(i);
                        }
                    }
                }
            }
        }

        if (compraBono != null) {
            // usuario tiene bono
            sesionesRestantes = compraBono.getSesionesRestantes();
            mensaje = getString(R.string.te_queda_bono, sesionesRestantes);
        }


        // This runs after the voucher branch, so the flat-rate message replaces the
        // remaining-sessions message.
        if (compraMensual != null) {
            tieneTarifaPlana = true;
            mensaje = getString(R.string.tienes_tarifa_plana);
        }


        if (mensaje == null) {
            tvAvisoCompras.setVisibility(View.GONE);
        } else {
            tvAvisoCompras.setVisibility(View.VISIBLE);
            tvAvisoCompras.setText(mensaje);
        }
    }


    /**
     * Rebuilds the list and the adapter from scratch on each call. Only sessions with an
     * associated download appear. The session list must not be null.
     */
    private void crea_listado() {
        Log.v(TAG, "dentro de crea_listado");
        List<Sesion> listaSesiones = datos.getListaSesiones();
        coreoList = new LorriNorArrayList<Sesion>();

        for (Sesion s : listaSesiones) {
            // Aquí podemos filtrar por nivel. Si queremos, claro
            s.getEstadoArchivo();

            // Si no tiene descarga asociada, lo ignoramos. En otro caso, lo añadimos
            if (s.getDescargaAsociada() != null) {
                // With a flat rate, downloads still in progress or interrupted are hidden. Without
                // one, every downloaded session shows whatever its state.
                if (!tieneTarifaPlana) {
                    // Se añade todo
                    coreoList.add(s);
                } else {
                    // Se añaden las completadas/terminadas (4 o 5)
                    if (s.getEstadoArchivo() == 5
                            || s.getEstadoArchivo() == 4) {
                        coreoList.add(s);
                    }
                }
            }
        }

        // Abrimos el Adaptador
        saAdapter = new SesionesAdapter(faActivity.getLayoutInflater(), coreoList);

        // Se abre la lista
        lista_sesiones.setAdapter(saAdapter);

        // The listener reads the saAdapter field, so a click always resolves against the latest
        // adapter.
        lista_sesiones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View fila, int posicion, long id) {

                Sesion sesion = saAdapter.getElemento(posicion);
                config.setPantallaDetalleSesion(true);
                Bundle b = new Bundle();
                b.putString("sesionId", sesion.getId());
                faActivity.showFragment(DetalleSesionFragment.class, b, true);
            }
        });
    }




    /**
     * Each of the seven filtered actions triggers a full recalculation of purchases and of the
     * list.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The two groups are disjoint and do the same thing, so each broadcast rebuilds
            // exactly once.
            if (action.equals("datos_usuario_obtenidos")
                    || action.equals("listado_sesiones_obtenido")
                    || action.equals("descarga_empezada")) {
                logicaCompras();
                crea_listado();
            }

            if (action.equals("descarga_completa")
                    || action.equals("descarga_progreso")
                    || action.equals("descarga_interrumpida")
                    || action.equals("no_hay_espacio_en_dispositivo")) {
                logicaCompras();
                crea_listado();
            }

        }

    }

}
