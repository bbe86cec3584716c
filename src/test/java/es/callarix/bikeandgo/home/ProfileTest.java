/*
 * Checks the profile screens against the backend. It covers the home tab's figures for a user with
 * a ride and a liked route, the editor reached from the incomplete-profile dialog, and that
 * dialog's negative button. It also covers adding and removing a friend from another user's
 * profile, and the full-screen avatar. Helpers make a solid-colour PNG in the cache and post JSON
 * straight to the server with basic authentication. They also pick spinner entries by their shown
 * text and switch the app's HTTP client between normal sockets and sockets whose every connect is
 * refused. One test drops the application's DataModel so the editor must start from saved data.
 */
package es.callarix.bikeandgo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Calendar;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.ImageViewActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;

public class ProfileTest extends AppTest {

	/**
	 * FriendsTest uses this too, through a static import. The cast throws if the id is not a
	 * TextView.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A picture file as the gallery would hand it. */
	static File picture(String name) throws Exception {
		// A 20 by 20 bitmap in one opaque colour, so any pixel of it, scaled or not, has that
		// colour. The avatar test relies on this.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the colour survives the file exactly; the quality argument plays
			// no part for it.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Posts JSON to the backend as the user, for data the app's ride uploads would make. */
	static JsonObject post(BGUser user, String path, String json) throws Exception {
		// The base URL is the bikeandgo.server system property, with the path appended as given.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bikeandgo.server") + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		// Basic auth is the Base64 of the user's name, a colon and the shared test PASSWORD,
		// encoded as UTF-8.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user.getUsername() + ":" + PASSWORD).getBytes("UTF-8")));
		c.getOutputStream().write(json.getBytes("UTF-8"));
		// Reading the input stream sends the body and throws IOException on an error status, so a
		// rejected post fails the test. The reply must be a JSON object.
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	/** The app's HTTP client reaches the server, or has its connections refused as with no network. */
	static void network(boolean up) {
		// The client DataModel uses for its requests, reached by reflection.
		DefaultHttpClient client = ReflectionHelpers.callInstanceMethod(DataModel.get(RuntimeEnvironment.getApplication()), "getHttpClient");
		SocketFactory down = new SocketFactory() {
			public Socket createSocket() { return new Socket(); }
			public Socket connectSocket(Socket s, String host, int port, InetAddress local, int localPort, HttpParams params) throws IOException {
				throw new ConnectException("Connection refused");
			}
			public boolean isSecure(Socket s) { return false; }
		};
		// Registering http again replaces the scheme on the port taken from bikeandgo.server. The
		// down factory makes every connect throw ConnectException.
		client.getConnectionManager().getSchemeRegistry().register(new Scheme("http", up ? PlainSocketFactory.getSocketFactory() : down,
				URI.create(System.getProperty("bikeandgo.server")).getPort()));
		// Idle pooled connections are closed, so a kept-alive socket from before the switch cannot
		// bypass the new factory.
		client.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
	}

	@Test
	public void homeTabShowsTheUsersProfile() throws Exception {
		BGUser me = signUpAndLogIn(uniqueName("perfil"));
		DataModel dm = DataModel.get(RuntimeEnvironment.getApplication());
		me.setNombre("Ana");
		me.setApellidos("Ruiz");
		// Province id 50 must show as Zaragoza below.
		me.setProvincia_id(50);
		me.setAvatarTemp(picture("avatar").getAbsolutePath());
		dm.updateUser(me);
		// A route and one ride on it are made directly on the server. Distance 12345 shows as
		// 12.3, and over the one hour between start and end the average speed also reads 12.3.
		// This route is also the one liked route.
		long route = post(me, "/rutas.json", "{\"nombre\":\"Vuelta\"}").get("id").getAsLong();
		post(me, "/actividades.json", "{\"ruta_id\":" + route + ",\"distancia\":12345,\"calorias\":300,"
				+ "\"inicio\":\"2020-05-01T10:00:00Z\",\"fin\":\"2020-05-01T11:00:00Z\"}");
		dm.likeRoute(route, true);

		final BikeAndGoActivity act = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		// The nick view may not exist until the profile fragment is attached, hence the null check
		// inside the wait.
		waitFor(() -> act.findViewById(R.id.nick) != null && text(act, R.id.nick).equals(me.getUsername()));
		assertEquals("Ana Ruiz", text(act, R.id.nombre));
		assertEquals("Zaragoza", text(act, R.id.provincia));
		assertEquals("12.3", text(act, R.id.km_recorridos));
		assertEquals("12.3", text(act, R.id.velocidad_media));
		assertEquals("01:00:00", text(act, R.id.horas_totales));
		assertEquals("300", text(act, R.id.calorias_ruta));
		assertEquals("1", text(act, R.id.rutas_realizadas));
		assertEquals("1", text(act, R.id.rutas_me_gustan));
		assertEquals("0", text(act, R.id.amigos));
		assertEquals(act.getString(R.string.text_mi_perfil), text(act, R.id.titulo));
		final ImageView foto = (ImageView) act.findViewById(R.id.foto);
		// The avatar loads separately from the texts, so the wait ends once a bitmap drawable is
		// set.
		waitFor(() -> foto.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, act.findViewById(R.id.editar).getVisibility());
	}

	@Test
	public void incompleteProfileIsFilledInTheEditor() throws Exception {
		final BGUser me = signUpAndLogIn(uniqueName("editor"));
		final BikeAndGoActivity home = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		// A new account's profile is incomplete, so home asks with a dialog. Its positive button
		// opens the editor for a result.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(ProfileEditActivity.class.getName(), open.getComponent().getClassName());

		ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, open).setup().get();
		((EditText) edit.findViewById(R.id.nombre_edit)).setText("Luis");
		((EditText) edit.findViewById(R.id.apellido_edit)).setText("Gil Sanz");
		select(edit, R.id.pais, "España");
		select(edit, R.id.provincia, "Zaragoza");
		select(edit, R.id.peso_edit, "72 kg");
		select(edit, R.id.estatura_edit, "180 cm");
		select(edit, R.id.tipobici_edit, "Montaña");
		select(edit, R.id.sexo_edit, "Mujer");
		edit.findViewById(R.id.register_birthdate_layout).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Only the year of the picked date is checked after saving.
		date.updateDate(1980, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.foto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery result carries a file URI to a fresh PNG.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("galeria"))));

