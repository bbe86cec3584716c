/*
 * Sends one BGHito, taken from the bundle key param_hito, to DataModel.updateHito in the
 * background and returns the server result.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.WServerResult;

public class UpdateHitoLoader extends GenericsLoader<WServerResult<BGHito>> {
	private BGHito mHito;

	public UpdateHitoLoader(Context context, Bundle data) {
		super(context);
		if (data != null && data.containsKey("param_hito")) {
			mHito = (BGHito) data.getSerializable("param_hito");
		}
	}

	@Override
	public WServerResult<BGHito> loadInBackground() {
		return DataModel.get(getContext()).updateHito(this.mHito);
	}

	@Override
	protected boolean verifyLoad() {
		// False when the bundle held no hito, so there is nothing to send.
		return mHito != null;
	}
}
