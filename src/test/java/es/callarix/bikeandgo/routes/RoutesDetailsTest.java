/*
 * Exercises the route details screen end to end: its seven pages, rotation, milestone order and
 * detail, liking, starting a ride, editing and deleting a milestone, photo memory and the route
 * map. Routes come from the base class's upload, so their distance, estimated time and climb are
 * fixed values that the assertions repeat. routeOf adds a competition ride and a photographed
 * milestone under a fresh author. details puts the route in RouteSingleton before building the
 * activity, and page selects a pager position and returns that fragment's view after the looper
 * has run.
 */
package es.callarix.bikeandgo.routes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.DrawRouteActivity;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.go.CreateNewMilestoneActivity;
import es.callarix.bikeandgo.go.RunningActivity;
import es.callarix.bikeandgo.home.LoginActivity;
import es.callarix.bikeandgo.home.ProfileActivity;
import es.callarix.bikeandgo.model.ActivityFile;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.FilterRoute;
import es.callarix.bikeandgo.utils.UploadRouteActivityJob;
import es.callarix.bikeandgo.widgets.BGBalloonOverlayView;
import es.callarix.bikeandgo.widgets.CheckImageView;
import es.callarix.bikeandgo.widgets.GraphView;
import es.callarix.bikeandgo.widgets.PullableListView;

/** A route's details pages, liking it, its milestones, its map and doing it. */
public class RoutesDetailsTest extends RoutesTestBase {

