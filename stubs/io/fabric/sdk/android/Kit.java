// Sustituto de Kit de Fabric: tipo común de los kits (Crashlytics, Twitter, TweetComposer) que se arrancan con Fabric.with.
package io.fabric.sdk.android;

/** Un kit que Fabric registra por su clase. */
public abstract class Kit {
}
