package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import es.lorrinor.Miniaturas.Pinta_mini_con_puntos;
import es.lorrinor.Miniaturas.Pinta_miniatura_reproductor;
import es.lorrinor.app.GlobalConfig;
import es.lorrinor.compartir.Compartir_Facebook;
import es.lorrinor.reproductor.GraficosConPuntos;
import es.lorrinor.reproductor.Sesion;
import es.lorrinor.utils.Datos;

import java.lang.reflect.Field;

import net.csasistemas.lorrinor.R;

import org.junit.Test;

/**
 * Sharing and miniature graph tests. Each one logs in with entrar() before touching any screen.
 */
public class CompartirTest extends Escenario {

	/** Compartir en Facebook muestra la miniatura de la sesión y el mensaje; enviar hace el bitmap de la miniatura. */
	@Test
	public void compartirEnFacebookHaceLaMiniatura() throws Exception {
		entrar();
		Bundle argumentos = new Bundle();
		argumentos.putString("sesionId", Datos.getInstance().getSesionByDia(GlobalConfig.getInstance().getFechaActual()).getId());
		main.showFragment(Compartir_Facebook.class, argumentos);
		// Waits up to 2000 ms for the fragment's view. Reading it earlier could return null.
		esperar(() -> fragmentoActual().getView() != null, 2000);
		ViewGroup vista = (ViewGroup) fragmentoActual().getView();
		ViewGroup miniatura = (ViewGroup) vista.findViewById(R.id.ll_mini_sesion);
		assertTrue(miniatura.getChildAt(0) instanceof Pinta_miniatura_reproductor);
		assertEquals("#LorriNor ", ((EditText) vista.findViewById(R.id.facebook_et_message)).getText().toString());
		vista.findViewById(R.id.facebook_btn_send).performClick();
		// bm_mini_sesion is private, so reflection reads the bitmap the send click produced. Its
		// size must match the laid-out miniature exactly.
		Field campo = Compartir_Facebook.class.getDeclaredField("bm_mini_sesion");
		campo.setAccessible(true);
		Bitmap imagen = (Bitmap) campo.get(fragmentoActual());
		assertEquals(miniatura.getWidth(), imagen.getWidth());
		assertEquals(miniatura.getHeight(), imagen.getHeight());
	}

	/**
	 * Los vúmetros de las gráficas: diez leds por unidad de altura del tramo (un séptimo del panel), también cuando
	 * la altura es exacta; en las de puntos, los leds encendidos del tramo sonando siguen al tiempo reproducido.
	 */
	@Test
	public void vumetrosDeLasGraficas() {
		entrar();
		Sesion reto = sesion("RETO"); // tramos al 60, 65, 70, 70, 85, 90, 65 y 60 %
		Pinta_miniatura_reproductor miniatura = (Pinta_miniatura_reproductor) reto.miniaturaReproductor(main);
		dibujar(miniatura);
		// The rect from 60 to 70 is exactly one height unit (70 / 7 = 10). It must give exactly 10
		// leds, not 9 or 11, at the exact boundary.
		assertEquals(10, ((RectF[]) miniatura.generaVumeterCompletoEnTramo(new RectF(0, 60, 20, 70))[1]).length);

		// A mitad del primer tramo (60 %, 10 leds) quedan 5; a mitad del de 90 % (70 leds), 35
		Pinta_mini_con_puntos puntos = (Pinta_mini_con_puntos) reto.miniaturaReproductorPuntos(main);
		puntos.setTiempoTotal(60);
		puntos.setTiempoEnReproduccion(30);
		dibujar(puntos);
		assertEquals(5, puntos.getUltimoLedActivo());
		// Index 5 counts from zero in the list above (60, 65, 70, 70, 85, 90), so the sounding
		// segment is the 90 % one.
		GraficosConPuntos grafica = new GraficosConPuntos(main, reto);
		grafica.setNumeroTemaSonando(5);
		grafica.setTiempoTotal(120);
		grafica.setTiempoEnReproduccion(60);
		dibujar(grafica);
		assertEquals(35, grafica.getUltimoLedActivo());
	}

	/** Dibuja la gráfica en un panel de 140 × 70: la unidad de altura es de 10. */
	private static void dibujar(View grafica) {
		// Layout gives the view the 140 × 70 size the led counts assume. The bitmap is only a
		// drawing target.
		grafica.layout(0, 0, 140, 70);
		grafica.draw(new Canvas(Bitmap.createBitmap(140, 70, Bitmap.Config.ARGB_8888)));
	}
}
