/*
 * Sends a like or unlike for one route through DataModel in the background and returns its Boolean
 * result. The id and the flag are read only when the Bundle holds both keys.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class LikeRouteLoader extends GenericsLoader<Boolean> {

    private long mRouteId = 0;
    /**
     * Passed unchanged to likeRoute; it stays false when either Bundle key is missing.
     */
    private boolean mRouteLike;

    public LikeRouteLoader(Context context, Bundle params) {

        super(context);
        if (params != null) {
            if (params.containsKey("param_route_id") && params.containsKey("like")) {
                mRouteId = params.getLong("param_route_id");
                mRouteLike = params.getBoolean("like");
            }
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Only the id is cleared, and an id of 0 makes verifyLoad report false.
        mRouteId = 0;
    }

    @Override
    public Boolean loadInBackground() {
        return DataModel.get(getContext()).likeRoute(mRouteId, mRouteLike);
    }

    @Override
    protected boolean verifyLoad() {
        return mRouteId > 0;
    }
}
