/*
 * Passes the account name from "user_login" and the email from "user_email" to
 * DataModel.checkAccountAvailable in the background and returns its Boolean.
 */
package es.callarix.bikeandgo.home.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class VerifyAccountLoader extends GenericsLoader<Boolean> {
	private String mAccountName;
	private String mEmail;
	public VerifyAccountLoader(Context context, Bundle params) {
		super(context);
		 if (params!=null) {
			 if(params.containsKey("user_login")){
					mAccountName = params.getString("user_login");
				}
				if(params.containsKey("user_email")){
					mEmail = params.getString("user_email");
				}
		 }
	}

	@Override
	protected void onReset() {
		super.onReset();
		mAccountName = null;
		mEmail = null;
	}
	
	@Override
	public Boolean loadInBackground() {
	return DataModel.get(getContext()).checkAccountAvailable(mAccountName, mEmail);
	}

	@Override
	protected boolean verifyLoad() {	return mAccountName!=null && mEmail!= null;
	}

}
