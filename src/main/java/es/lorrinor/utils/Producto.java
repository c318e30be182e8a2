/*
 * Represents a product for sale, identified by its store SKU and backed by a Parse object. The
 * localized title and description are chosen from the SKU's prefix, and the price is set from
 * outside and only stored.
 */
package es.lorrinor.utils;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.utils.compras.IabHelper;

import net.csasistemas.lorrinor.R;

public class Producto {
	private final static String TAG = "Producto";
	
	private final ParseObject productoParse;
	private final String sku;
	
	private IabHelper iabHelper = GlobalConfig.getInstance().getIabHelper();

	private String precio;

	/**
	 * fetchIfNeeded() can load the object from the server on the calling thread. On ParseException
	 * the trace is printed and the SKU keeps its initial value.
	 */
	public Producto(ParseObject productoParse) {
		this.productoParse = productoParse;
		String skuGoogle = "";
		try {
			skuGoogle = (String)productoParse.fetchIfNeeded().get("skuGoogle");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.sku = skuGoogle;
	}

	/**
	 * Takes the SKU directly, so no fetch is made.
	 */
	public Producto(String sku, ParseObject productoParse) {
		this.sku = sku;
		this.productoParse = productoParse;
	}

	public String getSku() {
		return this.sku;
	}

	public String getId() {
		return this.productoParse == null ? null : this.productoParse.getObjectId();
	}

	public ParseObject getProductoParse() {
		return this.productoParse;
	}

	public boolean isValido() {
		return true;
	}
	
	public String getTitulo() {
		String titulo = GlobalConfig.getInstance().getContext().getString(R.string.sesion_unica);
		
		// Titles come from the SKU: "bono_10" splits on "_" into "bono" and "10", so the bundle
		// title is formatted with 10. "tarifa_" gives the flat-rate title, and anything else keeps
		// the single-session text. A non-numeric second part makes parseInt throw
		// NumberFormatException.
		if (this.sku.startsWith("bono_")) {
			// Obtenemos el número de sesiones
			String[] partes = sku.split("_");
			int x = Integer.parseInt(partes[1]);
			titulo = GlobalConfig.getInstance().getContext().getString(R.string.bono_de_x_sesiones, x);			
		}
		else if (this.sku.startsWith("tarifa_"))
			titulo = GlobalConfig.getInstance().getContext().getString(R.string.tarifa_plana);
		
		return titulo;
		
	}
	
	public String getDescripcion() {
		String descripcion = GlobalConfig.getInstance().getContext().getString(R.string.descripcion_sesion_unica);
		
		// The description follows the same prefix rules and session-count parsing as getTitulo.
		if (this.sku.startsWith("bono_")) {
			// Obtenemos el número de sesiones
			String[] partes = sku.split("_");
			int x = Integer.parseInt(partes[1]);
			descripcion = GlobalConfig.getInstance().getContext().getString(R.string.descripcion_bono, x);
		}
		else if (this.sku.startsWith("tarifa_"))
			descripcion = GlobalConfig.getInstance().getContext().getString(R.string.descripcion_tarifa_plana);
		
		return descripcion;		
	}

	public void setPrecio(String precio) {
		Log.v(TAG, sku + " - " + precio);
		// The price is kept as the given text, with no parsing or formatting.
		this.precio = precio;
	}
	
	public String getPrecio() {
		return this.precio;
	}
	
}
