/*
 * Serializable point that keeps coordinates both as degrees and as E6 microdegree integers, along
 * with altitude, accuracy, bearing, speed, time and provider. It converts from an Android Location
 * or a maps GeoPoint and back, and measures distances with Location.distanceBetween. The
 * constructors fill both coordinate forms together, but the forms are stored separately, so each
 * setter changes only its own form.
 */
package es.callarix.bikeandgo.model;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

public final class BGLocation implements Serializable {
    private static final long serialVersionUID = -3616809935124574554L;
    private int latitudeE6, longitudeE6;
    /**
     * altitude defaults to Double.MIN_VALUE, the smallest positive double, as its no-data mark;
     * BGGpx writes the running track total into relativeDistance.
     */
    private double latitude, longitude, altitude = Double.MIN_VALUE, relativeDistance;
    private float accuracy, bearing, speed;
    private long time;
    @SuppressWarnings("FieldCanBeLocal")
    private float[] tempResults = new float[1];
    private String provider;

    public BGLocation() {

    }

    public BGLocation(double latitud, double longitud) {
        super();
        // The cast truncates toward zero, e.g. -0.25 gives -250000; digits past the sixth decimal
        // survive only in the double fields.
        latitudeE6 = (int) (latitud * 1E6);
        longitudeE6 = (int) (longitud * 1E6);
        latitude = latitud;
        longitude = longitud;
    }

    public BGLocation(Location loc) {
        super();
        latitudeE6 = (int) (loc.getLatitude() * 1E6);
        longitudeE6 = (int) (loc.getLongitude() * 1E6);
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        accuracy = loc.getAccuracy();
        // A fix without altitude keeps the Double.MIN_VALUE mark instead of Location's default of
        // 0.
        altitude = loc.hasAltitude() ? loc.getAltitude() : Double.MIN_VALUE;
        bearing = loc.getBearing();
        speed = loc.getSpeed();
        time = loc.getTime();
        setProvider(loc.getProvider());
    }

    public BGLocation(GeoPoint geo) {
        super();
        latitudeE6 = geo.getLatitudeE6();
        longitudeE6 = geo.getLongitudeE6();
        // Degrees come from the E6 values, e.g. 40416800 / 1E6 = 40.4168; accuracy, speed and time
        // stay at their defaults, and altitude keeps its no-data mark.
        latitude = geo.getLatitudeE6() / 1E6;
        longitude = geo.getLongitudeE6() / 1E6;
    }

    public double getRelativeDistance() {
        return relativeDistance;
    }

    public void setRelativeDistance(double relativeDistance) {
        this.relativeDistance = relativeDistance;
    }

    /**
     * Uses the double latitude and longitude fields, not the E6 ones; the result is the distance
     * in meters that distanceBetween writes to tempResults[0].
     */
    public final float distanceTo(Location target) {
        Location.distanceBetween(latitude, longitude, target.getLatitude(), target.getLongitude(), tempResults);
        return tempResults[0];
    }

    public final float distanceTo(BGLocation target) {
        Location.distanceBetween(latitude, longitude, target.getLatitude(), target.getLongitude(), tempResults);
        return tempResults[0];
    }

    public final int getLatitudeE6() {
        return latitudeE6;
    }

    public final void setLatitudeE6(int latitudeE6) {
        this.latitudeE6 = latitudeE6;
    }

    public final int getLongitudeE6() {
        return longitudeE6;
    }

    public final void setLongitudeE6(int longitudeE6) {
        this.longitudeE6 = longitudeE6;
    }

    public final double getLatitude() {
        return latitude;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final float getAccuracy() {
        return accuracy;
    }

    public final void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final double getAltitude() {
        return altitude;
    }

    public final void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public final float getBearing() {
        return bearing;
    }

    public final void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public final float getSpeed() {
        return speed;
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    /**
     * Built from the E6 fields only, so after calling setLatitude or setLongitude alone, the
     * GeoPoint still shows the old position.
     */
    public GeoPoint toGeoPoint() {
        return new GeoPoint(latitudeE6, longitudeE6);
    }

    /**
     * Rebuilds a Location from the double fields; relativeDistance and the E6 values are not
     * carried over.
     */
    public Location toLocation() {
        Location loc = new Location(provider);
        loc.setAccuracy(accuracy);
        loc.setAltitude(altitude);
        loc.setBearing(bearing);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setSpeed(speed);
        loc.setTime(time);
        return loc;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
