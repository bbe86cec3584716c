/*
 * Sends a friendship request to the user whose id arrives as a long under "params_userid",
 * returning the DataModel result as a Boolean.
 */
package es.callarix.bikeandgo.home.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class FriendshipRequestLoader extends GenericsLoader<Boolean> {

	private long mUserId;
	private Context mContext;
	public FriendshipRequestLoader(Context context, Bundle params) {
		super(context);
		mContext = context;
		if (params!=null && params.containsKey("params_userid")) {
			mUserId = params.getLong("params_userid");
		}
	}
	@Override
	protected void onReset() {
		super.onReset();
		mUserId = 0;
	}
	
	@Override
	public Boolean loadInBackground() {
		return DataModel.get(mContext).sendFriendship(mUserId);
	}

	@Override
	protected boolean verifyLoad() {	return mUserId>0;
	}

}
