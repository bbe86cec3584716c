/*
 * Saves the BGUser passed as a serializable under "param_user" through DataModel.updateUser in the
 * background and returns the resulting WServerResult.
 */
package es.callarix.bikeandgo.home.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.WServerResult;

public class UpdateUserLoader extends GenericsLoader<WServerResult<BGUser>> {
	private BGUser mUser;
	public UpdateUserLoader(Context context, Bundle params) {
		super(context);
		 if (params!=null && params.containsKey("param_user")) {
			 mUser = (BGUser) params.getSerializable("param_user");
		 }	
	}
	@Override
	public WServerResult<BGUser> loadInBackground() {
		return DataModel.get(getContext()).updateUser(mUser);
	}

	@Override
	protected boolean verifyLoad() {	return mUser!=null;
	}

}
