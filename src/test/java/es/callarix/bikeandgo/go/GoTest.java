package es.callarix.bikeandgo.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.service.GPSRoutesService;
import es.callarix.bikeandgo.widgets.PullableListView;

/**
 * Base of the go tab's tests: a new logged-in rider who has accepted the ride's disclaimer, the
 * ride service bound as Android binds a local service, and fixes fed to Robolectric's location
 * manager.
 */
@Config(shadows = ShadowLocalActivityManager.class)
public abstract class GoTest extends AppTest {

	protected Application app;
	protected BGUser rider;

	@Before
	public void rider() {
		app = RuntimeEnvironment.getApplication();
		rider = signUpAndLogIn(uniqueName("rider"));
		GPSRoutesService service = Robolectric.setupService(GPSRoutesService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSRoutesService.class),
				service.onBind(null));
		app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
				.putBoolean("key_route_legal_accepted", true).putInt("running_count", 3).commit();
	}

	/** Starts the app (on its join screen), logs the rider in as the login screen does and taps the go tab. */
	protected FragmentActivity openGoTab() {
		DataModel model = DataModel.get(app);
		model.logout(app);
		FragmentActivity shell = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		model.login(app, rider.getUsername(), PASSWORD);
		shell.findViewById(R.id.tab3).performClick();
		ShadowLooper.idleMainLooper();
		return shell;
	}

	/** The ride screen the go tab's "new route" button opens. */
	protected RunningActivity startRide(FragmentActivity goTab) {
		goTab.findViewById(R.id.go_layout_header_button_start_ubication).performClick();
		Intent started = shadowOf(goTab).getNextStartedActivityForResult().intent;
		RunningActivity ride = Robolectric.buildActivity(RunningActivity.class, started).setup().get();
		ShadowLooper.idleMainLooper();
		return ride;
	}

	/** A GPS fix 10 m accurate, at 5 m/s, after a second has gone by. */
	protected void fix(double lat, double lon, double alt) {
		fix(LocationManager.GPS_PROVIDER, lat, lon, alt);
	}

	/** The same from that provider, stamped by the clock the test moves on. */
	protected void fix(String provider, double lat, double lon, double alt) {
		seconds(1);
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(10);
		l.setSpeed(5);
		l.setTime(epoch + SystemClock.elapsedRealtime());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(provider, true);
		locations.simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/** Rides north from Madrid's centre, one fix a second, about 11 m apart (40 km/h). */
	protected void ride(int fixes) {
		for (int i = 0; i < fixes; i++) {
			fix(40.4168 + (riddenFixes++) * 0.0001, -3.7038, 650 + riddenFixes);
		}
	}

	private int riddenFixes;
	private final long epoch = System.currentTimeMillis() - SystemClock.elapsedRealtime();

	protected static void seconds(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
	}

	protected static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A route as a ride leaves it for saving: a track of 4 fixes about 110 m apart in a minute,
	 * the finish screen's fields and a milestone with its photo.
	 */
	protected BGRoute recordedRoute(String name) throws IOException {
		BGRoute route = new BGRoute();
		for (int i = 0; i < 4; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(40.4168 + i * 0.001);
			l.setLongitude(-3.7038);
			l.setAltitude(650 + i);
			l.setTime(System.currentTimeMillis() + i * 20000);
			route.getGpx().addLocation(new BGLocation(l), true);
		}
		route.setNombre(name);
		route.setDescripcion("Por el centro");
		route.setTiempo_estimado(60L);
		route.setDistancia(route.getGpx().getTotalDistancia());
		route.setVelocidad_media(route.getGpx().getTotalDistancia() / 60);
		route.setDificultad_fisica_id(1);
		route.setDificultad_tecnica_id(2);
		route.setTipobici_id(1);
		route.setTipo_id(1);
		File photo = new File(app.getExternalFilesDir(null), "Hito_" + name + ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		BGHito hito = new BGHito();
		hito.setTitulo("Fuente");
		hito.setCategoria_id(1);
		hito.setPunto_km(0.1);
		hito.setLat(40.4178);
		hito.setLon(-3.7038);
		hito.setTempFilePath(photo.getAbsolutePath());
		route.getHitos().add(hito);
		return route;
	}

	/** Pulls the go tab's list down (reload) or up (next page): the pull-to-refresh view's callback for that gesture. */
	@SuppressWarnings("unchecked")
	protected static void pull(FragmentActivity goTab, boolean down) {
		PullToRefreshBase<ListView> list = (PullToRefreshBase<ListView>) goTab.findViewById(R.id.routes_list_listview);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		if (down)
			listener.onPullDownToRefresh(list);
		else
			listener.onPullUpToRefresh(list);
	}

	protected static ListView list(FragmentActivity goTab) {
		return ((PullableListView) goTab.findViewById(R.id.routes_list_listview)).getRefreshableView();
	}

	/** The app's HTTP client reaches the server through this line from now on. */
	protected void server(SocketFactory line) {
		DefaultHttpClient client = ReflectionHelpers.callInstanceMethod(DataModel.get(app), "getHttpClient");
		client.getConnectionManager().getSchemeRegistry().register(
				new Scheme("http", line, URI.create(System.getProperty("bikeandgo.server")).getPort()));
		client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
	}

	@After
	public void serverUp() {
		server(PlainSocketFactory.getSocketFactory());
	}
}