		edit.findViewById(R.id.route_finish_layout_button_save).performClick();
		waitFor(() -> edit.isFinishing());
		BGUser saved = DataModel.get(edit).getUser(me.getId());
		assertEquals("Luis", saved.getNombre());
		// Shown texts map to stored ids: España to country 1, Zaragoza to province 50 and Montaña
		// to bike type 2. Weight and height keep the numbers from their labels.
		assertEquals(Integer.valueOf(1), saved.getPaisId());
		assertEquals(Integer.valueOf(50), saved.getProvincia_id());
		assertEquals(72f, saved.getPeso(), 0);
		assertEquals(180f, saved.getEstatura(), 0);
		assertEquals(Integer.valueOf(2), saved.getTipobici_id());
		assertEquals("Mujer", saved.getGender());
		// With every field filled, the save marks the profile complete on the server.
		assertEquals(Boolean.TRUE, saved.getPersonalComplete());
		Calendar born = Calendar.getInstance();
		born.setTime(saved.getFnacimiento());
		assertEquals(1980, born.get(Calendar.YEAR));
		assertTrue(saved.getAvatar().getPerfil().getUrl() != null);

		// Passing the editor's result back to home must show the first name followed by both
		// surnames.
		shadowOf(home).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("Luis Gil Sanz", text(home, R.id.nombre));

