/*
 * Uploads a recorded route as its creator, opens its details, edits it on the finish screen and
 * checks the copy on the server. The upload job's background step is run directly, so the route
 * exists on the server before anything reads it.
 */
package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.routes.RoutesDetailsActivity;
import es.callarix.bikeandgo.utils.UploadRouteJob;

/** The creator edits a route from its details. */
public class EditRouteTest extends GoTest {

	@Test
	public void theCreatorsEditIsSavedOnTheServer() throws Exception {
		DataModel model = DataModel.get(app);
		BGRoute recorded = recordedRoute(uniqueName("Casa de Campo "));
		new UploadRouteJob(app, model, new RouteFile(recorded, new BGRouteActivity())).backgroundOperation();
		// The details screen takes its route from the shared singleton, so the singleton is filled
		// with the server's copy before the activity is built.
		RouteSingleton.getInstance().setFixedRoute(model.getRoute(recorded.getId()));
		RoutesDetailsActivity details = Robolectric.buildActivity(RoutesDetailsActivity.class).setup().get();
		// The track arrives asynchronously, so the menu is checked only once the track's locations
		// are in.
		waitFor(() -> RouteSingleton.getInstance().getFixedRoute().getGpx().hasLocations());
		RoboMenu menu = new RoboMenu(details);
		details.onCreateOptionsMenu(menu);
		details.onPrepareOptionsMenu(menu);
		// Edit must be visible because the logged-in rider created this route.
		assertTrue(menu.findItem(R.id.menu_edit).isVisible());
		details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));

		Intent editing = shadowOf(details).getNextStartedActivityForResult().intent;
		FinishRouteActivity edit = Robolectric.buildActivity(FinishRouteActivity.class, editing).setup().get();
		ShadowLooper.idleMainLooper();
		EditText description = (EditText) edit.findViewById(R.id.running_milestone_layout_desc_body);
		// The finish screen must open prefilled with the stored description.
		assertEquals("Por el centro", description.getText().toString());
		// The description is changed and the physical-difficulty spinner is moved to position 2,
		// which must be saved as id 3.
		description.setText("Por el lago");
		((Spinner) edit.findViewById(R.id.routes_data_listview_row_title_dificultad_fisica)).setSelection(2);
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.route_finish_layout_button_save).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		BGRoute saved = model.getRoute(recorded.getId());
		assertEquals("Por el lago", saved.getDescripcion());
		assertEquals(Integer.valueOf(3), saved.getDificultad_fisica_id());
		// The name was not touched, so it must survive the save unchanged.
		assertEquals(recorded.getNombre(), saved.getNombre());
	}
}
