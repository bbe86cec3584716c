/*
 * Loads a user list for a LoaderManager, choosing the query from the Bundle keys given to the
 * constructor. Every online result is written as JSON to a file in the app cache directory, and
 * that file is read back when there is no connection. The cache file is chosen by nickname alone:
 * one file for the no-nickname case and one per searched nickname. verifyLoad allows a load only
 * when a user id, nickname or id list was supplied, and onReset clears those three fields.
 */
package es.callarix.bikeandgo.common.loader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Loader para contener los usuarios, y así
 * poder recargarlo a través de Loader Manager
 *
 */
public class UsersLoader extends GenericsLoader<BGUser[]> {
	private ListingParams mListingParams;
	private String nickname = null;
	private Long mUserId = null;
	private ArrayList<String> ids = null;
	private DataModel.IdType type = null;
	private Context mContext = null;

	public UsersLoader(Context context, Bundle params) {
		super(context);
		mContext = context;
		if (params != null) {
			if (params.containsKey("param_listing_params")) {
				mListingParams = (ListingParams)params.getSerializable("param_listing_params");	
			}
			if (params.containsKey("params_userid")) {
				mUserId = (Long)params.get("params_userid");
			}
			// At most one of nickname or the three id lists is taken, checked in this order. For
			// example, a Bundle holding both param_nickname and user_email gives a nickname
			// search, and ids stays null.
			if (params.containsKey("param_nickname")) {
				nickname = (String)params.get("param_nickname");
			} else if (params.containsKey("user_email")) {
				ids = (ArrayList<String>)params.get("user_email");
				type = DataModel.IdType.email;
			} else if (params.containsKey("user_fb_id")) {
				ids = (ArrayList<String>)params.get("user_fb_id");
				type = DataModel.IdType.facebook;
			} else if (params.containsKey("user_tw_id")) {
				ids = (ArrayList<String>)params.get("user_tw_id");
				type = DataModel.IdType.twitter;
			}
		}
	}
	
	
	@Override
	protected void onReset() {
		super.onReset();
		nickname = null;
		mUserId = null;
		ids = null;
	}


	@Override
	public BGUser[] loadInBackground() {
		BGUser [] users = null;
		
		if (Utils.isOnline(mContext)) {						
			DataModel dm = DataModel.get(getContext());
			// Branch order decides the query. Nickname plus user id fetches that single user as a
			// one-element array. Nickname alone searches by nickname. User id alone lists that
			// user's friends. Otherwise the id list is looked up by its IdType.
			if (nickname != null && mUserId != null) {
				users = new BGUser[1];
				users[0] = dm.getUser(mUserId);
			} else if (nickname != null) {
				users = dm.getUsers(nickname, mListingParams);
			} else if (mUserId != null) {
				users = dm.getFriends(mListingParams, mUserId);
			} else if (ids != null) { 
				users = dm.getUsers(ids, mListingParams, type);
			}
			
			// The file name ignores user id and id type, so friend lists and id-list lookups share
			// user_friends.dat and each load overwrites the last one.
			cacheData(users, nickname);
		} else {	// no connection
			// Offline, the list comes from the file written by the most recent online load with
			// the same nickname. A missing or unreadable file ends in null.
			users = getCahedData(nickname);			
		}
				
		return users;
	}
	
	// lee de la caché el JSON con el listado de usuarios guardado previamente
	private BGUser[] getCahedData(String nickname) {
		BGUser[] users;
		
		File friendsFile = getCachedFriendsFile(nickname);
		
		Gson gsonConverter = new GsonBuilder().create();
		// try-with-resources closes the reader on both paths; any JSON or I/O failure is printed
		// and falls through to return null.
		try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(friendsFile)))) {
			users = gsonConverter.fromJson(reader, BGUser[].class);
		    return users;
		    
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			
		return null;					
	}
	
	// convierte el listado de usuario en un JSON string y lo guarda en un fichero
	private void cacheData(BGUser[] data, String nickname) {	
		
		Gson gsonConverter = new GsonBuilder().create();
		File friendsFile = getCachedFriendsFile(nickname);
		
		try {
			JsonWriter writer = new JsonWriter(new BufferedWriter(new FileWriter(friendsFile)));
			gsonConverter.toJson(data, BGUser[].class, writer);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}


	private File getCachedFriendsFile(String nickname) {
		String fileName = "";
		// A null or empty nickname maps to user_friends.dat; nickname "ana" maps to
		// search_users_ana.dat.
		if (TextUtils.isEmpty(nickname)) {
			fileName = "user_friends.dat";
		} else {
			fileName = "search_users_" + nickname + ".dat";
		}
		return new File(mContext.getCacheDir(), fileName);
	}
	
	@Override
	protected boolean verifyLoad() {
		return mUserId != null || nickname != null || ids != null;
	}
}