		// A second save on the same client, then a restart: the editor starts from what was saved.
		ProfileEditActivity again = Robolectric.buildActivity(ProfileEditActivity.class, open).setup().get();
		((EditText) again.findViewById(R.id.nombre_edit)).setText("Lu");
		// Without network the save fails; with it back, the save sends the edited name.
		network(false);
		again.findViewById(R.id.route_finish_layout_button_save).performClick();
		// The loading view going away marks the failed attempt as over before the network returns.
		waitFor(() -> again.findViewById(R.id.loading).getVisibility() == View.GONE);
		network(true);
		((EditText) again.findViewById(R.id.nombre_edit)).setText("Luisa");
		again.findViewById(R.id.route_finish_layout_button_save).performClick();
		waitFor(() -> again.isFinishing());
		// Clearing mDataModel makes the next editor read a new model, so "Luisa" proves the second
		// save outlived the in-memory model.
		ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "mDataModel", null);
		ProfileEditActivity restarted = Robolectric.buildActivity(ProfileEditActivity.class, open).setup().get();
		assertEquals("Luisa", ((EditText) restarted.findViewById(R.id.nombre_edit)).getText().toString());
	}

	@Test
	public void dontRemindMarksTheProfileComplete() throws Exception {
		BGUser me = signUpAndLogIn(uniqueName("norecordar"));
		Robolectric.buildActivity(BikeAndGoActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button alone must mark the profile complete, without any edit.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		DataModel dm = DataModel.get(RuntimeEnvironment.getApplication());
		assertEquals(Boolean.TRUE, dm.getUser(me.getId()).getPersonalComplete());
	}

	/** Picks the entry shown as value in a spinner, as a tap in its list does. */
	static void select(Activity a, int spinner, String value) {
		// Entries are matched by toString, the text the spinner shows. An unknown value fails with
		// that value as the message.
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (value.equals(s.getItemAtPosition(i).toString())) {
				s.setSelection(i);
				// Idling delivers the selection to the spinner's listener before the caller goes
				// on.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(value);
	}

	@Test
	public void anotherUsersProfileAddsAndRemovesTheFriend() throws Exception {
		BGUser other = signUpAndLogIn(uniqueName("otro"));
		BGUser me = signUpAndLogIn(uniqueName("yo"));
		DataModel dm = DataModel.get(RuntimeEnvironment.getApplication());
		// The other user's record is passed as the param_user extra while me is logged in.
		Intent open = new Intent().putExtra("param_user", dm.getUser(other.getId()));
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
		profile.findViewById(R.id.add_amigo).performClick();
		// A sent request replaces the add button with the sent marker.
		waitFor(() -> profile.findViewById(R.id.solicitud_enviada).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, profile.findViewById(R.id.add_amigo).getVisibility());

		// Each login replaces the session, so the test switches to the other user to accept the
		// request, then back to me.
		dm.login(profile, other.getUsername(), PASSWORD);
		dm.manageFriendship(dm.getFriendshipRequests()[0].getId(), true);
		dm.login(profile, me.getUsername(), PASSWORD);
		// a stale count, so that the wait below ends once the screen's own load of the user is shown
		BGUser shown = dm.getUser(other.getId());
		shown.setFriends_count(0);
		open = new Intent().putExtra("param_user", shown);
		final ProfileActivity friend = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
		waitFor(() -> text(friend, R.id.amigos).equals("1"));
		friend.findViewById(R.id.eliminar_amigo).performClick();
		waitFor(() -> friend.findViewById(R.id.add_amigo).getVisibility() == View.VISIBLE);
		assertEquals("0", text(friend, R.id.amigos));
		// The removal must also hold on the server, not only on screen.
		assertEquals(0, dm.getFriends(null, me.getId()).length);

		// Turned, the profile keeps one page, not a second one over the restored one.
		shown.setFriends_count(5);
		// The test waits for 0 so that the recreated screen's own load is shown before the
		// container's children are counted.
		ActivityController<ProfileActivity> turned = Robolectric.buildActivity(ProfileActivity.class, open).setup();
		turned.recreate();
		waitFor(() -> text(turned.get(), R.id.amigos).equals("0"));
		assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarShowsFullScreen() throws Exception {
		// Native graphics mode lets draw put real pixels into a bitmap, which the centre-pixel
		// check needs.
		BGUser me = signUpAndLogIn(uniqueName("retrato"));
		DataModel dm = DataModel.get(RuntimeEnvironment.getApplication());
		me.setAvatarTemp(picture("retrato").getAbsolutePath());
		dm.updateUser(me);
		// The avatar's profile-size URL is made absolute against the server.
		String url = dm.getServerFileUrl(dm.getCurrentUser().getAvatar().getPerfil().getUrl());
		Intent open = new Intent().putExtra(ImageViewActivity.KEY_URL, url);
		final View img = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get().findViewById(R.id.image_view_activity_img);
		// The bitmap is sized from the view as setup laid it out. Each try redraws the view and
		// compares its centre pixel with the picture's colour.
		final Bitmap screen = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
		waitFor(() -> {
			img.draw(new Canvas(screen));
			return screen.getPixel(img.getWidth() / 2, img.getHeight() / 2) == 0xFF3366CC;
		});
	}
}
