package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.ActivityFile;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.model.LocalDataSource;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.routes.RoutesDetailsActivity;
import es.callarix.bikeandgo.routes.RoutesHitoDetailActivity;
import es.callarix.bikeandgo.utils.UploadPool;
import es.callarix.bikeandgo.utils.UploadRouteActivityJob;
import es.callarix.bikeandgo.utils.UploadRouteJob;
import es.callarix.bikeandgo.widgets.PullableListView;

import java.util.Date;
import java.util.List;

/**
 * Riding a saved route from its details past its checkpoints, or against an
 * earlier ride, and its milestones in the AR view.
 */
public class SavedRouteRideTest extends GoTest {

	/**
	 * A route another user saved on the server (4 points about 110 m apart going north from
	 * 40.4168, -3.7038), opened by the rider from its details.
	 */
	protected RoutesDetailsActivity savedRouteDetails(int opponentSeconds) throws Exception {
		DataModel model = DataModel.get(app);
		signUpAndLogIn(uniqueName("autor"));
		BGRoute recorded = recordedRoute(uniqueName("Guardada "));
		new UploadRouteJob(app, model, new RouteFile(recorded, new BGRouteActivity())).backgroundOperation();
		if (opponentSeconds > 0) {
			// The author's earlier ride, validated for the route's competition: a point every 20 s.
			BGRoute track = recordedRoute(recorded.getNombre());
			track.setValidado_competicion(true);
			BGRouteActivity earlier = new BGRouteActivity();
			earlier.setRuta_id(recorded.getId());
			earlier.setDistancia(track.getGpx().getTotalDistancia());
			earlier.setInicio(new Date());
			earlier.setFin(new Date(System.currentTimeMillis() + opponentSeconds * 1000L));
			new UploadRouteActivityJob(app, model, new ActivityFile(earlier), new RouteFile(track, earlier)).backgroundOperation();
		}
		model.login(app, rider.getUsername(), PASSWORD);
		return details(model.getRoute(recorded.getId()));
	}

	protected static RoutesDetailsActivity details(BGRoute route) throws Exception {
		RouteSingleton.getInstance().setFixedRoute(route);
		RoutesDetailsActivity details = Robolectric.buildActivity(RoutesDetailsActivity.class).setup().get();
		waitFor(() -> ReflectionHelpers.getField(details, "mPagesAdapter") != null && RouteSingleton.getInstance().getFixedRoute().getGpx().hasLocations());
		return details;
	}

