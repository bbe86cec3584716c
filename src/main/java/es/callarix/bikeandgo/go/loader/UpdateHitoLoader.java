/*
 * Sends one hito, passed in the bundle under "param_hito", to DataModel.updateHito in the
 * background and returns the server result.
 */
package es.callarix.bikeandgo.go.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.WServerResult;

public class UpdateHitoLoader extends GenericsLoader<WServerResult<BGHito>> {
	private BGHito mHito;

	public UpdateHitoLoader(Context context, Bundle bundle) {
		super(context);
		// Without the key, mHito stays null and verifyLoad returns false.
		if (bundle != null && bundle.containsKey("param_hito")) {
			mHito = (BGHito) bundle.getSerializable("param_hito");
		}
	}

	@Override
	public WServerResult<BGHito> loadInBackground() {
		DataModel model = DataModel.get(getContext());
		return model.updateHito(mHito);
	}

	@Override
	protected boolean verifyLoad() {
		return mHito != null;
	}
}