	/** A route of another user with a milestone and a ride validated for its competition. */
	private static BGRoute routeOf(BGUser[] author) throws Exception {
		// The author goes back to the caller through the one-slot array, because the method
		// already returns the route. The author stays logged in afterwards, and the milestone edit
		// test relies on that.
		author[0] = logIn(uniqueName("autor"));
		BGRoute route = upload(uniqueName("Detalle"), 43, -5);
		BGRouteActivity ride = new BGRouteActivity();
		ride.setRuta_id(route.getId());
		// A 3300 m ride lasting one hour, flagged as validated for competition, gives the
		// competition page a single row with the author in position 1.
		ride.setDistancia(3300d);
		ride.setInicio(new Date(System.currentTimeMillis() - 3600000));
		ride.setFin(new Date());
		ride.setValidado_competicion(true);
		model().uploadRouteActivity(new UploadRouteActivityJob(RuntimeEnvironment.getApplication(), model(), new ActivityFile(ride), null));
		BGHito hito = new BGHito();
		hito.setTitulo("Fuente vieja");
		hito.setCategoria_id(1);
		hito.setPunto_km(1.5);
		hito.setDescripcion("Agua fresca");
		hito.setLat(43.015);
		hito.setLon(-5d);
		// A small 40x30 PNG in a temp file becomes the milestone's photo and is uploaded from its
		// temp path.
		File photo = File.createTempFile("hito", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
		hito.setTempFilePath(photo.getPath());
		model().uploadHito(hito, route.getId(), null);
		return route;
	}

	/** Opens the route's details as the list does, and waits for its pages. */
	private static RoutesDetailsActivity details(BGRoute route) {
		RouteSingleton.getInstance().setFixedRoute(route);
		RoutesDetailsActivity act = Robolectric.buildActivity(RoutesDetailsActivity.class).setup().get();
		// The pages adapter only exists once the route's data has loaded, so the helper polls for
		// it instead of reading it right after setup.
		waitFor(() -> act.mPagesAdapter != null);
		return act;
	}

	private static View page(RoutesDetailsActivity act, int position) {
		// Passing false turns off the smooth scroll. Idling the looper lets the pager build the
		// fragment at that position, so the view fetched next is not null.
		act.mPager.setCurrentItem(position, false);
		ShadowLooper.idleMainLooper();
		return ((Fragment) act.mPagesAdapter.instantiateItem(act.mPager, position)).getView();
	}

	private static int rows(ListView list) {
		// Counts only route rows: the pullable list's loading header and footer are included in
		// getCount.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void tappedRouteShowsItsPages() throws Exception {
		BGUser[] author = new BGUser[1];
		BGRoute route = routeOf(author);
		logIn(uniqueName("lector"));
		RoutesListActivity list = list(new Bundle());
		// names is used here only to wait until the list stops refreshing, once before the search
		// and once after it.
		names(list);
		((EditText) list.findViewById(R.id.editText1)).setText(route.getNombre());
		list.findViewById(R.id.searchView1).performClick();
		names(list);
		// A hold of 0 ms makes press a tap, not a long press.
		press(list, 0, route.getNombre());
		assertEquals(RoutesDetailsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		RoutesDetailsActivity act = details(RouteSingleton.getInstance().getFixedRoute());
		// There are seven pages at positions 0 to 6: summary, data, slope, milestones,
		// description, history and competitions.
		assertEquals(7, act.mPagesAdapter.getCount());
		assertEquals(route.getNombre(), text(act.getWindow().getDecorView(), R.id.go_layout_header_button_start_route));
		View resume = page(act, 0);
		// The 3300 m set by upload is shown as 3.3 km; the difficulty ids set by upload are shown
		// as Alta.
		assertEquals("3.3 km", text(resume, R.id.route_km));
		assertEquals("Alta", text(resume, R.id.route_dificultad));
		assertTrue(((GraphView) resume.findViewById(R.id.grafico)).hasData());
		View data = page(act, 1);
		assertEquals(author[0].getUsername(), text(data, R.id.routes_data_listview_author_nick));
		// The estimated 3725 s set by upload is 3600 + 120 + 5, shown as 1 h 2 m 5 s.
		assertEquals("1 h 2 m 5 s", text(data, R.id.routes_data_listview_time_data));
		// Country 1 set by upload is shown as España.
		assertEquals("España", text(data, R.id.routes_data_listview_pais_data));
		data.findViewById(R.id.routes_data_listview_author_field).performClick();
		Intent profile = shadowOf(act).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(author[0].getId(), ((BGUser) profile.getSerializableExtra("param_user")).getId());
		View slope = page(act, 2);
		// Elevations of 100, 150, 200 and 250 m from upload give a 250 m maximum and 150 m of
		// climb.
		assertEquals("250 m", text(slope, R.id.altitud_maxima_num));
		assertEquals("150 m", text(slope, R.id.desnivel_subida_num));
		// routeOf uploads exactly one milestone.
		assertEquals(1, ((ListView) page(act, 3).findViewById(R.id.lista)).getCount());
		assertEquals(route.getDescripcion(), text(page(act, 4), R.id.textView1));
		ListView historic = ((PullableListView) page(act, 5).findViewById(R.id.lista_historico)).getRefreshableView();
		// History and competition rows arrive after the page is shown, so the test polls for the
		// single ride on each.
		waitFor(() -> rows(historic) == 1);
		ListView competitions = ((PullableListView) page(act, 6).findViewById(R.id.lista_competiciones)).getRefreshableView();
		waitFor(() -> rows(competitions) == 1);
		// Idling lets the competition row views finish before its nickname and position are read.
		ShadowLooper.idleMainLooper();
		assertEquals(author[0].getUsername(), text(competitions, R.id.nickname));
		assertEquals("1", text(competitions, R.id.posicion));
	}

	@Test
	public void rotatedDetailsKeepTheirRouteAndPages() throws Exception {
		RouteSingleton.getInstance().setFixedRoute(routeOf(new BGUser[1]));
		ActivityController<RoutesDetailsActivity> shown = Robolectric.buildActivity(RoutesDetailsActivity.class).setup();
		waitFor(() -> shown.get().mPagesAdapter != null);
		page(shown.get(), 0);
		// recreate destroys and rebuilds the activity as a rotation does. The rebuilt activity
		// must reload its pages from the shared route and must not finish.
		shown.recreate();
		RoutesDetailsActivity act = shown.get();
		waitFor(() -> act.mPagesAdapter != null);
		assertFalse(act.isFinishing());
		assertEquals("3.3 km", text(page(act, 0), R.id.route_km));
	}

	@Test
	public void milestonesShowInKmOrderAndOneOfAnUnknownCategoryOpens() throws Exception {
		logIn(uniqueName("hitos"));
		BGRoute route = upload(uniqueName("Hitos"), 43, -5);
		// Upload order is 3, null, 1, and category 99 is not a known category. The null km checks
		// where a milestone without a point is placed.
		for (Double km : new Double[] { 3d, null, 1d }) {
			BGHito hito = new BGHito();
			hito.setTitulo("Hito " + km);
			hito.setCategoria_id(99);
			hito.setPunto_km(km);
			hito.setLat(43.01);
			hito.setLon(-5d);
			model().uploadHito(hito, route.getId(), null);
		}
		ListView hitos = (ListView) page(details(route), 3).findViewById(R.id.lista);
		String[] titles = new String[hitos.getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((BGHito) hitos.getItemAtPosition(i)).getTitulo();
		// Milestones are sorted by km ascending, with the null one last.
		assertArrayEquals(new String[] { "Hito 1.0", "Hito 3.0", "Hito null" }, titles);
		hitos.performItemClick(hitos.getChildAt(0), 0, 0);
		Intent detail = shadowOf((Activity) hitos.getContext()).getNextStartedActivityForResult().intent;
		RoutesHitoDetailActivity shown = Robolectric.buildActivity(RoutesHitoDetailActivity.class, detail).setup().get();
		// A milestone of an unknown category opens with an empty type label.
		assertEquals("", text(shown.getWindow().getDecorView(), R.id.hito_type));
	}

	@Test
	public void trackTimesAreReadAsUtcInAnyZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Madrid is ahead of UTC, so reading the GPX times as local time would move the first
		// point away from the instant checked below.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			logIn(uniqueName("hora"));
			RoutesDetailsActivity act = details(upload(uniqueName("Hora"), 43, -5));
			assertEquals(Instant.parse("2024-05-01T10:00:00Z").toEpochMilli(), act.mCurrentRoute.getGpx().getLocations().get(0).getTime());
		} finally {
			// The default zone is restored in finally, so later tests run in the original zone
			// even if this one fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void likeAndUnlikeMoveTheCountAndTheLikedList() throws Exception {
		BGRoute route = routeOf(new BGUser[1]);
		// The fan logs in after routeOf, so the fan is not the author and the counter starts at 0.
		BGUser me = logIn(uniqueName("fan"));
		Bundle liked = new Bundle();
		// The fan's liked list, opened anew after each toggle to see the server's current state.
		liked.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_LIKE));
		liked.putSerializable("param_user", me);
		View resume = page(details(route), 0);
		assertEquals("0", text(resume, R.id.like_counter));
		resume.findViewById(R.id.ruta_like).performClick();
		// The counter changes only after the like request completes, so the test polls for it.
		waitFor(() -> text(resume, R.id.like_counter).equals("1"));
		assertTrue(((CheckImageView) resume.findViewById(R.id.ruta_like)).isChecked());
		assertArrayEquals(new String[] { route.getNombre() }, names(list(liked)));
		resume.findViewById(R.id.ruta_like).performClick();
		waitFor(() -> text(resume, R.id.like_counter).equals("0"));
		assertEquals(0, names(list(liked)).length);
	}

