/*
 * Runs account sign-up through a ViewFlipper, always showing the child whose index equals the
 * current step, so the step constants double as page positions. A click on the next button checks
 * the first page and starts the verify loader. A true verify result calls registrar, which gathers
 * the form plus a country and province worked out from the device location and starts the register
 * loader; success there moves to the login page. The reminder page sends an email through a third
 * loader. The loader callbacks, the key handler and the activity results all share mStep,
 * acceptedTerms and the loading overlay, which each request shows and each finished load hides.
 */
package es.callarix.bikeandgo.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.DateDialogFragment;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.loader.RegisterLoader;
import es.callarix.bikeandgo.home.loader.RemindAccountLoader;
import es.callarix.bikeandgo.home.loader.VerifyAccountLoader;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class RegisterActivity extends FragmentActivity implements
        DateDialogFragment.DateDialogInterface, View.OnClickListener, LoaderManager.LoaderCallbacks {

    /*
     * ATTRIBUTES
     */
    public static final String KEY_STEP = "registerStep";
    /**
     * Each step value is also the ViewFlipper child index passed to setDisplayedChild, so the page
     * order in the layout must match these numbers. STEP_LOGIN and any higher value give the
     * button the send label.
     */
    public static final int STEP_REG_ONE = 0;
    public static final int STEP_REG_TWO = 1;
    public static final int STEP_REG_THREE = 2;
    public static final int STEP_LOGIN = 3;
    public static final int STEP_REMINDER = 4;
    /**
     * Request codes matched in onActivityResult; they must stay distinct from each other.
     */
    public static final int TAKE_PICTURE = 2;
    public static final int ACCEPTED_TERMS = 1;
    private ViewFlipper mFlipper;
    protected TextView mNextButton;
    protected int mProvinciaId;
    protected int mPaisId;
    private TextView mRegisterRemindEmail;
    private TextView mNickName, mEmail, mPassword;
    protected CheckedTextView mTerms;
    static final int DATE_DIALOG_ID = 0;
    private static final DateFormat sdf = DateFormat.getDateInstance(DateFormat.LONG);
    /**
     * Current page; it starts on the first registration page unless the launching intent supplies
     * KEY_STEP.
     */
    private int mStep = 0;
    /**
     * Set when the activity is opened at a given step; back then skips the step-based handling in
     * onKeyDown and falls to the default behaviour.
     */
    private boolean backForceExit = false;
    private View mLoadingView;
    private BGUser mUser;
    /**
     * Only a RESULT_OK from the terms screen sets this; the checkbox's checked state alone does
     * not let registration go ahead.
     */
    protected boolean acceptedTerms = false;

    /**
     * Ids chosen in onCreateLoader; onLoadFinished tells the results apart by them.
     */
    private final static int LOADER_REGISTER = 0;
    private final static int LOADER_VERIFY = 1;
    private final static int LOADER_REMINDER = 3;

    /**
     * Matches ASCII letters and digits only, but also the empty string, so onClick checks
     * emptiness separately; "ana_88" fails on the underscore.
     */
    private final Pattern sPattern = Pattern.compile("^([a-zA-Z0-9]*)$");

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signuplogin_register_layout);

        mLoadingView = findViewById(R.id.loading);
        // Hidden until a request starts; onLoadFinished hides it again whichever loader finished.
        mLoadingView.setVisibility(View.GONE);

        TextView textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setText(
            Html.fromHtml(
                "En <font color='#4C923A'>www.rutasportal.example</font> podrás<br />" +
                "ver tu actividad, los rankings y gestionar tus<br />" +
                "rutas, incluso descargarlas o subir nuevas."
             )  
        );

        mNextButton = (TextView) findViewById(R.id.register_button_save);
        mRegisterRemindEmail = (TextView) findViewById(R.id.register_remind_password);
        // Done or send on the keyboard acts like pressing the next button; other actions return
        // false so the default editor handling still runs.
        mRegisterRemindEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    mNextButton.performClick();
                } else {
                    handled = false;
                }
                return handled;
            }

        });
        mNickName = (TextView) findViewById(R.id.register_login);
        mEmail = (TextView) findViewById(R.id.register_email);

        mPassword = (TextView) findViewById(R.id.register_password);
        // Same keyboard shortcut as the reminder field, so submitting from the password field runs
        // the first-page checks.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                    mNextButton.performClick();
                } else {
                    handled = false;
                }
                return handled;
            }

        });

        mTerms = (CheckedTextView) findViewById(R.id.register_chkTerms);
        mTerms.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggling resets the icon to unselected; the selected icon is only set once
                    // the terms screen returns RESULT_OK.
                    mTerms.setChecked(!mTerms.isChecked());
                    mTerms.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_light_unselected, 0);
                    // Checking opens the terms screen for a result under ACCEPTED_TERMS;
                    // unchecking withdraws acceptance at once.
                    if (mTerms.isChecked()) {
                        Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                        intent.putExtra(TermsActivity.TYPE_KEY, TermsActivity.TYPE_CONDITIONS);
                        startActivityForResult(intent, ACCEPTED_TERMS);
                    } else {
                        acceptedTerms = false;
                    }
                }

        });
        mFlipper = (ViewFlipper) findViewById(R.id.register_pager);
        mNextButton.setOnClickListener(this);
        mUser = new BGUser();
        // Both loaders are registered here with no parameters; onClick and registrar replace them
        // through restartLoader with a real bundle. The reminder loader is only ever created by
        // restartLoader.
        getSupportLoaderManager().initLoader(LOADER_REGISTER, null, this);
        getSupportLoaderManager().initLoader(LOADER_VERIFY, null, this);

        // Opening at a given step shows that page at once; step 0 also records the registration
        // event through FlurryHelper.
        if (getIntent().hasExtra(KEY_STEP)) {
            mStep = getIntent().getIntExtra(KEY_STEP, 0);
            if (mStep == 0) {
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_registro));
            }
            setupNavigation(true);
            backForceExit = true;
        }
    }

    private boolean isValid(CharSequence userName) {
        return sPattern.matcher(userName).matches();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View )
     */
    @Override
    public void onClick(View v) {
        String nick = "";
        String email = "";
        String pass = "";

        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (mStep) {
            case STEP_REG_ONE:
                // Nickname and email are trimmed and lower-cased, the password only trimmed;
                // registrar repeats the same normalisation, so the values registered match the
                // ones verified.
                nick = mNickName.getText().toString().trim().toLowerCase();
                email = mEmail.getText().toString().trim().toLowerCase();
                pass = mPassword.getText().toString().trim();

                // Example: nick "bob", password "abc12", terms accepted. Both match the pattern,
                // but a length of 5 is below 6, so the short-password toast shows. An empty
                // password also matches the pattern and gets that same toast, while an empty email
                // or nick, or terms not accepted, fall through to the fill-fields message.
                if (email.equals("")
                        || nick.equals("")
                        || pass.equals("")
                        || pass.length() < 6 || !acceptedTerms || !isValid(nick) || !isValid(pass)) {
                    // Decidimos cuál es el error y configuramos el
                    // mensaje de Toast
                    if (!isValid(nick)) {
                        Toast.makeText(this, "El usuario no puede contener caracteres no alfanumericos.",
                                Toast.LENGTH_LONG).show();
                    } else if (!isValid(pass)) {
                        Toast.makeText(this, "La contraseña no puede contener caracteres no alfanumericos.",
                                Toast.LENGTH_LONG).show();
                    } else if (pass.length() < 6) {
                        Toast.makeText(this, R.string.pass_short, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Configuramos un parámetro Bundle para el
                    // loader
                    Bundle b = new Bundle();
                    b.putString("user_login", nick);
                    b.putString("user_email", email);
                    // Verification runs first; registrar is only called from onLoadFinished when
                    // it returns true.
                    getSupportLoaderManager().restartLoader(LOADER_VERIFY, b, this);
                    mLoadingView.setVisibility(View.VISIBLE);
                }
                // Hides the keyboard whatever the outcome of the checks.
                if (getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                break;
            case STEP_REMINDER:
                String email_reminder = mRegisterRemindEmail.getText().toString().trim();

                if (email_reminder.equals("")) {
                    Toast.makeText(this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
                } else {
                    if (getCurrentFocus() != null)
                        inputManager.hideSoftInputFromWindow((null == getCurrentFocus())
                                ? null
                                : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_enviar));
                    Bundle params = new Bundle();
                    params.putString("user_email", email_reminder);
                    mLoadingView.setVisibility(View.VISIBLE);
                    // The result is handled in onLoadFinished, which finishes the activity on
                    // success.
                    getSupportLoaderManager().restartLoader(LOADER_REMINDER, params, this);
                }
                break;
            case STEP_LOGIN:
                // On the page shown after a successful registration, the button just closes the
                // activity.
                finish();
                break;
            default:
                break;
        }
        // Runs after every click; it only flips pages when mStep has changed, and otherwise just
        // resets the animations and the button label.
        setupNavigation(true);
    }

    /**
     * Handles the back key depending on the current registration step.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (!backForceExit) {

                switch (mStep) {
                    case STEP_REG_ONE:
                        // Back on the first page reports RESULT_CANCELED; the break then still
                        // reaches super.onKeyDown.
                        this.setResult(RESULT_CANCELED);
                        this.finish();
                        break;
                    case STEP_LOGIN:
                        this.finish();
                        return true;
                    case STEP_REMINDER:
                        // Goes from the reminder page back to the first page, sliding the other
                        // way.
                        mStep = STEP_REG_ONE;
                        setupNavigation(false);
                        return true;
                    default:
                        break;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * toleft picks the slide direction: true brings the new page in from the right, false from the
     * left.
     */
    private void setupNavigation(boolean toleft) {

        if (toleft) {
            mFlipper.setInAnimation(this, R.anim.slide_in_right);
            mFlipper.setOutAnimation(this, R.anim.slide_out_left);

        } else {
            mFlipper.setInAnimation(this, R.anim.slide_in_left);
            mFlipper.setOutAnimation(this, R.anim.slide_out_right);
        }
        // Guarded so an unchanged step does not replay the flip.
        if (mFlipper.getDisplayedChild() != mStep) mFlipper.setDisplayedChild(mStep);

        if (mStep >= STEP_LOGIN) {
            mNextButton.setText(R.string.button_send);
        } else {
            mNextButton.setText(R.string.button_next);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<?> onCreateLoader(int id, Bundle params) {
        // Returns null for any id not listed.
        GenericsLoader loader = null;
        switch (id) {
            case LOADER_REGISTER:
                loader = new RegisterLoader(this, params);
                break;
            case LOADER_VERIFY:
                loader = new VerifyAccountLoader(this, params);
                break;
            case LOADER_REMINDER:
                loader = new RemindAccountLoader(this, params);
                break;
        }
        return loader;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        mLoadingView.setVisibility(View.GONE);
        switch (loader.getId()) {
            case LOADER_REGISTER:
                if (data instanceof WServerResult) {

                    WServerResult<BGUser> result = (WServerResult<BGUser>) data;
                    // Success needs both no errors and a response body; anything else shows the
                    // existent-account message.
                    if (result.getErrors() == null && result.getResponseData() != null) {
                        mStep = STEP_LOGIN;
                        FlurryHelper.get().FlurryTrack(getString(R.string.flurry_mi_perfil_registro_completado));
                        setupNavigation(true);
                    } else {
                        Toast.makeText(this, this.getString(R.string.existent_account_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Error en el registro", Toast.LENGTH_SHORT).show();
                }
                break;
            case LOADER_VERIFY:
                // Only a Boolean true counts as a pass, and registration goes on only if the user
                // is still on the first page.
                if (data instanceof Boolean && (Boolean) data) {
                    if (mStep == STEP_REG_ONE) {
                        registrar();
                    }
                } else {
                    // A negative answer while online shows the existent-account message; when
                    // offline, the server-error message shows instead.
                    if (Utils.isOnline(this)) {
                        Toast.makeText(this, getString(R.string.existent_account_error), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                }
                // Keeps the flipper and the button label in step with mStep, which registrar
                // leaves unchanged until the register loader finishes.
                setupNavigation(true);
                break;
            case LOADER_REMINDER:
                // Connectivity is checked before the result is looked at, so offline always gives
                // the server error.
                if (Utils.isOnline(this)) {
                    if (data instanceof WServerResult) {

                        WServerResult<?> result = (WServerResult<?>) data;
                        if (result.getErrors() == null && result.getResponseData() != null) {
                            Toast.makeText(this, R.string.reminder_sent, Toast.LENGTH_SHORT).show();
                            // A sent reminder closes the activity with RESULT_CANCELED, the same
                            // code the first page's back key returns.
                            setResult(RESULT_CANCELED);
                            finish();
                        } else {
                            // Error text containing "facebook" in any letter case picks the
                            // Facebook-specific message, shown as a long toast.
                            if (result.getErrors() != null
                                    && result.getErrors().toString().toLowerCase().contains("facebook")) {
                                Toast.makeText(
                                        this,
                                        result.getErrors() == null ?
                                                getString(R.string.server_error) :
                                                getString(R.string.nonexistent_account_error_facebook),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this,
                                        result.getErrors() == null ? getString(R.string.server_error) : getString(R.string.nonexistent_account_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader loader) {}

    /*
     * (non-Javadoc)
     * @see es.callarix.bikeandgo.common.DateDialogFragment.DateDialogInterface#onPicked(java.util.Date)
     */
    @Override
    public void onPicked(Date fechaNac) {
    }

    /**
     * Shows the overlay itself because it is called from onLoadFinished, which has just hidden it.
     */
    public void registrar() {
        mLoadingView.setVisibility(View.VISIBLE);
        mUser.setUsername(mNickName.getText().toString().trim().toLowerCase());
        mUser.setEmail(mEmail.getText().toString().trim().toLowerCase());
        mUser.setPassword(mPassword.getText().toString().trim());
        // The confirmation comes from the same field, so it always equals the password.
        mUser.setPassword_confirmation(mPassword.getText().toString().trim());

        mUser.setNombre("Anónimo");
        mUser.setApellidos("");
        String location_context = Context.LOCATION_SERVICE;
        LocationManager locationManager = (LocationManager)
                getApplicationContext().getSystemService(location_context);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // Takes the best enabled coarse-accuracy provider and falls back to GPS when none
        // qualifies.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider == null) {
            provider = LocationManager.GPS_PROVIDER;
        }
        Location myLocation = locationManager.getLastKnownLocation(provider);
        // When that provider has no last fix, tries GPS, then network, then passive, stopping at
        // the first non-null location.
        if (null == myLocation) {
            provider = LocationManager.GPS_PROVIDER;
            myLocation = locationManager.getLastKnownLocation(provider);
        }
        if (null == myLocation) {
            provider = LocationManager.NETWORK_PROVIDER;
            myLocation = locationManager.getLastKnownLocation(provider);
        }
        if (null == myLocation) {
            provider = LocationManager.PASSIVE_PROVIDER;
            myLocation = locationManager.getLastKnownLocation(provider);
        }
        // Without any location both ids stay 0.
        Integer Pais = 0;
        Integer Provincia = 0;

        if (myLocation != null) {
            // Longitude is passed before latitude. A country id of 1 gets a province lookup from
            // the same coordinates; any other country gets province 99.
            Pais = Utils.getCountryId(myLocation.getLongitude(), myLocation
                    .getLatitude(), getApplicationContext());
            if (Pais == 1) {
                Provincia = Utils.getProvinciaId(myLocation
                        .getLongitude(), myLocation.getLatitude(), getApplicationContext());
            } else {
                Provincia = 99;
            }
        }

        mUser.setProvincia_id(Provincia);
        mUser.setPaisId(Pais);

        Bundle data = new Bundle();
        data.putSerializable("param_user", mUser);
        // The result arrives under LOADER_REGISTER in onLoadFinished.
        getSupportLoaderManager().restartLoader(LOADER_REGISTER, data, RegisterActivity.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACCEPTED_TERMS:
                // Any other result code leaves acceptedTerms and the icon as they were, though the
                // checkbox stays checked.
                if (resultCode == RESULT_OK) {
                    acceptedTerms = true;
                    mTerms.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_light_selected, 0);
                }
                break;
            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();

                    ContentResolver cr = getContentResolver();
                    try {
                        String[] filePathColumn = {
                                MediaStore.Images.Media.DATA
                        };

                        // Turns the picked content URI into a file path, read from the MediaStore
                        // data column of its first row.
                        Cursor cursor = cr.query(selectedImage, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        cursor.close();

                        // From file
                        final File avatarFile = new File(this.getFilesDir(), "avatar.jpg");
                        Utils.moveFile(new File(filePath), avatarFile,false);

                        Utils.resizeAndRotatePhoto(avatarFile,cr);
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                        Log.e("RegisterActivity", "exception! ", e);
                    }
                }
                break;
            default:
                break;
        }
    }
}
