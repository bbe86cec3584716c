/*
 * Hosts a JoinFragment built from this activity's intent extras and closes as soon as any result
 * comes back, passing the result code on to its own caller.
 */
package es.callarix.bikeandgo.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;

public class JoinActivity extends ContextualFragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.empty_framelayout);
		// After recreation the fragment manager restores the fragment, so it is added only on
		// first creation to avoid a second copy.
		if (savedInstance == null) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.empty_frame, JoinFragment.newInstance(getIntent().getExtras()));
			trans.commit();
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		// The request code is not checked, so any returning activity ends this screen.
		setResult(resultCode);
		finish();
	}
}
