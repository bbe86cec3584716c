/*
 * Hosts one RoutesListFragment in fragment_container and gives it the launching intent's extras as
 * arguments. Those extras carry the route filter, user and flags that RoutesFragment.onClick puts
 * in its bundle.
 */
package es.callarix.bikeandgo.routes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;

public class RoutesListActivity extends ContextualFragmentActivity
{
	@Override
    protected void onCreate(Bundle arg0)
    {
		super.onCreate(arg0);
		setContentView(R.layout.fragment_container);
		FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = RoutesListFragment.newInstance(getIntent().getExtras());
        if (arg0 == null)
            fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }
}
