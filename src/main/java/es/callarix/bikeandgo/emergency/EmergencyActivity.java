/*
 * Hosts the emergency screen. onCreate reads the current user from DataModel and shows
 * EmergencyFragment, registering itself as its listener so the fragment's three buttons call back
 * here. The compass and light buttons swap the container's fragment for CompassFragment or
 * EmergencyLightFragment. The call button opens the dialer with an emergency number chosen by the
 * user's country id. Back pressed on any fragment other than the main one returns to
 * EmergencyFragment.
 */
package es.callarix.bikeandgo.emergency;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;

public class EmergencyActivity extends ContextualFragmentActivity implements EmergencyFragment.EmergencyFragmentListener {

	protected BGUser user = null;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.emergency_main_layout);

		user = DataModel.get(this).getCurrentUser();

		goToMain();
	}


	private void goToCompass() {		
		FragmentManager fManager = getSupportFragmentManager();
		Fragment fragment = CompassFragment.newInstance(null);
		replaceFragments(fManager, fragment, true);
	}

	private void goToEmergencyLight() {		
		FragmentManager fManager = getSupportFragmentManager();
		Fragment fragment = EmergencyLightFragment.newInstance(null);
		replaceFragments(fManager, fragment, true);
	}
	
	private void callEmergency() {
		
		// Country id 61 gets 911 and every other id gets 112. ACTION_DIAL only fills in the
		// dialer, so the user still starts the call.
		if (user.getPaisId().intValue() == 61) { // 61 es el id de estados unidos
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:911"));	
			startActivity(i);	
		} else {
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112"));	
			startActivity(i);
		}		
	}

	private void goToMain() {		
		FragmentManager fManager = getSupportFragmentManager();
		EmergencyFragment fragment = (EmergencyFragment) EmergencyFragment.newInstance(null);
		// The listener lives in a plain field of the fragment, so it is set here on each new
		// instance.
		fragment.setListener(this);
		replaceFragments(fManager, fragment, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			Fragment dt = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

			// No transaction here uses the back stack, so this check is what makes back return to
			// the main fragment; super is skipped in that case, so the event does not reach the
			// default back handling.
			if (!(dt instanceof EmergencyFragment)) {
				goToMain();		
				return false;
			} 
		} 
		return super.onKeyDown(keyCode, event);
	}

	private static void replaceFragments(FragmentManager fm, Fragment replacing, boolean toLeft) {
		replaceFragments(fm, replacing, toLeft, false, null);
	}

	/**
	 * toLeft picks one of two mirrored enter/exit animation sets. Every caller in this class
	 * passes toLeft true and no back stack, so each switch simply replaces the container content.
	 */
	private static void replaceFragments(FragmentManager fm, Fragment replacing, boolean toLeft, boolean addToBack, String backTag) {
		FragmentTransaction ft = fm.beginTransaction();
		if (toLeft) {
			ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		}
		if (addToBack) {
			ft.addToBackStack(backTag);
		}

		ft.replace(R.id.fragment_container, replacing);
		ft.commit();
	}

	@Override
	public void onClickCompass() {
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_sos_brujula));
		goToCompass();

	}

	@Override
	public void onClickLight() {
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_sos_luz));
		goToEmergencyLight();
	}

	@Override
	public void onClickCall() {
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_sos_llamada));
		callEmergency();
	}

}
