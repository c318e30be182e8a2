package es.lorrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import es.lorrinor.fragments.CuentaUsuarioFragment;
import es.lorrinor.fragments.MenuInicioFragment;
import es.lorrinor.utils.Datos;

import java.io.File;
import java.io.IOException;

import net.csasistemas.lorrinor.R;

import org.json.JSONException;
import org.junit.Test;

/** Trabajo 11: la cuenta del usuario. */
public class CuentaUsuarioTest extends Escenario {

	/**
	 * "Mi cuenta" muestra usuario, correo y versión; cerrar sesión vacía las descargas, saca al usuario y pide el
	 * acceso; al entrar otra vez se cargan de nuevo sus datos y se ve el menú de inicio.
	 */
	@Test
	public void miCuentaMuestraElUsuarioYCerrarSesionPideElAcceso() throws IOException, JSONException {
		entrar();
		// Row 2 of the home user menu opens "Mi cuenta". Reordering that menu breaks this step.
		pulsarFila((ListView) main.findViewById(R.id.lv_user_menu_inicio), 2);
		assertTrue(fragmentoActual() instanceof CuentaUsuarioFragment);
		assertEquals("Usuario: " + EMAIL, texto(R.id.tvusuario));
		assertEquals("Correo electrónico: " + EMAIL, texto(R.id.tvemail));
		assertEquals("Versión 1", texto(R.id.tv_version_number));

		File carpeta = main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Plants a hidden audio file so logout has something to delete. The folder must then be
		// empty.
		assertTrue(new File(carpeta, ".sesion.mp3").createNewFile());
		main.findViewById(R.id.bt_logout).performClick();
		assertEquals(0, carpeta.list().length);
		assertNull(ParseUser.getCurrentUser());
		// peekNextStartedActivity leaves the intent queued. Only the target class name is checked.
		assertEquals(ParseLoginActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());

		// The purchase is created on the server before logging in again, so the reload must bring
		// exactly this one.
		crearCompra("bono_5", 4);
		iniciarSesion(EMAIL, CLAVE);
		assertTrue(esperar(() -> Datos.getInstance().isDatosObtenidos() && Datos.getInstance().getListaCompras().size() == 1, 30000));
		assertTrue(fragmentoActual() instanceof MenuInicioFragment);
	}

	private String texto(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
