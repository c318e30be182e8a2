/*
 * Shared storage for the list adapters. Elements are kept in insertion order, so a row's position
 * is its index and getItemId returns that position. Subclasses supply getView and use mInflator to
 * build their rows.
 */
package es.lorrinor.uielements;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import es.lorrinor.app.GlobalConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class LorrinorAdapterBase<T> extends BaseAdapter {

		protected LayoutInflater mInflator;

		protected GlobalConfig config;

		protected List<T> listaElementos;

		public LorrinorAdapterBase(LayoutInflater inflator) {
			mInflator = inflator;
			config = GlobalConfig.getInstance();
			listaElementos = new ArrayList<T>();
		}

		/**
		 * Neither add method calls notifyDataSetChanged, so a list view that is already bound sees
		 * new elements only after that call.
		 */
		public void add(T elemento) {
			listaElementos.add(elemento);
		}
		
		public void add(Collection <T> elementos) {
			listaElementos.addAll(elementos);
		}

		public T getElemento(int pos) {
			return listaElementos.get(pos);
		}

		@Override
		public int getCount() {
			return listaElementos.size();
		}

		@Override
		public T getItem(int i) {
			return listaElementos.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
	}
