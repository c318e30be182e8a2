package es.lorrinor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import es.lorrinor.fragments.CalendarioFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;

import net.csasistemas.lorrinor.R;

import org.junit.Test;

/** Trabajo 3: la programación del mes. */
public class ProgramacionTest extends Escenario {

	/** Al entrar se descarga programacion<mes>.png del servidor; "Programación" la muestra girada un cuarto de vuelta a la izquierda. */
	@Test
	public void laProgramacionDelMesSeDescargaYSeMuestraGirada() throws IOException {
		entrar();
		// Calendar.MONTH counts from zero, so in January the file is programacion0.png.
		int mes = Calendar.getInstance().get(Calendar.MONTH);
		byte[] servidor;
		try (InputStream entrada = new URL(SERVIDOR + "/files/lorrinor/programacion" + mes + ".png").openStream()) {
			servidor = entrada.readAllBytes();
		}
		File archivo = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".programacion" + mes + ".png");
		// The download is asynchronous. Matching sizes are awaited first, then the bytes are
		// compared.
		assertTrue(esperar(() -> archivo.length() == servidor.length, 10000));
		assertArrayEquals(servidor, Files.readAllBytes(archivo.toPath()));

		// Row 3 of the start menu opens «Programación».
		pulsarFila((ListView) main.findViewById(R.id.lv_user_menu_inicio), 3);
		assertTrue(fragmentoActual() instanceof CalendarioFragment);
		Bitmap imagen = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imgcalendar)).getDrawable()).getBitmap();
		// La imagen del servidor es de 48x32: girada queda de 32x48, y la sombra del Bitmap dice de qué archivo y qué giro
		assertEquals(32, imagen.getWidth());
		assertEquals(48, imagen.getHeight());
		String descripcion = shadowOf(imagen).getDescription();
		assertTrue(descripcion, descripcion.startsWith("Bitmap for file:" + archivo.getPath()));
		// A rotation of -90 degrees is the quarter turn to the left.
		assertTrue(descripcion, descripcion.contains("post=[rotate -90.0]"));
	}
}
