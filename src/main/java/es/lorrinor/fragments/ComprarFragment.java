/*
 * Lists the purchasable products marked valid and, on a tap, starts a Google Play purchase for the
 * session whose id arrives in the "sesionId" argument. A product whose SKU starts with "tarifa_"
 * goes through the subscription flow, and any other through the one-off purchase flow. Both flows
 * report to the main activity's mPurchaseFinishedListener and use the same request code.
 */
package es.lorrinor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.uielements.ProductosAdapter;
import es.lorrinor.utils.Producto;
import es.lorrinor.utils.compras.IabHelper;

import java.util.Collection;
import java.util.Iterator;

import net.csasistemas.lorrinor.R;

public class ComprarFragment extends BaseFragment {
    private static final String TAG = "ComprarFragment";
    private Sesion sesion;
    private FrameLayout fondoPantalla;
    private ListView lvTiposCompra;
    private IabHelper iabHelper;
    private ProductosAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                   Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The fragment must be created with arguments containing "sesionId", because
        // getArguments() is used without a check.
        sesion = datos.getSesionById(getArguments().getString("sesionId"));

        // Establecemos layout para la pantalla de compra
        fondoPantalla = (FrameLayout) inflater.inflate(R.layout.fragment_compra,
                container, false);

        lvTiposCompra = (ListView) fondoPantalla.findViewById(R.id.lista_tipos_compra);

        ajustarActionBar(getString(R.string.txt_ac_comprar_sesion));
        iabHelper = GlobalConfig.getInstance().getIabHelper();

        return fondoPantalla;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The product list is rebuilt on each resume, so products whose validity changed appear or
        // disappear on return.
        crearListado();
    }


    private void crearListado() {

        adapter = new ProductosAdapter(faActivity.getLayoutInflater());
        Collection<Producto> productos = datos.getListaProductos();
        Iterator<Producto> itr = productos.iterator();

        while (itr.hasNext()) {
            Producto producto = itr.next();

            if (producto.isValido()) {
                adapter.add(producto);
            }
        }
        lvTiposCompra.setAdapter(adapter);

        lvTiposCompra.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String sku = ((Producto) adapter.getItem(position)).getSku();
                // The payload is user--sku--session--time. CatalogoTiendaFragment splits it on
                // "--" and reads index 1 as the SKU, so that field keeps its place only if the
                // user id contains no "--". The millisecond timestamp makes payloads from separate
                // taps differ.
                String purchaseIdentifier = user.getId() +
                        "--" + sku +
                        "--" + sesion.getId() +
                        "--" + System.currentTimeMillis();
                // Clears the helper's in-progress flag first, so the launch below is not refused
                // because an earlier asynchronous operation was left marked as running.
                iabHelper.flagEndAsync();

                if (sku.startsWith("tarifa_")) {
                    iabHelper.launchSubscriptionPurchaseFlow(faActivity, sku, 97543433,
                            GlobalConfig.getInstance().getActivity().mPurchaseFinishedListener,
                            purchaseIdentifier);
                } else {
                    iabHelper.launchPurchaseFlow(faActivity, sku, 97543433,
                            GlobalConfig.getInstance().getActivity().mPurchaseFinishedListener,
                            purchaseIdentifier);
                }
            }
        });

    }

}
