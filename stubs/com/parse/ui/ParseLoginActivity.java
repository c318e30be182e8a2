// Sustituto de la actividad de entrada de ParseUI: formulario de usuario (o correo) y contraseña que entra
// con ParseUser.logInInBackground; RESULT_OK al entrar, un mensaje si falta un dato o no son correctos.
package com.parse.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import net.csasistemas.lorrinor.R;

public class ParseLoginActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_LOGO = "com.parse.ui.ParseLoginActivity.LOGO";
	public static final String EXTRA_CORREO_COMO_USUARIO = "com.parse.ui.ParseLoginActivity.CORREO_COMO_USUARIO";

	private boolean correoComoUsuario;
	private EditText etUsuario;
	private EditText etClave;
	private TextView tvMensaje;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_parse_ui_parse_login);

		int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
		if (logo != 0) {
			((ImageView) findViewById(R.id.parse_login_logo)).setImageResource(logo);
		}
		correoComoUsuario = getIntent().getBooleanExtra(EXTRA_CORREO_COMO_USUARIO, false);
		etUsuario = (EditText) findViewById(R.id.parse_login_usuario);
		if (correoComoUsuario) {
			etUsuario.setHint(R.string.parse_login_correo);
			etUsuario.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		etClave = (EditText) findViewById(R.id.parse_login_clave);
		tvMensaje = (TextView) findViewById(R.id.parse_login_mensaje);
		// Only the log-in button is wired here. Unlike ParseUI's own login screen, this stub
		// offers no way to sign up or to reset a password.
		findViewById(R.id.parse_login_entrar).setOnClickListener(this);
	}

	/** Botón Entrar: comprueba que estén los dos datos y entra en el servidor Parse. */
	@Override
	public void onClick(View v) {
		String usuario = etUsuario.getText().toString();
		String clave = etClave.getText().toString();
		if (usuario.isEmpty()) {
			tvMensaje.setText(correoComoUsuario ? R.string.parse_login_falta_correo : R.string.parse_login_falta_usuario);
			return;
		}
		if (clave.isEmpty()) {
			tvMensaje.setText(R.string.parse_login_falta_clave);
			return;
		}
		tvMensaje.setText("");
		ParseUser.logInInBackground(usuario, clave, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (user != null) {
					setResult(RESULT_OK);
					finish();
				} else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
					tvMensaje.setText(R.string.parse_login_datos_incorrectos);
				} else {
					tvMensaje.setText(getString(R.string.parse_login_error, e.getMessage()));
				}
			}
		});
	}
}
