/*
 * Loads the current user's route activities through DataModel in the background, filtered by
 * ListingParams passed in the bundle under "param_listing_params".
 */
package es.callarix.bikeandgo.go.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;

public class GoRouteLoader extends GenericsLoader<BGRouteActivity[]> {

	private ListingParams mListingParams;
	
	public GoRouteLoader(Context context, Bundle bundle) {
		super(context);
		// A missing bundle or key leaves the params null, and verifyLoad then reports nothing to
		// load.
		if (bundle != null && bundle.containsKey("param_listing_params")) {
			mListingParams = (ListingParams) bundle
					.getSerializable("param_listing_params");
		}
	}

	@Override
	public BGRouteActivity[] loadInBackground() {
		DataModel model = DataModel.get(getContext());
		BGRouteActivity[] routes = null;
		// Returns null when no params were given or no user is logged in.
		if (mListingParams != null && model.getCurrentUser()!=null) {	
				routes = model.getActividades(model.getCurrentUser().getId(), mListingParams);
		}
		return routes;
	}

	@Override
	protected boolean verifyLoad() {
		return mListingParams != null;
	}


}
