/*
 * Stand-in for the Twitter service (sign-in, posting a status, listing friends), which can't be
 * reached here.
 *
 * The account that may authorise is named by the system property "bikeandgo.twitter", a JSON
 * object such as
 *   {"token":"TW1","screen_name":"ana_rides","friends":["2001","2002"]}
 * authorize grants that account's token; with no setting it is refused, so nothing is granted by
 * default. updateStatus and getFriendsIds answer only for the token of the account the setting
 * names now. Every status posted is recorded, with the account's screen name, and getStatuses
 * lists them.
 */
package standin.twitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Twitter {

	/** System property naming the account that may authorise. */
	public static final String SETTING = "bikeandgo.twitter";

	private static final List<String> statuses = new ArrayList<String>();

	/** @return the access token of the account the setting names. */
	public static String authorize() throws TwitterException {
		return account().optString("token");
	}

	/** Posts text as a status of the token's account. */
	public static void updateStatus(String token, String text) throws TwitterException {
		JSONObject account = account(token);
		if (text == null || text.length() == 0) {
			throw new TwitterException("A status needs a text");
		}
		synchronized (statuses) {
			statuses.add(account.optString("screen_name") + ": " + text);
		}
	}

	/** @return the ids of the accounts the token's account follows. */
	public static List<String> getFriendsIds(String token) throws TwitterException {
		JSONArray friends = account(token).optJSONArray("friends");
		List<String> ids = new ArrayList<String>();
		for (int i = 0; friends != null && i < friends.length(); i++) {
			ids.add(friends.optString(i));
		}
		return ids;
	}

	/** The statuses posted so far, oldest first, each as "screen_name: text". */
	public static List<String> getStatuses() {
		synchronized (statuses) {
			return new ArrayList<String>(statuses);
		}
	}

	/** The account the setting names, when token is that account's. */
	private static JSONObject account(String token) throws TwitterException {
		JSONObject account = account();
		if (!account.optString("token").equals(token)) {
			throw new TwitterException("Invalid or expired token");
		}
		return account;
	}

	/** The account the setting names. */
	private static JSONObject account() throws TwitterException {
		String setting = System.getProperty(SETTING);
		if (setting == null) {
			throw new TwitterException("Refused: " + SETTING + " names no account");
		}
		JSONObject account;
		try {
			account = new JSONObject(setting);
		} catch (JSONException e) {
			throw new TwitterException(SETTING + " is not a JSON object: " + e.getMessage());
		}
		return account;
	}
}
