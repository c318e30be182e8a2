/*
 * Binds purchase records to list rows, showing each one's product title and purchase date. Each
 * row's data comes from the element at that row's position in the inherited list.
 */
package es.lorrinor.uielements;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.lorrinor.utils.Compra;

import net.csasistemas.lorrinor.R;

public class ComprasAdapter extends LorrinorAdapterBase<Compra> {

	
	public ComprasAdapter(LayoutInflater inflator) {
		super(inflator);
	}
	
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View vi = view;
		FilaListado fElementoLista;
		// A null view means there is no recycled row, so a new one is inflated and its two text
		// fields are cached in a holder kept as the view's tag; otherwise that cached holder is
		// reused.
		if (vi == null) {
			vi = mInflator.inflate(R.layout.fila_listado_compras, null);
			fElementoLista = new FilaListado();
			fElementoLista.tvNombreProducto = (TextView) vi.findViewById(R.id.tv_fila_nombre_producto);
			fElementoLista.tvFechaCompra = (TextView) vi.findViewById(R.id.tv_fila_fecha_compra);
			vi.setTag(fElementoLista);
		} else {
			fElementoLista = (FilaListado) vi.getTag();
		}
		Compra compra = getElemento(i);
		fElementoLista.tvNombreProducto.setText(compra.getProducto().getTitulo());
		fElementoLista.tvFechaCompra.setText(compra.getFechaCompra());
		return vi;
	}

	private static class FilaListado {
		public TextView tvNombreProducto;
		public TextView tvFechaCompra;
	}

}
