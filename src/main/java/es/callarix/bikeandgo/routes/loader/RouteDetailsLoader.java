/*
 * Refreshes a route from DataModel and fills in its GPX track, its milestones and its creator
 * before returning it. The track and creator are first read from serialized files in the cache
 * directory. Only what could not be read is downloaded, and each download is written back to disk.
 * The track is fetched from the server and parsed with SAX by GPXHandler, which builds one
 * location per track point and sets its altitude and time from child elements. Each part loads in
 * its own try block, so one failure leaves that part empty or null while the others still load.
 */
package es.callarix.bikeandgo.routes.loader;

import android.content.Context;
import android.util.Log;

import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RouteDetailsLoader extends GenericsLoader<BGRoute> {

    private static final String LOG_TAG = "GPXLoader";
    private static final String GPX_EXT = "_gpx.obj";
    private static final String OWN_EXT = "_own.obj";


    /**
     * Holds track files named by route id and owner files named by creator id.
     */
    private final File cacheDir;

    private BGRoute mCurrentRoute;
    private BGGpx locs = null;
    /**
     * Kept across loadInBackground calls on the same loader: once set, the milestones are not
     * fetched again.
     */
    private ArrayList<BGHito> hitos = null;
    private BGUser owner = null;

    private File gpxFile;
    private File ownerFile;

    public RouteDetailsLoader(Context context, BGRoute route) {
        super(context);
        cacheDir = context.getCacheDir();
        mCurrentRoute = route;

    }

    @Override
    protected boolean verifyLoad() {
        return true;
    }

    @Override
    public BGRoute loadInBackground() {
        // The route given to the constructor only supplies the id. It is replaced by DataModel's
        // copy, and null is returned at once when there is none.
        mCurrentRoute = DataModel.get(getContext()).getRoute(mCurrentRoute.getId());
        if (mCurrentRoute == null) {
            return mCurrentRoute;
        }
        // For example, route 42 created by user 7 uses the files 42_gpx.obj and 7_own.obj in the
        // cache directory.
        gpxFile = new File(cacheDir, mCurrentRoute.getId() + GPX_EXT);
        ownerFile = new File(cacheDir, mCurrentRoute.getCreator_id() + OWN_EXT);

        try {
            if (gpxFile.exists()) {
                locs = (BGGpx) Utils.loadFileData(gpxFile);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error loading route from file, downloading...: ", e);
            // The unreadable file is deleted, so the track is downloaded and saved again below.
            gpxFile.delete();
        }

        try {
            if (ownerFile.exists()) {
                owner = (BGUser) Utils.loadFileData(ownerFile);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error loading owner from file, downloading...: ", e);
            // The unreadable file is deleted, so the owner can be fetched and saved again below.
            ownerFile.delete();
        }
        try {
            if (locs == null) {
                // locs is created before parsing, so a failed download leaves an empty or partly
                // filled track on the route. In that case the save below is skipped because the
                // parse throws first.
                locs = new BGGpx();
                parseXMLFromUrl(locs);
                Utils.saveObjectToDisk(locs, gpxFile);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error downloading route: ", e);
        }

        try {
            if (hitos == null) {
                hitos = new ArrayList<BGHito>(Arrays.asList(DataModel.get(getContext()).getHitos(mCurrentRoute.getId())));
            }
        } catch (Exception e) {
            // Also covers a null array from getHitos, since Arrays.asList then throws; setHitos
            // therefore receives a list here, not null.
            hitos = new ArrayList<BGHito>();
            Log.e(LOG_TAG, "error downloading hitos: ", e);
        }
        try {
            // The owner is neither fetched nor saved when the creator id equals 1, so it stays
            // null unless the cache file supplied one.
            if (owner == null && mCurrentRoute.getCreator_id() != 1) {
                owner = DataModel.get(getContext()).getUser(mCurrentRoute.getCreator_id());
                Utils.saveObjectToDisk(owner, ownerFile);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "error downloading owner: ", e);
        }

        if (mCurrentRoute != null) {
            mCurrentRoute.setGpx(locs);
            mCurrentRoute.setHitos(hitos);
            mCurrentRoute.setOwner(owner);
        }
        return mCurrentRoute;
    }


    /**
     * Downloads the track named by the route's GPX url and streams it through GPXHandler into the
     * given BGGpx.
     */
    private void parseXMLFromUrl(BGGpx locations) throws ParserConfigurationException,
            SAXException, IOException {
        Log.d(LOG_TAG, "Loading GPX from url: https://ws.cycling-service.example" + mCurrentRoute.getGpx().getUrl());
        // DataModel builds the address to fetch from the route's GPX url value.
        String url = DataModel.get(getContext()).getServerFileUrl(mCurrentRoute.getGpx().getUrl());
        HttpEntity entity = Utils.fetch(url);
        InputStream inputStream = entity.getContent();
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        InputSource isrc = new InputSource(reader);
        isrc.setEncoding("UTF-8");

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handler matches elements by local name, which only a namespace-aware parser fills.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        try {
            // Turning off external general and parameter entities stops the parser from loading
            // outside resources named inside the document.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // Parser without support for these features; parse anyway
        }
        xr.setContentHandler(new GPXHandler(locations));
        xr.parse(isrc);
        // Reached only when parsing succeeds; a parse error propagates to loadInBackground first.
        entity.consumeContent();
    }

    private class GPXHandler extends DefaultHandler {

        private static final String XML_TIME = "time";
        private static final String ATTR_LOCATION_LON = "lon";
        private static final String ATTR_LOCATION_LAT = "lat";
        private static final String XML_LOCATION = "trkpt";
        private static final String XML_ALTITUDE = "ele";

        private BGGpx mTarget;

        /**
         * Text of the current element. SAX may call characters several times for one text node, so
         * the pieces are appended here and cleared at every start tag.
         */
        private StringBuilder sb = new StringBuilder();
        private SimpleDateFormat sdf;
        private SimpleDateFormat sdf2;

        /**
         * Non-null only between a trkpt start tag and its end tag, so ele and time elements
         * outside a track point are ignored.
         */
        private BGLocation mCurrentLocation;

        public GPXHandler(BGGpx gpsData) {
            mTarget = gpsData;
            String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            sdf = new SimpleDateFormat(format);
            // The trailing Z marks UTC, as the upload jobs write it.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Fallback pattern; its quoted zzzz is matched as literal text.
            sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'zzzz'");
        }

        @Override
        public void characters(char[] buffer, int start, int length) throws SAXException {
            super.characters(buffer, start, length);
            for (int i = start; i < (start + length); i++) {
                sb.append(buffer[i]);
            }
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            sb.setLength(0);
            if (XML_LOCATION.equals(localName)) {
                // A missing or malformed lat or lon attribute throws here and ends the whole
                // parse.
                double latitude = Double.parseDouble(attributes.getValue(ATTR_LOCATION_LAT));
                double longitude = Double.parseDouble(attributes.getValue(ATTR_LOCATION_LON));
                mCurrentLocation = new BGLocation(latitude, longitude);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);
            if (XML_LOCATION.equals(localName)) {
                // The point is added at its end tag, after its ele and time children have filled
                // it in.
                mTarget.addLocation(mCurrentLocation, true);
                mCurrentLocation = null;
            } else if (mCurrentLocation != null) {
                if (XML_ALTITUDE.equals(localName)) {
                    mCurrentLocation.setAltitude(Double.parseDouble(sb.toString()));
                } else if (XML_TIME.equals(localName)) {
                    try {
                        mCurrentLocation.setTime(sdf.parse(sb.toString()).getTime());
                        // The fallback parse runs only when the first format yields epoch time
                        // zero. Any parse error is swallowed and leaves the time as it was.
                        if (mCurrentLocation.getTime() == 0)
                            mCurrentLocation.setTime(sdf2.parse(sb.toString()).getTime());
                    } catch (Exception e) {
                    }
                }
            }
        }

    }
}
