/*
 * Shows a user's profile screen for a user either passed in the arguments or fetched by id through
 * the users loader on id 0, whose result goes to refreshUser. refreshUser picks the action buttons
 * for one of three cases for another user (friend, request already sent, neither) or for the own
 * profile, and fills in the avatar and statistics. Loaders 10 and 20 send or remove a friendship
 * when their buttons are clicked, and redraw the screen on success. onActivityResult chains a QR
 * scan into a route upload, and onResume and onPause pair a "refresh" broadcast receiver for the
 * own profile and may prompt the user to complete their profile data.
 */
package es.callarix.bikeandgo.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.loader.UsersLoader;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.loader.FriendshipRequestLoader;
import es.callarix.bikeandgo.home.loader.RemoveFriendshipLoader;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGFriendShip;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterRoute;
import es.callarix.bikeandgo.perico.PericoUploadRouteActivity;
import es.callarix.bikeandgo.rankings.RankingSeleccionActivity;
import es.callarix.bikeandgo.routes.RoutesListActivity;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.imageloader.PhotosRenderer;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * The fragment itself is the callback for the users loader on id 0. The two friendship loaders use
 * separate callback fields, so their Boolean results never reach the onLoadFinished defined here.
 */
public class ProfileFragment extends ITabbedFragment implements LoaderManager.LoaderCallbacks<BGUser[]>{

    public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.HOME;

    /**
     * Request code for the profile editor, used by the edit button and by the completion dialog. A
     * result carrying a user under "param_user" is redrawn in onActivityResult.
     */
    public static final int EDIT_PROFILE = 0;

    /**
     * Shared formatter for distance and speed: at most one decimal, no grouping, default locale.
     * So 12340 metres divided by 1000 shows as 12.3 (or 12,3), and 1234000 metres shows as 1234
     * with no separator.
     */
    private static final NumberFormat df = NumberFormat.getInstance();
    static {
        df.setMaximumFractionDigits(1);
        df.setGroupingUsed(false);
    }

    @Override
    public BikeAndGoActivity.MainSections getSection() {
        return SECTION;
    }

