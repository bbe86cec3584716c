package es.callarix.bikeandgo.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;

public class ProfileActivity extends ContextualFragmentActivity{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        
        // Create a new FragmentTransaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Create a new Fragment from the Intent's extras
        Fragment fragment = ProfileFragment.newInstance(getIntent().getExtras());
        
        // Add the fragment to 'fragment_container', on a first start only; a recreated screen
        // gets its fragment back from the fragment manager
        if (savedInstanceState == null)
            fragmentTransaction.add(R.id.fragment_container, fragment);

        // Commit the transaction
        fragmentTransaction.commit();
	}
}
