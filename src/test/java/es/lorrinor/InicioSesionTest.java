/*
 * Tests starting the app without a session: the downloads folder is emptied and the Parse login
 * screen is requested. Correct credentials lead to the start menu. A wrong password or an empty
 * field shows a message and keeps the user on the login screen. Pressing back there makes the app
 * ask for login again.
 */
package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import es.lorrinor.fragments.MenuInicioFragment;
import es.lorrinor.utils.Datos;

import java.io.File;
import java.io.IOException;

import net.csasistemas.lorrinor.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Trabajo 1: arranque sin sesión y pantalla de acceso. */
public class InicioSesionTest extends Escenario {

	/** Sin sesión se vacía la carpeta de descargas y se pide el acceso; con correo y clave buenos, el menú de inicio. */
	@Test
	public void entrarConCorreoYClaveLlevaAlMenuDeInicio() throws IOException {
		// A file placed in the downloads folder before start shows whether starting without a
		// session deletes it.
		File resto = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ".resto.mp3");
		assertTrue(resto.createNewFile());
		arrancar();
		assertFalse(resto.exists());
		// Peeking leaves the login intent in the queue instead of taking it out.
		assertEquals(ParseLoginActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());

		Activity login = iniciarSesion(EMAIL, CLAVE);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(EMAIL, ParseUser.getCurrentUser().getUsername());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MenuInicioFragment);
		// Waits up to 30 s for Datos to report its data as fetched, so the test ends after the
		// loading that follows login.
		esperar(() -> Datos.getInstance().isDatosObtenidos(), 30000);
	}

	/** Clave equivocada o un campo vacío: mensaje, y se sigue en la pantalla de acceso sin usuario. */
	@Test
	public void claveMalaOCampoVacioDanMensajeYSeSigueEnElAcceso() {
		arrancar();
		// Taking the intent out here means a later getNextStartedActivity only sees requests made
		// after this point.
		Activity login = pantallaLogin(shadowOf(main).getNextStartedActivity());
		TextView mensaje = login.findViewById(R.id.parse_login_mensaje);

		pulsarEntrar(login, EMAIL, "otra");
		// The server's answer to a wrong password arrives asynchronously, so the message is polled
		// for; the empty-field messages below are asserted with no wait.
		esperar(() -> mensaje.length() > 0, 15000);
		assertEquals(login.getString(R.string.parse_login_datos_incorrectos), mensaje.getText().toString());
		pulsarEntrar(login, EMAIL, "");
		assertEquals(login.getString(R.string.parse_login_falta_clave), mensaje.getText().toString());
		pulsarEntrar(login, "", CLAVE);
		assertEquals(login.getString(R.string.parse_login_falta_correo), mensaje.getText().toString());

		assertFalse(login.isFinishing());
		assertNull(ParseUser.getCurrentUser());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}

	/** Volver atrás desde el acceso lo pide otra vez. */
	@Test
	public void volverAtrasPideOtraVezElAcceso() {
		arrancar();
		Intent peticion = shadowOf(main).getNextStartedActivity();
		Activity login = pantallaLogin(peticion);
		login.onBackPressed();
		assertTrue(login.isFinishing());
		// The login result is handed to the main activity by hand, as when returning from the
		// login screen, and this is what makes it ask again.
		shadowOf(main).receiveResult(peticion, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		Intent otra = shadowOf(main).getNextStartedActivity();
		assertEquals(ParseLoginActivity.class.getName(), otra.getComponent().getClassName());
		assertNull(ParseUser.getCurrentUser());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}

	/**
	 * setText replaces whatever the fields held, so each call tries exactly the given email and
	 * password.
	 */
	private static void pulsarEntrar(Activity login, String email, String clave) {
		((EditText) login.findViewById(R.id.parse_login_usuario)).setText(email);
		((EditText) login.findViewById(R.id.parse_login_clave)).setText(clave);
		login.findViewById(R.id.parse_login_entrar).performClick();
	}
}
