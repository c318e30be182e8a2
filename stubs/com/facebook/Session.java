// Sustituto de Session del SDK de Facebook: solo el tipo que nombra el código.
package com.facebook;

public class Session {
}
