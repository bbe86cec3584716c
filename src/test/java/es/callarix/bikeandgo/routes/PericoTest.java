/*
 * Covers the perico upload path from the home screen. A scan started for a result from the routes
 * tab yields a code, the host starts PericoUploadRouteActivity with that code as the URL extra,
 * and the form's result code is handed back to the host. form() builds the form and waits for its
 * loaded-data view, since the route arrives asynchronously. The first test uploads a route, sees a
 * second save of the same code refused, and closes the legal screen; the second test feeds a URL
 * of no route.
 */
package es.callarix.bikeandgo.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.perico.PericoBasesLegalesActivity;
import es.callarix.bikeandgo.perico.PericoUploadRouteActivity;

/** A scanned perico code uploads its route once; the legal screen closes on accept. */
public class PericoTest extends RoutesTestBase {

	private static PericoUploadRouteActivity form(Intent scanned) {
		PericoUploadRouteActivity act = Robolectric.buildActivity(PericoUploadRouteActivity.class, scanned).setup().get();
		waitFor(() -> act.findViewById(R.id.dataLoaded).getVisibility() == View.VISIBLE);
		return act;
	}

	@Test
	public void scannedCodeUploadsItsRouteOnce() throws Exception {
		BikeAndGoActivity host = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		BGUser me = logIn(uniqueName("perico"));
		BGRoute track = upload(uniqueName("Tourmalet"), 42.9, 0.14, 200);
		// The code is the server URL of an uploaded route's GPX file, the kind of value the
		// scanner returns.
		String code = model().getServerFileUrl(track.getGpx().getUrl());
		host.findViewById(R.id.tab4).performClick();
		ShadowLooper.idleMainLooper();
		host.findViewById(R.id.add_perico_route).performClick();
		// The add button starts the scanner for a result with the app's own scan action.
		Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.BGSCAN", scan.getAction());
		// Returns the code in SCAN_RESULT; the host passes it on unchanged as URL.
		shadowOf(host).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		Intent scanned = shadowOf(host).getNextStartedActivity();
		assertEquals(code, scanned.getStringExtra("URL"));

		PericoUploadRouteActivity upload = form(scanned);
		EditText name = (EditText) upload.findViewById(R.id.running_finish_layout_title_data);
		// The form fills in the name and distance from the downloaded track.
		assertEquals(track.getNombre(), name.getText().toString());
		assertEquals("3.3", ((TextView) upload.findViewById(R.id.texto_km_recorridos)).getText().toString());
		// 3336 m in 600 s are 20 km/h: 8 MET for 70 kg over 10 min are 98 kcal.
		assertEquals("98", ((TextView) upload.findViewById(R.id.texto_kcal_consumidas)).getText().toString());
		name.setText("Perico " + track.getNombre());
		// Saving uploads the route and finishes the form with result code 1000; the new route
		// comes first in the user's list, renamed and marked perico.
		upload.findViewById(R.id.route_finish_layout_button_save).performClick();
		waitFor(upload::isFinishing);
		assertEquals(1000, shadowOf(upload).getResultCode());
		BGRoute uploaded = model().getRoutes(me.getId()).getResponseData()[0];
		assertEquals("Perico " + track.getNombre(), uploaded.getNombre());
		assertTrue(uploaded.getPerico());
		// Handing code 1000 back to the host makes the perico routes button appear.
		shadowOf(host).receiveResult(scanned, 1000, null);
		waitFor(() -> host.findViewById(R.id.routes_layout_button_perico).getVisibility() == View.VISIBLE);

		PericoUploadRouteActivity again = form(scanned);
		// A second save of the same code is refused with a toast, and the form stays open.
		again.findViewById(R.id.route_finish_layout_button_save).performClick();
		waitFor(() -> "La ruta ya se subió anteriormente.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());

		PericoBasesLegalesActivity legal = Robolectric.buildActivity(PericoBasesLegalesActivity.class).setup().get();
		// Accepting the legal text closes that screen.
		legal.findViewById(R.id.btnAceptar).performClick();
		assertTrue(legal.isFinishing());
	}

	@Test
	public void codeOfNoRouteClosesTheFormAndTheTabSaysSo() {
		BikeAndGoActivity host = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		logIn(uniqueName("sinruta"));
		host.findViewById(R.id.tab4).performClick();
		ShadowLooper.idleMainLooper();
		host.findViewById(R.id.add_perico_route).performClick();
		Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
		// This URL points to no route.
		shadowOf(host).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.com/qr/1234"));
		Intent scanned = shadowOf(host).getNextStartedActivity();
		PericoUploadRouteActivity upload = Robolectric.buildActivity(PericoUploadRouteActivity.class, scanned).setup().get();
		// The form closes itself with code 999 when the download fails, and the host turns that
		// code into the failure toast.
		waitFor(upload::isFinishing);
		assertEquals(999, shadowOf(upload).getResultCode());
		shadowOf(host).receiveResult(scanned, 999, null);
		assertEquals("No se ha podido descargar la ruta.", ShadowToast.getTextOfLatestToast());
	}
}
