package es.callarix.bikeandgo.rankings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;

/**
 * Activity for displaying ranking selection
 */
public class RankingSeleccionActivity extends ContextualFragmentActivity {

	/**
	 * Hosts RankingSeleccionFragment and forwards the intent extras to it unchanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Added only on a first start; a recreated activity keeps the fragment restored from saved
		// state.
		Fragment fragment = RankingSeleccionFragment.newInstance(getIntent().getExtras());
		if (savedInstanceState == null)
			fragmentTransaction.add(R.id.fragment_container, fragment);

		fragmentTransaction.commit();
	}

}
