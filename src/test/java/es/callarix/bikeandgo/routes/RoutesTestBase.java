package es.callarix.bikeandgo.routes;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.utils.UploadRouteJob;

/** Routes uploaded by the logged-in user through the app's own upload call, and waiting for the app. */
public abstract class RoutesTestBase extends AppTest {

	protected static DataModel model() {
		return DataModel.get(RuntimeEnvironment.getApplication());
	}

	/** Registers and logs in a user of Spain (country 1) through the app's DataModel. */
	protected static BGUser logIn(String username) {
		Context app = RuntimeEnvironment.getApplication();
		BGUser user = new BGUser();
		user.setUsername(username);
		user.setEmail(username + "@example.com");
		user.setPassword(PASSWORD);
		user.setPassword_confirmation(PASSWORD);
		user.setPaisId(1);
		model().updateUser(user);
		model().login(app, username, PASSWORD);
		return model().getCurrentUser();
	}

	/** A route of Spain whose GPX track climbs 150 m over four points going north from lat, lon. */
	protected static BGRoute upload(String name, double lat, double lon) throws IOException {
		File gpx = File.createTempFile("track", ".gpx");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><name>" + name + "</name><trkseg>");
		for (int i = 0; i < 4; i++) {
			xml.append(String.format(Locale.US, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%d</ele></trkpt>", lat + i * 0.01, lon, 100 + 50 * i));
		}
		try (FileWriter out = new FileWriter(gpx)) {
			out.write(xml.append("</trkseg></trk></gpx>").toString());
		}
		BGRoute route = new BGRoute();
		route.setNombre(name);
		route.setDescripcion("Por el río " + name);
		route.setDistancia(3300d);
		route.setTiempo_estimado(3725L);
		route.setTipobici_id(2);
		route.setDificultad_tecnica_id(3);
		route.setDificultad_fisica_id(2);
		route.setPais_inicio_id(1);
		route.setProvincia_origen_string("Madrid");
		route.setLat((float) lat);
		route.setLong((float) lon);
		route.getGpx().setTempFilePath(gpx.getPath());
		Context app = RuntimeEnvironment.getApplication();
		return model().uploadRoute(new UploadRouteJob(app, model(), new RouteFile(route, null))).getResponseData();
	}

	/** Lets background loads (real HTTP on real threads) finish and deliver, until done or 10 s. */
	protected static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
