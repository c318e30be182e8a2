/*
 * Binds products to list rows. Title, description and price come straight from the product, and
 * two extra fields describe what the purchase grants, chosen from the SKU prefix. Rows are
 * inflated once and then recycled through a holder kept in the view's tag.
 */
package es.lorrinor.uielements;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.lorrinor.utils.Producto;

import net.csasistemas.lorrinor.R;

public class ProductosAdapter extends LorrinorAdapterBase<Producto> {


	public ProductosAdapter(LayoutInflater inflator) {
		super(inflator);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View vi = view;
		FilaListado fElementoLista;
		if (vi == null) {
			vi = mInflator.inflate(R.layout.fila_listado_productos, null);
			fElementoLista = new FilaListado();
			fElementoLista.tvNombreProducto = (TextView) vi.findViewById(R.id.tv_fila_nombre_producto);
			fElementoLista.tvDescripcionProducto = (TextView) vi.findViewById(R.id.tv_fila_descripcion_producto);
			fElementoLista.tvPrecioProducto = (TextView) vi.findViewById(R.id.tv_fila_precio_producto);
			fElementoLista.tvNumCircProducto = (TextView) vi.findViewById(R.id.tv_num_circ_bono);
			fElementoLista.tvDescCircProducto = (TextView) vi.findViewById(R.id.tv_desc_circ_bono);

			vi.setTag(fElementoLista);
		} else {
			// A recycled row reuses the holder stored when it was first inflated, so findViewById
			// is not repeated on every bind.
			fElementoLista = (FilaListado) vi.getTag();
		}
		Producto producto = getElemento(i);
		Log.v("BONOS", producto.getTitulo());

		fElementoLista.tvPrecioProducto.setText(producto.getPrecio());
		fElementoLista.tvNombreProducto.setText(producto.getTitulo());
		fElementoLista.tvDescripcionProducto.setText(producto.getDescripcion());
		// SKUs starting with "tarifa_" get the flat-rate texts, those starting with "bono_" get
		// the pack texts, and any other SKU gets the single-session texts.
		if (producto.getSku().startsWith("tarifa_"))
		{
			fElementoLista.tvNumCircProducto.setText(config.getContext().getResources().getString(R.string.num_circ_bono_tarifa_plana));
			fElementoLista.tvDescCircProducto.setText("   "+config.getContext().getResources().getString(R.string.desc_circ_bono_tarifa_plana));

		}
		else if (producto.getSku().startsWith("bono_"))
		{
			// The number after the first underscore is the count shown, so "bono_10" gives 10. A
			// non-numeric part throws NumberFormatException, and a SKU with nothing after "bono_"
			// has no second part and throws ArrayIndexOutOfBoundsException.
			String[] parts = producto.getSku().split("_");
			int x = Integer.parseInt( parts[1] );
			// The count is passed as a format argument to the string resource.
			fElementoLista.tvNumCircProducto.setText(config.getContext().getResources().getString(R.string.num_circ_bono_bono,x));
			fElementoLista.tvDescCircProducto.setText(config.getContext().getResources().getString(R.string.desc_circ_bono_bono));

		}
		else
		{
			fElementoLista.tvNumCircProducto.setText(config.getContext().getResources().getString(R.string.num_circ_bono_sesion_unica));
			fElementoLista.tvDescCircProducto.setText(config.getContext().getResources().getString(R.string.desc_circ_bono_sesion_unica));

		}
		return vi;
	}

	private static class FilaListado {
		public TextView tvNombreProducto;
		public TextView tvDescripcionProducto;
		public TextView tvPrecioProducto;
		public TextView tvNumCircProducto;
		public TextView tvDescCircProducto;

	}

}
