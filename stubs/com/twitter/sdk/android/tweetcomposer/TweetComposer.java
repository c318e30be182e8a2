// Sustituto de TweetComposer (kit de Twitter para publicar): entrega el texto y la imagen a la acción
// de compartir del sistema (ACTION_SEND), que es lo que llega a un teléfono sin la aplicación de Twitter.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {

	/** Prepara el mensaje y lo abre con show(). */
	public static class Builder {
		private final Context context;
		private String texto;
		private Uri imagen;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder text(String texto) {
			this.texto = texto;
			return this;
		}

		public Builder image(Uri imagen) {
			this.imagen = imagen;
			return this;
		}

		/** Abre el selector del sistema para compartir el texto y, si la hay, la imagen. */
		public void show() {
			Intent envio = new Intent(Intent.ACTION_SEND);
			envio.setType(imagen != null ? "image/*" : "text/plain");
			envio.putExtra(Intent.EXTRA_TEXT, texto);
			if (imagen != null) {
				envio.putExtra(Intent.EXTRA_STREAM, imagen);
			}
			Intent selector = Intent.createChooser(envio, null);
			if (!(context instanceof Activity)) {
				selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(selector);
		}
	}
}
