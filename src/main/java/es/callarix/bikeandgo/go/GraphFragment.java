/*
 * Shows an elevation graph and the maximum altitude, minimum altitude, total climb and total
 * descent for the route being recorded. The data comes from GPSRoutesService: the fragment binds
 * in onActivityCreated, registers as a listener once connected, and unbinds in onDestroy through
 * desconectar. A bulk update replaces locations and feeds the graph. A single valid fix only adds
 * a point to the graph. The four figures are always read from locations.
 */
package es.callarix.bikeandgo.go;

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
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.service.GPSRoutesService;
import es.callarix.bikeandgo.widgets.GraphView;

import java.text.NumberFormat;

public class GraphFragment extends Fragment implements GPSRoutesService.MyGPSListener {
	/**
	 * Shared by all instances. It formats whole numbers without grouping, so 1234.6 is shown as
	 * "1235".
	 */
	private static final NumberFormat df = NumberFormat.getInstance();
	static{
		df.setMaximumFractionDigits(0);
		df.setGroupingUsed(false);

	}
	
	GraphView grafico;
	TextView altitudMaximaText;
	TextView altitudMinimaText;
	TextView desnivelSubidaText;
	TextView desnivelBajadaText;
	/**
	 * Starts as an empty BGGpx so dibujarGrafico has an object to read before the first bulk
	 * update replaces it.
	 */
	private BGGpx locations = new BGGpx();
	
	protected GPSRoutesService mBoundService;   	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.running_inner_2, container, false);
		
		
		grafico = (GraphView)v.findViewById(R.id.grafico);
		altitudMaximaText = (TextView)v.findViewById(R.id.altitud_maxima_num);
		altitudMinimaText = (TextView)v.findViewById(R.id.altitud_minima_num);
		desnivelSubidaText = (TextView)v.findViewById(R.id.desnivel_subida_num);
		desnivelBajadaText = (TextView)v.findViewById(R.id.desnivel_bajada_num);
		
		
		return v;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Conectarme.
		Intent intent = new Intent(getActivity(), 
				GPSRoutesService.class);
		// BIND_AUTO_CREATE starts the service if needed. The connection arrives later,
		// asynchronously, at sc.
		getActivity().bindService(intent, sc, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onResume() {
		super.onResume();
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_mapa_desnivel));
	}
	
	ServiceConnection sc = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("telefonica", "onServiceDisconnected Activity");
			// Por algún motivo ha caído el servicio
			mBoundService.removeListener(GraphFragment.this);
			mBoundService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("telefonica", "onServiceConnected Activity");
			GPSRoutesService.GPSBinder myBinder = (GPSRoutesService.GPSBinder) service;
			mBoundService = myBinder.getService();
			// From here the service pushes location updates to the callbacks below.
			mBoundService.addListener(GraphFragment.this);
		}
	};



	/**
	 * Removes the listener added in onServiceConnected, if the connection was set up, and unbinds
	 * the binding made in onActivityCreated.
	 */
	private void desconectar() {
		// Null when the connection was never made or has already dropped.
		if (mBoundService != null) {
			mBoundService.removeListener(this);
			mBoundService = null;
		}
		getActivity().unbindService(sc);
	}



	@Override
	public void onGPSChanges(BGGpx locs) {
		locations = locs;
		// The whole set of points is handed to the graph, then the figures are recomputed from the
		// new set.
		grafico.addPointsMultiple(locations);
		dibujarGrafico();
	}

	@Override
	public void onGPSChanges(BGLocation loc, boolean isValid) {
		if(isValid) {
			Log.d("GraphFragment", "onGPSChanges GraphFragment loc provider=" + loc.getProvider() + " altitude = " + loc.getAltitude());
			// Only valid fixes reach the graph. The figures are redrawn from locations, which this
			// method does not change.
			grafico.addPoint(loc);
			dibujarGrafico();
		}
		
	}
	
	@Override
	public void onGPSStatus(boolean enabled) { 
		
	}



	@Override
	public void onGPSSignal(boolean hasSignal) { 
		
	}
	
	@Override
	public void onTimeChanges(String dataTime, long totalTime) { 
		
	}
	
	void dibujarGrafico() {
		Log.d("telefonica", "DibujarGrafico");
		// Integer.MIN_VALUE as the maximum means there is no data yet, so 0 is shown instead.
		altitudMaximaText.setText(df.format(locations.getAltitudMaxima() != Integer.MIN_VALUE ? locations.getAltitudMaxima():0) + " m");
		altitudMinimaText.setText(df.format(locations.getAltitudMinima()) + " m");
		desnivelSubidaText.setText(df.format(locations.getDesnivelSubida()) + " m");
		desnivelBajadaText.setText(df.format(locations.getDesnivelBajada()) + " m");
	}
	
	@Override
	public void onDestroy() {
		Log.d("goose", "Pagina A onDestroy");
		super.onDestroy();
		// The activity is still attached in onDestroy, so desconectar can call unbindService
		// through getActivity().
		desconectar();
	}


}
