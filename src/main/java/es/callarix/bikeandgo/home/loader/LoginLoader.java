/*
 * Signs the user in from a background loader, either with the login and password passed in the
 * arguments or, when none were given, through the one-argument DataModel.login call. When the
 * arguments mark a Facebook sign-in that just created the account, it also downloads the Facebook
 * profile picture and stores it as the user's temporary avatar through DataModel.updateUser. Each
 * constructor call also sets the DataModel flag setMostrar_Ventana_Rellenar_Datos to true.
 */
package es.callarix.bikeandgo.home.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import es.callarix.bikeandgo.model.BGSession;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class LoginLoader extends GenericsLoader<BGSession> {
	private String mLogin;
	private String mPass;
	private Boolean mCreated = false;
	private String mUsernameFacebook;
	private Location myLocation;
	private Context mContext;
	private boolean forced = false;
	public LoginLoader(Context context, Bundle params, boolean forceload) {
		super(context);
		forced = forceload;
		Log.d("goose", "login loader create");
		mContext  = context;
		DataModel.get(context).setMostrar_Ventana_Rellenar_Datos(true);
		if (params!=null) {
			// Credentials are read only when both "user_login" and "user_pass" are present; the
			// "facebook" key adds the creation flag and the Facebook username. With only one of
			// the two keys, both fields stay null.
			if(params.containsKey("user_login") && params.containsKey("user_pass")  && !params.containsKey("facebook")){
				mLogin = params.getString("user_login");
				mPass = params.getString("user_pass");
			} else if (params.containsKey("user_login") && params.containsKey("user_pass") && params.containsKey("facebook")) {
				mLogin = params.getString("user_login");
				mPass = params.getString("user_pass");
				mCreated = params.getBoolean("user_created");
				mUsernameFacebook = params.getString("username");
			}
		}
	}
	
	public LoginLoader(Context context, Bundle params) {
		// This form never forces loading, so verifyLoad then needs both credentials.
		this(context, params, false);
		mContext = context;
	}

	@Override
	protected void onReset() {
		super.onReset();
		mLogin = null;
		mPass = null;
		mCreated = false;
		mUsernameFacebook = null;
	}
	
	@Override
	public BGSession loadInBackground() {
		Log.d("goose", "login loader background");
		BGSession usuarioLogueado;
		// Both credentials must be set to be used; a forced loader without them falls back to the
		// credential-free login.
		if (mLogin!=null && mPass!=null)
			usuarioLogueado = DataModel.get(getContext()).login(mContext,mLogin, mPass); 
		else
			usuarioLogueado = DataModel.get(getContext()).login(mContext); 
		if (mCreated) {
			// Clearing the flag before the download means the avatar step runs at most once per
			// loader, even if loadInBackground runs again.
			mCreated = false;
			// Newly created Facebook account: use its profile picture as avatar
			try {
				// The picture is taken from the Facebook Graph API by username, saved as a JPEG at
				// quality 100, then resized and rotated before it is set as the temporary avatar.
				// The setting bikeandgo.facebook.graph points the Graph API elsewhere.
				URL img_value = new URL(System.getProperty("bikeandgo.facebook.graph", "https://graph.facebook.com")+"/"+mUsernameFacebook+"/picture?type=large");
				Bitmap bitmap = BitmapFactory.decodeStream(img_value.openConnection().getInputStream());
				File avatar = Utils.crearUploadFile(getContext(), "avatar_facebook", ".jpg");
				FileOutputStream os;
				os = new FileOutputStream(avatar);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
				Utils.resizeAndRotatePhoto(avatar, null);
				BGUser user = DataModel.get(getContext()).getCurrentUser();
				user.setAvatarTemp(avatar.getPath());
				DataModel.get(getContext()).updateUser(user);
			}catch (Exception e) {
				// A failure in the download or avatar steps is only logged, so the session from
				// the login above is still returned.
				Log.e("Error al subir foto de Facebook", e.toString());
			}
		}
		return usuarioLogueado;
	}

	@Override
	protected boolean verifyLoad() {	return (mLogin!=null && mPass!=null)|| forced;
	}

}
