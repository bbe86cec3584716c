package es.callarix.bikeandgo.home;

import static es.callarix.bikeandgo.home.ProfileTest.text;
import static es.callarix.bikeandgo.home.ProfileTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;

public class FriendsTest extends AppTest {

	/** The row of the list whose view id shows text, or null. */
	static View row(ViewGroup list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null && text.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void requestsBarAcceptsAndRejects() throws Exception {
		DataModel dm = DataModel.get(RuntimeEnvironment.getApplication());
		BGUser me = signUpAndLogIn(uniqueName("destino"));
		BGUser ana = signUpAndLogIn(uniqueName("ana"));
		dm.sendFriendship(me.getId());
		BGUser bea = signUpAndLogIn(uniqueName("bea"));
		dm.sendFriendship(me.getId());
		dm.login(RuntimeEnvironment.getApplication(), me.getUsername(), PASSWORD);

		final BikeAndGoActivity home = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		final View bar = home.findViewById(R.id.main_top_bar_notifications);
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals("Tienes 2 solicitudes de amistad", text(home, R.id.text_frequests));
		bar.performClick();
		final ListView list = (ListView) home.findViewById(R.id.requests_list);
		waitFor(() -> row(list, R.id.friendship_request_row_nick, ana.getUsername()) != null);
		row(list, R.id.friendship_request_row_nick, ana.getUsername()).findViewById(R.id.friendship_request_row_add).performClick();
		waitFor(() -> text(home, R.id.text_frequests).equals("Tienes 1 solicitudes de amistad"));
		waitFor(() -> text(home, R.id.amigos).equals("1"));
		waitFor(() -> row(list, R.id.friendship_request_row_nick, bea.getUsername()) != null);
		row(list, R.id.friendship_request_row_nick, bea.getUsername()).findViewById(R.id.friendship_request_row_reject).performClick();
		waitFor(() -> bar.getVisibility() == View.GONE);

		assertEquals(0, dm.getFriendshipRequests().length);
		BGUser[] friends = dm.getFriends(null, me.getId());
		assertEquals(1, friends.length);
		assertEquals(ana.getId(), friends[0].getId());
	}
}
