// Sustituto de Facebook del SDK antiguo de Facebook: solo el tipo que nombra el código.
package com.facebook.android;

public class Facebook {
}