    /**
     * Arguments must hold either a BGUser under "param_user" or a long under "params_userid".
     * onCreateView reads one of the two, and unboxing the missing id throws when neither is
     * present.
     */
    public static Fragment newInstance(Bundle params) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(params);
        return fragment;
    }


    protected SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    protected TextView otherButtons;
    protected TextView boton_amigos;
    protected TextView boton_rutas;
    protected TextView boton_favoritas;
    protected TextView qrscanButton;
    protected TextView editaddButton;
    protected TextView rankingButton;
    protected View v;
    protected DataModel dm;

    protected View loading;


    /** Indica si es el perfil del usuario logado. */
    protected boolean mUserSelf;

    /** Usuario mostrado en este fragment. */
    protected BGUser mShownUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.actividad_profile, container, false);



        dm = DataModel.get(getActivity());

        loading = v.findViewById(R.id.loading);
        editaddButton = (TextView)v.findViewById(R.id.editar);
        rankingButton = (TextView)v.findViewById(R.id.verranking);
        qrscanButton = (TextView)v.findViewById(R.id.qrscan);

        // With a user in the arguments, the screen is drawn at once from that copy. mUserSelf is
        // set only here, so a profile opened by id alone is never treated as the own one.
        if (getArguments().containsKey("param_user")) {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_identificado));
            // es un usuario que viene como parametro

            loading.setVisibility(View.GONE);

            BGUser user = (BGUser) getArguments().get("param_user");

            mUserSelf = user.equals(dm.getCurrentUser());
            if (mUserSelf) {
                ((TextView)v.findViewById(R.id.titulo)).setText(R.string.text_mi_perfil);
            }

            Bundle b = new Bundle();
            b.putString("param_nickname", user.getUsername());
            b.putLong("params_userid", user.getId());
            // Fetches a fresher copy of the same user; onLoadFinished later redraws over the data
            // shown by the refreshUser call below.
            getLoaderManager().initLoader(0, b, this);

            refreshUser(user);
        } else {
            // recuperar usuario
            loading.setVisibility(View.VISIBLE);

            // Only the id is known here, so the nickname is empty and the screen stays behind the
            // loading view until onLoadFinished delivers the user.
            Bundle b = new Bundle();
            b.putString("param_nickname", "");
            b.putLong("params_userid", (Long)getArguments().get("params_userid"));
            getLoaderManager().initLoader(0, b, this);
        }
        // Registering both friendship loader ids on each view creation reconnects their callbacks
        // to loaders that outlive a recreation; if none exists yet, one is created with null
        // arguments. The click handlers later restart them with the target user's id.
        getLoaderManager().initLoader(SEND_FRIENDSHIP_REQUEST_LOADER, null, mSendFriendRequestLoaderCallback);
        getLoaderManager().initLoader(REMOVE_FRIENDSHIP_LOADER, null, mRemoveFriendshipLoaderCallback);
        return v;
    }

    /**
     * Redraws the whole screen for the given user and stores it as mShownUser, which the click
     * listeners, the friendship callbacks and onResume read later. It is called again after loader
     * results, editor results and refresh broadcasts.
     */
    public void refreshUser(BGUser user) {
        try {
            LinearLayout boton_amigos = (LinearLayout) v.findViewById(R.id.amigos_layout);
            LinearLayout boton_rutas = (LinearLayout) v.findViewById(R.id.rutas_realizadas_layout);
            LinearLayout boton_favoritas = (LinearLayout) v.findViewById(R.id.rutas_me_gustan_layout);
            mShownUser = user;
            // For another user exactly one action view is visible. otherButtons remembers the
            // current one, so each case hides it first before switching, for example from
            // add-friend to request-sent.
            if (! mUserSelf) {
                // Friends get the remove action and access to their friends, done routes and liked
                // routes, while the own-profile buttons are hidden.
                if (user.isFriend()) {
                    if (otherButtons != null)  otherButtons.setVisibility(View.GONE);
                    otherButtons = (TextView)v.findViewById(R.id.eliminar_amigo);
                    otherButtons.setOnClickListener(removeFriend);
                    otherButtons.setVisibility(View.VISIBLE);
                    editaddButton.setVisibility(View.GONE);
                    rankingButton.setVisibility(View.GONE);
                    qrscanButton.setVisibility(View.GONE);

                    boton_amigos.setOnClickListener(friendsListener);
                    boton_rutas.setOnClickListener(routesListener);
                    boton_favoritas.setOnClickListener(favouritesListener);

                    boton_amigos.setEnabled(true);
                    boton_rutas.setEnabled(true);
                    boton_favoritas.setEnabled(true);


                } else if (isFriendshipSent(user)) {
                    // A pending request shows a disabled label and locks the three stat blocks
                    // until the friendship exists.
                    if (otherButtons != null)  otherButtons.setVisibility(View.GONE);
                    otherButtons = (TextView)v.findViewById(R.id.solicitud_enviada);
                    otherButtons.setEnabled(false);
                    otherButtons.setVisibility(View.VISIBLE);
                    editaddButton.setVisibility(View.GONE);
                    rankingButton.setVisibility(View.GONE);
                    qrscanButton.setVisibility(View.GONE);

                    boton_amigos.setEnabled(false);
                    boton_rutas.setEnabled(false);
                    boton_favoritas.setEnabled(false);
                } else {
                    // Neither a friend nor pending: offers the add action, with the stat blocks
                    // disabled so the user's lists cannot be opened.
                    if (otherButtons != null)  otherButtons.setVisibility(View.GONE);
                    otherButtons = (TextView)v.findViewById(R.id.add_amigo);
                    otherButtons.setOnClickListener(addFriend);
                    otherButtons.setVisibility(View.VISIBLE);
                    editaddButton.setVisibility(View.GONE);
                    rankingButton.setVisibility(View.GONE);
                    qrscanButton.setVisibility(View.GONE);
                    boton_amigos.setEnabled(false);
                    boton_rutas.setEnabled(false);
                    boton_favoritas.setEnabled(false);
                }
            } else {
                // Own profile: edit, rankings and QR scan get their listeners, and the stat blocks
                // open the same lists as for a friend.
                editaddButton.findViewById(R.id.editar);
                editaddButton.setOnClickListener(editProfile);

                rankingButton.findViewById(R.id.verranking);
                rankingButton.setOnClickListener(verRankings);

                qrscanButton.findViewById(R.id.qrscan);
                qrscanButton.setOnClickListener(qrscan);

                boton_amigos.setOnClickListener(friendsListener);
                boton_rutas.setOnClickListener(routesListener);
                boton_favoritas.setOnClickListener(favouritesListener);
            }

            ImageView photo = (ImageView)v.findViewById(R.id.foto);
            // The avatar is requested from the server only when the avatar, its profile picture
            // and that picture's URL are all present, rendered at 100 by 100 without fade.
            // Otherwise any render task on the view is discarded and the default picture is set.
            if (user.getAvatar() != null && user.getAvatar().getPerfil() != null && user.getAvatar().getPerfil().getUrl() != null) {
                String url = DataModel.get(getActivity()).getServerFileUrl(user.getAvatar().getPerfil().getUrl());
                PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url, 100, 100);
                params.setFade(false);
                PhotosRenderer.get(getActivity()).renderView(photo, params);
            } else {
                PhotosRenderer.get(getActivity()).discardTask(photo);
                photo.setImageDrawable(getResources().getDrawable(R.drawable.user_foto_mediano));
            }

            // Estadisticas del usuario, con 0 si faltan
            int        nRutas = (user.getRutas_count() != null)? user.getRutas_count() : 0;
            int        nFav = (user.getFavoritas_count() != null)? user.getFavoritas_count() : 0;
            int        nFriend = (user.getFriends_count() != null)? user.getFriends_count() : 0;

            float nKm = (user.getM_recorridos() != null)? user.getM_recorridos() : 0;
            // Missing distance or speed count as 0. Distance is divided by 1000 and speed
            // multiplied by 3.6 before formatting with df, so stored values 12340 and 5 display as
            // 12.3 and 18.
            float v_media = (user.getVelocidad_media() != null)? user.getVelocidad_media().floatValue() : 0;
            //Cargar datos del usuario en la vista
            ((TextView) v.findViewById(R.id.nick)).setText("" + user.getUsername());
            ((TextView) v.findViewById(R.id.nombre)).setText(user.getNombre() + " " + user.getApellidos());
            ((TextView) v.findViewById(R.id.provincia)).setText("" + user.getProvinciaString());
            ((TextView) v.findViewById(R.id.km_recorridos)).setText("" + df.format(nKm / 1000));
            ((TextView) v.findViewById(R.id.velocidad_media)).setText("" + df.format(3.6f * v_media));
            ((TextView) v.findViewById(R.id.horas_totales)).setText(Utils.getTimeStr(user.getTiempo_total().intValue()));
            ((TextView) v.findViewById(R.id.calorias_ruta)).setText("" + user.getCalorias_consumidas());
            ((TextView) v.findViewById(R.id.rutas_realizadas)).setText(String.valueOf(nRutas));
            ((TextView) v.findViewById(R.id.rutas_me_gustan)).setText(String.valueOf(nFav));
            ((TextView) v.findViewById(R.id.amigos)).setText(String.valueOf(nFriend));
        }
        catch(Exception e)
        {
            // Any exception, for example from unboxing a null total time, ends the redraw at that
            // point and is only logged, so fields not yet reached keep their previous text.
            Log.e("ProfileFragment", "Exception during refresh: ", e);
        }
    }


    /**
     * Returns true when any entry from getFriendshipRequests(null, false) has a friend id equal to
     * the user's id. A null or empty list means no request counts as sent.
     */
    private boolean isFriendshipSent(BGUser user) {
        BGFriendShip[] fsent = dm.getFriendshipRequests(null, false);
        if (fsent == null || fsent.length <= 0) {
            return false;
        } else {
            for (BGFriendShip fs : fsent) {
                if (fs.getFriend_id() == user.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loader id for sending a friendship request; it differs from 0 and 20 so the three loaders
     * can share one LoaderManager.
     */
    private static final int SEND_FRIENDSHIP_REQUEST_LOADER = 10;
    View.OnClickListener addFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loading.setVisibility(View.VISIBLE);
            Bundle params = new Bundle();
            params.putLong("params_userid", mShownUser.getId());
            // restartLoader drops any earlier loader on this id, so each click sends a new request
            // for the user currently shown.
            getLoaderManager().restartLoader(SEND_FRIENDSHIP_REQUEST_LOADER, params, mSendFriendRequestLoaderCallback);
        }
    };
    protected final LoaderManager.LoaderCallbacks<Boolean> mSendFriendRequestLoaderCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new FriendshipRequestLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
            loading.setVisibility(View.GONE);
            // On success the old action view is hidden and the screen redrawn. refreshUser
            // consults isFriendshipSent again, so the request-sent label appears only if
            // DataModel's request list now holds this user; on failure only the loading view goes.
            if (success) {
                otherButtons.setVisibility(View.GONE);
                refreshUser(mShownUser);
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {}
    };

    /**
     * Loader id for removing a friendship; the click handler restarts it with the shown user's id,
     * as for adding.
     */
    private static final int REMOVE_FRIENDSHIP_LOADER = 20;
    protected final View.OnClickListener removeFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loading.setVisibility(View.VISIBLE);
            Bundle params = new Bundle();
            params.putLong("params_userid", mShownUser.getId());
            getLoaderManager().restartLoader(REMOVE_FRIENDSHIP_LOADER, params, mRemoveFriendshipLoaderCallback);
        }
    };
    protected final LoaderManager.LoaderCallbacks<Boolean> mRemoveFriendshipLoaderCallback =  new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            return new RemoveFriendshipLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
            loading.setVisibility(View.GONE);
            // On success the friendship also ends locally: the friend flag is cleared and the
            // friend count lowered by one, e.g. 5 to 4. The redraw then shows the add or
            // request-sent action.
            if (success) {
                mShownUser.setFriend(false);
                otherButtons.setVisibility(View.GONE);
                mShownUser.setFriends_count(mShownUser.getFriends_count()-1);
                refreshUser(mShownUser);
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {}
    };

    /** Vista a perfile editar profile. */
    protected final View.OnClickListener editProfile = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The editor's result returns under EDIT_PROFILE.
            Intent i = new Intent(getActivity(), ProfileEditActivity.class);
            startActivityForResult(i, EDIT_PROFILE);
        }
    };

    /** Vista a perfile ranking. */
    protected final View.OnClickListener verRankings = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Bundle b = new Bundle();
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_ranking));
            Intent i = new Intent(getActivity(), RankingSeleccionActivity.class);
            i.putExtras(b);
            startActivityForResult(i, 1337);
        }
    };

    /** Escaneo de codigo QR. */
    protected final View.OnClickListener qrscan = new View.OnClickListener() {

        @Override
        public void onClick(View v) {



            // Asks the ZXing barcode scanner to scan. Its result comes back under request code
            // 4321, with the scanned text in "SCAN_RESULT".
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("com.google.zxing.client.android.BGSCAN.SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 4321);
        }
    };

    /** Vista a perfile amigos. */
    protected final View.OnClickListener friendsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_amigos));

            Intent i = new Intent(getActivity(), FriendsActivity.class);
            // The friends screen receives the shown user and whether it is the own profile.
            i.putExtra("param_user", mShownUser);
            i.putExtra("params_user_self", mUserSelf);
            startActivity(i);
        }
    };

    /** Vista a perfile rutas realizadas. */
    protected final View.OnClickListener routesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_mis_rutas));

            Bundle b = new Bundle();
            // Same bundle as favouritesListener except for the filter: done routes here, liked
            // routes there.
            b.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_DONE));
            b.putSerializable("param_user", mShownUser);
            b.putSerializable("from_user_key", true);
            showRoutesList(b);
        }
    };

    /** Vista a perfile rutas favoritas. */
    protected final View.OnClickListener favouritesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_me_gustan));

            Bundle b = new Bundle();
            b.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_LIKE));
            b.putSerializable("param_user", mShownUser);
            b.putSerializable("from_user_key", true);
            showRoutesList(b);
        }
    };

    /**
     * Shared by both route listeners; the bundle carries the filter, the shown user and the
     * from_user_key flag.
     */
    protected void showRoutesList(Bundle b) {
        Intent i = new Intent(getActivity(), RoutesListActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    // Resultados del editor de perfil, del escaner QR y de la subida desde Perico.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case EDIT_PROFILE:
                // The editor result is applied whenever it carries a user under "param_user",
                // whatever its result code.
                if (data != null && data.hasExtra("param_user")) {
                    BGUser user = (BGUser) data.getSerializableExtra("param_user");
                    refreshUser(user);
                }
                break;
            case 5432:  //Subir desde Perico
            {
                    // The upload screen reports through its own result codes: 999 when the route
                    // could not be downloaded, 1000 after a successful upload.
                    if (resultCode == 999) {
                        Toast.makeText(getActivity().getApplicationContext(), "No se ha podido descargar la ruta.", Toast.LENGTH_SHORT).show();
                    }
                    if (resultCode == 1000) {
                        Toast.makeText(getActivity().getApplicationContext(), "La ruta se ha subido correctamente, puedes acceder a ella en Mis Rutas.", Toast.LENGTH_SHORT).show();
                        loading.setVisibility(View.VISIBLE);
                        // After an upload the user is reloaded on AsyncTask's executor rather than
                        // the main thread. The loading view is hidden through a Handler on the
                        // main looper, because views may only be touched on the UI thread.
                        Runnable r = new Runnable() {
                            public void run() {

                                final Handler mainHandler = new Handler(getActivity().getMainLooper());
                                final DataModel dm = DataModel.get(getActivity());
                                try {
                                    dm.updateUser();
                                } catch (Exception e) {
                                    // updateUser lets a failed request through; the session keeps
                                    // its profile and the loading view still goes.
                                    e.printStackTrace();
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.setVisibility(View.GONE);
                                    }
                                });
                            }
                        };
                        AsyncTask.execute(r);
                    }

            }
            case 4321:  //QR
            {
                if (resultCode == Activity.RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");

                    // Handle successful scan

                    Intent intent = new Intent(getActivity(), PericoUploadRouteActivity.class);
                    // The scanned text is passed to the upload screen as the route URL, and that
                    // screen's answer comes back under 5432.
                    intent.putExtra("URL", contents);
                    startActivityForResult(intent, 5432);

                    Log.i("xZing", "contents: "+contents+" format: "+format);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Handle cancel
                    Log.i("xZing", "Cancelled");
                }
                break;
            }
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Only the own profile is refetched on resume and listens for "refresh" broadcasts.
        // mShownUser is already set because the own profile always arrives through "param_user".
        // mUserSelf does not change after onCreateView, so onPause unregisters exactly when this
        // registered.
        if (mUserSelf) {
            // Relanzamos el loader, porque hay que refrescar los datos.
            Bundle b = new Bundle();
            b.putSerializable("param_nickname", mShownUser.getUsername());
            b.putLong("params_userid", mShownUser.getId());
            getLoaderManager().restartLoader(0, b, this);

            // Ponemos el filtro y el listener del registro de refresh para que se actualicen automaticamente los datos.
            getActivity().registerReceiver(refreshReceiver, new IntentFilter("refresh"));
        }

        // The completion prompt runs for whichever user is shown, own or not, and only once that
        // user is known. While no user is loaded, the prompt flag is simply cleared.
        if (mShownUser != null) {

            // A complete profile clears the flag. Otherwise the dialog appears only if the flag is
            // set, and it is cleared before showing, so each time the flag is set yields at most
            // one dialog.
            if (mShownUser.getPersonalComplete() != null && mShownUser.getPersonalComplete()) {
                DataModel.get(getActivity()).setMostrar_Ventana_Rellenar_Datos(false);
            }
            else
            {
                Boolean MostrarVentana = false;
                if (DataModel.get(getActivity()).getMostrar_Ventana_Rellenar_Datos())
                {
                    MostrarVentana = true;
                }

                if (MostrarVentana) {
                    DataModel.get(getActivity()).setMostrar_Ventana_Rellenar_Datos(false);
                    final Context context = getActivity();
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Datos del perfil")
                            .setMessage("No has rellenado los datos del perfil, ¿Quieres rellenarlos ahora?")
                            .setPositiveButton("Rellenar datos", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    dialog.cancel();
                                    Intent i = new Intent(context, ProfileEditActivity.class);
                                    // Opens the editor under EDIT_PROFILE, so the user it returns
                                    // redraws this screen.
                                    startActivityForResult(i, EDIT_PROFILE);
                                }
                            })
                            .setNegativeButton("No recordar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Marks the profile complete and saves it through DataModel,
                                    // so later resumes take the complete branch.
                                    mShownUser.setPersonalComplete(true);
                                    DataModel.get(getActivity()).updateUser(mShownUser);
                                }
                            })
                            .setNeutralButton("Más tarde", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only closes the dialog; the flag is already cleared, so the
                                    // prompt returns only when the flag is set again.
                                    dialog.cancel();
                                }
                            })
                            .show();

                }
                }
        }
        else {
            DataModel.get(getActivity()).setMostrar_Ventana_Rellenar_Datos(false);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Desregistramos los broadcast receiver
        if (mUserSelf) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
    }

    /**
     * Expects a BGUser extra under "refresh" in a broadcast whose action is also "refresh". It is
     * registered only while the own profile is resumed.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresca la vista con el usuario recibido en el broadcast.
            BGUser user = (BGUser) intent.getExtras().get("refresh");
            refreshUser(user);
        }

    };

    @Override
    public Loader<BGUser[]> onCreateLoader(int loaderId, Bundle params) {

        // Only the users loader on id 0 uses these callbacks. Its bundle carries "param_nickname"
        // and "params_userid", with an empty nickname when only the id was given.
        return new UsersLoader(getActivity(), params);
    }

    @Override
    public void onLoadFinished(Loader<BGUser[]> loader, BGUser[] users) {
        // Ya ha terminado la consulta, procedemos a mostrar los datos del usuario.
        loading.setVisibility(View.GONE);
        // Only the first user of the result is shown. A null array or a null first entry just
        // hides the loading view and keeps the previous content.
        if (users != null && users[0] != null) {
            refreshUser(users[0]);
        }
    }

    @Override
    public void onLoaderReset(Loader<BGUser[]> arg0) {

    }

}