	@Test
	public void doTheRouteOpensTheRideOrTheLogin() throws Exception {
		BGRoute route = routeOf(new BGUser[1]);
		// The user is logged out first, so the first tap on ruta_do must lead to the login screen.
		model().logout(RuntimeEnvironment.getApplication());
		RoutesDetailsActivity act = details(route);
		View doRoute = page(act, 0).findViewById(R.id.ruta_do);
		doRoute.performClick();
		Intent login = shadowOf(act).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2, login.getIntExtra("join_section", 0));
		logIn(uniqueName("ciclista"));
		// The same button on the same details screen is tapped again, now that a user is logged
		// in.
		doRoute.performClick();
		assertEquals(RunningActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// The ride reads its route from RouteSingleton, which still holds this route.
		assertEquals(route.getId(), RouteSingleton.getInstance().getFixedRoute().getId());
	}

	@Test
	public void creatorSeesEditsAndDeletesAMilestone() throws Exception {
		BGUser[] author = new BGUser[1];
		BGRoute route = routeOf(author);
		ListView hitos = (ListView) page(details(route), 3).findViewById(R.id.lista);
		// routeOf left the author logged in, so the milestone detail opens with edit set to true.
		hitos.performItemClick(hitos.getChildAt(0), 0, 0);
		Intent detail = shadowOf((Activity) hitos.getContext()).getNextStartedActivityForResult().intent;
		assertTrue(detail.getBooleanExtra("edit", false));
		RoutesHitoDetailActivity shown = Robolectric.buildActivity(RoutesHitoDetailActivity.class, detail).setup().get();
		View decor = shown.getWindow().getDecorView();
		assertEquals("Fuente vieja", text(decor, R.id.titulo));
		// Category 1 is shown as FUENTE.
		assertEquals("FUENTE", text(decor, R.id.hito_type));
		assertEquals("Km 1.5", text(decor, R.id.km_detail));
		assertEquals("Agua fresca", text(decor, R.id.texto_hito_detail));
		ViewGroup photo = (ViewGroup) shown.findViewById(R.id.foto);
		// The photo loads asynchronously; the first child of its container becomes visible once
		// the photo is in.
		waitFor(() -> photo.getChildAt(0).getVisibility() == View.VISIBLE);
		shown.findViewById(R.id.zoom_foto).performClick();
		BGHito hito = (BGHito) detail.getSerializableExtra("param_hito");
		// The zoomed view receives the server URL of the full-size image.
		assertEquals(model().getServerFileUrl(hito.getImagen().getCompleto().getUrl()),
				shadowOf(shown).getNextStartedActivity().getStringExtra("fileUrl"));
		shadowOf(shown).clickMenuItem(R.id.menu_edit);
		Intent edit = shadowOf(shown).getNextStartedActivity();

		// The editor is built from the edit intent; in edit mode its title field is disabled.
		CreateNewMilestoneActivity editor = Robolectric.buildActivity(CreateNewMilestoneActivity.class, edit).setup().get();
		assertFalse(editor.findViewById(R.id.running_finish_layout_title_data).isEnabled());
		((EditText) editor.findViewById(R.id.running_milestone_layout_desc_body)).setText("Agua potable");
		editor.findViewById(R.id.new_millestone_layout_button_save).performClick();
		// Saving finishes the editor only after the update completes, so the test polls for
		// isFinishing.
		waitFor(editor::isFinishing);
		assertEquals("Agua potable", model().getHitos(route.getId())[0].getDescripcion());

		// A second editor is built from the same intent to test deletion. Discard asks for
		// confirmation in an alert dialog, and its positive button deletes the milestone.
		CreateNewMilestoneActivity remover = Robolectric.buildActivity(CreateNewMilestoneActivity.class, edit).setup().get();
		remover.findViewById(R.id.new_millestone_layout_button_discard).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(remover::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(remover).getResultCode());
		assertEquals(0, model().getHitos(route.getId()).length);

		// The details screen behind is gone (destroyed in the background): its route is no longer
		// shared, and the milestone's map centres on the milestone alone.
		RouteSingleton.getInstance().setFixedRoute(null);
		// With no shared route, the map is opened from the milestone detail alone.
		shown.findViewById(R.id.mapa_hito).performClick();
		DrawRouteActivity map = Robolectric.buildActivity(DrawRouteActivity.class,
				shadowOf(shown).getNextStartedActivityForResult().intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The milestone's latitude of 43.015 in microdegrees is 43015000, so the map is centred on
		// it.
		assertEquals(43015000, ((MapView) map.findViewById(R.id.mapview)).getMapCenter().getLatitudeE6());
	}

	/**
	 * NATIVE graphics mode gives real bitmaps, so recycling and pixel values behave as on a
	 * device.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aMilestonePhotoStaysDrawableWhileAnotherOneLoads() throws Exception {
		logIn(uniqueName("autor"));
		BGRoute route = upload(uniqueName("Fotos"), 43, -5);
		// Two 1024x768 photos are loaded in two editors, one after the other. The assertion below
		// checks that loading the second did not recycle the first bitmap.
		for (int i = 0; i < 2; i++) {
			// Photos as the app keeps them, at most 1024 pixels: two fill the pictures' memory.
			BGHito hito = new BGHito();
			hito.setTitulo("Vista " + i);
			hito.setCategoria_id(1);
			hito.setPunto_km(0.5);
			hito.setLat(43.01);
			hito.setLon(-5d);
			File photo = File.createTempFile("hito", ".png");
			ImageIO.write(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "png", photo);
			hito.setTempFilePath(photo.getPath());
			model().uploadHito(hito, route.getId(), null);
		}
		ImageView[] photos = new ImageView[2];
		for (int i = 0; i < 2; i++) {
			Intent edit = new Intent(RuntimeEnvironment.getApplication(), CreateNewMilestoneActivity.class)
					.putExtra("param_hito", model().getHitos(route.getId())[i]);
			ImageView photo = photos[i] = (ImageView) Robolectric.buildActivity(CreateNewMilestoneActivity.class, edit)
					.setup().get().findViewById(R.id.running_milestone_layout_foto);
			// The photo is set asynchronously, so the test polls until a BitmapDrawable is in
			// place.
			waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		}
		assertFalse(((BitmapDrawable) photos[0].getDrawable()).getBitmap().isRecycled());
	}

	/**
	 * NATIVE graphics mode is needed so that drawing the map into a bitmap produces real pixels to
	 * compare.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mapShowsTheRouteAndAMilestoneBalloonOpensItsDetail() throws Exception {
		RoutesDetailsActivity act = details(routeOf(new BGUser[1]));
		page(act, 0).findViewById(R.id.map_button).performClick();
		Intent preview = shadowOf(act).getNextStartedActivity();
		DrawRouteActivity map = Robolectric.buildActivity(DrawRouteActivity.class, preview).setup().get();
		// Runs one second of looper time so the map's posted work completes before it is projected
		// and drawn.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		MapView view = (MapView) map.findViewById(R.id.mapview);
		// Converts the milestone at 43.015, -5 into the map's screen pixels.
		Point at = view.getProjection().toPixels(new GeoPoint(43015000, -5000000), null);
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// the marker stands on its point, the line runs through its middle
		Bitmap marker = ((BitmapDrawable) map.getResources().getDrawable(R.drawable.icono_hitos)).getBitmap();
		// If the marker's bottom centre sits on the point, marker pixel (1, h/2) lands at (at.x -
		// w/2 + 1, at.y - h/2). Column 1 is near the marker's edge, away from the route line
		// through the middle.
		assertEquals(marker.getPixel(1, marker.getHeight() / 2), shot.getPixel(at.x - marker.getWidth() / 2 + 1, at.y - marker.getHeight() / 2));
		long t = SystemClock.uptimeMillis();
		// A tap 5 px above the point falls on the marker, which stands above the point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
		// The balloon is added as the map's last child.
		View balloon = view.getChildAt(view.getChildCount() - 1);
		assertTrue(balloon instanceof BGBalloonOverlayView);
		assertEquals("Fuente vieja", text(balloon, R.id.balloon_item_title));
		ShadowLooper.idleMainLooper();
		view.draw(new Canvas(shot));
		// The balloon's bottom edge lines up with the point's y.
		assertEquals(at.y, Math.round(balloon.getY() + balloon.getHeight()));
		// A pixel 3 px below the balloon's top differs from the corner pixel at (5, 5), which
		// shows that the redraw painted the balloon.
		assertNotEquals(shot.getPixel(5, 5), shot.getPixel(at.x, Math.round(balloon.getY()) + 3));
		balloon.performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(RoutesHitoDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail opened from the map is flagged as a route preview.
		assertTrue(detail.getBooleanExtra("route_preview", false));
	}
}
