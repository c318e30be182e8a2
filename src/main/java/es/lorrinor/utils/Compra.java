/*
 * Wraps one purchase row in the Parse "compras" class together with its product, and keeps that
 * row in step with Google Play purchases. One constructor loads an existing row; the other starts
 * from a Google purchase and either reuses the row with the same orderId or creates a new one,
 * saved in the background. Bonus purchases ("bono_" SKUs) count down their sessions in "restantes"
 * and are consumed with Google Play when the count reaches zero. compareTo orders purchases newest
 * first.
 */
package es.lorrinor.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.app.User;
import es.lorrinor.utils.compras.Inventory;
import es.lorrinor.utils.compras.Purchase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Compra implements Comparable<Compra> {

    public static final String TAG = "Compra";
	private Producto producto;
	private User user;
	private ParseObject compraParse, productoParse;
	private String purchaseIdentifier;
    private Date fechaCompra;
    private String orderId;
	
	public Compra(ParseObject compraParse){
		this.compraParse = compraParse;
		ParseUser aux = (ParseUser) this.compraParse.get("user");
		// user is set only when the row belongs to the current user; otherwise it stays null.
		if(aux.getObjectId().equals(User.getInstance().getId())){
			this.user = User.getInstance();
		}
		this.productoParse = (ParseObject) this.compraParse.get("producto");
		this.purchaseIdentifier = this.compraParse.getString("purchaseIdentifier");

		
		this.producto = new Producto(productoParse);

        // Uses the row's creation time as the purchase date.
        this.fechaCompra = compraParse.getCreatedAt();
	}
	
	/**
	 * find and getFirst are blocking network calls, so this constructor waits on Parse. If a
	 * ParseException occurs, it is logged to Crashlytics and any fields not yet set stay null.
	 */
	public Compra(Purchase compra){
		try {
			ParseQuery<ParseObject> query = ParseQuery.getQuery("_Product");
			query.whereEqualTo("skuGoogle", compra.getSku());
			
			productoParse = query.getFirst();
			producto = new Producto(productoParse);
			
			user = User.getInstance();
			ParseUser parseUser = user.getUser();
			
			purchaseIdentifier = compra.getDeveloperPayload();
            orderId = compra.getOrderId();

			query = ParseQuery.getQuery("compras");
            query.whereEqualTo("orderId", orderId);
			
			// The orderId lookup stops a second row from being created for a Google order that
			// already has one.
			if(!query.find().isEmpty()){
				//Entra si la compra ya existía en Parse
				//Crashlytics: registramos que la compra ya existía en Parse
				compraParse = query.getFirst();

                Crashlytics.getInstance().core.log(Log.WARN, TAG, "La compra ya existía");
			}else{
				compraParse = new ParseObject("compras");
				compraParse.put("producto", productoParse);
				compraParse.put("user", parseUser);
				compraParse.put("purchaseIdentifier", purchaseIdentifier);
                compraParse.put("orderId", orderId);
				compraParse.put("consumida", false);

                // isBono reads productoParse, so it has to run after the product lookup above.
                if(this.isBono()){
                    String sku = compra.getSku();
                    // The session count is the SKU text after "bono_", for example "bono_10" gives
                    // 10; a non-numeric tail would throw NumberFormatException.
                    int cuantos = Integer.valueOf(sku.substring("bono_".length()));
                    compraParse.put("restantes", cuantos);
                }

				// saveEventually queues the save, so fechaCompra stays unset until this callback
				// reports success.
				compraParse.saveEventually(new SaveCallback() {

					@Override
					public void done(ParseException e) {
						if(e == null){
							Log.i(TAG, "Compra guardada al crearla desde una purchase de google");
                            //Actualizo la fecha
                            fechaCompra = compraParse.getCreatedAt();
						}else{
							Log.e(TAG, "Fallo al guardar compra al crearla desde una purchase google");
						}
					}
					
				});
				
				
			}

		} catch (ParseException e) {
            Crashlytics.logException(e);
		}		
	}
	
	
	private boolean isCompraGratuita(){
		return productoParse.getString("skuGoogle").equals("gratuita");
	}
	
	public boolean isBono(){
		return productoParse.getString("skuGoogle").startsWith("bono_");
	}
	
	public boolean isTarifaPlana(){
		return productoParse.getString("skuGoogle").startsWith("tarifa_");
	}
	
	public String getId(){
		return compraParse.getObjectId();
	}
	
	public ParseObject getCompraParse(){
		return compraParse;
	}
	
	public String getIdProducto(){
		return producto.getId();
	}
	
	public boolean isConsumida(){
		if(isCompraGratuita()){
			//Gratuita siempre devuelve consumida = true
			return true;
		}else{
			return compraParse.getBoolean("consumida");
		}
	}


	
	public String getDeveloperPayload(){
		return compraParse.getString("purchaseIdentifier");
	}
	
	/**
	 * Takes one session off the bonus, for example restantes 1 becomes 0, which marks the row
	 * consumed and asks the IabHelper to consume the matching Google purchase. The save is queued
	 * with saveEventually whether or not the count reached zero.
	 */
	public void descontarDeBono(){
		int restantes = compraParse.getInt("restantes");
		restantes--;
		compraParse.put("restantes", restantes);
		if(restantes == 0){
			compraParse.put("consumida", true);
			
			//La consumimos, de lo contrario no podrá ser comprada de nuevo
			Inventory invent = GlobalConfig.getInstance().getInventario();
			GlobalConfig.getInstance().getIabHelper().consumeAsync(invent.getPurchase(GlobalConfig.getInstance().getActivity().getSku(purchaseIdentifier)), GlobalConfig.getInstance().getActivity().mConsumeFinishedListener);
			
		}
		
		compraParse.saveEventually(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e == null){
					Log.i(TAG, "Sesión descontada de bono en compra parse");
				}else{
					Log.e(TAG, "Fallo al descontar sesión de bono en parse");
				}
				
			}
		});
	}
	
	/**
	 * Marks the row consumed locally at once; the server copy updates whenever the queued save
	 * runs.
	 */
	public void consumir(){
		compraParse.put("consumida", true);
		compraParse.saveEventually(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e == null){
					Log.i(TAG, "Compra marcada como consumida en parse");
				}else{
					Log.e(TAG, "Fallo al consumir compra en parse");
				}
				
			}
		});
	}
	
	
	
	/**
	 * Unboxes the "restantes" field, which this class writes only for bonus purchases.
	 */
	public int getSesionesRestantes(){
		return (Integer) compraParse.get("restantes");
	}
	
	public String getSku(){
		return producto.getSku();
	}


    /**
     * Orders by creation time, newest first. A purchase with no date sorts before one with a date,
     * and a dated purchase sorts after an undated one. When neither has a date the result is 1.
     */
    @Override
    public int compareTo(Compra another) {

        int menorQue = 1;
        Date estaFecha = this.compraParse.getCreatedAt();
        Date anotherFecha = another.getCompraParse().getCreatedAt();

        if(estaFecha != null && anotherFecha != null){
            menorQue = anotherFecha.compareTo(estaFecha);
        }else if(estaFecha == null && anotherFecha != null){
            menorQue = -1;
        }

        return menorQue;
    }

	public Producto getProducto(){
		return producto;
	}

    /**
     * Formats the stored date as "yyyy-MM-dd" in the device's default time zone.
     */
    public String getFechaCompra() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(this.fechaCompra);
    }


}
