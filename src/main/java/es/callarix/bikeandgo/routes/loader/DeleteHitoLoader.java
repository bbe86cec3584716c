/*
 * Deletes one milestone of a route in the background through DataModel and returns its Boolean
 * result. Both ids must arrive together in the Bundle, and verifyLoad reports false while either
 * is still -1.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;

public class DeleteHitoLoader extends GenericsLoader<Boolean> {

    /**
     * -1 means not set; both ids are filled only when the Bundle holds both keys.
     */
    private long mHitoId = -1;
    private long mRouteId = -1;

    public DeleteHitoLoader(Context context, Bundle params) {

        super(context);
        if (params != null && params.containsKey("hito_id") && params.containsKey("param_route_id")) {
            mHitoId = params.getLong("hito_id");
            mRouteId = params.getLong("param_route_id");
        }
    }

    @Override
    protected void onReset() {
        // Setting both ids back to -1 makes verifyLoad report false afterwards.
        mHitoId = -1;
        mRouteId = -1;
    }

    @Override
    public Boolean loadInBackground() {
        return DataModel.get(getContext()).deleteHito(mRouteId, mHitoId);
    }

    @Override
    protected boolean verifyLoad() {
        return mHitoId != -1 && mRouteId != -1;
    }
}
