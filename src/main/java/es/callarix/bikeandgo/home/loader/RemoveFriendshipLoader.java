/*
 * Removes the friendship with the user whose long id arrives under "params_userid". When the
 * server call succeeds, it also lowers the cached current user's friend count to match.
 */
package es.callarix.bikeandgo.home.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class RemoveFriendshipLoader extends GenericsLoader<Boolean> {

	private long mUserId;
	private Context mContext;
	public RemoveFriendshipLoader(Context context, Bundle params) {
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
		DataModel dm = DataModel.get(mContext);
		boolean b = dm.removeFriendship(mUserId);
		if (b) {
			// Only the local count changes here, by one per success: a user showing 5 friends
			// shows 4 afterwards.
			dm.getCurrentUser().setFriends_count(dm.getCurrentUser().getFriends_count()-1);
		}
		return b;
	}

	@Override
	protected boolean verifyLoad() {	return mUserId>0;
	}

}
