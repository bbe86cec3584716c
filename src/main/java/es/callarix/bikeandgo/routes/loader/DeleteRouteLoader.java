/*
 * Deletes the route currently held by RouteSingleton through DataModel. It returns that same route
 * object when the delete succeeds and null when it fails.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class DeleteRouteLoader extends GenericsLoader<BGRoute> {

    private long mRouteId = 0;
    private BGRoute mRoute = null;

    public DeleteRouteLoader(Context context, Bundle params) {

        super(context);
        if (params != null) {
            // The route comes from the singleton, not from the Bundle, and is kept so it can be
            // handed back after deletion.
            mRoute = RouteSingleton.getInstance().getFixedRoute();
            if (mRoute != null) {
                // The Bundle key only acts as a switch: the id used is the singleton route's own
                // id, not the value stored under the key.
                if (params.containsKey("param_route_id")) {
                    mRouteId = mRoute.getId();
                }
            }
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        mRouteId = 0;
        mRoute = null;
    }

    @Override
    public BGRoute loadInBackground() {
        return DataModel.get(getContext()).deleteRoute(mRouteId)
                ? mRoute
                : null;
    }

    @Override
    protected boolean verifyLoad() {
        // Reports false while the id is 0, which happens when the Bundle, the singleton route or
        // the key is missing.
        return mRouteId > 0;
    }
}
