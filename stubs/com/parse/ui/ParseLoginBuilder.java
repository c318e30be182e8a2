// Sustituto de ParseLoginBuilder (pantalla de entrada de ParseUI): prepara el Intent de ParseLoginActivity,
// una pantalla sencilla de correo (o usuario) y contraseña que entra en el servidor Parse.
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

public class ParseLoginBuilder {
	private final Context context;
	private boolean correoComoUsuario;
	private int logo;

	public ParseLoginBuilder(Context context) {
		this.context = context;
	}

	/** La entrada con usuario y contraseña de Parse es la única de esta pantalla: siempre está activa. */
	public ParseLoginBuilder setParseLoginEnabled(boolean activado) {
		return this;
	}

	/** Si es true, se pide el correo electrónico y se usa como nombre de usuario. */
	public ParseLoginBuilder setParseLoginEmailAsUsername(boolean correoComoUsuario) {
		this.correoComoUsuario = correoComoUsuario;
		return this;
	}

	/** Imagen (recurso drawable) que se muestra encima del formulario. */
	public ParseLoginBuilder setAppLogo(int logo) {
		this.logo = logo;
		return this;
	}

	public Intent build() {
		return new Intent(context, ParseLoginActivity.class)
				.putExtra(ParseLoginActivity.EXTRA_LOGO, logo)
				.putExtra(ParseLoginActivity.EXTRA_CORREO_COMO_USUARIO, correoComoUsuario);
	}
}
