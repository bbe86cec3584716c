/*
 * Loads the route list for a listing screen on a background thread, choosing the server query from
 * the sort order, the route filter and the user. On success it writes the route array as JSON to a
 * file in the app cache dir. The file is named by a suffix built from the user id, the listing
 * params and the filter. If the device is offline or the query returns null, it reads that same
 * file instead and attaches a server error JSON. For distance sorting the constructor takes the
 * last known location or starts location updates. getNearbyRoutes waits up to 20 s for a fix, and
 * loadInBackground removes the updates before returning.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterRoute;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class RoutesLoader extends GenericsLoader<WServerResult<BGRoute[]>> {
	private FilterRoute mFilter;
	private ListingParams mListingParams;
	private Context mContext;
	private String search;
	private BGUser user;

	/**
	 * A null bundle leaves every field null, and each key is read only if present.
	 */
	public RoutesLoader(Context context, Bundle bundle) {
		super(context);
		this.mContext = context;
		if (bundle != null) {
			if (bundle.containsKey("param_route_filter")) {
				this.mFilter = (FilterRoute) bundle
						.getSerializable("param_route_filter");
			}
			if (bundle.containsKey("param_listing_params")) {
				this.mListingParams = (ListingParams) bundle
						.getSerializable("param_listing_params");
				// Distance sorting needs a position before loading, so the lookup starts here in
				// the constructor rather than in the background load.
				if (mListingParams.getSort().equalsIgnoreCase("distance")) {
					LocationManager locManager = (LocationManager) mContext
							.getSystemService(Context.LOCATION_SERVICE);
					Criteria crit = new Criteria();

					crit.setAccuracy(Criteria.ACCURACY_COARSE);
					// Passing true limits the choice to enabled providers; with none enabled the
					// result is null and GPS is used as the fallback name.
					String bestProv = locManager.getBestProvider(crit, true);

					if (bestProv == null) {
						bestProv = LocationManager.GPS_PROVIDER;
					}
					// The last known fix may be null, and then updates are requested so that
					// myLocationListener can fill myLocation later.
					myLocation = locManager.getLastKnownLocation(bestProv);
					if (myLocation == null) {
						locManager.requestLocationUpdates(bestProv,
								0, 0, myLocationListener);
					}
				}
			}
			if (bundle.containsKey("param_keyword")) {
				this.search = bundle.getString("param_keyword");
				Log.d("telefonica", "hay search");
			}
			// A missing key yields null, which sends the load down the branches that have no user.
			user = (BGUser) bundle.get("param_user");
		}
	}

	@Override
	public WServerResult<BGRoute[]> loadInBackground() {
		// The suffix keys the cache file. For user id 7 and filter text x with no listing params
		// it becomes "_user_7_filter_x", giving the file routes_cache__user_7_filter_x.dat.
		String sufix = "";
		WServerResult<BGRoute[]> data = null;
		boolean verifyLoad = true;
		boolean isOnline = Utils.isOnline(this.mContext);

		if (this.user != null) {
			sufix = "_user_" + this.user.getId();
		}
		if (this.mListingParams != null) {
			sufix = sufix.concat("_params_" + this.mListingParams.toString());
		}

		if (this.mFilter != null) {
			sufix = sufix.concat("_filter_" + this.mFilter.getFilter());
		}

		if (isOnline) {
			final DataModel dm = DataModel.get(getContext());
			// mListingParams is read here whenever the device is online, so the bundle must have
			// carried param_listing_params.
			if (mListingParams.getSort().equalsIgnoreCase("distance")) {
				data = getNearbyRoutes();
			} else {
				// Branches are checked in order: the like filter with a user gives the user's
				// favourites, the done filter with a user gives that user's routes, and anything
				// else gives a country-scoped general query.
				if (user != null && mFilter != null
						&& mFilter.getCurrentFilter() == FilterRoute.FILTER_LIKE) {
					data = dm.getRoutesFav(this.user.getId(),
							this.mListingParams, this.search);
				} else {
					if (user != null && mFilter != null
							&& mFilter.getCurrentFilter() == FilterRoute.FILTER_DONE) {
						data = dm.getRoutes(this.user.getId(),
								this.mListingParams, this.search);
					} else {
						try {
							// If the country lookup throws, an empty country id is sent rather
							// than aborting the load.
							mListingParams.setPaisId(Utils
									.getCurrentCountryOrUserCountry(getContext()));
						} catch (Exception e) {
							mListingParams.setPaisId("");
						}
						data = dm.getRoutes(this.mFilter, this.mListingParams,
								this.search);
					}
				}
			}

			// Only a null result falls back to the cache; a non-null result that carries errors is
			// returned as it is.
			if (data == null) {
				verifyLoad = true;
			} else {
				verifyLoad = false;
			}

			// Only error-free responses with data overwrite the cache, so a failed call keeps the
			// last good copy.
			if (data != null && data.getErrors() == null
					&& data.getResponseData() != null) {
				cacheData(data.getResponseData(), sufix);
			}
		}

		if (verifyLoad) {
			// load cached data
			data = new WServerResult<BGRoute[]>();
			// The cached array is null when no file exists yet or it cannot be parsed, so the
			// result may hold an error and no routes.
			data.setResponseData(getCahedData(sufix));
			String error = this.mContext.getString(R.string.error_json_string);
			// The error resource is a format string filled with a fixed code and the server_error
			// text, then parsed into the JSON errors element.
			error = String.format(error,
					new Object[] { "666",
							this.mContext.getString(R.string.server_error) });
			JsonElement jsonElement = new JsonParser().parse(error);
			data.setErrors(jsonElement);
		}
		// The position is read by now, so the updates asked for in the constructor stop here.
		((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(myLocationListener);

		return data;

	}

	@Override
	protected boolean verifyLoad() {
		// Always true, so this loader never declines to load.
		return true;
	}

	/**
	 * Volatile because the location callback writes it while the background load polls it in
	 * getNearbyRoutes.
	 */
	protected volatile Location myLocation;

	private LocationListener myLocationListener = new LocationListener() {
		public void onLocationChanged(Location l) {
			myLocation = l;
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Maximum wait for a first fix, 20 000 ms = 20 s.
	 */
	private static final long GPS_OVER_TIME_MILIS = 20000;

	private WServerResult<BGRoute[]> getNearbyRoutes() {
		WServerResult<BGRoute[]> data = null;
		// The loop spins with no sleep until the loader is reset, a fix arrives, or 20 s pass.
		if (myLocation == null) {
			long time = System.currentTimeMillis();
			while (!isReset() && myLocation == null
					&& ((System.currentTimeMillis() - time) < GPS_OVER_TIME_MILIS))
				;
		}

		// Without a fix the method returns null, and loadInBackground then serves cached routes
		// with an error.
		if (myLocation == null) {
			Log.d("Location", "No location; getting cached routes");
		} else {
			// Do Nearby thing
			if (mFilter != null && mFilter.getCurrentFilter() == FilterRoute.FILTER_LIKE && user != null) {
				data = DataModel.get(getContext()).getRoutesFav(this.user.getId(), this.mListingParams,
						this.search, myLocation.getLatitude(),
						myLocation.getLongitude());
			} else {
				if (user != null) {
					data = DataModel.get(getContext()).getRoutes(this.user.getId(), this.mFilter,
							this.mListingParams, this.search,
							myLocation.getLatitude(), myLocation.getLongitude());
				} else {
					try {
						mListingParams.setPaisId(Utils
								.getCurrentCountryOrUserCountry(getContext()));
					} catch (Exception e) {
						mListingParams.setPaisId("");
					}
					data = DataModel.get(getContext()).getRoutes(this.mFilter,
							this.mListingParams, this.search,
							myLocation.getLatitude(), myLocation.getLongitude());
				}
			}
		}
		return data;
	}

	/**
	 * Returns null on any read or parse failure, including a missing file on the first run for a
	 * suffix.
	 */
	private BGRoute[] getCahedData(String sufix) {
		File f = getCachedRoutesFile(sufix);
		BGRoute[] cachedData = null;
		Gson gsonConverter = new GsonBuilder().create();
		// The reader, and with it the file, is closed once read.
		try (JsonReader jsonReader = new JsonReader(new InputStreamReader(
					new FileInputStream(f)))) {
			cachedData = gsonConverter.fromJson(jsonReader, BGRoute[].class);
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cachedData;
	}

	private void cacheData(BGRoute[] data, String sufix) {
		Gson gsonConverter = new GsonBuilder().create();

		File f = getCachedRoutesFile(sufix);

		try {
			// FileWriter truncates the file, so each successful response replaces the previous
			// cache for this suffix.
			JsonWriter jsonWriter = new JsonWriter(new BufferedWriter(
					new FileWriter(f)));
			gsonConverter.toJson(data, BGRoute[].class, jsonWriter);
			jsonWriter.flush();
			jsonWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File getCachedRoutesFile(String sufix) {
		String fileName = null;
		// An empty suffix (no user, params or filter) maps to the shared file routes_cache.dat.
		if (TextUtils.isEmpty(sufix)) {
			fileName = "routes_cache.dat";
		} else {
			fileName = "routes_cache_" + sufix + ".dat";
		}

		return new File(mContext.getCacheDir(), fileName);
	}
}
