package es.callarix.bikeandgo.wall;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.model.ActivityFile;
import es.callarix.bikeandgo.model.BGFriendShip;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.utils.UploadRouteActivityJob;
import es.callarix.bikeandgo.utils.UploadRouteJob;

import static org.junit.Assert.assertTrue;

/** Routes, rides and friends made through the app's DataModel as the signed-in user, for the wall and ranking tests. */
public abstract class WallData extends AppTest {

	protected static DataModel model() {
		return DataModel.get(RuntimeEnvironment.getApplication());
	}

	protected static BGRoute route(String name) {
		BGRoute r = new BGRoute();
		r.setNombre(name);
		Context app = RuntimeEnvironment.getApplication();
		return model().uploadRoute(new UploadRouteJob(app, model(), new RouteFile(r, null))).getResponseData();
	}

	/** A ride of the route: metres in seconds, ending now minus daysAgo days. */
	protected static BGRouteActivity ride(BGRoute route, double metres, long seconds, int daysAgo) {
		BGRouteActivity a = new BGRouteActivity();
		a.setRuta_id(route.getId());
		a.setDistancia(metres);
		long end = System.currentTimeMillis() - daysAgo * 86400000L;
		a.setInicio(new Date(end - seconds * 1000));
		a.setFin(new Date(end));
		a.setCalorias(321);
		Context app = RuntimeEnvironment.getApplication();
		return model().uploadRouteActivity(new UploadRouteActivityJob(app, model(), new ActivityFile(a), null)).getResponseData();
	}

	/** Friends through a request from the one signed in to user, who accepts it; user stays signed in. */
	protected static void befriend(BGUser user) {
		assertTrue(model().sendFriendship(user.getId()));
		model().login(RuntimeEnvironment.getApplication(), user.getUsername(), PASSWORD);
		BGFriendShip[] requests = model().getFriendshipRequests();
		assertTrue(model().manageFriendship(requests[requests.length - 1].getId(), true));
	}

	protected static void logIn(BGUser user) {
		model().login(RuntimeEnvironment.getApplication(), user.getUsername(), PASSWORD);
	}
}
