// Sustituto del kit de Twitter: solo se arranca con Fabric.with; la publicación la hace TweetComposer.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
	// Claves de la aplicación en Twitter (solo las usaría el servicio real).
	private final TwitterAuthConfig authConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		this.authConfig = authConfig;
	}
}
