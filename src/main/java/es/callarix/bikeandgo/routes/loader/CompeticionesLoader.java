/*
 * Loads the competition activities of one route as an array. When the device is online it fetches
 * them from DataModel, and otherwise it reads the last saved copy from a JSON file in the app
 * cache directory. The constructor takes the route id and listing parameters from the Bundle, and
 * loadInBackground chooses the source. Each online result is written back to a file keyed by sort
 * value and route id, so an offline load only sees what an earlier online load with the same sort
 * and route stored.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class CompeticionesLoader extends GenericsLoader<BGRouteActivity[]> {

    /**
     * Read from the Bundle key "param_listing_params"; its sort value is part of the cache file
     * name for both reading and writing.
     */
    private ListingParams mListingParams;
    private Context mContext;
    /**
     * Stays 0 when the Bundle has no "param_route_id" entry; the id is sent to DataModel and also
     * names the cache file.
     */
    private long mRouteId;

    public CompeticionesLoader(Context context, Bundle params) {
        super(context);
        mContext = context;
        if (params != null) {
            if (params.containsKey("param_listing_params")) {
                mListingParams = (ListingParams) params.getSerializable("param_listing_params");
            }
            if (params.containsKey("param_route_id")) {
                mRouteId = params.getLong("param_route_id");
            }
        }
    }

    @Override
    public BGRouteActivity[] loadInBackground() {
        BGRouteActivity[] result = null;
        if (Utils.isOnline(mContext)) {
            DataModel dm = DataModel.get(getContext());
            result = dm.getActividadesCompeticiones(mRouteId, mListingParams);
            // Runs after every online fetch and replaces the file for this sort and route, so the
            // cache holds only the latest result.
            cacheData(result, mListingParams.getSort());
        } else {
            // Offline path: the result is null when the file is missing or cannot be parsed,
            // because getCahedData logs and swallows every read error.
            result = getCahedData(mListingParams.getSort());
        }
        return result;
    }

    @Override
    protected boolean verifyLoad() {
        // Always true here, so this loader adds no check of its own before loading.
        return true;
    }

    /**
     * Parses the whole file as one JSON array of BGRouteActivity. Any failure to open, read or
     * parse the file is printed and gives null instead of an exception.
     */
    private BGRouteActivity[] getCahedData(String sufix) {
        BGRouteActivity[] result = null;
        File competicionesFile = getCachedActividadesFile(sufix);
        Gson gsonConverter = new GsonBuilder().create();
        // The reader, and with it the file, is closed once read.
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(
                competicionesFile)))) {
            result = gsonConverter.fromJson(reader, BGRouteActivity[].class);
        } catch (JsonIOException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void cacheData(BGRouteActivity[] data, String sufix) {
        Gson gsonConverter = new GsonBuilder().create();
        File competicionesFile = getCachedActividadesFile(sufix);
        try {
            // FileWriter truncates any earlier file for this sort and route before the new JSON is
            // written.
            JsonWriter writer = new JsonWriter(
                    new BufferedWriter(new FileWriter(competicionesFile)));
            gsonConverter.toJson(data, BGRouteActivity[].class, writer);
            // Pushes the buffered text into the file before the writer is closed.
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the cache file name from the sort value and route id. For example, sort "date" with
     * route 42 gives routes_competiciones_cache_date_42.dat, while an empty or null sort gives
     * routes_competiciones_cache_42.dat.
     */
    private File getCachedActividadesFile(String sufix) {
        String fileName;
        if (TextUtils.isEmpty(sufix)) {
            fileName = "routes_competiciones_cache_" + mRouteId + ".dat";
        } else {
            fileName = "routes_competiciones_cache_" + sufix + "_" + mRouteId + ".dat";
        }
        return new File(mContext.getCacheDir(), fileName);
    }
}
