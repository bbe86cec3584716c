/*
 * Sends the fixed route held by RouteSingleton to DataModel.updateRoute in the background and
 * returns the server result.
 */
package es.callarix.bikeandgo.go.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.WServerResult;

public class UpdateRouteLoader extends
GenericsLoader<WServerResult<BGRoute>> {

private BGRoute mRoute;

public UpdateRouteLoader(Context context, Bundle bundle) {
	super(context);
	// The bundle's contents are never read. It only has to be non-null for the route to be taken
	// from the singleton; otherwise mRoute stays null and verifyLoad returns false.
	if (bundle != null) {
		mRoute = RouteSingleton.getInstance().getFixedRoute();
	}
}

@Override
public WServerResult<BGRoute> loadInBackground() {
	DataModel model= DataModel.get(getContext());
	return model.updateRoute(mRoute);
}

@Override
protected boolean verifyLoad() {
	return mRoute != null;
}
}
