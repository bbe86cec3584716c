package es.callarix.bikeandgo;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import stub.server.StubServer;

/**
 * Base of the app's tests: one backend stand-in (stubs/server) for the whole run, with the app
 * pointed at it through the bikeandgo.server setting before DataModel is first loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final String PASSWORD = "secreto1";

	/** Robolectric loads this class again for each graphics mode; the first server serves all. */
	@BeforeClass
	public static void startServer() throws IOException {
		if (System.getProperty("bikeandgo.server") == null) {
			System.setProperty("bikeandgo.server", StubServer.start(0).baseUrl());
		}
	}

	/** A user name no earlier test has taken on the shared server. */
	protected static String uniqueName(String prefix) {
		return prefix + System.nanoTime() % 1000000000L;
	}

	/** Registers a user through the app's DataModel, as the register screen does, and logs it in. */
	protected static BGUser signUpAndLogIn(String username) {
		Context app = RuntimeEnvironment.getApplication();
		DataModel model = DataModel.get(app);
		BGUser user = new BGUser();
		user.setUsername(username);
		user.setEmail(username + "@example.com");
		user.setPassword(PASSWORD);
		user.setPassword_confirmation(PASSWORD);
		model.updateUser(user);
		model.login(app, username, PASSWORD);
		return model.getCurrentUser();
	}

	/** Real HTTP runs on real threads: idles the main looper until done holds, for at most 10 s. */
	protected static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
		assertTrue("still waiting after 10 s", done.getAsBoolean());
	}
}
