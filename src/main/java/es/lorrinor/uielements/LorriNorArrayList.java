/*
 * Holds elements in an insertion-ordered list and offers the same add, count, item and
 * position-as-id methods as LorrinorAdapterBase, but without binding to any view.
 */
package es.lorrinor.uielements;

import es.lorrinor.app.GlobalConfig;
import es.lorrinor.reproductor.Sesion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Clase personalizada que encapsula un ArrayList
public class LorriNorArrayList<T> {

		protected GlobalConfig config;

		protected List<T> listaElementos;

		public LorriNorArrayList() {
			config = GlobalConfig.getInstance();
			listaElementos = new ArrayList<T>();
		}

		public void add(T elemento) {
			listaElementos.add(elemento);
		}
		
		public void add(Collection <T> elementos) {
			listaElementos.addAll(elementos);
		}

		public T getElemento(int pos) {
			return listaElementos.get(pos);
		}

		/**
		 * Membership uses the list's contains, so it depends on the equals of the stored elements;
		 * the argument is always a Sesion, whatever T is.
		 */
		public boolean getIfExists(Sesion s) {
			return listaElementos.contains(s);
		}
		
		public int getCount() {
			return listaElementos.size();
		}

		public T getItem(int i) {
			return listaElementos.get(i);
		}

		public long getItemId(int i) {
			return i;
		}
}
