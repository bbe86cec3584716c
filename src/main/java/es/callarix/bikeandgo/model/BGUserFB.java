package es.callarix.bikeandgo.model;

/**
 * Answer of the Facebook login: the account credentials, whether the account was just created,
 * and a message when the login was refused.
 */
public class BGUserFB {

	private String username;
	private String password;
	private boolean created;
	private String message;

	public String getusername() {
		return username;
	}

	public String getpassword() {
		return password;
	}

	public boolean getcreated() {
		return created;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
