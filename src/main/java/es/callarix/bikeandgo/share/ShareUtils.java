package es.callarix.bikeandgo.share;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import standin.twitter.Twitter;
import standin.twitter.TwitterException;

/**
 * Sharing helpers. The Twitter authorisation is the access token kept under "twitter" in the
 * "MisPreferencias" preferences; statuses and friend ids go through Twitter with that token.
 * Facebook posts go to the wall of the current Facebook login. Address book emails are read
 * through the ContentResolver.
 */
public class ShareUtils {

	private static final String TAG = "ShareUtils";
	private static final String PREFERENCES = "MisPreferencias";
	private static final String TWITTER_TOKEN = "twitter";

	// Twitter
	// ---------------------------------------------------------------------------------------------
	public static boolean isTwitterAuthorized(Context context) {
		return preferences(context).getString(TWITTER_TOKEN, null) != null;
	}

	/**
	 * The dialog reports to listener through onLoggingSuccess or onLoggingCanceled.
	 */
	public static void showTwitterAuthDialog(FragmentManager fragmentManager, TwitterDialogFragment.TwitterDialogInterface listener) {
		TwitterDialogFragment dialog = TwitterDialogFragment.newInstance();
		dialog.setDialogListener(listener);
		dialog.show(fragmentManager, "twitter_auth_dialog");
	}

	static void saveTwitterAuth(Context context, String token) {
		SharedPreferences.Editor ed = preferences(context).edit();
		ed.putString(TWITTER_TOKEN, token);
		ed.commit();
	}

	public static void removeTwitterAuth(Context context) {
		SharedPreferences.Editor ed = preferences(context).edit();
		ed.remove(TWITTER_TOKEN);
		ed.commit();
	}

	/**
	 * Ids of the accounts the authorised user follows; empty when Twitter refuses the token.
	 */
	public static ArrayList<String> getTwitterContactsIds(Context context) {
		ArrayList<String> ids = new ArrayList<String>();
		try {
			ids.addAll(Twitter.getFriendsIds(preferences(context).getString(TWITTER_TOKEN, null)));
		} catch (TwitterException e) {
			Log.e(TAG, "getTwitterContactsIds: " + e.getMessage());
		}
		return ids;
	}

	/**
	 * Posts text as a status of the authorised user. A refusal is only logged, so the upload
	 * that shares stands.
	 */
	public static void shareToTwitter(String text, Context context) {
		try {
			Twitter.updateStatus(preferences(context).getString(TWITTER_TOKEN, null), text);
		} catch (TwitterException e) {
			Log.e(TAG, "shareToTwitter: " + e.getMessage());
		}
	}

	// Facebook
	// ---------------------------------------------------------------------------------------------
	/**
	 * Posts to the wall of the current Facebook login; null values are left out of the post. The
	 * token must carry publish_actions, otherwise the post is refused and that is only logged.
	 */
	public static void shareToFacebook(String caption, String description, String properties, String link,
			String name, String picture, String comment, Context context) {
		JSONObject post = new JSONObject();
		try {
			post.putOpt("message", comment);
			post.putOpt("name", name);
			post.putOpt("caption", caption);
			post.putOpt("description", description);
			post.putOpt("properties", properties);
			post.putOpt("link", link);
			post.putOpt("picture", picture);
		} catch (JSONException e) {
			Log.e(TAG, "shareToFacebook: " + e.getMessage());
			return;
		}
		GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/me/feed", post, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getJSONObject() == null) {
					Log.e(TAG, "shareToFacebook: the post was not published");
				}
			}
		}).executeAsync();
	}

	/**
	 * Tells on Facebook that the user is riding a route: the comment, the route's name and
	 * province, and as properties the route and user ids and the current position.
	 */
	public static void shareToFacebookHaciendoRuta(long idRuta, long idUsuario, double latitud, double longitud,
			String nombreRuta, String provinciaOrigen, String comentario, Context context) {
		JSONObject properties = new JSONObject();
		try {
			properties.put("ruta_id", idRuta).put("user_id", idUsuario).put("lat", latitud).put("long", longitud);
		} catch (JSONException e) {
			Log.e(TAG, "shareToFacebookHaciendoRuta: " + e.getMessage());
			return;
		}
		shareToFacebook(provinciaOrigen, null, properties.toString(), null, nombreRuta, null, comentario, context);
	}

	// Address book
	// ---------------------------------------------------------------------------------------------
	/**
	 * Emails of the address book contacts, without the user's own email.
	 */
	public static ArrayList<String> getAgendaContacts(ContentResolver contentResolver, String ownEmail) {
		ArrayList<String> emails = new ArrayList<String>();
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String email = cursor.getString(0);
				if (email != null && !email.equalsIgnoreCase(ownEmail)) {
					emails.add(email);
				}
			}
			cursor.close();
		}
		return emails;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
