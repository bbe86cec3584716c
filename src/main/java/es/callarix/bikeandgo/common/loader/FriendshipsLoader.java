package es.callarix.bikeandgo.common.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGFriendShip;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

/**
 * Loader para contener las solicitudes de amistad del usuario, y así
 * poder recargarlo a través de Loader Manager
 *
 */
public class FriendshipsLoader extends GenericsLoader<BGFriendShip[]> {
	/**
	 * When non-zero, the load accepts or rejects this friendship instead of only listing requests.
	 */
	private long mFriendshipId;
	private boolean mAccept;
	private boolean load = false;
	
	public FriendshipsLoader(Context context) {
		super(context);
		// Without parameters the loader still runs, listing the pending requests.
		load = true;
	}

	public FriendshipsLoader(Context context, Bundle params) {
		super(context);
		if (params != null) {
			mFriendshipId = params.getLong("params_userid");
			mAccept = params.getBoolean("accept");
			load = true;
		}
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		// Clearing the id means a reset loader never repeats an accept or reject action.
		mFriendshipId = 0;
		load = false;
	}

	@Override
	protected boolean verifyLoad() {
		return load;
	}

	@Override
	public BGFriendShip[] loadInBackground() {
		DataModel dm = DataModel.get(getContext());
		BGFriendShip[] friendships = null;
		if (dm.isLoggedIn()) {
			// Si hay id, se trata de gestión de amistades
			if (mFriendshipId != 0 && dm.manageFriendship(mFriendshipId, mAccept)) {
				friendships = new BGFriendShip[0];
			} else {
				// Obtiene la lista de solicitudes de amistad
				friendships = dm.getFriendshipRequests();
				
				if (friendships != null) {
					// Incluye el usuario remitente en cada una de las amistades
					for (int i = 0; i < friendships.length; i++) {
						// One extra user request per friendship, so the cost grows with the number
						// of requests.
						friendships[i].setFromUser(dm.getUser(friendships[i].getUser_id()));
					}
				}
			}
		}
		return friendships;
	}
}
