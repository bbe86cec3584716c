package es.callarix.bikeandgo.model;

/**
 * Login credentials and the profile of the signed user. Gson maps JSON keys to field names, so
 * the body sent as {"user": session} carries login and password under those keys.
 */
public class BGSession {

	private String login;
	private String password;
	private BGUser usuario;

	public BGSession(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public String getLogin() {
		return login;
	}

	public String getPassword() {
		return password;
	}

	public BGUser getUsuario() {
		return usuario;
	}

	public void setUsuario(BGUser usuario) {
		this.usuario = usuario;
	}

}
