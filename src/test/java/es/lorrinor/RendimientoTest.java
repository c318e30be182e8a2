package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.view.View;
import android.widget.TextView;

import es.lorrinor.fragments.RendimientoUsuarioFragment;

import net.csasistemas.lorrinor.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** La pantalla de rendimiento: las cifras de cada entrenamiento guardado del usuario. */
public class RendimientoTest extends Escenario {

	private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
			"Septiembre", "Octubre", "Noviembre", "Diciembre"};

	private View pantalla;

	@Test
	public void entrenamientosConSusCifras() throws Exception {
		// Rodaje suave entero: cuatro tramos de un minuto, 2,2 km con los Parametros (80·7 + 85·7 + 85·7 + 75·6 m)
		JSONObject rodaje = sesionDelServidor("BAJA INTENSIDAD");
		// 120 s at 60 % and 120 s at 65 % out of 240 s, so each intensity takes half the chart,
		// 180°.
		crearEntrenamiento(rodaje, 240, 0, 0, "{\"60\":120.0,\"65\":120.0}");
		// Fartlek dejado a los 700 s (menos del 85 %): distancia por intensidad con sus pedaladas y metros medios,
		// 3·77,5·6,5 (el 60 % usa la del 65 %) + 3·85·6,5 + 4·80·6,5 + 0 (10 s) + 2·110·8 = 7008,75 m
		JSONObject fartlek = sesionDelServidor("FARTLEK");
		crearEntrenamiento(fartlek, 600, 100, 0, "{\"60\":180.0,\"65\":180.0,\"70\":240.0,\"75\":10.0,\"85\":90.0}");
		entrar();
		main.findViewById(R.id.button_launch_user_progress).performClick();
		// The condition never holds, so this only lets 100 ms pass for the screen to load the
		// saved trainings.
		esperar(() -> false, 100);
		assertTrue(fragmentoActual() instanceof RendimientoUsuarioFragment);
		pantalla = fragmentoActual().getView();

		// El más reciente primero; las flechas pasan al otro y dan la vuelta
		boolean rodajePrimero = rodaje.getInt("fecha") > fartlek.getInt("fecha");
		// With two trainings every arrow press switches to the other one, so the one shown
		// alternates with the parity of paso. Two presses forward and then two back check that the
		// list wraps in both directions.
		for (int paso = 0; paso < 4; paso++) {
			if (rodajePrimero == (paso % 2 == 0)) {
				comprobar(fecha(rodaje), "4'", "0'", "0'", "4'", "2.20",
						arco(0, 180, R.color.rosa_60) + arco(180, 180, R.color.naranja_65));
			} else {
				// Minutes are rounded: 100 s shows as 2' and 700 s as 12'. Each sweep is that
				// intensity's share of the 700 s, rounded: 180 s gives 92.6, shown as 93°; 240 s
				// gives 123°; 10 s gives 5°; 90 s gives 46°. Each arc starts where the one before
				// it ends, and together they make 360°.
				comprobar(fecha(fartlek), "10'", "2'", "0'", "12'", "7.01",
						arco(0, 93, R.color.rosa_60) + arco(93, 93, R.color.naranja_65) + arco(186, 123, R.color.verde_70)
								+ arco(309, 5, R.color.azul_75) + arco(314, 46, R.color.rojo_85));
			}
			// After the four presses the first training is shown again.
			pantalla.findViewById(paso < 2 ? R.id.flecha_siguiente : R.id.flecha_anterior).performClick();
		}

		// Tocar la gráfica abre el beneficio de la sesión con los minutos por intensidad
		if (rodajePrimero) pantalla.findViewById(R.id.flecha_siguiente).performClick();
		pantalla.findViewById(R.id.gr_rendimiento).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		assertEquals(main.getString(R.string.desc_fartlek), texto(dialogo.findViewById(R.id.tv_descripcion_beneficio)));
		// 90 s at 85 % shows as 2', so the half minute rounds up.
		assertEquals("3' 4' 0' 2'", texto(dialogo.findViewById(R.id.tv_tiempo_65)) + " " + texto(dialogo.findViewById(R.id.tv_tiempo_70))
				+ " " + texto(dialogo.findViewById(R.id.tv_tiempo_75)) + " " + texto(dialogo.findViewById(R.id.tv_tiempo_85)));
		// The send button is what closes the dialog.
		dialogo.findViewById(R.id.bt_enviar_beneficio).performClick();
		assertFalse(dialogo.isShowing());
	}

	@Test
	public void sinEntrenamientos() {
		entrar();
		main.findViewById(R.id.button_launch_user_progress).performClick();
		esperar(() -> false, 100);
		pantalla = fragmentoActual().getView();
		assertEquals(main.getString(R.string.sesion_no_disponible), texto(pantalla.findViewById(R.id.tv_fecha_gr_entrenamiento)));
		assertEquals("0%", texto(pantalla.findViewById(R.id.tv_centro_gr_ArcShape)));
		// With no trainings the chart is a single grey full circle.
		assertEquals(arco(0, 360, R.color.Gray), arcos());
		Dialog antes = ShadowDialog.getLatestDialog();
		pantalla.findViewById(R.id.gr_rendimiento).performClick();
		// The latest dialog is unchanged, so touching an empty chart opens nothing.
		assertSame(antes, ShadowDialog.getLatestDialog());
		// Las flechas no tienen a qué entrenamiento pasar
		pantalla.findViewById(R.id.flecha_anterior).performClick();
		pantalla.findViewById(R.id.flecha_siguiente).performClick();
		assertEquals(main.getString(R.string.sesion_no_disponible), texto(pantalla.findViewById(R.id.tv_fecha_gr_entrenamiento)));
	}

	/**
	 * Intervalos dejado a los 11 minutos (menos del 85 %): el 90 % usa los metros medios del 85 %, que la sesión no
	 * tiene, y no suma; el resto como en el Fartlek, 3·77,5·6,5 + 3·85·6,5 + 4·80·6,5 = 5248,75 m.
	 */
	@Test
	public void intensidadSinTramosDeReferencia() throws Exception {
		// 180 + 180 + 240 + 60 = 660 s, the whole time played. The 5248.75 m show as 5.25 km.
		crearEntrenamiento(sesionDelServidor("INTERVALOS"), 660, 0, 0, "{\"60\":180.0,\"65\":180.0,\"70\":240.0,\"90\":60.0}");
		entrar();
		main.findViewById(R.id.button_launch_user_progress).performClick();
		esperar(() -> false, 100);
		pantalla = fragmentoActual().getView();
		assertEquals("5.25", texto(pantalla.findViewById(R.id.tv_contador_pedaladas)));
	}

	/** Lo que enseña la pantalla del entrenamiento a la vista. */
	private void comprobar(String fecha, String calentamiento, String principal, String calma, String minutos, String km, String arcos) {
		assertEquals(fecha, texto(pantalla.findViewById(R.id.tv_fecha_gr_entrenamiento)));
		assertEquals(calentamiento, texto(pantalla.findViewById(R.id.tv_tiempo_calentamiento)));
		assertEquals(principal, texto(pantalla.findViewById(R.id.tv_tiempo_principal)));
		assertEquals(calma, texto(pantalla.findViewById(R.id.tv_tiempo_calma)));
		assertEquals(minutos, texto(pantalla.findViewById(R.id.tv_contador_sesiones)));
		assertEquals(km, texto(pantalla.findViewById(R.id.tv_contador_pedaladas)));
		assertEquals(arcos, arcos());
	}

	/** Los arcos de la gráfica: ángulo de inicio, barrido y color de cada intensidad. */
	private String arcos() {
		LayerDrawable capas = (LayerDrawable) pantalla.findViewById(R.id.gr_rendimiento).getBackground();
		StringBuilder arcos = new StringBuilder();
		for (int i = 0; i < capas.getNumberOfLayers(); i++) {
			ShapeDrawable capa = (ShapeDrawable) capas.getDrawable(i);
			ArcShape arco = (ArcShape) capa.getShape();
			// The (int) cast keeps only the whole part of each angle, so the expected angles must
			// be whole numbers.
			arcos.append((int) arco.getStartAngle()).append('+').append((int) arco.getSweepAngle()).append('#')
					.append(Integer.toHexString(capa.getPaint().getColor())).append(' ');
		}
		return arcos.toString();
	}

	private String arco(int inicio, int barrido, int color) {
		// This must build exactly the same text as arcos(), including the colour with its alpha
		// and the trailing space, for the two strings to compare equal.
		return inicio + "+" + barrido + "#" + Integer.toHexString(main.getResources().getColor(color)) + " ";
	}

	private static String texto(View vista) {
		return ((TextView) vista).getText().toString();
	}

	/** Fecha tal como la pone la pantalla: tipo, día y mes de la sesión. */
	private static String fecha(JSONObject sesion) throws JSONException {
		int fecha = sesion.getInt("fecha");
		// fecha is read as digits ending in MMDD: the last two are the day and the two before are
		// the month, from 1 to 12.
		return String.format("%s %02d - %s", sesion.getString("tipo"), fecha % 100, MESES[fecha / 100 % 100 - 1]);
	}

	private static JSONObject sesionDelServidor(String tipo) throws Exception {
		// The first session of that type on the server.
		return filas("sesiones", new JSONObject().put("tipo", tipo)).getJSONObject(0);
	}

	/** Un entrenamiento del usuario en el servidor, como lo guarda el reproductor, con sus segundos por fase e intensidad. */
	private static void crearEntrenamiento(JSONObject sesion, double calentamiento, double principal, double calma, String intensidades)
			throws Exception {
		// tiempoTotal is the sum of the three phases. The player test waits on this same field.
		JSONObject estadisticas = new JSONObject().put("tiempoTotal", calentamiento + principal + calma)
				.put("tiempoCalentamiento", calentamiento).put("tiempoPrincipal", principal).put("tiempoCalma", calma)
				.put("tiempoLlano", 0.0).put("tiempoMontana", 0.0).put("tiempoPorIntensidades", new JSONObject(intensidades));
		// estadisticas is stored as JSON text, not as a nested object. The player test parses it
		// the same way.
		servidor("POST", "/classes/entrenamientos", new JSONObject().put("estadisticas", estadisticas.toString())
				.put("user", usuario()).put("sesion", referencia("sesiones", sesion.getString("objectId"))));
	}
}
