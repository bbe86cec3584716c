package es.callarix.bikeandgo.go;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric can't launch an activity inside another one (LocalActivityManager, which the ride's
 * map page uses to embed DrawRouteActivity). This shadow builds the embedded activity with
 * Robolectric's ActivityController and passes the host's lifecycle on to it.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private ActivityController<? extends Activity> embedded;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		embedded = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
		return embedded.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return embedded == null ? null : embedded.get();
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		if (embedded != null)
			embedded.resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (embedded != null)
			embedded.pause();
	}

	@Implementation
	protected void dispatchStop() {
		if (embedded != null)
			embedded.stop();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		if (embedded != null)
			embedded.destroy();
	}
}
