/*
 * Base activity that gives its subclasses a shared options menu for login, register, settings and
 * logout, and a logout that reaches every open screen. Each instance registers a KillReceiver for
 * the "kill_all_humans" broadcast in onCreate and unregisters it in onDestroy, so those two calls
 * must stay paired. Choosing logout only sends that broadcast. Each registered receiver then shows
 * a yes/no dialog, and its positive button clears the DataModel session, closes the activity,
 * opens BikeAndGoActivity and ends any Facebook session. Menu visibility is recomputed from
 * DataModel's login state each time the menu is prepared.
 */
package es.callarix.bikeandgo.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.BiStateDialogFragment;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.LoginActivity;
import es.callarix.bikeandgo.home.RegisterActivity;
import es.callarix.bikeandgo.home.SettingsActivity;

public class ContextualFragmentActivity extends FragmentActivity {

    /**
     * Shared request code for both LoginActivity and RegisterActivity, so a result carrying 1001
     * may come from either screen.
     */
    public static final int REQUEST_LOGIN = 1001;
    /**
     * One receiver per activity instance. It is an inner class so it can reach this activity's
     * strings, fragment manager and finish().
     */
    private final KillReceiver mKillReceiver = new KillReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register a receiver to call the finish() method.
        registerReceiver(mKillReceiver, new IntentFilter("kill_all_humans"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered, so any early return
        // added to onCreate must still register first.
        unregisterReceiver(mKillReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the items follow the current login state.
        // When logged in, login and register are hidden and logout is shown; when logged out it is
        // the reverse. Settings is always visible and edit is always hidden in this base class.
        if (DataModel.get(this).isLoggedIn()) {
            menu.findItem(R.id.menu_login).setVisible(false);
            menu.findItem(R.id.menu_register).setVisible(false);
            menu.findItem(R.id.menu_config).setVisible(true);
            menu.findItem(R.id.menu_logout).setVisible(true);
            menu.findItem(R.id.menu_edit).setVisible(false);
        } else {
            menu.findItem(R.id.menu_login).setVisible(true);
            menu.findItem(R.id.menu_register).setVisible(true);
            menu.findItem(R.id.menu_config).setVisible(true);
            menu.findItem(R.id.menu_logout).setVisible(false);
            menu.findItem(R.id.menu_edit).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_login:
                Intent login = new Intent(this, LoginActivity.class);
                // Sends a "flags" extra of false; its meaning is decided by LoginActivity.
                login.putExtra("flags", false);
                startActivityForResult(login, REQUEST_LOGIN);
                break;
            case R.id.menu_register:
                Intent register = new Intent(this, RegisterActivity.class);
                startActivityForResult(register, REQUEST_LOGIN);
                break;
            case R.id.menu_config:
                Intent config = new Intent(this, SettingsActivity.class);
                // REORDER_TO_FRONT brings an existing SettingsActivity forward instead of stacking
                // a second copy.
                config.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(config);
                // Records the settings visit in the analytics tracker after the screen is
                // launched.
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_ajustes));

                break;
            case R.id.menu_logout:
                // Logout is not done here. Broadcasting lets every registered instance, including
                // this one, react through its own KillReceiver.
                Intent intent = new Intent("kill_all_humans");
                sendBroadcast(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers the logout broadcast by asking the user to confirm through BiStateDialogFragment.
     * The session is only cleared later, in exitInterface, when the user confirms.
     */
    private final class KillReceiver extends BroadcastReceiver {
        private BiStateDialogFragment.BiStateDialogInterface exitInterface = new BiStateDialogFragment.BiStateDialogInterface() {

            @Override
            public void onDialgoButtonClick(int buttonTag) {
                switch (buttonTag) {
                    // Only the positive button triggers the logout. Any other tag, or a cancel, leaves the
                    // session unchanged.
                    case DialogInterface.BUTTON_POSITIVE:
                        DataModel.get(ContextualFragmentActivity.this).logout(
                                ContextualFragmentActivity.this);
                        Toast.makeText(ContextualFragmentActivity.this, R.string.text_logged_out,
                                Toast.LENGTH_SHORT).show();

                        // finish() only marks this screen to close, so startActivity still works
                        // afterwards. This order keeps the old screen from staying beneath
                        // BikeAndGoActivity.
                        finish();
                        Intent intent = new Intent(ContextualFragmentActivity.this, BikeAndGoActivity.class);
                        // Clearing the task also closes the screens stopped behind this one, whose
                        // own dialog could not be shown after they saved their state.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        // Facebook's LoginManager is called only when the SDK holds a current
                        // token, so users who did not log in through Facebook skip it.
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        if(accessToken != null) {
                            LoginManager manager = LoginManager.getInstance();
                            manager.logOut();
                        }
                        break;

                    default:
                        break;

                }
            }

            @Override
            public void onDialgoCancel() {
            }

            protected void showFbErrorToast() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ContextualFragmentActivity.this,
                                "Error configurando Facebook. Por favor, aseg\ufffdrese de que dispone de conexi\ufffdn a internet",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Builds the dialog from this activity's strings and shows it through the support
                // fragment manager. Any exception, such as the IllegalStateException a fragment
                // transaction throws after onSaveInstanceState, is only printed; such a screen
                // closes with the task when another one's dialog logs out.
                BiStateDialogFragment newFragment = BiStateDialogFragment.newInstance(
                        ContextualFragmentActivity.this.getString(R.string.warningDialogTitle),
                        ContextualFragmentActivity.this.getString(R.string.quit),
                        ContextualFragmentActivity.this.getString(R.string.text_yes),
                        ContextualFragmentActivity.this.getString(R.string.text_no));
                newFragment.setDialogListener(exitInterface);
                newFragment.show(getSupportFragmentManager(), "Disconnect_dialog_tag");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
