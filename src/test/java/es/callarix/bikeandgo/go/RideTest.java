/*
 * Records rides on the running screen opened from the go tab, feeding GPS fixes one per second of
 * the test's clock. It covers the countdown, the live figures, pausing, a late network fix,
 * returning from the finish screen, recreating the screen, a photo milestone made through a camera
 * intent, and the minimum length for saving. Every fix first moves the main looper's clock by a
 * second, so the times on screen count fixes plus explicit waits.
 */
package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGRoute;

/** Recording a free route, its milestones and stopping it. */
public class RideTest extends GoTest {

	@Test
	public void recordsAFreeRouteAfterTheCountdown() {
		RunningActivity ride = startRide(openGoTab());
		// A fix before starting gives the signal indicator its reading. It is not part of the
		// track, as the altitude checks show.
		fix(40.4168, -3.7038, 650);
		assertEquals("Señal GPS: alta", text(ride, R.id.route_layout_text_startdistance));
		// One second after the tap the countdown button reads 2 seg, and two more seconds end the
		// countdown so the next fixes are recorded.
		ride.findViewById(R.id.route_layout_button_reduce_time).performClick();
		seconds(1);
		assertEquals("2 seg", text(ride, R.id.route_layout_button_reduce_time));
		seconds(2);
		ride(5);
		// The speed matches each fix's reported 5 m/s (5 × 3.6 = 18), not the roughly 40 km/h
		// between points. Four gaps of about 11 m make 44 m, which is still shown as 0 km.
		assertEquals("18 km/h", text(ride, R.id.route_layout_text_speed));
		assertEquals("0 km", text(ride, R.id.route_layout_text_distance));
		assertEquals("00:00:05", text(ride, R.id.tiempo));
		// The map's track overlay is private, so it is read by reflection to check that all five
		// fixes were drawn.
		Object track = ReflectionHelpers.getField(ride.mFragmentGMaps.getDrawRouteActivity(), "RUNNING_OVERLAY");
		assertEquals(5, ((List<?>) ReflectionHelpers.getField(track, "gpoints")).size());
		// ride() increments its counter while evaluating the latitude argument, before the
		// altitude argument. The five fixes therefore climb from 651 to 655 m, and the 650 m fix
		// taken before starting is not counted.
		assertEquals("655 m", text(ride, R.id.altitud_maxima_num));
		assertEquals("651 m", text(ride, R.id.altitud_minima_num));
		// Page 2 of the pager holds the digital speed, and one more fix refreshes it.
		ride.pager.setCurrentItem(2);
		ride(1);
		assertEquals("18", text(ride, R.id.digital1));

		ride.findViewById(R.id.route_layout_button_pause).performClick();
		seconds(3);
		// Paused for three seconds, the clock must stay at the six seconds it had.
		assertEquals("00:00:06", text(ride, R.id.tiempo));
		ride.findViewById(R.id.route_layout_button_start).performClick();
		ride(2);
		assertEquals("00:00:08", text(ride, R.id.tiempo));
		// Eight ridden fixes make seven gaps of about 11 m, 78 m in all, shown as 0.1 km.
		assertEquals("0.1 km", text(ride, R.id.route_layout_text_distance));
		// A network fix after 20 s without GPS joins the track.
		seconds(20);
		// The last GPS fix was at 40.4175, and this one is 0.001° further north, about 111 m. That
		// brings the distance to about 189 m, shown as 0.2 km.
		fix(LocationManager.NETWORK_PROVIDER, 40.4185, -3.7038, 650);
		assertEquals("0.2 km", text(ride, R.id.route_layout_text_distance));

		// Back from the finish screen, the ride goes on and pauses again.
		ride.findViewById(R.id.route_layout_button_stop).performClick();
		// A cancelled result from the finish screen returns to the running ride. One second after
		// pausing again, the clock must hold still.
		shadowOf(ride).receiveResult(shadowOf(ride).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		ride.findViewById(R.id.route_layout_button_pause).performClick();
		seconds(1);
		String clock = text(ride, R.id.tiempo);
		seconds(3);
		assertEquals(clock, text(ride, R.id.tiempo));
	}

	@Test
	public void theRideScreenComesBackAfterTurningTheDevice() {
		FragmentActivity goTab = openGoTab();
		goTab.findViewById(R.id.go_layout_header_button_start_ubication).performClick();
		// The controller is kept so the screen can be recreated as on rotation. After recreating,
		// a new fix must still reach the screen through the ride service.
		ActivityController<RunningActivity> screen = Robolectric.buildActivity(RunningActivity.class,
				shadowOf(goTab).getNextStartedActivityForResult().intent).setup();
		ShadowLooper.idleMainLooper();
		fix(40.4168, -3.7038, 650);
		// As on Android, unbinding a service calls no onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		screen.recreate();
		ShadowLooper.idleMainLooper();
		fix(40.4169, -3.7038, 650);
		// This reading comes from the fix made after recreation, so it shows that the new screen
		// is receiving fixes.
		assertEquals("Señal GPS: alta", text(screen.get(), R.id.route_layout_text_startdistance));
	}

	@Test
	public void aPhotoBecomesAMilestoneAtTheCurrentPoint() throws Exception {
		// Mounted external storage and the media store provider are both set up before the camera
		// step, which needs a file uri answered by the scan.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaStoreScan.class).create(MediaStore.AUTHORITY);
		RunningActivity ride = startRide(openGoTab());
		fix(40.4168, -3.7038, 650);
		ride.findViewById(R.id.route_layout_button_start).performClick();
		ride(4);
		ride.findViewById(R.id.route_layout_button_photo).performClick();
		Intent camera = shadowOf(ride).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera app writes its photo where it was asked to.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the camera app: it writes a small JPEG to the requested output path, then
		// returns RESULT_OK.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(ride).receiveResult(camera, Activity.RESULT_OK, null);

		// A successful photo must lead to the milestone form, which is started for a result.
		Intent creating = shadowOf(ride).getNextStartedActivityForResult().intent;
		CreateNewMilestoneActivity milestone = Robolectric.buildActivity(CreateNewMilestoneActivity.class, creating).setup().get();
		((Spinner) milestone.findViewById(R.id.routes_data_listview_row_title)).setSelection(1);
		ShadowLooper.idleMainLooper();
		milestone.findViewById(R.id.new_millestone_layout_button_save).performClick();
		// Saving with a category but no title must show the fill-fields toast and keep the form
		// open.
		assertEquals(milestone.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast());
		assertFalse(milestone.isFinishing());
		((EditText) milestone.findViewById(R.id.running_finish_layout_title_data)).setText("Fuente del Berro");
		milestone.findViewById(R.id.new_millestone_layout_button_save).performClick();
		// The form's result is handed back to the ride by hand, as Android would on return.
		shadowOf(ride).receiveResult(creating, shadowOf(milestone).getResultCode(), shadowOf(milestone).getResultIntent());

		BGHito hito = ride.route.getHitos().get(0);
		assertEquals("Fuente del Berro", hito.getTitulo());
		// Four fixes were ridden, the last at 40.4168 + 3 × 0.0001 = 40.4171. The milestone must
		// sit at that point and at the current distance in km.
		assertEquals(40.4171, hito.getLat(), 1e-9);
		assertEquals(ride.route.getGpx().getTotalDistancia() / 1000, hito.getPunto_km(), 1e-9);
		assertTrue(new File(hito.getTempFilePath()).exists());
		ride.pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		// Page 3 lists the milestones and must show the one just added. The clock must keep
		// running afterwards.
		assertEquals(1, ((ListView) ride.findViewById(R.id.lista)).getAdapter().getCount());
		String clock = text(ride, R.id.tiempo);
		ride(1);
		assertNotEquals(clock, text(ride, R.id.tiempo));
	}

	/**
	 * Robolectric has no media store. For an app targeting API 22, Android hands the camera's file
	 * uri to the media store's scan and passes on the uri it answers: this answers with the file's
	 * own uri.
	 */
	public static class MediaStoreScan extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * The provider needs no setup, and its other operations answer with null or zero.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void stopRefusesAShortRideAndFinishesALongerOne() {
		RunningActivity ride = startRide(openGoTab());
		fix(40.4168, -3.7038, 650);
		ride.findViewById(R.id.route_layout_button_start).performClick();
		// A single ridden fix is too short to save: stop must show a toast and leave the ride
		// unfinished.
		ride(1);
		ride.findViewById(R.id.route_layout_button_stop).performClick();
		assertEquals(ride.getString(R.string.route_too_short), ShadowToast.getTextOfLatestToast());
		assertFalse(ride.routeHasFinished);
		// 1 s of riding, plus 72 s of waiting, plus 55 fixes add up to the 128 s the finish screen
		// shows. The 56 ridden fixes give 55 steps.
		seconds(72);
		ride(55);
		ride.findViewById(R.id.route_layout_button_stop).performClick();
		Intent finishing = shadowOf(ride).getNextStartedActivityForResult().intent;
		// The new_route extra must be set for a freshly recorded route.
		assertTrue(finishing.getBooleanExtra("new_route", false));

		FinishRouteActivity finish = Robolectric.buildActivity(FinishRouteActivity.class, finishing).setup().get();
		// 55 steps of 0.0001 degrees north are 611 m, in 128 s: 17.2 km/h, and 6 MET for 70 kg are 15 kcal.
		assertEquals("0.6", text(finish, R.id.texto_km_recorridos));
		assertEquals("00:02:08", text(finish, R.id.texto_tiempo_empleado));
		assertEquals("17.2", text(finish, R.id.texto_vel_media));
		assertEquals("15", text(finish, R.id.texto_kcal_consumidas));
		((EditText) finish.findViewById(R.id.running_finish_layout_title_data)).setText("Al Retiro");
		((EditText) finish.findViewById(R.id.running_milestone_layout_desc_body)).setText("Paseo corto");
		((Spinner) finish.findViewById(R.id.routes_data_listview_row_title_dificultad_tecnica)).setSelection(2);
		((Spinner) finish.findViewById(R.id.routes_data_listview_row_title_dificultad_fisica)).setSelection(1);
		((Spinner) finish.findViewById(R.id.routes_data_listview_row_title)).setSelection(3);
		// Idling lets the spinner selections reach their listeners before saving.
		ShadowLooper.idleMainLooper();
		finish.findViewById(R.id.route_finish_layout_button_save).performClick();
		// Saving a new route must move on to the share screen with ruta_tipo "new". The route kept
		// in the singleton must carry the entered name and the selected ids.
		Intent sharing = shadowOf(finish).getNextStartedActivityForResult().intent;
		assertEquals(ShareRouteActivity.class.getName(), sharing.getComponent().getClassName());
		assertEquals("new", sharing.getStringExtra("ruta_tipo"));
		BGRoute route = RouteSingleton.getInstance().getCurrentRoute();
		assertEquals("Al Retiro", route.getNombre());
		assertEquals(Integer.valueOf(1), route.getTipo_id());
		assertEquals(Integer.valueOf(3), route.getDificultad_tecnica_id());
		assertEquals(Integer.valueOf(2), route.getDificultad_fisica_id());
		assertEquals(Integer.valueOf(3), route.getTipobici_id());
	}
}
