/*
 * Loads a list of contact identifiers in the background, choosing the source from the
 * DataModel.IdType stored under "params_userid" in the loader's arguments.
 */
package es.callarix.bikeandgo.home.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.share.ShareUtils;

import java.util.ArrayList;

public class ContactsLoader extends GenericsLoader<ArrayList<String>>{

	DataModel.IdType loadType = null; 
	public ContactsLoader(Context context, Bundle params) {
		super(context);
		if (params!=null) 
		loadType = (DataModel.IdType) params.getSerializable("params_userid");

	}

	@Override
	protected void onReset() {
		super.onReset();
		// Clearing the type on reset makes verifyLoad false until a new loader is built.
		loadType = null;
	}

	@Override
	public ArrayList<String> loadInBackground() {
		ArrayList<String> cts = new ArrayList<String>();
		// email reads the device address book, passing the current user's email; twitter fetches
		// Twitter contact ids; any other type falls through to the empty list.
		switch (loadType) {
		case email:
			return ShareUtils.getAgendaContacts(getContext().getContentResolver(), DataModel.get(getContext()).getCurrentUser().getEmail());
		case twitter:
			return ShareUtils.getTwitterContactsIds(getContext());
		}
		return cts;
	}

	@Override
	protected boolean verifyLoad() {	return loadType != null;	}

}
