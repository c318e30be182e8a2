/*
 * Shows the information page of one session: it looks the session up by the "sesionId" argument
 * and renders its HTML text in a WebView with a transparent background.
 */
package es.lorrinor.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import es.lorrinor.reproductor.Sesion;

import net.csasistemas.lorrinor.R;

public class InformacionSesionFragment extends BaseFragment {

	public static final String TAG = "ComprarSesionFragment";

	private WebView wvHtmlInfo;
	private Sesion sesion;
	private ViewGroup fondo_pantalla;

	/** {@inheritDoc} */
	@Override
	final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The "sesionId" argument is the one DetalleSesionFragment puts in its Bundle when the
		// info button is pressed.
		sesion = datos.getSesionById(getArguments().getString("sesionId"));

		fondo_pantalla = (FrameLayout) inflater.inflate(R.layout.fragment_informacion_sesion, container, false);

		wvHtmlInfo = (WebView) fondo_pantalla.findViewById(R.id.wb_informacion_sesion);
		wvHtmlInfo.getSettings().setJavaScriptEnabled(true);

		// With a null base URL the page loads as about:blank, so relative links in the HTML have
		// nothing to resolve against.
		wvHtmlInfo.loadDataWithBaseURL(null, sesion.getHtml(), "text/html", "UTF-8", "");
		wvHtmlInfo.setBackgroundColor(Color.TRANSPARENT);

		return fondo_pantalla;
	}
}
