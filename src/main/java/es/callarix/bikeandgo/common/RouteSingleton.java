/*
 * Process-wide holder for route and competition state that screens share through getInstance: the
 * current and fixed routes, the map zoom, the competition flags, the shadow GPX track and a
 * competition time. The single instance is created lazily on first access, and every field keeps
 * its value until a setter replaces it.
 */
package es.callarix.bikeandgo.common;

import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGRoute;

public final class RouteSingleton {
	private static RouteSingleton INSTANCE = null;
	private BGRoute mCurrentRoute, mFixedRoute;
	/**
	 * Map zoom used until setCurrentZoom changes it.
	 */
	private int mCurrentZoom = 18;
	private boolean esCompeticion = false;
	private boolean esPrimeraCompeticion = false;
	/**
	 * Null until a competition track is stored with setGpxSombra.
	 */
	private BGGpx gpxSombra = null;
	private long tiempoCompeticion = 0L;
	
	private RouteSingleton(){
		
	}
	
	public static RouteSingleton getInstance(){
		createInstance();
		return INSTANCE;
	}
	
	private static void createInstance() {
		// Double-checked creation: the lock is taken only while no instance exists, and the inner
		// check stops two racing threads from each creating one.
		if(INSTANCE == null) {
			synchronized (RouteSingleton.class) {
				if(INSTANCE == null) INSTANCE = new RouteSingleton();
			}
		}
	}

	public synchronized void setFixedRoute(BGRoute fixedRoute) {
		this.mFixedRoute = fixedRoute;
	}
	public BGRoute getFixedRoute() {
		return mFixedRoute;
	}
	public synchronized void setCurrentRoute(BGRoute currentRoute) {
		this.mCurrentRoute = currentRoute;
	}
	public BGRoute getCurrentRoute() {
		return mCurrentRoute;
	}
	public int getCurrentZoom() {
		return mCurrentZoom;
	}
	public synchronized void setCurrentZoom(int mCurrentZoom) {
		this.mCurrentZoom = mCurrentZoom;
	}

	public boolean getesCompeticion() {
		return esCompeticion;
	}
	
	public void setEsCompeticion(boolean esCompeticion) {
		this.esCompeticion = esCompeticion;
	}
	
	public boolean getesPrimeraCompeticion() {
		return esPrimeraCompeticion;
	}
	
	public void setEsPrimeraCompeticion(boolean esPrimeraCompeticion) {
		this.esPrimeraCompeticion = esPrimeraCompeticion;		
	}

	public BGGpx getGpxSombra() {
		return gpxSombra;
	}

	public void setGpxSombra(BGGpx GpxSombra) {
		this.gpxSombra = GpxSombra;
	}

	public long getTiempoCompeticion() {
		return tiempoCompeticion;
	}

	public void setTiempoCompeticion(long tiempoCompeticion) {
		this.tiempoCompeticion = tiempoCompeticion;
	}
}
