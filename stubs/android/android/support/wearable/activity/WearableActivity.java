/*
 * Stand-in for the Wear support library's WearableActivity (an outside library that can't be
 * had here). Nothing in this process switches a screen to ambient mode, so the ambient
 * callbacks are only there for subclasses to override.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {

	public void setAmbientEnabled() {
	}

	public void onEnterAmbient(Bundle ambientDetails) {
	}

	public void onUpdateAmbient() {
	}

	public void onExitAmbient() {
	}
}
