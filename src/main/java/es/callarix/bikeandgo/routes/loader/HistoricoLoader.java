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

import es.callarix.bikeandgo.model.BGActividad;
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

/**
 * Loads the activity history of one route, from the server when online and otherwise from the
 * cache file for the same route and sort order.
 */
public class HistoricoLoader extends GenericsLoader<BGActividad[]> {

    private ListingParams mListingParams;
    private Context mContext;
    private long mRouteId;

    public HistoricoLoader(Context context, Bundle params) {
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
    public BGActividad[] loadInBackground() {
        BGActividad[] result = null;
        if (Utils.isOnline(mContext)) {
            DataModel dm = DataModel.get(getContext());
            result = dm.getRouteHistoric(mRouteId, mListingParams);
            // mListingParams must be present in the bundle, since getSort() is called on it
            // without a null check.
            cacheData(result, mListingParams.getSort());
        } else {
            // With no cache file yet, the read fails quietly and null is returned.
            result = getCahedData(mListingParams.getSort());
        }
        return result;
    }

    @Override
    protected boolean verifyLoad() {
        return true;
    }

    private BGActividad[] getCahedData(String sufix) {
        BGActividad[] result = null;
        File historicFile = getCachedActividadesFile(sufix);
        Gson gsonConverter = new GsonBuilder().create();
        // The reader, and with it the file, is closed once read.
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(
                historicFile)))) {
            result = gsonConverter.fromJson(reader, BGActividad[].class);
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

    private void cacheData(BGActividad[] data, String sufix) {
        Gson gsonConverter = new GsonBuilder().create();
        File historicFile = getCachedActividadesFile(sufix);
        try {
            JsonWriter writer = new JsonWriter(
                    new BufferedWriter(new FileWriter(historicFile)));
            gsonConverter.toJson(data, BGActividad[].class, writer);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getCachedActividadesFile(String sufix) {
        String fileName;
        if (TextUtils.isEmpty(sufix)) {
            // Example: route 42 and sort "date" give "routes_historic_cache_date_42.dat"; empty
            // sort drops the "date_" part.
            fileName = "routes_historic_cache_" + mRouteId + ".dat";
        } else {
            fileName = "routes_historic_cache_" + sufix + "_" + mRouteId + ".dat";
        }
        return new File(mContext.getCacheDir(), fileName);
    }
}
