package es.lorrinor.app;

import com.parse.ParseUser;

/**
 * Usuario de Parse con la sesión iniciada.
 */
public class User {

	private static final User INSTANCE = new User();

	private ParseUser user;

	public static User getInstance() {
		return INSTANCE;
	}

	/**
	 * El usuario fijado tras el login o, en un arranque en frío, el usuario actual de Parse;
	 * null tras cerrar la sesión. Manda siempre el usuario actual de Parse (cierre de sesión, otro login).
	 */
	public ParseUser getUser() {
		user = ParseUser.getCurrentUser();
		return user;
	}

	public void setUser(ParseUser user) {
		this.user = user;
	}

	/** objectId del usuario, o null si no hay sesión */
	public String getId() {
		ParseUser u = getUser();
		return u == null ? null : u.getObjectId();
	}

	public boolean isUser() {
		return getUser() != null;
	}
}
