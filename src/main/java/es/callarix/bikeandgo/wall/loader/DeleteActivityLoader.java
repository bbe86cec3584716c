/*
 * Deletes one activity or feed entry through DataModel in the background. It hands back the
 * activity given in the arguments, or null when the deletion fails. The Bundle supplies the id,
 * the serialized activity and an isFeed flag that picks which DataModel delete call runs.
 */
package es.callarix.bikeandgo.wall.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class DeleteActivityLoader extends GenericsLoader<BGActividad> {

	private long mActivityId = 0;
	private BGActividad mActividad = null;
	private boolean mIsFeed = false;

	public DeleteActivityLoader(Context context, Bundle arguments) {
		super(context);
		if (arguments != null) {
			// Both keys must be present. Otherwise the id stays 0 and verifyLoad reports false.
			if (arguments.containsKey("activity_id")
					&& arguments.containsKey("actividad")) {
				mActivityId = arguments.getLong("activity_id");
				mActividad = (BGActividad) arguments.getSerializable("actividad");
			}
			mIsFeed = arguments.getBoolean("isFeed");
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// mIsFeed is left as set by the constructor; only the id and activity are cleared.
		mActivityId = 0;
		mActividad = null;
	}

	@Override
	public BGActividad loadInBackground() {
		if(mIsFeed){
			boolean res = DataModel.get(getContext()).deleteFeed(mActivityId);
			if (res)
				return mActividad;
		}else{
			boolean res = DataModel.get(getContext()).deleteActivity(mActivityId);
			if (res)
				return mActividad;
		}

		return null;
	}

	@Override
	protected boolean verifyLoad() {
		return mActivityId > 0;
	}

}
