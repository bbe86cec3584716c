/*
 * Background loader that fetches the rankings for the filter and listing params passed in its
 * argument Bundle. It yields null when the device is offline or when the fetch throws, so callers
 * must treat null as "no data".
 */
package es.callarix.bikeandgo.rankings.loader;

import android.content.Context;
import android.os.Bundle;

import es.callarix.bikeandgo.model.BGRanking;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterRanking;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.utils.Utils;

public class RankingLoader extends GenericsLoader<BGRanking[]> {

	private FilterRanking mFilter;
	private ListingParams mListingParams;

	/*
	 * This Loader is responsible for loading the rankings matching the given
	 * filter and listing params
	 */
	public RankingLoader(Context context, Bundle params) {
		super(context);
		// Absent keys, or a null bundle, leave the filter and params null, and those nulls are
		// passed straight to getRanking.
		if (params != null) {
			if (params.containsKey("param_route_filter")) {
				this.mFilter = (FilterRanking) params
						.getSerializable("param_route_filter");
			}
			if (params.containsKey("param_listing_params")) {
				this.mListingParams = (ListingParams) params
						.getSerializable("param_listing_params");
			}
		}
	}

	@Override
	public BGRanking[] loadInBackground() {
		BGRanking[] rankings = null;
		if (Utils.isOnline(this.getContext())) {
			DataModel dm = DataModel.get(this.getContext());

			// Any exception from the fetch is swallowed, leaving rankings at null, the same as the
			// offline case.
			try {

					rankings = dm.getRanking(mFilter, mListingParams);

			} catch (Exception e) {
			}
		}
		return rankings;
	}

	@Override
	protected boolean verifyLoad() {
		return true;
	}

}
