/*
 * Hosts the map screen of a ride as a support fragment that runs DrawRouteActivity inside itself
 * through a LocalActivityManager and passes each fragment lifecycle call on to that manager. In
 * onActivityCreated it binds GPSRoutesService, whose connection registers the fragment as a GPS
 * listener, so track updates flow from the service through this fragment to the embedded map
 * activity. setGpxSombra downloads and parses a competitor GPX track and turns it into per-point
 * second offsets. onTimeChanges then walks a shadow marker along that track as the ride's elapsed
 * time grows. The manager is created in onActivityCreated, so the later lifecycle and GPS
 * callbacks rely on it existing.
 */
package es.callarix.bikeandgo.common;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.go.RunningActivity;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.service.GPSRoutesService;
import es.callarix.bikeandgo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FragmentGMaps extends Fragment implements GPSRoutesService.MyGPSListener {
	// Tag of the map Activity embedded within this fragment
	private static final String TAG_MAP = "ExitoMap";

	/**
	 * Key under which the embedded activities' state is saved in onSaveInstanceState and read back
	 * in onActivityCreated.
	 */
	private static final String KEY_STATE_BUNDLE = "localActivityManagerState";

	// Local Activity Manager that hosts the embedded map Activity
	protected LocalActivityManager mLocalActivityManager;

	// The wrapper for the content view of the embedded Activity
	private ViewGroup mContent;

    // Servicio GPS
    protected GPSRoutesService mBoundService;

    // Locations para las rutas del drawrouteactivity
    private BGGpx  locations;
    
    /**
     * Set only by the one-argument constructor; the no-argument constructor and newInstance leave
     * it null.
     */
    private RunningActivity runningActivity;
    
	public FragmentGMaps(){
	}

	public FragmentGMaps(RunningActivity runningAc){
		runningActivity = runningAc;
	}
	
    public static FragmentGMaps newInstance() {
        return new FragmentGMaps(null);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
        // Setup the fragment layout
    	super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_gmaps, container, false);
        // Container that loadIntent fills with the embedded activity's window; it must exist
        // before onActivityCreated runs loadIntent.
        mContent = (ViewGroup) v.findViewById(R.id.map_container);
        return v;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Take control of the GPS Service
        Intent intent = new Intent(getActivity(), GPSRoutesService.class);
        // Binding is asynchronous: mBoundService stays null until sc.onServiceConnected runs, so
        // GPS and time callbacks only start after that.
        getActivity().bindService(intent, sc, Context.BIND_AUTO_CREATE);				
		// Make sure that we dispatch lifecycle events between our Activity and the local Activity Manager
		mLocalActivityManager = new LocalActivityManager(getActivity(), true);          
		// The local manager has to get the state saved under KEY_STATE_BUNDLE so the embedded
		// activity is restored with it.
		mLocalActivityManager.dispatchCreate(savedInstanceState != null ? savedInstanceState.getBundle(KEY_STATE_BUNDLE) : null);
        // Create the intent for the embedded map Activity
		Intent map = new Intent(getActivity(), DrawRouteActivity.class);
		// Starts the map activity under TAG_MAP and puts its window into mContent.
		loadIntent(TAG_MAP, map);
	}

	protected void loadIntent(String tag, Intent i) {
		if (mLocalActivityManager == null) {
			throw new IllegalStateException("Did you forget to call 'public void setup(LocalActivityManager activityGroup)'?");
		}
		// Starts the activity only when nothing is running yet or the running one was launched
		// with a different intent, so a repeat call with an equal intent leaves the current view
		// in place.
		if (mLocalActivityManager.getCurrentActivity() == null || !i.equals(mLocalActivityManager.getCurrentActivity().getIntent())) {

			Window w = mLocalActivityManager.startActivity(tag, i);
			
			// Obtain the view and add it to our content wrapper
			final View wd = (w != null ? w.getDecorView() : null);
			// Clears the previous window's view so only one embedded activity is shown at a time.
			mContent.removeAllViewsInLayout();
			mContent.addView(wd);

			// It's visible!
			wd.setVisibility(View.VISIBLE);
			// With FOCUS_AFTER_DESCENDANTS, child views such as the map get focus before the
			// window's own root view does.
			wd.setFocusableInTouchMode(true);
			((ViewGroup) wd).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onActivityCreated; the manager must already exist when this
		// runs.
		outState.putBundle(KEY_STATE_BUNDLE, mLocalActivityManager.saveInstanceState());
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
        FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_mapa));
	}

	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the embedded activities are being finished along
		// with the host.
		mLocalActivityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
		
	}

	@Override
	public void onDestroy() {
		// The listener is removed before unbinding so the service stops calling back into a
		// fragment that is going away; unbinding happens only once a connection was made.
		super.onDestroy();		
		// Liberamos el binder del servicio gps 
        if (mBoundService != null) {
        	// Liberamos los listeners
        	mBoundService.removeListener(this);
        	// Liberamos el Service
        	mBoundService = null;
        	// Liberamos la conexion servicio
        	getActivity().unbindService(sc);
        }	              
		mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());


	}
	
	/**
	 * On connect it keeps the service and registers this fragment, which starts the onGPSChanges
	 * and onTimeChanges callbacks; on an unexpected disconnect it drops both.
	 */
	ServiceConnection sc = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName classname) {
            Log.d("telefonica", "onServiceDisconnected Activity");
            mBoundService.removeListener(FragmentGMaps.this);
            mBoundService = null;

        }
        public void onServiceConnected(ComponentName className, IBinder service) {

        	Log.d("telefonica", "DrawRouteActivity onServiceConnected Activity");
            mBoundService = ((GPSRoutesService.GPSBinder)service).getService();
            mBoundService.addListener(FragmentGMaps.this);

        }
    };
    
    /**
     * One entry per point of the shadow track, with tiempo in seconds from the first point;
     * rebuilt by setGpxSombra.
     */
    private ArrayList<PuntosCompetidor> PuntosCompetidor;
    /**
     * Index of the shadow track point last shown; onTimeChanges only moves it forward.
     */
    private Integer PuntoActualCompetidor = 0;
    /**
     * Competitor track whose points are replayed as a shadow; onTimeChanges does nothing while it
     * is null.
     */
    private BGGpx gpxSombra;
    @Override
    public void onGPSChanges(BGGpx locs) {
    	Log.d("FragmentGMaps", "GPSFragmentOnGPSChanges array");
    	// Cogemos la activity del mapa
		Activity drawrouteactivity = mLocalActivityManager.getCurrentActivity();
		// Locations are kept and passed on only when the embedded activity is the route map.
		if (drawrouteactivity instanceof DrawRouteActivity){
			locations = locs; 
			((DrawRouteActivity)drawrouteactivity).updateLocations(locations);
		}
    }

	@Override
    public void onGPSChanges(BGLocation loc, boolean isValid) {

    	// Fixes reported as not valid are ignored and never reach the map.
    	if (isValid) {
        	Log.d("FragmentGMaps", "GPSFragmentOnGPSChanges single loc");
        	// Cogemos la activity del mapa
    		Activity drawrouteactivity = mLocalActivityManager.getCurrentActivity();
    		if (drawrouteactivity instanceof DrawRouteActivity){
    			((DrawRouteActivity)drawrouteactivity).updateLocations(loc);
    		}

        }
	}
	
	@Override
	public void onTimeChanges(String time, long elapsed) {
		DrawRouteActivity drawRouteActivity = getDrawRouteActivity();
		if(drawRouteActivity != null && gpxSombra != null){
			// Milliseconds truncated to whole seconds, e.g. 47900 ms gives 47, so it can be
			// compared with the second offsets in PuntosCompetidor.
			Long second = elapsed/1000L;
			// Avanzamos la sombra hasta el punto que corresponde al tiempo transcurrido
			while(PuntoActualCompetidor <= gpxSombra.getLocations().size()-2 && PuntosCompetidor.get(PuntoActualCompetidor+1).tiempo <= second){
				PuntoActualCompetidor++;
				getDrawRouteActivity().updateLocationSombra(gpxSombra.getLocations().get(PuntoActualCompetidor));
				
				// runningActivity is null when the fragment comes from newInstance() or the system
				// recreated it, so this call needs the constructor that takes a RunningActivity.
				runningActivity.validaRutaCompetidor(gpxSombra.getLocations().get(PuntoActualCompetidor));
			}
		}
	}

	/**
	 * Required by the GPS listener; GPS on/off changes are not acted on here.
	 */
	@Override
	public void onGPSStatus(boolean enabled) {
		
	}
	
	
	
	/**
	 * Required by the GPS listener; signal quality changes are not acted on here.
	 */
	@Override
	public void onGPSSignal(boolean signalvalid) {
		
	}

        
    /**
     * Returns the embedded map activity, or null when the manager has no current activity or it is
     * of another type.
     */
    public DrawRouteActivity getDrawRouteActivity(){
		Activity drawrouteactivity = mLocalActivityManager.getCurrentActivity();	
		if (drawrouteactivity instanceof DrawRouteActivity) return (DrawRouteActivity)drawrouteactivity;
		else return null;
    }

	/**
	 * Downloads and parses the GPX file named by gpx.getUrl() on the calling thread, filling both
	 * the track and PuntosCompetidor; network and parser errors are thrown to the caller. gpx and
	 * gpxSombra are the same object, so the points parsed into gpxSombra are the ones read back
	 * from gpx below.
	 */
	public void setGpxSombra(BGGpx gpx) throws ParserConfigurationException, SAXException, IOException {
		
		gpxSombra = gpx;

		// Empties the track first so the parsed points replace any it already held.
		gpxSombra.setLocations(new ArrayList<BGLocation>(), false);
		
		Log.d("", "Cargamos el GPX de la sombra");
		
		// The stored url is resolved to a full server address by DataModel before fetching.
		String uri = DataModel.get(getActivity().getApplicationContext()).getServerFileUrl(gpx.getUrl());
		HttpEntity entity = Utils.fetch(uri);
		          	
		InputStream inputStream = entity.getContent();
		Reader reader;
		reader = new InputStreamReader(inputStream,"UTF-8");

		InputSource isrc = new InputSource(reader);
		isrc.setEncoding("UTF-8");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handler matches elements by local name, which only a namespace-aware parser fills.
		spf.setNamespaceAware(true);
        SAXParser sp = null;

		sp = spf.newSAXParser();

        XMLReader xr = sp.getXMLReader();
        try {
        	// External entities are switched off so the parser does not load resources the
        	// document references; a parser that rejects either feature keeps its defaults and
        	// parsing goes on.
        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
        	// El parser no permite desactivar las entidades externas
        }
        GPXHandler handler = new GPXHandler(gpxSombra);
        xr.setContentHandler(handler);
        xr.parse(isrc);

        // Releases the HTTP response content once parsing has read it.
        entity.consumeContent();
        
		PuntosCompetidor = new ArrayList<PuntosCompetidor>();
			
		// Time offsets are measured from the first point, so the parsed track needs at least one
		// point.
		Long FechaPrimerPuntoGPX = gpx.getLocations().get(0).getTime();
		
		for(int i = 0; i<gpx.getLocations().size(); i++){
			PuntosCompetidor punto = new PuntosCompetidor();
			punto.latitud = gpx.getLocations().get(i).getLatitude();
			punto.longitud = gpx.getLocations().get(i).getLongitude();
			// Millisecond difference in whole seconds: a point 45500 ms after the first gets
			// tiempo 45.
			punto.tiempo = (gpx.getLocations().get(i).getTime() - FechaPrimerPuntoGPX)/1000L;
			PuntosCompetidor.add(punto);
		}
	}	
	
	public class PuntosCompetidor{
		public Double latitud;
		public Double longitud;
		public Long tiempo;		
	}
    
    /**
     * GPXHandler
     * 
     * SAX Handler para parsear un XML de GPX
     * 
     */
    private class GPXHandler extends DefaultHandler
    {
    	/**
    	 * Only track points become locations; ele and time are read from elements nested inside a
    	 * trkpt.
    	 */
    	private static final String XML_LOCATION 			= "trkpt";
    	
    	private static final String XML_ALTITUDE 			= "ele";
    	private static final String XML_TIME 				= "time";
    	private static final String ATTR_LOCATION_LAT 		= "lat";
    	private static final String ATTR_LOCATION_LON 		= "lon";
    	public	GPXHandler(BGGpx gpsData) {
    		mTarget = gpsData;
    		// Formatos de fecha posibles en GPX
    		String format = "yyyy-MM-dd HH:mm:ss";
    		sdf = new SimpleDateFormat(format);
    		sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	}
    	
    	private SimpleDateFormat sdf;
    	private SimpleDateFormat sdf2;
    	private BGGpx mTarget;
    	private BGLocation mCurrentLocation;
    	private StringBuilder sb = new StringBuilder();
        

    	@Override
    	public void characters(char ch[], int start, int length)
    		throws SAXException {
    			
    		super.characters(ch, start, length);
    		// Text can arrive in several chunks, so it is appended here and read whole in
    		// endElement.
    		sb.append(ch, start, length);
    	}

    	@Override
    	public void startElement(String uri, String localName, String qName, Attributes attrs)
    		throws SAXException {
    			
    		super.startElement(uri, localName, qName, attrs);
    		// Reset at every start tag so the buffer holds only the text of the element that ends
    		// next.
    		sb.setLength(0);
    		if (XML_LOCATION.equals(localName)) {
    			// A missing lat or lon attribute makes parseDouble throw and stops the parse.
    			double lat = Double.parseDouble(attrs.getValue(ATTR_LOCATION_LAT));
    			double lon = Double.parseDouble(attrs.getValue(ATTR_LOCATION_LON));
    			mCurrentLocation = new BGLocation(lat, lon);
    		}
    	}

    	@Override
    	public void endElement(String uri, String localName, String qName)
    		throws SAXException {
    			
    		super.endElement(uri, localName, qName);
    		if (XML_LOCATION.equals(localName)) {
    			// The finished point is added to the target track; clearing mCurrentLocation makes
    			// any ele or time outside a trkpt be ignored.
    			mTarget.addLocation(mCurrentLocation, true);
    			mCurrentLocation = null;
    		} else if (mCurrentLocation != null) {

    			if (XML_ALTITUDE.equals(localName)) {
    				mCurrentLocation.setAltitude(Double.parseDouble(sb.toString()));
    			} else if (XML_TIME.equals(localName)) {
    				// Intentar con un formato
    				try {
    					// The space-separated pattern is tried first; text with a 'T' separator
    					// fails it and falls through to sdf2 in the catch. Both patterns use the
    					// device's default time zone and stop at the seconds, so a trailing zone
    					// or fraction is not read. If both fail the point keeps its previous time.
    					mCurrentLocation.setTime(sdf.parse(sb.toString()).getTime());
    					// A result of zero epoch milliseconds is also retried with the second
    					// pattern.
    					if (mCurrentLocation.getTime() == 0) {
    						// Intentar con otro formato
    						mCurrentLocation.setTime(sdf2.parse(sb.toString()).getTime());
    					}
    				} catch (Exception e) {
    					// Intentar con el segundo
    					try {
    						mCurrentLocation.setTime(sdf2.parse(sb.toString()).getTime());
    					} catch (Exception e2) {
    						// Nada
    					}
    				}
    			}
    		}
    	}
    }
}
