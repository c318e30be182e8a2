// Sustituto de GraphObject del SDK de Facebook (respuesta de la API Graph): solo la conversión que usa el código.
package com.facebook.model;

public interface GraphObject {
	/** La misma respuesta vista como otro tipo de GraphObject. */
	<T extends GraphObject> T cast(Class<T> clase);
}
