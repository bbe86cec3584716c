/*
 * Sign-in screen that logs the user in with a typed login and password or through Facebook, and
 * also offers skip, register and password-reminder links. Both login paths end by restarting the
 * single loader LOADER_LOGIN with a Bundle of credentials; LoginLoader builds a BGSession and
 * onLoadFinished acts on it. The Facebook path runs LoginManager, then a Graph "/me" request, then
 * a coarse location lookup for country and province ids, then DataModel.Facebooklogin, and saves
 * the returned credentials to SharedPreferences before starting the loader. fromSplash decides
 * whether success opens BikeAndGoActivity or returns RESULT_OK to the caller. onActivityResult
 * must forward to mCallbackManager, or the Facebook callback never fires.
 */
package es.callarix.bikeandgo.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.loader.LoginLoader;
import es.callarix.bikeandgo.model.BGSession;
import es.callarix.bikeandgo.model.BGUserFBResult;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;
import org.springframework.web.client.RestTemplate;

public class LoginActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<BGSession> {

	private TextView txtLogin, txtPass;
	protected CallbackManager mCallbackManager;
	private View mLoadingView;
	private static final int LOADER_LOGIN = 0;
	private RestTemplate restTemplate;
	private Context mContext;
	/**
	 * Defaults to true, so without a "flags" extra both a successful login and the skip link open
	 * the main screen.
	 */
	protected boolean fromSplash = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signuplogin_login_layout);

		// Created before any login starts, so onActivityResult always has a manager to forward
		// Facebook results to.
		mCallbackManager = CallbackManager.Factory.create();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("flags")) {
				fromSplash = b.getBoolean("flags");
			}
		}

		mLoadingView = findViewById(R.id.loading);
		// Stays hidden until a login request starts; onLoadFinished hides it again.
		mLoadingView.setVisibility(View.GONE);

		mContext = getApplicationContext();

		View login = findViewById(R.id.button_login);
		login.setOnClickListener(this);
		View loginFB = findViewById(R.id.button_loginFacebook);
		loginFB.setOnClickListener(this);

		txtLogin = (TextView) findViewById(R.id.signup_login);
		txtPass = (TextView) findViewById(R.id.signup_pass);
		// Send or Done on the password keyboard runs the same path as the login button; returning
		// true consumes the action.
		txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
					login.performClick();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.do_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent(LoginActivity.this, RegisterActivity.class);
				// Uses the REGISTER request code, so a successful registration is handled in
				// onActivityResult like a login.
				startActivityForResult(result, REGISTER);
			}
		});

		findViewById(R.id.no_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When not opened from the splash, the screen just closes without setting a
				// result, so the caller sees the default cancelled result.
				if (fromSplash)
					startActivity(new Intent(LoginActivity.this, BikeAndGoActivity.class));
				finish();
			}
		});

		findViewById(R.id.recover_pass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_no_recuerdo_datos));
				Intent result = new Intent(LoginActivity.this, RegisterActivity.class);
				// Opens registration at the reminder step without asking for a result, so nothing
				// comes back here from that screen.
				result.putExtra(RegisterActivity.KEY_STEP, RegisterActivity.STEP_REMINDER);
				startActivity(result);
			}
		});
		// Registers this activity as the loader's callbacks with null arguments; if a loader with
		// this id already exists, as after recreation, it is reused instead.
		getSupportLoaderManager().initLoader(LOADER_LOGIN, null, this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.button_login:

				String login = txtLogin.getText().toString().trim();
				String pass = txtPass.getText().toString().trim();
				// Both trimmed fields must be non-empty; "  " counts as empty and only shows the
				// fill-fields toast.
				if (!login.equals("") && !pass.equals("")) {
					FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_login));

					InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); 
					//hide keyboard
				    if (this.getCurrentFocus() != null) inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 

					Bundle params = new Bundle();
					params.putString("user_login", login);
					params.putString("user_pass", pass);

					mLoadingView.setVisibility(View.VISIBLE);
					// restartLoader drops any earlier loader with this id and builds a new
					// LoginLoader with these params, so every click sends a fresh request.
					getSupportLoaderManager().restartLoader(LOADER_LOGIN, params, this);
				} else {
					Toast.makeText(this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.button_loginFacebook:

				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				final LoginManager manager = LoginManager.getInstance();
				// An existing token is logged out so the login below always runs a new
				// authorization.
				if (AccessToken.getCurrentAccessToken() != null)
					manager.logOut();

				final ArrayList<String> permissions = new ArrayList<String>();

				permissions.add("public_profile");
				permissions.add("email");
				permissions.add("user_birthday");

				// Kept so the nested callbacks can pass this activity to restartLoader, where
				// "this" would be the callback object.
				final LoginActivity activity = this;

				// The callback is registered on the shared CallbackManager and only fires once
				// onActivityResult forwards the login result.
				manager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
					public void onSuccess(final LoginResult loginResult) {

							// Without a current token nothing further happens: no toast and no
							// loading view.
							if (AccessToken.getCurrentAccessToken() != null) {

								GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me", new GraphRequest.Callback() {
										@Override
										public void onCompleted(GraphResponse response) {

											// If the response has no JSON object, getString below
											// throws, the error is logged and facebookId stays
											// null, which leads to the login-failed toast.
											JSONObject object = response.getJSONObject();

											try {
												SharedPreferences prefman = LoginActivity.this.getSharedPreferences("MisPreferencias", MODE_PRIVATE);
												SharedPreferences.Editor prefedit = prefman.edit();

												String facebookId = null;

												try {
													facebookId = object.getString("id");
												} catch (Exception e) {
													Log.e("LoginActivity", "getFacebookId: exception ", e);
												}

												if (facebookId != null) {

													// Location only supplies the country and province
													// ids for the server call; with no location both
													// stay 0.
													LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
													Criteria criteria = new Criteria();
													criteria.setAccuracy(Criteria.ACCURACY_COARSE);
													String bestMatch = null;
													Location myLoc = null;
													Integer Pais = 0;
													Integer Provincia = 0;
													// With enabledOnly true this can return null, in
													// which case GPS is tried first.
													bestMatch = locationManager.getBestProvider(criteria, true);

													if (null == bestMatch) {
														bestMatch = LocationManager.GPS_PROVIDER;
													}
													
													// The first non-null last-known location wins,
													// trying the best provider, then GPS, network and
													// passive in that order.
													myLoc = locationManager.getLastKnownLocation(bestMatch);

													if (null == myLoc){
														bestMatch = LocationManager.GPS_PROVIDER;
														myLoc = locationManager.getLastKnownLocation(bestMatch);
													}
													if (null == myLoc){
														bestMatch = LocationManager.NETWORK_PROVIDER;
														myLoc = locationManager.getLastKnownLocation(bestMatch);
													}
													if (null == myLoc){
														bestMatch = LocationManager.PASSIVE_PROVIDER;
														myLoc = locationManager.getLastKnownLocation(bestMatch);
													}

													// Province is looked up only for country id 1; any
													// other country gets 99, e.g. country 5 gives
													// province 99, and no location gives 0 and 0.
													if (myLoc != null){
														Pais = Utils.getCountryId(myLoc.getLongitude(), myLoc.getLatitude(), getApplicationContext());
														if (Pais == 1){
															Provincia = Utils.getProvinciaId(myLoc.getLongitude(), myLoc.getLatitude(), getApplicationContext());
														}else{
															Provincia = 99; //default
														}
													}
													
													BGUserFBResult usuario = DataModel.get(getApplicationContext()).Facebooklogin(mContext, AccessToken.getCurrentAccessToken().getToken(), Pais, Provincia);

													// Success means a result object with no message. If
													// getresult() is null, the else branch throws on
													// getMessage and the outer catch shows the Facebook
													// error toast.
													if (usuario.getresult() != null && usuario.getresult().getMessage() == null) {

														prefedit.putString("username", facebookId);
														prefedit.putString("facebook", AccessToken.getCurrentAccessToken().getToken());
														prefedit.putString("user_login", usuario.getresult().getusername());
														prefedit.putString("user_pass", usuario.getresult().getpassword());
														prefedit.putBoolean("user_created", usuario.getresult().getcreated());

														// commit writes synchronously, so the stored
														// credentials are in place before the loader starts.
														prefedit.commit();

														Bundle params = new Bundle();
														params.putString("username", facebookId);
														params.putString("facebook", AccessToken.getCurrentAccessToken().getToken());
														params.putString("user_login", usuario.getresult().getusername());
														params.putString("user_pass", usuario.getresult().getpassword());
														params.putBoolean("user_created", usuario.getresult().getcreated());

														mLoadingView.setVisibility(View.VISIBLE);
														// Passes the saved activity as callbacks, since
														// "this" here is the Graph callback.
														getSupportLoaderManager().restartLoader(LOADER_LOGIN, params, activity);

													} else {
														// A message containing this text gets its own toast;
														// any other message gets the generic login-failed
														// toast.
														if(usuario.getresult().getMessage().contains("Email ya está en uso"))
															Toast.makeText(mContext, "No se ha podido iniciar sesión con Facebook porque ya dispone de una cuenta de usuario de Bike&Go con el mismo email.", Toast.LENGTH_SHORT).show();
														else
															Toast.makeText(mContext, R.string.text_login_ko, Toast.LENGTH_SHORT).show();
													}
												} else {
													Toast.makeText(mContext, R.string.text_login_ko, Toast.LENGTH_SHORT).show();
												}

											} catch (Exception ex) {
												// Any exception while handling the response,
												// including a null result, ends here.
												showFbErrorToast();
												Log.e("telefonica", "FB authorize error.");
											}
										}
								});

								Bundle parameters = new Bundle();
								// Limits the Graph response to id, name and email; only id is read
								// above.
								parameters.putString("fields", "id,name,email");
								graphRequest.setParameters(parameters);
								// Returns at once; onCompleted runs when the response arrives.
								graphRequest.executeAsync();
							}
						}

						@Override
						public void onCancel() {
							// Cancel and error both show the same toast.
							showFbErrorToast();
							Log.e("telefonica", "FB authorize cancelled.");
						}

						@Override
						public void onError(FacebookException e) {
							showFbErrorToast();
							Log.e("telefonica", "FB authorize error.");
						}
					});

				// Starts the Facebook login UI; its result returns through onActivityResult to
				// mCallbackManager.
				manager.logInWithReadPermissions(this, permissions);
				break;
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread.
	 */
	protected void showFbErrorToast() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(LoginActivity.this, "Error configurando Facebook. Por favor, asegúrese que dispone de conexión a internet.", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public Loader<BGSession> onCreateLoader(int id, Bundle params) {
		// Gets whichever Bundle was passed: null at creation, the typed login and password, or the
		// Facebook fields and returned credentials.
		return new LoginLoader(this, params);
	}

	@Override
	public void onLoadFinished(Loader<BGSession> loader, BGSession result) {
		// Hidden on every outcome before the result is checked.
		mLoadingView.setVisibility(View.GONE);
		// A null session means failure; a session without a username means invalid credentials; a
		// username means success and navigation according to fromSplash.
		if (result == null) {
			Toast.makeText(LoginActivity.this, R.string.text_login_ko, Toast.LENGTH_SHORT).show();
		} else {
			if (result.getUsuario() != null && result.getUsuario().getUsername() != null) {
				Toast.makeText(LoginActivity.this, R.string.text_login_ok, Toast.LENGTH_SHORT).show();
				if (fromSplash)
					startActivity(new Intent(LoginActivity.this, BikeAndGoActivity.class));
				else
					setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(LoginActivity.this, "Identificador o contraseña inválidos", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<BGSession> loader) {
	}

	/**
	 * The only request code this screen handles itself.
	 */
	private static final int REGISTER = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded for every request code, before the switch, so the Facebook callback registered
		// in onClick receives its login result.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REGISTER:
				// A successful registration is treated like a login; any other result code leaves
				// this screen open.
				if (resultCode == RESULT_OK) {
					if (fromSplash)
						startActivity(new Intent(LoginActivity.this, BikeAndGoActivity.class));
					else
						setResult(RESULT_OK);
					finish();
				}
				break;
		}
	}
}
