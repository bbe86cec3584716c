/*
 * Serializable checkpoint holding a coordinate pair, a distance, and two parallel pairs of
 * validation flag and time, one plain and one suffixed Competidor, all starting at zero or false.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

/**
 * GeoCache to save locations
 *
 */
public class BGCheckPoints implements Serializable {
	/**
	 * Coordinates are plain degrees held in doubles, unlike the E6 integers of BGLocation;
	 * setLongitud and setLatitud store values as given, with no range check.
	 */
	private double lon, lat, distance;
	private boolean validado, validadoCompetidor;
	/**
	 * No time unit is fixed here, and 0 is the value the constructor leaves in place.
	 */
	private long tiempo, tiempoCompetidor;

	public BGCheckPoints() {
		lon = 0;
		lat = 0;
		distance = 0;
		validado = false;
		validadoCompetidor = false;
		tiempo = 0;
		tiempoCompetidor =0;
	}

	public final void setLongitud(double longitud) {
		lon = longitud;
	}

	public final double getLongitud() {
		return lon;
	}

	public final void setLatitud(double latitud) {
		lat = latitud;
	}

	public final double getLatitud() {
		return lat;
	}

	public final void setDistance(double distance) {
		this.distance = distance;
	}

	public final double getDistance() {
		return distance;
	}

	public final void setValidado(boolean validado) {
		this.validado = validado;
	}

	public final boolean getValidado() {
		return validado;
	}

	public final void setValidadoCompetidor(boolean validadoCompetidor) {
		this.validadoCompetidor = validadoCompetidor;
	}

	public final boolean getValidadoCompetidor() {
		return validadoCompetidor;
	}

	public final void setTiempo(long tiempo) {
		this.tiempo = tiempo;
	}

	public final long getTiempo() {
		return tiempo;
	}

	public final void setTiempoCompetidor(long tiempoCompetidor) {
		this.tiempoCompetidor = tiempoCompetidor;
	}

	public final long getTiempoCompetidor() {
		return tiempoCompetidor;
	}
}
