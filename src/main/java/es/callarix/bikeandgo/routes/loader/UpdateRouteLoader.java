/*
 * Sends the route held as RouteSingleton's fixed route to DataModel.updateRoute in the background
 * and returns the server result; verifyLoad is false when no route is set.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;

import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.WServerResult;

public class UpdateRouteLoader extends GenericsLoader<WServerResult<BGRoute>> {
	private BGRoute mRoute;

	public UpdateRouteLoader(Context context) {
		super(context);
		// The route reference is taken once here, so a later replacement in the singleton is not
		// seen by this loader.
		mRoute = RouteSingleton.getInstance().getFixedRoute();
	}

	@Override
	public WServerResult<BGRoute> loadInBackground() {
		return DataModel.get(getContext()).updateRoute(this.mRoute);
	}

	@Override
	protected boolean verifyLoad() {
		return mRoute != null;
	}
}
