/*
 * Stand-in for the app's backend server (tests and the start command only): reads the points of
 * a GPX file (trkpt or rtept with lat and lon, and their ele and time, as the app writes and
 * reads them) and measures the track.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class Gpx {

	static final class Point {
		double lat, lon, ele;
		/** Milliseconds, or -1 when the point has no time. */
		long time = -1;
	}

	final List<Point> points = new ArrayList<>();
	/** The first name and desc elements of the file, if any. */
	String name, desc;

	static Gpx read(Path file) throws Exception {
		Gpx gpx = new Gpx();
		SAXParserFactory.newInstance().newSAXParser().parse(file.toFile(), new DefaultHandler() {
			private Point point;
			private final StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				text.setLength(0);
				if (qName.equals("trkpt") || qName.equals("rtept")) {
					point = new Point();
					point.lat = Double.parseDouble(attributes.getValue("lat"));
					point.lon = Double.parseDouble(attributes.getValue("lon"));
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				String value = text.toString().trim();
				if (qName.equals("trkpt") || qName.equals("rtept")) {
					gpx.points.add(point);
					point = null;
				} else if (point != null && qName.equals("ele")) {
					point.ele = Double.parseDouble(value);
				} else if (point != null && qName.equals("time")) {
					point.time = Instant.parse(value).toEpochMilli();
				} else if (point == null && qName.equals("name") && gpx.name == null) {
					gpx.name = value;
				} else if (point == null && qName.equals("desc") && gpx.desc == null) {
					gpx.desc = value;
				}
			}
		});
		return gpx;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static double distance(Point a, Point b) {
		return distance(a.lat, a.lon, b.lat, b.lon);
	}

	/**
	 * The route figures the track gives, under BGRoute's keys: distancia (m), tiempo_estimado (s,
	 * from the first to the last point time), velocidad_media (m/s), altitudes, climb and descent,
	 * and the start and end points. Needs at least one point.
	 */
	JsonObject stats() {
		double length = 0, up = 0, down = 0, max = points.get(0).ele, min = points.get(0).ele;
		for (int i = 1; i < points.size(); i++) {
			Point a = points.get(i - 1), b = points.get(i);
			length += distance(a, b);
			if (b.ele > a.ele) {
				up += b.ele - a.ele;
			} else {
				down += a.ele - b.ele;
			}
			max = Math.max(max, b.ele);
			min = Math.min(min, b.ele);
		}
		Point first = points.get(0), last = points.get(points.size() - 1);
		long seconds = first.time >= 0 && last.time >= 0 ? (last.time - first.time) / 1000 : 0;
		JsonObject o = new JsonObject();
		o.addProperty("distancia", length);
		o.addProperty("tiempo_estimado", seconds);
		o.addProperty("velocidad_media", seconds > 0 ? length / seconds : 0);
		o.addProperty("altitud_max", max);
		o.addProperty("altitud_min", min);
		o.addProperty("desnivel_acumulado_subida", up);
		o.addProperty("desnivel_acumulado_bajada", down);
		o.addProperty("lat", first.lat);
		o.addProperty("long", first.lon);
		o.addProperty("lat_fin", last.lat);
		o.addProperty("long_fin", last.lon);
		return o;
	}
}
