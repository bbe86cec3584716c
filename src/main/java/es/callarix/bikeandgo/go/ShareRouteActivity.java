/*
 * Final step after a route is stopped: the user picks whether to share on Facebook and Twitter,
 * and the route is then queued for upload. onCreate takes the route from RouteSingleton and the
 * activity and route type from the intent extras, and closes at once if either source is missing.
 * The two checkboxes start a login flow when their network is not yet authorized. The save button
 * goes through prepararSubirRuta, which either opens FacebookCompartir for a comment and resumes
 * in onActivityResult, or calls subirRuta directly. subirRuta builds the upload job that matches
 * the route type, hands it to UploadPool and closes with RESULT_OK.
 */
package es.callarix.bikeandgo.go;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.ActivityFile;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.routes.FacebookCompartir;
import es.callarix.bikeandgo.share.ShareUtils;
import es.callarix.bikeandgo.share.TwitterDialogFragment;
import es.callarix.bikeandgo.utils.UploadPool;
import es.callarix.bikeandgo.utils.UploadRouteActivityJob;
import es.callarix.bikeandgo.utils.UploadRouteJob;

import java.util.ArrayList;

public class ShareRouteActivity extends ContextualFragmentActivity implements
        TwitterDialogFragment.TwitterDialogInterface {

    // Related with DataModel
    // ....................................................................
    private BGRoute route;
    /**
     * Read from the "actividad" extra; subirRuta stamps the route id on it before building either
     * upload job.
     */
    private BGRouteActivity activity;
    boolean nuevo = false;

    // Related with sharing behaviours
    // ....................................................................
    protected String comentarioFacebook;

    // Facebook
    protected CheckBox facebook;
    /**
     * Starts as true whenever a token string is saved under "facebook", and is set again after a
     * successful login; the checkbox listener itself decides by the current AccessToken, not by
     * this flag.
     */
    protected boolean loggedFacebook = false;
    /**
     * Must exist before any login starts, because onActivityResult forwards every result to it so
     * the LoginManager callback can fire.
     */
    protected CallbackManager mCallbackManager;

    // Twitter
    protected CheckBox twitter;
    /**
     * When false, ticking the Twitter box opens the auth dialog; the dialog callbacks keep it in
     * step.
     */
    protected boolean loggedTwitter = false;

    // Other components
    protected SharedPreferences sharedPreferences;

    // layout components
    private Button boton_aceptar;

    /**
     * Either "new" or "trained" selects the upload job; with any other value subirRuta records the
     * analytics event, but queues nothing and the screen stays open.
     */
    private String tipo_ruta;

    // ---------------------------------------------------------------------------------------------
    // Activity's Lifecycle
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        FlurryHelper.get()
                .FlurryTrack(
                        getString(R.string.flurry_go_nueva_ruta_stop_guardar_compartir));
        setContentView(R.layout.running_share);
        mCallbackManager = CallbackManager.Factory.create();

        // Guards against a missing intent as well as missing extras, so the next check covers
        // both.
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        route = RouteSingleton.getInstance().getCurrentRoute();

        // Returning here skips all UI setup, so no listener is attached on a screen that is
        // already finishing.
        if (extras == null || route == null) {
            finish();
            return;
        }

        sharedPreferences = getSharedPreferences("MisPreferencias",
                Context.MODE_PRIVATE);
        // Only the presence of a saved token counts; its value is not checked here.
        loggedFacebook = sharedPreferences.getString("facebook", null) != null;
        loggedTwitter = ShareUtils.isTwitterAuthorized(this);

        tipo_ruta = extras.getString("ruta_tipo");
        activity = (BGRouteActivity) extras.get("actividad");
        // ----------------------------------------------------------------------------------
        // UI

        // twitter
        twitter = (CheckBox) findViewById(R.id.check_twitter);
        twitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only ticking needs handling. The box stays ticked while the auth dialog is open,
                // and onLoggingCanceled clears it if the user backs out.
                if (twitter.isChecked()) {
                    if (!loggedTwitter)
                        ShareUtils.showTwitterAuthDialog(
                                getSupportFragmentManager(), ShareRouteActivity.this); // show auth dialog
                }
            }
        });

        // facebook
        facebook = (CheckBox) findViewById(R.id.check_facebook);
        facebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (facebook.isChecked()) {
                    // Unticks first, so the box ends up checked only if a publishing token already
                    // exists or the login callback succeeds.
                    facebook.setChecked(false);
                    AccessToken at = AccessToken.getCurrentAccessToken();
                    // Both a current token and the publish_actions permission are needed. For
                    // example, a token with only read permissions still goes through the login
                    // below.
                    if (at != null
                            && at.getPermissions().contains("publish_actions")) {
                        facebook.setChecked(true);
                    } else {
                        LoginManager loginManager = LoginManager.getInstance();
                        ArrayList<String> lista = new ArrayList<String>();
                        lista.add("publish_actions");

                        // A new callback is registered on every click that reaches here; its
                        // result is delivered through mCallbackManager from onActivityResult.
                        loginManager.registerCallback(mCallbackManager,
                                new FacebookCallback<LoginResult>() {
                                    @Override
                                    public void onSuccess(
                                            LoginResult loginResult) {
                                        facebook.setChecked(true);
                                        loggedFacebook = true;

                                        // The token saved here is what onCreate later tests to set
                                        // loggedFacebook.
                                        SharedPreferences.Editor ed = sharedPreferences
                                                .edit();

                                        // Creo que prefiero guardar siempre
                                        // el
                                        // access-token que tengamos en cada
                                        // momento
                                        ed.putString(
                                                "facebook",
                                                AccessToken
                                                        .getCurrentAccessToken()
                                                        .getToken());
                                        // commit writes synchronously, so the token is stored
                                        // before the callback returns.
                                        ed.commit();
                                    }

                                    @Override
                                    public void onCancel() {
                                        // On cancel, and on the error below, the box stays
                                        // unticked because it was cleared before login began.
                                        facebook.setChecked(false);
                                    }

                                    @Override
                                    public void onError(
                                            FacebookException exception) {
                                        facebook.setChecked(false);
                                    }
                                });
                        loginManager.logInWithPublishPermissions(
                                ShareRouteActivity.this, lista);
                    }
                }
            }
        });

        // Buttons
        // ----------------
        this.boton_aceptar = (Button) this.findViewById(R.id.boton_guardar);
        this.boton_aceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                prepararSubirRuta();

            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Upload
    // ---------------------------------------------------------------------------------------------
    public void prepararSubirRuta() {
        // With Facebook chosen, the upload is postponed until the comment screen returns under
        // request code 1234.
        if (facebook.isChecked()) {
            Intent intent = new Intent(this, FacebookCompartir.class);
            startActivityForResult(intent, 1234);
        } else {
            subirRuta();
        }
    }

    // metodo para subir la ruta, en el caso en que tengamos que escribir un
    // comentario
    // en facebook, lo primero es acceder a la vista para que compongas el tuit
    // y despues
    // se llama a este metodo para que termine de subir la ruta correctamente.
    public void subirRuta() {
        UploadPool pool = UploadPool.get(this);
        DataModel dm = DataModel.get(this);

        // Links the activity to its route before either file object copies it.
        activity.setRuta_id(route.getId());

        // Exactly one analytics event is sent per call, and the case with both networks is tested
        // first.
        if (this.twitter.isChecked() && this.facebook.isChecked()) {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_stop_guardar_compartir_finalizar_twitter_facebook));
        } else if (this.twitter.isChecked()) {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_stop_guardar_compartir_finalizar_twitter));
        } else if (this.facebook.isChecked()) {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_stop_guardar_compartir_finalizar_facebook));
        } else {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_stop_guardar_compartir_finalizar));
        }
        if (tipo_ruta.equals("new")) {
            Log.d("goose", "Uploading data");

            // For new routes, the share flags and the comment ride on the RouteFile.
            RouteFile rf = new RouteFile(route, activity);
            rf.setFacebookShare(facebook.isChecked());
            rf.setTwitterShare(twitter.isChecked());
            UploadRouteJob uj = new UploadRouteJob(this, dm, rf);
            // Set after the job is built but before it runs; it stays null when the Facebook step
            // was skipped.
            if (comentarioFacebook != null) rf.setFacebookComment(comentarioFacebook);
            pool.executeJob(uj);
            // RESULT_OK tells the caller the upload was queued, not that it finished.
            setResult(RESULT_OK);
            finish();
        } else if (tipo_ruta.equals("trained")) {
            // For trained routes, the share flags and the comment go on the ActivityFile, while
            // the RouteFile is built without them.
            ActivityFile af = new ActivityFile(activity);
            af.setFacebookShare(facebook.isChecked());
            af.setTwitterShare(twitter.isChecked());
            RouteFile rf = new RouteFile(route, activity);
            if (comentarioFacebook != null) af.setFacebookComment(comentarioFacebook);
            UploadRouteActivityJob uraj = new UploadRouteActivityJob(this, dm, af, rf);
            pool.executeJob(uraj);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Called by the Twitter auth dialog; it leaves the box ticked and skips the dialog on later
     * clicks.
     */
    @Override
    public void onLoggingSuccess() {
        loggedTwitter = true;
        twitter.setChecked(true);
    }

    @Override
    public void onLoggingCanceled() {
        loggedTwitter = false;
        twitter.setChecked(false);
    }

    // -------------------------------------------------------------------------------------
    // Handle ActivityResult
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every request code, so Facebook login results reach the callback
        // registered in the checkbox listener.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1234:
                // If the comment screen is cancelled, nothing is uploaded and the activity stays
                // open, so the user can press save again.
                if (resultCode == RESULT_OK) {

                    // The comment is stored in the field before subirRuta reads it when building
                    // the file.
                    comentarioFacebook = data.getExtras().getString("FacebookComment");
                    subirRuta();
                }
                break;

            default:
                break;
        }
    }
}
