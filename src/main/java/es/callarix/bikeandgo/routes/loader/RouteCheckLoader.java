/*
 * Fetches one route by id from DataModel in the background. The context and id are kept only when
 * a Bundle is given, and verifyLoad reports false while either is unset, including after onReset
 * clears them.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class RouteCheckLoader extends GenericsLoader<BGRoute> {

    private Context mContext = null;

    private long routeId = 0;

    public RouteCheckLoader(Context context, Bundle params ) {

        super (context);
        if (params  != null) {
            mContext = context;
            // getLong returns 0 when the key is missing, which verifyLoad treats as unset.
            routeId = params.getLong("param_route_id");
        }
    }

    @Override
    protected void onReset() {

        super.onReset();
        mContext = null;
        routeId = 0;
    }

    @Override
    protected boolean verifyLoad() {
        return mContext != null && routeId != 0;
    }

    @Override
    public BGRoute loadInBackground() {
        // Uses the stored context rather than getContext(), so it depends on the constructor
        // having received a Bundle.
        return DataModel.get(mContext).getRoute(routeId);
    }
}
