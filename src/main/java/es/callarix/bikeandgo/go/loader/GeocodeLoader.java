/*
 * Resolves provinces for a route's first and last GPS points in the background through
 * Utils.getAdressFromLoc. Returns null when the route's track has no locations.
 */
package es.callarix.bikeandgo.go.loader;

import android.content.Context;

import es.callarix.bikeandgo.model.BGProvincia;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.utils.Utils;

public class GeocodeLoader extends GenericsLoader<BGProvincia[]>{
	Context mContext;
	BGRoute route;
	
	public GeocodeLoader(Context ctx,BGRoute r) {
		super(ctx);
		mContext = ctx;
		route = r;
	}

	@Override
	protected boolean verifyLoad() {
		// A null route means there is nothing to load.
		return route != null;
	}

	@Override
	public BGProvincia[] loadInBackground() {
		return (route.getGpx().hasLocations())
				? Utils.getAdressFromLoc(route.getGpx().getFirstLocation(), route.getGpx().getLastLocation(), mContext)
				: null;

	}

}
