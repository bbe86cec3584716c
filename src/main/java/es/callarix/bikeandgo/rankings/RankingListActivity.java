/*
 * Hosts a RankingFragment in the fragment_container layout, passing the activity's intent extras
 * on as the fragment's arguments.
 */
package es.callarix.bikeandgo.rankings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;

public class RankingListActivity extends ContextualFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		Fragment fragment = RankingFragment.newInstance(getIntent().getExtras());
		// On recreation the fragment manager restores the earlier fragment, so the new instance is
		// discarded. The empty transaction is still committed.
		if (savedInstanceState == null)
			fragmentTransaction.add(R.id.fragment_container, fragment);

		fragmentTransaction.commit();
	}

}