	protected static View page(RoutesDetailsActivity details, int position) {
		ViewPager pager = ReflectionHelpers.getField(details, "mPager");
		pager.setCurrentItem(position, false);
		ShadowLooper.idleMainLooper();
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	protected static ListView competitions(RoutesDetailsActivity details) throws Exception {
		ListView list = ((PullableListView) page(details, 6).findViewById(R.id.lista_competiciones)).getRefreshableView();
		waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		return list;
	}

	/** The ride screen rideFrom started last. */
	protected static ActivityController<RunningActivity> riding;

	/** The ride screen a button of the details started, with its checkpoints loaded. */
	protected static RunningActivity rideFrom(RoutesDetailsActivity details) throws Exception {
		Intent started = shadowOf(details).getNextStartedActivityForResult().intent;
		assertEquals(RunningActivity.class.getName(), started.getComponent().getClassName());
		riding = Robolectric.buildActivity(RunningActivity.class, started).setup();
		RunningActivity ride = riding.get();
		waitFor(() -> ride.checkPoints != null);
		return ride;
	}

	@Test
	public void startWaitsForTheStartAndTheRideIsSavedOnTheRoute() throws Exception {
		RoutesDetailsActivity details = savedRouteDetails(0);
		BGRoute saved = RouteSingleton.getInstance().getFixedRoute();
		page(details, 0).findViewById(R.id.ruta_do).performClick();
		RunningActivity ride = rideFrom(details);
		assertEquals(4, ride.checkPoints.length);

		// Two kilometres south of the start.
		fix(40.3988, -3.7038, 650);
		ride.findViewById(R.id.route_layout_button_start).performClick();
		assertEquals("Acércate al punto de salida para comenzar la ruta", ShadowToast.getTextOfLatestToast());
		assertFalse(ride.running);
		fix(40.4168, -3.7038, 650);
		ride.findViewById(R.id.route_layout_button_start).performClick();
		ride(31);
		assertTrue(ride.running);
		assertEquals(0, ride.NumeroCheckPointsPendientes);

		ride.findViewById(R.id.route_layout_button_stop).performClick();
		ShadowActivity.IntentForResult finishing = shadowOf(ride).getNextStartedActivityForResult();
		assertFalse(finishing.intent.getBooleanExtra("new_route", true));
		FinishRouteActivity finish = Robolectric.buildActivity(FinishRouteActivity.class, finishing.intent).setup().get();
		finish.findViewById(R.id.boton_guardar).performClick();
		Intent sharing = shadowOf(finish).getNextStartedActivityForResult().intent;
		assertEquals("trained", sharing.getStringExtra("ruta_tipo"));
		ShareRouteActivity share = Robolectric.buildActivity(ShareRouteActivity.class, sharing).setup().get();
		share.findViewById(R.id.boton_guardar).performClick();
		UploadPool pool = UploadPool.get(app);
		waitFor(() -> pool.getRunningJobs().isEmpty());
		BGRouteActivity[] rides = DataModel.get(app).getActividades(rider.getId(), new ListingParams());
		assertEquals(1, rides.length);
		assertEquals(saved.getId(), rides[0].getRuta_id());
	}

	/** The screens the ride service calls back. */
	private static List<?> listeners(RunningActivity ride) {
		return ReflectionHelpers.getField(ride.mBoundService, "mListener");
	}

	@Test
	public void turningTheScreenKeepsTheRideOfASavedRoute() throws Exception {
		RoutesDetailsActivity details = savedRouteDetails(0);
		page(details, 0).findViewById(R.id.ruta_do).performClick();
		RunningActivity ride = rideFrom(details);
		fix(40.4168, -3.7038, 650);
		ride.findViewById(R.id.route_layout_button_start).performClick();
		ride(10);
		int points = ride.route.getGpx().getLocations().size();
		// As on Android, unbinding a service calls no onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		riding.recreate();
		ShadowLooper.idleMainLooper();
		assertTrue(points > 0);
		assertEquals(points, riding.get().route.getGpx().getLocations().size());
		assertTrue(riding.get().running);
		// The ride service calls back only the screens alive now.
		for (Object listener : listeners(riding.get())) {
			assertTrue(listener instanceof Fragment ? ((Fragment) listener).getActivity() == riding.get() : listener == riding.get());
		}
		// A saved route's ride has no photo button; its saved state still keeps the track, and a
		// screen restored from it, as after the process ended, takes the track back.
		Bundle saved = new Bundle();
		riding.saveInstanceState(saved);
		RunningActivity restored = Robolectric.buildActivity(RunningActivity.class, riding.getIntent()).create(saved).get();
		assertEquals(points, restored.route.getGpx().getLocations().size());
	}

	@Test
	public void aCompetitionShowsTheGapToTheEarlierRideAndJoinsTheCompetitions() throws Exception {
		RoutesDetailsActivity details = savedRouteDetails(60);
		BGRoute saved = RouteSingleton.getInstance().getFixedRoute();
		ListView earlier = competitions(details);
		earlier.performItemClick(null, earlier.getHeaderViewsCount(), 0);
		RunningActivity ride = rideFrom(details);
		assertFalse(ride.findViewById(R.id.route_layout_button_pause).isEnabled());
		fix(40.4168, -3.7038, 650);
		ride.findViewById(R.id.route_layout_button_start).performClick();
		// The rider passes the second checkpoint at 8 s, the earlier ride did at 20 s.
		ride(21);
		assertEquals("MÁS RÁPIDO QUE TU OPONENTE", text(ride, R.id.MsgTextoCompeticionesTiempo));
		assertEquals("0:12", text(ride, R.id.MsgCompeticionesTiempo));
		// Reaching the last checkpoint ends the competition.
		ride(12);
		Intent finishing = shadowOf(ride).getNextStartedActivityForResult().intent;
		FinishRouteActivity finish = Robolectric.buildActivity(FinishRouteActivity.class, finishing).setup().get();
		assertTrue(finish.findViewById(R.id.textViewMsgCompeticion).isShown());
		finish.findViewById(R.id.boton_guardar).performClick();
		ShareRouteActivity share = Robolectric.buildActivity(ShareRouteActivity.class,
				shadowOf(finish).getNextStartedActivityForResult().intent).setup().get();
		share.findViewById(R.id.boton_guardar).performClick();
		UploadPool pool = UploadPool.get(app);
		waitFor(() -> pool.getRunningJobs().isEmpty());

		ListView now = competitions(details(saved));
		waitFor(() -> now.getCount() - now.getHeaderViewsCount() - now.getFooterViewsCount() == 2);
	}

	@Test
	public void theRaButtonShowsTheMilestoneAroundTheRiderAndOpensIt() throws Exception {
		RoutesDetailsActivity details = savedRouteDetails(0);
		page(details, 0).findViewById(R.id.ruta_do).performClick();
		RunningActivity ride = rideFrom(details);
		// 90 m south of the start and 60 m west of the track, looking north: the milestone (110 m
		// on) is ahead to the right, the end further on nearer the middle.
		fix(40.4160, -3.70451, 650);
		ride.findViewById(R.id.route_layout_button_ra).performClick();
		ActivityController<ARActivity> arScreen = Robolectric.buildActivity(ARActivity.class, shadowOf(ride).getNextStartedActivity()).setup();
		ARActivity ar = arScreen.get();
		View view = ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
		view.layout(0, 0, 480, 800);
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 365, 400, 0));
		Intent detail = shadowOf(ar).getNextStartedActivity();
		assertEquals(RoutesHitoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Fuente", ((BGHito) detail.getSerializableExtra("param_hito")).getTitulo());
		// Start, milestone and end, however often the markers are asked for.
		LocalDataSource markers = new LocalDataSource(ar, RouteSingleton.getInstance().getFixedRoute());
		markers.getMarkers();
		assertEquals(3, markers.getMarkers().size());
		// Closed, the AR view is no longer called by the ride service.
		arScreen.pause().stop().destroy();
		assertFalse(listeners(ride).contains(ar));
	}
}
