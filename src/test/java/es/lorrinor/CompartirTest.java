package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import es.lorrinor.Miniaturas.Pinta_miniatura_reproductor;
import es.lorrinor.app.GlobalConfig;
import es.lorrinor.compartir.Compartir_Facebook;
import es.lorrinor.utils.Datos;

import java.lang.reflect.Field;

import net.csasistemas.lorrinor.R;

import org.junit.Test;

public class CompartirTest extends Escenario {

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
