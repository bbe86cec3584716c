/*
 * Uploads one route and eleven rides of it, then opens the go tab and checks paging, a failed next
 * page and its retry, a reload, opening a ride and deleting it. The network is cut by giving the
 * HTTP client a failing socket factory, and it is restored afterwards.
 */
package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.ActivityFile;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.utils.UploadRouteActivityJob;
import es.callarix.bikeandgo.utils.UploadRouteJob;
import es.callarix.bikeandgo.wall.ActivityDetailsActivity;

/** The go tab lists the rider's rides page by page, opens and deletes them. */
public class GoTabTest extends GoTest {

	/** Eleven rides of one route, uploaded as the app uploads them. */
	private String uploadRides() throws Exception {
		DataModel model = DataModel.get(app);
		BGRoute route = recordedRoute(uniqueName("Ida y vuelta "));
		BGRouteActivity ride = new BGRouteActivity();
		RouteFile file = new RouteFile(route, ride);
		// The route is uploaded first, so each ride can carry the id the server gave the route.
		route.setId(model.uploadRoute(new UploadRouteJob(app, model, file)).getResponseData().getId());
		for (int i = 0; i < 11; i++) {
			// The same ride object is reused for all eleven uploads, and only its distance
			// changes, from 300 to 310.
			ride.setRuta_id(route.getId());
			ride.setDistancia(300.0 + i);
			model.uploadRouteActivity(new UploadRouteActivityJob(app, model, new ActivityFile(ride), file));
		}
		return route.getNombre();
	}

	@Test
	public void listsPagesOpensAndDeletesRides() throws Exception {
		String name = uploadRides();
		FragmentActivity goTab = openGoTab();
		ListView list = list(goTab);
		// Only data rows are counted, with header and footer views left out. Eleven rides give a
		// first page of 10.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 10);
		int first = list.getHeaderViewsCount();
		assertEquals(name, ((BGRouteActivity) list.getItemAtPosition(first)).getNombre());
		// A next page that fails keeps the rows shown, and the next pull asks for it again.
		server(Line.downAfter(0));
		// downAfter(0) lets the connection open but resets it as soon as the first request line is
		// written. The next-page request therefore fails, and the 10 rows must stay.
		pull(goTab, false);
		waitFor(() -> goTab.findViewById(R.id.no_connection_view).getVisibility() == View.VISIBLE);
		assertEquals(10, list.getAdapter().getCount() - first - list.getFooterViewsCount());
		serverUp();
		// With the plain factory back, pulling up again fetches the missing page, giving 11 rows.
		// Pulling down then reloads back to the first page of 10.
		pull(goTab, false);
		waitFor(() -> list.getAdapter().getCount() - first - list.getFooterViewsCount() == 11);
		pull(goTab, true);
		waitFor(() -> list.getAdapter().getCount() - first - list.getFooterViewsCount() == 10);

		BGRouteActivity ride = (BGRouteActivity) list.getItemAtPosition(first);
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position.
		View row = list.getChildAt(first - list.getFirstVisiblePosition());
		list.performItemClick(row, first, 0);
		Intent details = shadowOf(goTab).getNextStartedActivity();
		assertEquals(ActivityDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(ride.getActivityId(), ((BGActividad) details.getSerializableExtra("actividad")).getId());

		list.getOnItemLongClickListener().onItemLongClick(list, row, first, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getItemAtPosition(first) != ride);
		// The deletion must reach the server: the rider's listing now returns 10 rides.
		assertEquals(10, DataModel.get(app).getActividades(rider.getId(), new ListingParams()).length);
	}
}
