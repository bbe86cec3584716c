/*
 * Stand-in for a Twitter service error (the service can't be reached here): a refused
 * authorisation, an invalid token or a rejected status.
 */
package standin.twitter;

public class TwitterException extends Exception {

	private static final long serialVersionUID = 1L;

	public TwitterException(String message) {
		super(message);
	}
}
