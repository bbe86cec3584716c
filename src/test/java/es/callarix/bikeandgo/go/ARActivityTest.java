package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.routes.RoutesHitoDetailActivity;
import es.callarix.bikeandgo.service.GPSRoutesService;

/** Issue 8, job 3: the AR view puts the route's milestones around the rider; touching one opens it. */
public class ARActivityTest extends AppTest {

	@Test
	public void touchingTheMilestoneAheadOpensItsDetail() {
		Application app = RuntimeEnvironment.getApplication();
		GPSRoutesService service = Robolectric.buildService(GPSRoutesService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSRoutesService.class), service.onBind(new Intent()));

		ArrayList<BGLocation> track = new ArrayList<BGLocation>();
		track.add(new BGLocation(40.4000, -3.6900));
		track.add(new BGLocation(40.4100, -3.6900));
		BGHito fuente = new BGHito();
		fuente.setId(7L);
		fuente.setTitulo("Fuente");
		fuente.setLat(40.4010);
		fuente.setLon(-3.7000);
		ArrayList<BGHito> hitos = new ArrayList<BGHito>();
		hitos.add(fuente);
		BGRoute route = new BGRoute();
		route.setGpx(new BGGpx(track, false));
		route.setHitos(hitos);
		RouteSingleton.getInstance().setFixedRoute(route);

		ARActivity ar = Robolectric.buildActivity(ARActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// The rider stands 200 m south of the milestone, looking north.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.3992);
		here.setLongitude(-3.7000);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ShadowLooper.idleMainLooper();

		View view = ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
		view.layout(0, 0, 480, 800);
		view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240, 400, 0));
		Intent detail = shadowOf(ar).getNextStartedActivity();
		assertEquals(RoutesHitoDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("Fuente", ((BGHito) detail.getExtras().get("param_hito")).getTitulo());
	}
}
