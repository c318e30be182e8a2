package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import es.lorrinor.Miniaturas.Pinta_miniatura_reproductor;
import es.lorrinor.app.Compartir;
import es.lorrinor.app.GlobalConfig;
import es.lorrinor.compartir.Compartir_Facebook;
import es.lorrinor.reproductor.Graficos;
import es.lorrinor.reproductor.ZonaDatosSesion;
import es.lorrinor.utils.Datos;

import java.lang.reflect.Field;

import net.csasistemas.lorrinor.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CompartirTest extends Escenario {

	/**
	 * Sin fichero de la sesión (nadie escribe `.<fecha>.dat`) la pantalla de compartir coloca igualmente la
	 * gráfica abajo y la zona de datos arriba, con sus etiquetas.
	 */
	@Test
	public void compartirColocaGraficaYZonaDeDatos() {
		Intent intent = new Intent().putExtra("fechaSesion", GlobalConfig.getInstance().getFechaActual());
		Compartir compartir = Robolectric.buildActivity(Compartir.class, intent).setup().get();
		DisplayMetrics pantalla = compartir.getResources().getDisplayMetrics();
		ViewGroup grafica = (ViewGroup) compartir.findViewById(R.id.graficacompartir);
		ViewGroup datos = (ViewGroup) compartir.findViewById(R.id.datoscompartir);
		assertTrue(grafica.getChildAt(0) instanceof Graficos);
		assertEquals((int) (pantalla.widthPixels * 0.85), grafica.getWidth());
		assertEquals((int) (pantalla.heightPixels * 0.8), grafica.getHeight());
		assertEquals((float) (pantalla.heightPixels * 0.2), grafica.getY(), 0.5f);
		assertTrue(datos.getChildAt(0) instanceof ZonaDatosSesion);
		assertEquals((int) (pantalla.widthPixels * 0.86), datos.getWidth());
		assertEquals((int) (pantalla.heightPixels * 0.2), datos.getHeight());
		assertEquals(0f, datos.getY(), 0f);
		int[] ids = {R.id.tvduracion, R.id.tvtranscurrido, R.id.tvrestante, R.id.tvtiposesion, R.id.tvtramos,
				R.id.tvnumerotramo, R.id.tvrestantetramo, R.id.tvdatoduracion, R.id.tvdatotranscurrido};
		String[] textos = {"Duración", "Transcurrido", "Restante", "Tipo de Sesión", "Tramos", "Nº de Tramo", "Restante",
				"0:00", "00:00"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(textos[i], ((TextView) compartir.findViewById(ids[i])).getText().toString());
		}
	}

	/** Compartir en Facebook muestra la miniatura de la sesión y el mensaje; enviar hace el bitmap de la miniatura. */
	@Test
	public void compartirEnFacebookHaceLaMiniatura() throws Exception {
		entrar();
		Bundle argumentos = new Bundle();
		argumentos.putString("sesionId", Datos.getInstance().getSesionByDia(GlobalConfig.getInstance().getFechaActual()).getId());
		main.showFragment(Compartir_Facebook.class, argumentos);
		esperar(() -> fragmentoActual().getView() != null, 2000);
		ViewGroup vista = (ViewGroup) fragmentoActual().getView();
		ViewGroup miniatura = (ViewGroup) vista.findViewById(R.id.ll_mini_sesion);
		assertTrue(miniatura.getChildAt(0) instanceof Pinta_miniatura_reproductor);
		assertEquals("#LorriNor ", ((EditText) vista.findViewById(R.id.facebook_et_message)).getText().toString());
		vista.findViewById(R.id.facebook_btn_send).performClick();
		Field campo = Compartir_Facebook.class.getDeclaredField("bm_mini_sesion");
		campo.setAccessible(true);
		Bitmap imagen = (Bitmap) campo.get(fragmentoActual());
		assertEquals(miniatura.getWidth(), imagen.getWidth());
		assertEquals(miniatura.getHeight(), imagen.getHeight());
	}
}
