package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;

import es.callarix.bikeandgo.R;

/** Issue 7, jobs 2 to 4: recording a free route, its milestones and stopping it. */
public class RideTest extends GoTest {

	@Test
	public void recordsAFreeRouteAfterTheCountdown() {
		FragmentActivity goTab = openGoTab();
		RunningActivity ride = startRide(goTab);
		fix(40.4168, -3.7038, 650);
		assertEquals("Señal GPS: alta", text(ride, R.id.route_layout_text_startdistance));
		ride.findViewById(R.id.route_layout_button_reduce_time).performClick();
		seconds(1);
		assertEquals("2 seg", text(ride, R.id.route_layout_button_reduce_time));
		seconds(2);
		ride(5);
		System.out.println(text(ride, R.id.route_layout_text_speed) + " " + text(ride, R.id.route_layout_text_distance) + " " + text(ride, R.id.tiempo));
		System.out.println(text(ride, R.id.altitud_maxima_num));
		ride.pager.setCurrentItem(2);
		ride(1);
		System.out.println(text(ride, R.id.digital1));
		ride.findViewById(R.id.route_layout_button_pause).performClick();
		String paused = text(ride, R.id.tiempo);
		seconds(3);
		assertEquals(paused, text(ride, R.id.tiempo));
		ride.findViewById(R.id.route_layout_button_start).performClick();
		ride(2);
		System.out.println(paused + " -> " + text(ride, R.id.tiempo));
	}
}
