/*
 * Track model built from BGLocation points. Each point added with refresh first updates running
 * statistics (climb and descent, altitude range, cumulative distance, bounding box and top speed)
 * and is then appended. The statistics live only in these fields and are never recomputed from the
 * list, so points stored without refresh, or a list handed over whole, leave them unchanged.
 */
package es.callarix.bikeandgo.model;

import es.callarix.bikeandgo.utils.UploadTypeJob;

import java.util.ArrayList;

/*
 * Raiz GPX
 */
public final class BGGpx extends BGFile {

	private static final long serialVersionUID = -7111103052713544675L;

	/**
	 * The extremes start at opposite sentinels so that the first valid sample sets both bounds;
	 * the getter maps the starting value of altitudMinima back to 0.
	 */
	@DataModel.IgnoreField
	private double desnivelSubida = 0, desnivelBajada = 0, altitudMaxima = Integer.MIN_VALUE, altitudMinima =Integer.MAX_VALUE,
	totalDistancia = 0, maxSpeed = 0;
	/**
	 * Bounds are in microdegrees, the E6 integers of BGLocation; with no points the minimums stay
	 * at Integer.MAX_VALUE and the maximums at Integer.MIN_VALUE.
	 */
	@DataModel.IgnoreField
	private int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
	@DataModel.IgnoreField
	@UploadTypeJob.IgnoreSave
	private ArrayList<BGLocation> locations;
	@DataModel.IgnoreField
	private String tempFilePath;

	public BGGpx() {
		super();
		locations = new ArrayList<BGLocation>();
	}

	/**
	 * With updateData true, the points are copied into a fresh list and the statistics are built
	 * from them; with false, the given list itself becomes the storage.
	 */
	public BGGpx(ArrayList<BGLocation> locations, boolean updateData) {
		super();
		this.locations = new ArrayList<BGLocation>();
		setLocations(locations, updateData);
	}

	private final void updateData(BGLocation l) {
		double currentAltitude = l.getAltitude();
		// Double.MIN_VALUE marks an unknown altitude
		if (currentAltitude != Double.MIN_VALUE && currentAltitude != 0) {
			if (currentAltitude > altitudMaxima) {
				altitudMaxima = currentAltitude;
			}
			if (currentAltitude < altitudMinima) {
				altitudMinima = currentAltitude;
			}
		}

		// updateData runs before the point is appended, so getLastLocation here still returns the
		// previous point.
		if (getLastLocation() != null) {
			BGLocation lastLocation = getLastLocation();
			if (currentAltitude != Double.MIN_VALUE && currentAltitude != 0 && lastLocation.getAltitude() != 0 && lastLocation.getAltitude() != Double.MIN_VALUE) {
				double altitudeDiff = lastLocation.getAltitude() - currentAltitude;
				// Example: a previous altitude of 120 and a current one of 100 give a difference
				// of 20, which is added to desnivelBajada; going from 100 to 130 gives -30, and
				// subtracting it adds 30 to desnivelSubida.
				if (altitudeDiff > 0) {
					desnivelBajada += altitudeDiff;
				} else {
					desnivelSubida -= altitudeDiff;
				}
			}

			// Distance is counted even when altitude is unknown. The first point adds no distance
			// and keeps its default relativeDistance of 0, and each later point stores the running
			// total, e.g. 0, 150, 320 for legs of 150 and 170.
			addTotalDistancia(lastLocation.distanceTo(l));
			l.setRelativeDistance(getTotalDistancia());
		}

		maxLat = Math.max(l.getLatitudeE6(), maxLat);
		minLat = Math.min(l.getLatitudeE6(), minLat);
		maxLon = Math.max(l.getLongitudeE6(), maxLon);
		minLon = Math.min(l.getLongitudeE6(), minLon);
		if (l.getSpeed() > maxSpeed) {
			maxSpeed = l.getSpeed();
		}
	}

	public final ArrayList<BGLocation> getLocations() {
		return locations;
	}

	public final boolean hasLocations() {
		return locations != null && locations.size() > 0;
	}

	/**
	 * With updateData false the list is only swapped in: totals, bounds and speed keep whatever
	 * they held, and later addLocation calls append to the caller's list.
	 */
	public final void setLocations(ArrayList<BGLocation> locations, boolean updateData) {
		if (updateData) {
			for (BGLocation l : locations) {
				addLocation(l, true);
			}
		} else {
			this.locations = locations;
		}
	}

	/**
	 * Null points are ignored.
	 */
	public final void addLocation(BGLocation l, boolean refresh) {
		if (l != null) {
			if (refresh) {
				updateData(l);
			}
			locations.add(l);

		}
	}

	public final BGLocation getFirstLocation() {
		return locations.size() > 0 ? locations.get(0) : null;
	}

	/**
	 * Returns the second-to-last point, or null when fewer than two are stored.
	 */
	public final BGLocation getAlmostLastLocation() {
		return locations.size() > 1 ? locations.get(locations.size() - 2) : null;
	}

	public final BGLocation getLastLocation() {
		return locations.size() > 0 ? locations.get(locations.size() - 1) : null;
	}

	public final String getTempFilePath() {
		return tempFilePath;
	}

	public final void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}

	public final double getDesnivelSubida() {
		return desnivelSubida;
	}

	public final void addDesnivelSubida(double desnivelSubida) {
		this.desnivelSubida += desnivelSubida;
	}

	public final void setDesnivelSubida(double desnivelSubida) {
		this.desnivelSubida = desnivelSubida;
	}

	public final double getDesnivelBajada() {
		return desnivelBajada;
	}

	public final void addDesnivelBajada(double desnivelBajada) {
		this.desnivelBajada += desnivelBajada;
	}

	public final void setDesnivelBajada(double desnivelBajada) {
		this.desnivelBajada = desnivelBajada;
	}

	public final double getAltitudMaxima() {
		return altitudMaxima;
	}

	public final void setAltitudMaxima(double altitudMaxima) {
		this.altitudMaxima = altitudMaxima;
	}

	public final double getAltitudMinima() {
		return altitudMinima == Integer.MAX_VALUE ? 0 : altitudMinima;
	}

	public final void setAltitudMinima(double altitudMinima) {
		this.altitudMinima = altitudMinima;
	}

	public final double getTotalDistancia() {
		return totalDistancia;
	}

	public final void setTotalDistancia(double totalDistancia) {
		this.totalDistancia = totalDistancia;
	}

	public final void addTotalDistancia(double totalDistancia) {
		this.totalDistancia += totalDistancia;
	}

	public final int getMinLat() {
		return minLat;
	}

	public final void setMinLat(int minLat) {
		this.minLat = minLat;
	}

	public final int getMaxLat() {
		return maxLat;
	}

	public final void setMaxLat(int maxLat) {
		this.maxLat = maxLat;
	}

	public final int getMinLon() {
		return minLon;
	}

	public final void setMinLon(int minLon) {
		this.minLon = minLon;
	}

	public final int getMaxLon() {
		return maxLon;
	}

	public final void setMaxLon(int maxLon) {
		this.maxLon = maxLon;
	}

	public final double getMaxSpeed() {
		return maxSpeed;
	}

	public final void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
}
