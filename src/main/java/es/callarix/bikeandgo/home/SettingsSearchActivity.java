package es.callarix.bikeandgo.home;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.BiStateDialogFragment;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.loader.ContactsLoader;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.share.ShareUtils;
import es.callarix.bikeandgo.share.TwitterDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity que contiene los botones para la búsqueda de amigos por distintos conceptos
 */
public class SettingsSearchActivity extends ContextualFragmentActivity implements View.OnClickListener,LoaderManager.LoaderCallbacks<ArrayList<String>>, TwitterDialogFragment.TwitterDialogInterface {

    /**
     * Set just before each restartLoader call; onLoadFinished switches on it to pick the extra
     * key, so it must match the type put in the loader bundle.
     */
    protected DataModel.IdType mCurrent;                //Tipo de IDs que se solicitan al Loader
    protected CallbackManager mCallbackManager;         //Manager de callback's de Facebook
    protected ProgressDialog mProgressDialog;           //Dialogo que saldrá mientras carga algo

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_socialnetworks);

        mCallbackManager = CallbackManager.Factory.create();

        //Establecemos el listener para los botones
        findViewById(R.id.settings_search_nickname).setOnClickListener(this);
        findViewById(R.id.settings_search_twitter).setOnClickListener(this);
        findViewById(R.id.settings_search_facebook).setOnClickListener(this);
        findViewById(R.id.settings_search_agenda).setOnClickListener(this);
        findViewById(R.id.settings_recommend).setOnClickListener(this);

        //Instanciamos el Loader de los contactos
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Every branch opens the progress dialog first, so each path must dismiss it: directly, in a
     * loader or Graph callback, or in a login callback.
     */
    @Override
    public void onClick(View v) {
        //Llamamos al dialog de carga
        mProgressDialog = ProgressDialog.show(this, "", this.getString(R.string.contacts_loading), true);
        mProgressDialog.setCancelable(true);
        // Cancelling the dialog destroys loader 0, so a pending contacts load does not open the
        // search screen after the user backed out.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getSupportLoaderManager().destroyLoader(0);
            }
        });
        //Bundle para pasar los parámetros al Loader
        Bundle b = new Bundle();

        switch (v.getId()){
            case R.id.settings_search_nickname:
                FlurryHelper.get().FlurryTrack(this.getString(R.string.flurry_mi_perfil_buscar_amigos_nombre));
                Intent i = new Intent(this, SearchFriendsActivity.class);
                startActivity(i);
                mProgressDialog.dismiss();
                break;
            case R.id.settings_search_twitter:
                FlurryHelper.get().FlurryTrack(this.getString(R.string.flurry_mi_perfil_buscar_amigos_twitter));

                if (ShareUtils.isTwitterAuthorized(this)){
                    //Tenemos un usuario válido para Twitter, continuamos con la búsqueda
                    mCurrent = DataModel.IdType.twitter;
                    b.putSerializable("params_userid",mCurrent);
                    //Usamos el ContactsLoader
                    getSupportLoaderManager().restartLoader(0, b, this);
                }else{
                    //No se tiene ningún usuario válido de Twitter, hay que logarse primero
                    mProgressDialog.dismiss();
                    ShareUtils.showTwitterAuthDialog(this.getSupportFragmentManager(), this);
                }
                break;
            case R.id.settings_search_agenda:
                FlurryHelper.get().FlurryTrack(this.getString(R.string.flurry_mi_perfil_buscar_amigos_agenda));
                //Usamos un dialog al usuario para advertirle que se van a utilizar datos del teléfono
                BiStateDialogFragment newFragment = BiStateDialogFragment.newInstance(
                        getString(R.string.text_contacts_title), getString(R.string.text_contacts_body),
                        getString(R.string.text_accept), getString(R.string.text_cancel));
                // The progress dialog stays open behind this dialog; the listener dismisses it on
                // the negative button or on a loader error.
                newFragment.setDialogListener(getAgendaContactsInterface);
                newFragment.show(this.getSupportFragmentManager(), "Get_agenda_contacts_dialog_tag");
                break;
            case R.id.settings_search_facebook:
                FlurryHelper.get().FlurryTrack(this.getString(R.string.flurry_mi_perfil_buscar_amigos_facebook));
                //Si tenemos un usuario válido logado en FB con permiso para leer amigos, leemos los IDs de los amigos,
                // si no entonces hay que realizar la autenticación, y pedir los permisos de lectura
                Bundle parameters = new Bundle();

                // Only the id field is requested, since the search screen receives just the list
                // of friend IDs.
                parameters.putString("fields", "id");
                final GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
                        "/me/friends",
                        new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                                ArrayList<String> listaAmigos = new ArrayList<String>();

                                try {
                                    // A missing or malformed "data" array is caught below, and the
                                    // search screen still opens with whatever IDs were read,
                                    // possibly none.
                                    JSONArray responseArray = response.getJSONObject().getJSONArray("data");
                                    for (int i = 0; i < responseArray.length(); i++) {
                                        listaAmigos.add(((JSONObject) responseArray.get(i)).getString("id"));
                                    }
                                } catch (Exception e){
                                    Log.e("LOAD_FACEBOOK_FRIENDS", "Error al cargar la lista de amigos, se devolverá vacía.");
                                }
                                //Se cierra el dialog de Loading y se solicita la pantalla de search de amigos con los IDs como parámetros
                                Intent i = new Intent(SettingsSearchActivity.this, SearchFriendsActivity.class);
                                i.putExtra("user_fb_id", listaAmigos);
                                mProgressDialog.dismiss();
                                startActivity(i);
                            }
                        });

                graphRequest.setParameters(parameters);

                AccessToken token = AccessToken.getCurrentAccessToken();
                // The request runs directly only when the current token already has user_friends;
                // otherwise login is started to ask for that permission.
                if (token!=null && token.getPermissions().contains("user_friends")) {
                    graphRequest.executeAsync();
                }else {
                    LoginManager manager = LoginManager.getInstance();

                    //Necesitamos la callback para obtener el resultado del dialog de login, contemplamos si se acepta o no
                    ArrayList<String> permissions = new ArrayList<>();
                    permissions.add("user_friends");

                    // The callback is registered on every click without a token, and results only
                    // arrive through onActivityResult feeding mCallbackManager.
                    manager.registerCallback(mCallbackManager,new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken token = AccessToken.getCurrentAccessToken();

                            // If login succeeds but user_friends was refused, nothing runs and the
                            // progress dialog stays open until the user cancels it.
                            if (token.getPermissions().contains("user_friends")) {
                                // The request was built with the old, possibly null token, so it
                                // is given the new token before running.
                                graphRequest.setAccessToken(AccessToken.getCurrentAccessToken());
                                graphRequest.executeAsync();
                            }
                        }

                        @Override
                        public void onCancel() {
                            mProgressDialog.dismiss();
                        }

                        @Override
                        public void onError(FacebookException error) {
                            mProgressDialog.dismiss();
                        }
                    });
                    manager.logInWithReadPermissions(this, permissions);
                }
                break;
            case R.id.settings_recommend:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.text_recommend_body));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_recommend_subj));
                shareIntent.setType("text/plain");
                mProgressDialog.dismiss();
                startActivity(shareIntent);
                break;
        }
    }

    //BEGIN loader implementation
    /////////////////////////////
    @Override
    public Loader<ArrayList<String>> onCreateLoader(int id, Bundle params) {
        //Usamos un bundle para pasar el tipo de los IDs a devolver, usaremos un ContactsLoader
        return new ContactsLoader(SettingsSearchActivity.this, params);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<String>> loader, ArrayList<String> data) {
        // A screen recreated after a search has asked for nothing: the kept loader's old result
        // is dropped rather than opening the search screen again.
        if (mCurrent == null) return;
        Intent i = new Intent(this, SearchFriendsActivity.class);
        // Any other IdType adds no extra, and the search screen opens without IDs.
        switch (mCurrent){
        case twitter:
            i.putExtra("user_tw_id",data);
            break;
        case facebook:
            i.putExtra("user_fb_id",data);
            break;
        case email:
            i.putExtra("user_email",data);
            break;
        }
        //Se cierra el dialog que informa de la carga y se lanza la actividad con los IDs obtenidos
        mProgressDialog.dismiss();
        startActivity(i);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<String>> loader) {
        // NO-OP
    }
    /////////////////////////////
    //END loader implementation

    //BEGIN user logged on Twitter implementation
    //////////////////////////////////////////////
    @Override
    public void onLoggingSuccess() {
        // NO-OP
    }

    @Override
    public void onLoggingCanceled() {
        // NO-OP
    }
    /////////////////////////////////////////////
    //END user logged on Twitter implementation

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Needed for the Facebook login result to reach the FacebookCallback registered in
        // onClick.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private BiStateDialogFragment.BiStateDialogInterface getAgendaContactsInterface = new BiStateDialogFragment.BiStateDialogInterface() {
        @Override
        public void onDialgoCancel() {
            //No se hace nada
        }

        @Override
        public void onDialgoButtonClick(int buttonTag) {
            switch (buttonTag) {
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        mCurrent = DataModel.IdType.email;
                        Bundle b = new Bundle();
                        b.putSerializable("params_userid", mCurrent);

                        // Restarting rather than initialising loader 0 makes it reload with the
                        // email type even if a Twitter load ran before.
                        getSupportLoaderManager().restartLoader(0, b, SettingsSearchActivity.this);
                    } catch (Exception e) {
                        Log.e("SettingsSearchActivity","onClick: Error getting agenda contacts");
                        mProgressDialog.dismiss();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    mProgressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
}
