/*
 * Shows the points of interest of the fixed route in an augmented-reality view, with positions
 * supplied by the bound GPSRoutesService. onCreate binds the service and loads the markers. Once
 * the service connects, the activity registers as a GPS listener and seeds ARData with the last
 * fix, and each later location callback is forwarded to onLocationChanged. Touching a marker that
 * carries a hito opens its detail screen, and onDestroy removes the listener and unbinds.
 */
package es.callarix.bikeandgo.go;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zenbetra.augmented_reality.activity.AugmentedReality;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.Marker;

import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.IconMarker;
import es.callarix.bikeandgo.model.LocalDataSource;
import es.callarix.bikeandgo.routes.RoutesHitoDetailActivity;
import es.callarix.bikeandgo.service.GPSRoutesService;
import es.callarix.bikeandgo.service.GPSRoutesService.GPSBinder;
import es.callarix.bikeandgo.service.GPSRoutesService.MyGPSListener;

public class ARActivity extends AugmentedReality implements MyGPSListener{

	protected GPSRoutesService mBoundService;

	/**
	 * bindService and unbindService both receive this same connection object.
	 */
	ServiceConnection sc = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d("telefonica", "onServiceDisconnected Activity");
			mBoundService.removeListener(ARActivity.this);
			mBoundService = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("telefonica", "onServiceConnected Activity");
			
			GPSBinder binder = ((GPSBinder) service);
			mBoundService = binder.getService();
			mBoundService.addListener(ARActivity.this);
			
			// Seeds ARData with the service's last known fix, if there is one, so the view has a
			// position before the first onGPSChanges callback arrives.
			BGLocation lastLoc = mBoundService.getLastLocation();
			if ( lastLoc != null )
			{
				ARData.modifyHardfix(lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getAltitude());
				ARData.setCurrentLocation(lastLoc.toLocation());
			}
		}
	};	
	
	/**
	 * Main activity init after instantiation.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
    	
       hasCustomLocationManager = true;
    	
 		// Bind the persistent GPS Routes service
 		Intent gpsService = new Intent(this, GPSRoutesService.class);
 		bindService(gpsService, sc, BIND_AUTO_CREATE);

        BGRoute ruta = RouteSingleton.getInstance().getFixedRoute();
		// Markers come from the route held by RouteSingleton. ARData is used through static calls,
		// so it is cleared first to drop any markers left by an earlier use.
		LocalDataSource localData = new LocalDataSource(this, ruta);

        // Create the marker list for the AR system
		ARData.clearMarkers();
		ARData.addMarkers(localData.getMarkers());
		
		startArView(0.15f, true, 1);
    }		
	
	@Override
	protected void onDestroy() {
		// Pairs with the bindService in onCreate. Unbinding does not call onServiceDisconnected,
		// so the GPS listener is removed here.
		if (mBoundService != null)
			mBoundService.removeListener(this);
		unbindService(sc);
		super.onDestroy();
	}

	/**
	 * Handle the user touch event over a marker.
	 * @param marker Marker instance.
	 */
	protected void markerTouched(Marker marker) {
		// Only IconMarkers with a hito attached open the detail screen, which receives the hito in
		// the "param_hito" extra; other markers are ignored.
		if ((marker instanceof IconMarker) && (((IconMarker) marker).getHito() != null)) {
			Intent i = new Intent(this, RoutesHitoDetailActivity.class);
			i.putExtra("param_hito", ((IconMarker) marker).getHito());
			startActivity(i);
		}
	}	
    
	/**
	 * Handle a GPS location change event.
	 * @param location Location instance.
	 */
	public void onGPSChanges(BGLocation location, boolean onMotion) {
		// Null locations are dropped; otherwise the converted Location goes to the inherited
		// onLocationChanged, as in the GPX overload below.
		if ( location != null )
		{
			onLocationChanged(location.toLocation());
		}
	}
	
	@Override
	public void onGPSChanges(BGGpx loc) {
		// Only the last point of the GPX track is used.
		BGLocation location = loc.getLastLocation();
		if ( location != null )
		{
			onLocationChanged(location.toLocation());
		}		
	}
	

	/**
	 * The time, GPS status and signal callbacks belong to the listener contract but have no effect
	 * on the AR view.
	 */
	@Override
	public void onTimeChanges(String populatedTimeString, long longTime) {
	}


	@Override
	public void onGPSStatus(boolean enabled) {
		
	}

    @Override
    public void onGPSSignal(boolean goodSignal) {
        // Do nothing
    }
	
}
