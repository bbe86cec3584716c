/*
 * Passes the email found under "user_email" to DataModel.resetAccount in the background and
 * returns its WServerResult wrapping a BGSession.
 */
package es.callarix.bikeandgo.home.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGSession;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.WServerResult;

public class RemindAccountLoader extends GenericsLoader<WServerResult<BGSession>> {
	private String mEmail;
	public RemindAccountLoader(Context context, Bundle params) {
		super(context);
		 if (params!=null) {
			 if(params.containsKey("user_email")){
					mEmail = params.getString("user_email");
			 }
		 }
	}
	@Override
	public WServerResult<BGSession> loadInBackground() {
		return DataModel.get(getContext()).resetAccount(mEmail);
	}

	@Override
	protected boolean verifyLoad() {	return mEmail!=null;
	}

}
