/*
 * Builds one tutorial page showing a single drawable: newInstance stores the resource id in the
 * fragment's arguments, and onCreateView reads it back to fill an ImageView that is scaled to fit
 * the screen.
 */
package es.lorrinor.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Página del tutorial: una imagen a pantalla completa.
 */
public class AyudaFragment extends Fragment {

	private static final String ARG_IMAGEN = "imagen";

	public static AyudaFragment newInstance(int imagen) {
		AyudaFragment fragment = new AyudaFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_IMAGEN, imagen);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView imagen = new ImageView(getActivity());
		imagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The fragment must come from newInstance. The id is kept in the arguments so it survives
		// when the system recreates the fragment.
		imagen.setImageResource(getArguments().getInt(ARG_IMAGEN));
		return imagen;
	}
}
