/*
 * Fetches wall feed entries in the background by passing an optional filter and listing parameters
 * from the Bundle to DataModel.getFeeds. Either value stays null when its key is absent and is
 * passed on as null.
 */
package es.callarix.bikeandgo.wall.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterActividad;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.utils.Utils;

public class WallLoader extends GenericsLoader<BGActividad[]> {

	private FilterActividad mFilter;
	private ListingParams mListingParams;

	public WallLoader(Context context,Bundle arguments) {
		super(context);

		if(arguments!=null){
			if (arguments.containsKey("param_route_filter")) {
				mFilter = (FilterActividad) arguments
						.getSerializable("param_route_filter");
			}
			if (arguments.containsKey("param_listing_params")) {
				mListingParams = (ListingParams) arguments
						.getSerializable("param_listing_params");
			}
		}

	}

	@Override
	public BGActividad[] loadInBackground() {

		// With no connection, no request is made and null is returned.
		if (Utils.isOnline(getContext())) {
			DataModel dm = DataModel.get(getContext());
			return dm.getFeeds(mFilter, mListingParams);
		} 
		return null;
	}

	@Override
	protected boolean verifyLoad(){
		// Always true, since both arguments are optional.
		return true;
	}

}
