package es.lorrinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Arranque de la aplicación sobre Robolectric: abre MainActivity como lo haría el lanzador del dispositivo,
 * dice a qué pantalla ha llegado y guarda su captura en target/. Con -Dusuario=... -Dclave=... entra además
 * con esa cuenta en la pantalla de acceso.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque extends Escenario {

	@Test
	public void arrancarAplicacion() throws IOException {
		arrancar();
		// A started activity means MainActivity sent the user to the access screen.
		Intent siguiente = shadowOf(main).peekNextStartedActivity();
		// With no usuario property the test stops at the access screen and captures it.
		if (siguiente != null && System.getProperty("usuario") == null) {
			Activity login = pantallaLogin(siguiente);
			capturar(login, "Pantalla de acceso");
			return;
		}
		if (siguiente != null) {
			Activity login = iniciarSesion(System.getProperty("usuario"), System.getProperty("clave", ""));
			// The access screen finishes only when sign-in succeeds.
			if (!login.isFinishing()) {
				capturar(login, "Pantalla de acceso (no se ha podido entrar)");
				return;
			}
		}
		// Waits up to 30 s for Datos to load before capturing the start menu.
		esperar(() -> es.lorrinor.utils.Datos.getInstance().isDatosObtenidos(), 30000);
		capturar(main, "Menú de inicio: " + fragmentoActual().getClass().getSimpleName());
	}

	private static void capturar(Activity actividad, String pantalla) throws IOException {
		View vista = actividad.getWindow().getDecorView();
		// Sizes are at least 1 because createBitmap rejects a zero width or height.
		Bitmap imagen = Bitmap.createBitmap(Math.max(vista.getWidth(), 1), Math.max(vista.getHeight(), 1), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(imagen));
		// The same file each run, so only the last capture is kept.
		File archivo = new File("target/pantalla.png");
		try (FileOutputStream salida = new FileOutputStream(archivo)) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("Pantalla alcanzada: " + pantalla + " (captura en " + archivo.getPath() + ")");
	}
}
