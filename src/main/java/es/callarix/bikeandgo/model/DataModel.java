/*
 * Wraps every call the app makes to its cycling web service. A Spring RestTemplate handles JSON
 * reads, posts and deletes, while uploads that carry files build multipart bodies and run them
 * directly on the Apache HttpClient. Both paths share one cached DefaultHttpClient, so the basic
 * auth credentials installed by setupBasicAuth and the preemptive interceptor apply to all
 * requests. A session (login, password and profile) is restored from private preferences in the
 * constructor, replaced through login and storeSessionInfo, and wiped by deleteSessionInfo when
 * the server rejects it. Most methods swallow failures and return null, false or a WServerResult
 * whose errors come from JSON error bodies that the custom error handler turns into
 * WServerException.
 */
package es.callarix.bikeandgo.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import es.callarix.bikeandgo.BikeAndGoApplication;
import es.callarix.bikeandgo.utils.UploadRouteActivityJob;
import es.callarix.bikeandgo.utils.UploadRouteJob;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.multipart.CountingFilePartSource;
import es.callarix.http.multipart.FilePart;
import es.callarix.http.multipart.FilePartSource;
import es.callarix.http.multipart.JsonPart;
import es.callarix.http.multipart.MultipartEntity;
import es.callarix.http.multipart.Part;
import es.callarix.http.multipart.StringPart;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class DataModel {

    /**
     * Every endpoint template below is built from this base, and getServerFileUrl prefixes it onto
     * relative paths. The system property bikeandgo.server replaces it, e.g. http://127.0.0.1:8080.
     */
    public static final String _BASE_URL = System.getProperty("bikeandgo.server", "https://ws.cycleroutes.example");
    private static final String SCHEMA_PRE = "https://";
    private static final String SCHEMA = "https://";
    private static final String AUTH_SCOPE_PRE = "ws.cycleroutes.example";
    private static final String AUTH_SCOPE = java.net.URI.create(_BASE_URL).getHost();

    private static final int AUTH_PORT = java.net.URI.create(_BASE_URL).getPort() != -1 ? java.net.URI.create(_BASE_URL).getPort() : 443;
    private static final int AUTH_PORT_PRE = 443;

    /**
     * RestTemplate expands the {name} placeholders in these templates, either from a map keyed by
     * placeholder name or positionally from varargs. Every placeholder must receive a value, or
     * expansion fails before any request is sent and the calling method falls into its catch.
     */
    public static final String accountsUri = _BASE_URL + "/account.json";
    public static final String findTFAUserUri = _BASE_URL + "/findbyident.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}";
    public static final String verifyUserUri = _BASE_URL + "/check_user.json?username={username}&email={email}";
    public static final String profileUri = _BASE_URL + "/perfil.json";
    public static final String passwordUri = _BASE_URL + "/account/password.json";
    public static final String facebookLogin = _BASE_URL + "/facebook/facebook_login.json?fbtk={fbtk}&pais_id={pais_id}&provincia_id={provincia_id}";
    public static final String userUri = _BASE_URL + "/users/{userId}.json";
    public static final String userFriendsUri = _BASE_URL + "/users.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}&filter=amigos&user_id={user_id}";
    public static final String userSearchUri = _BASE_URL + "/users.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}&keyword={keyword}";
    public static final String userRoutesUri = _BASE_URL + "/users/{userId}/rutas.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}";
    public static final String favRoutesUri = _BASE_URL + "/users/{userId}/rutasfavoritas.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}";
    public static final String routesUri = _BASE_URL + "/rutas.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}&pais_id={pais_id}";
    public static final String myFriendsUri = _BASE_URL + "/users.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}&filter=amigos";
    public static final String actividadesPostUri = _BASE_URL + "/actividades.json";
    public static final String actividadesListUri = _BASE_URL + "/actividades.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}";
    public static final String likeRouteUri = _BASE_URL + "/rutasfavoritas.json";
    public static final String unlikeRouteUri = _BASE_URL + "/rutasfavoritas/{routeId}.json";
    public static final String feedsDeleteUri = _BASE_URL + "/feeds/{activityId}.json";
    public static final String feedsListUri = _BASE_URL + "/feeds.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}";
    public static final String friendshipsUri = _BASE_URL + "/friendships.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}";
    /**
     * Unlike its neighbours this path has no .json suffix; removeFriendship fills {user_id}
     * positionally with the id it is given.
     */
    public static final String friendshipsRemoveUri = _BASE_URL + "/users/{user_id}/desagregar";
    public static final String friendshipsAddUri = _BASE_URL + "/friendships.json";
    public static final String friendshipsAcceptUri = _BASE_URL + "/friendships/{friendship_id}/aceptar.json";
    public static final String friendshipsDenyUri = _BASE_URL + "/friendships/{friendship_id}/rechazar.json";
    public static final String routesHitosUri = _BASE_URL + "/rutas/{route_id}/hitos.json";
    public static final String routeSingleUri = _BASE_URL + "/rutas/{route_id}.json";
    public static final String routeDeleteUri = _BASE_URL + "/rutas/{routeId}.json";
    public static final String hitoDeleteUri = _BASE_URL + "/rutas/{routeId}/hitos/{hitoId}.json";
    public static final String activityDeleteUri = _BASE_URL + "/actividades/{activityId}.json";
    public static final String postRoutesUri = _BASE_URL + "/rutas.json";
    public static final String rankingListUri = _BASE_URL + "/rankings_positioned.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}&tipo={tipo}&filtro_usuarios={filtro_usuarios}&filtro_tiempo={filtro_tiempo}";
    public static final String rankingPostUri = _BASE_URL + "/rankings_positioned.json";
    public static final String checkPointListUri = _BASE_URL + "/rutas/checkpoints.json?per_page={per_page}&page={page}&sort={sort}&direction={direction}&id={id}";
    public static final String checkPointPostUri = _BASE_URL + "/rutas/checkpoints.json";
    public static final String checkEventsUrl = _BASE_URL + "/events/check.json";
    public static final String checkPericoRouteUrl = _BASE_URL + "/rutas/check_perico_route";
    public static final String uploadPericoRouteUrl = _BASE_URL + "/rutas/upload_perico_route";
    private static final String LISTING_PARAMS = "?per_page={per_page}&page={page}&sort={sort}&direction={direction}";
    private static final String LISTING_PARAMS_RANKING = "?per_page={per_page}&page={page}&sort={sort}&direction={direction}&tipo={tipo}&filtro_usuarios={filtro_usuarios}&filtro_tiempo={filtro_tiempo}";
    public static final String NO_CONNECTION_ERROR_CODE = "666";
    public static final String PASSWORD_CHANGE_ERROR_CODE = "409";
    private static final int TIMEOUT_CONNECTION = 150000; //2.5 min
    private static final int TIMEOUT_SOCKET = 200000; // 3.33 min
    /**
     * Static and mutable, so one value is shared by every DataModel and every thread; nothing in
     * this class reads or writes it after the null start.
     */
    public static BGEventEvent eventoActivo = null;
    /**
     * get(Context) passes this name to getSystemService, so the context must answer it with the
     * DataModel instance.
     */
    public static final String DATA_MODEL_SERVICE = "es.callarix.bikeandgo.datamodel";
    /**
     * Carries every template-based call. Its request factory is replaced whenever credentials
     * change, but it always wraps the same cached client returned by getHttpClient.
     */
    private RestTemplate restTemplate;
    private Gson gsonObject;
    /**
     * Current session; null means logged out, which isLoggedIn, getCurrentUser and getSession all
     * read from this field.
     */
    private BGSession mSession;
    private SharedPreferences mSharedPreferences;
    private Context context;
    /**
     * Kept only for callers through its getter and setter; nothing in this class reads it. Starts
     * true.
     */
    private Boolean Mostrar_Ventana_Rellenar_Datos = true;
    /**
     * Any value starting with http, which includes https, is returned unchanged; anything else is
     * treated as a server path. Example: /img/a.png becomes the base URL followed by /img/a.png. A
     * null url throws.
     */
    public String getServerFileUrl(String url){
    String mUrl = url;
    if (!mUrl.startsWith("http")){
       mUrl =  _BASE_URL + mUrl;
    }
    return mUrl;
    }

    public Boolean getMostrar_Ventana_Rellenar_Datos() {
        return Mostrar_Ventana_Rellenar_Datos;
    }

    public void setMostrar_Ventana_Rellenar_Datos(Boolean mostrar_Ventana_Rellenar_Datos) {
        Mostrar_Ventana_Rellenar_Datos = mostrar_Ventana_Rellenar_Datos;
    }

    /**
     * Throws IllegalStateException when neither the given context nor its application context
     * supplies the instance, so callers never receive null.
     */
    public static DataModel get(Context context) {
        DataModel dataModel = (DataModel) context.getSystemService(
                DATA_MODEL_SERVICE);

        if (dataModel == null) {
            // Fall back to the application context
            dataModel = (DataModel) context.getApplicationContext().getSystemService(
                    DataModel.DATA_MODEL_SERVICE);
        }

        if (dataModel == null) {
            throw new IllegalStateException("DataModel not available");
        }
        return dataModel;
    }

    /**
     * Runtime retention is required because Gson reads the annotation reflectively through
     * IgnoreFieldsStrategy during serialization.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface IgnoreField {
    }

    /**
     * The constant name is sent verbatim as the type string by getUsers(identities, params, type),
     * for example email.
     */
    public enum IdType {
        email,

        facebook,

        twitter

    }

    ;

    /**
     * Registered only as a serialization exclusion strategy, so it drops annotated fields from
     * request bodies and never skips whole classes.
     */
    public static class IgnoreFieldsStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipClass(Class<?> arg0) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes att) {
            return att.getAnnotation(IgnoreField.class) != null;
        }
    }

    /**
     * Gson names the JSON key after the field, so wrapping an object yields a body of the form
     * {"user": {...}}; resetAccount relies on this.
     */
    @SuppressWarnings("unused")
    public static class UserWrapper<T> {
        public T user;

        public UserWrapper(T user) {
            this.user = user;
        }
    }

    /**
     * Same pattern as UserWrapper, with the key hito.
     */
    @SuppressWarnings("unused")
    public static class HitoWrapper<T> {
        public T hito;

        public HitoWrapper(T hito) {
            this.hito = hito;
        }
    }

    /**
     * Same pattern, with the key ruta; the key comes from the field name, not from the constructor
     * parameter.
     */
    @SuppressWarnings("unused")
    public static class RouteWrapper<T> {
        public T ruta;

        public RouteWrapper(T route) {
            ruta = route;
        }
    }

    /**
     * Set by setupBasicAuth and cleared by deleteSessionInfo. getHttpClient copies it into the
     * client's credentials provider under mAuthScope.
     */
    private Credentials mCredentials;
    /**
     * Credentials are registered for the base URL's host and port only.
     */
    private AuthScope mAuthScope = new AuthScope(AUTH_SCOPE, AUTH_PORT);
    /**
     * Created lazily once by getHttpClient and reused for the lifetime of this object.
     */
    private DefaultHttpClient mDefaultHttpClient;

    // Sends the stored basic auth credentials preemptively
    private HttpRequestInterceptor mRequestInterceptor = new HttpRequestInterceptor() {
        // When no scheme has been chosen for this request, it looks up credentials for the target
        // host and port. If some are found, it selects BasicScheme with them, so the Authorization
        // header goes out on the first request instead of after a 401 challenge.
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

            // A scheme that is already chosen is left untouched.
            if (authState.getAuthScheme() == null) {
                AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
                Credentials creds = credsProvider.getCredentials(authScope);
                if (creds != null) {
                    authState.setAuthScheme(new BasicScheme());
                    authState.setCredentials(creds);
                }
            }
        }

    };

    /**
     * Builds the RestTemplate on the cached client, sets its converters and error handler, then
     * restores a stored session. restTemplate must exist before setupBasicAuth runs, and
     * mSharedPreferences must exist before deleteSessionInfo can be called from the restore block.
     */
    public DataModel(Context context) {
        restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(getHttpClient()));

        gsonObject = new GsonBuilder()
                .addSerializationExclusionStrategy(new IgnoreFieldsStrategy())
                .create();

        GsonHttpMessageConverter gson = new GsonHttpMessageConverter(gsonObject);

        // Lets the form converter encode parts through Gson, so multipart bodies written by
        // RestTemplate can contain JSON parts.
        FormHttpMessageConverter multipart = new FormHttpMessageConverter();
        multipart.addPartConverter(gson);

        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        // Both inserts go at index 0, so the final order is the form converter, then Gson.
        // RestTemplate picks the first converter that accepts the body type, and bodies the form
        // converter refuses fall through to Gson.
        messageConverters.add(0, gson);
        messageConverters.add(0, multipart);

        restTemplate.setMessageConverters(messageConverters);

        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException {
                try {
                    HttpStatus code = response.getStatusCode();
                } catch (Exception ex) {
                    Log.d("goose", "SERVER NO RESPONSE");
                    return false;
                }

                return super.hasError(response);
            }

            @Override
            public void handleError(ClientHttpResponse response) throws IOException {
                if (MediaType.APPLICATION_JSON.includes(response.getHeaders().getContentType())) {

                    JsonElement errors = new JsonParser().parse(new InputStreamReader(response.getBody()));
                    throw new WServerException(errors);
                }

                super.handleError(response);
            }
        });

        this.context = context;
        // Login, password and profile JSON are stored under three keys, and all three must be
        // present for the session to be restored.
        mSharedPreferences = context.getSharedPreferences("user_prefs", Activity.MODE_PRIVATE);
        String login = mSharedPreferences.getString("user_login", null);
        String pass = mSharedPreferences.getString("user_pass", null);
        String params = mSharedPreferences.getString("param_user", null);
        // Each stored value passes through Utils.encryptString with the flag false, the
        // counterpart of the true flag used by storeSessionInfo. Any failure while reading or
        // parsing wipes the stored keys, so a broken entry is not retried on every start.
        if (login != null && pass != null && params != null) {
            try {
                mSession = new BGSession(Utils.encryptString(login, false, context), Utils.encryptString(pass, false, context));
                Gson gson2 = new Gson();
                mSession.setUsuario(gson2.fromJson(Utils.encryptString(params, false, context), BGUser.class));
                // Installs the restored credentials on the shared client, so later calls are
                // authenticated without a new login request.
                setupBasicAuth(mSession);
            } catch (Exception e) {
                Log.e("DEBUG", "exception loading credentials");
                deleteSessionInfo(context);
            }
        }
    }

    /**
     * Writes the three keys through Utils.encryptString with the flag true, storing the profile as
     * Gson JSON. mSession is set even when writing fails, so the login holds for this run but will
     * not survive a restart.
     */
    private void storeSessionInfo(BGSession session) {
        try {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("user_login", Utils.encryptString(session.getLogin(), true, context));
            editor.putString("user_pass", Utils.encryptString(session.getPassword(), true, context));
            Gson gson = new Gson();
            editor.putString("param_user", Utils.encryptString(gson.toJson(session.getUsuario()), true, context));
            // commit blocks until the preferences are written, so the keys are persisted before
            // the session is swapped in.
            editor.commit();
        } catch (Exception e) {
            Log.e("DEBUG", "exception saving credentials", e);
        }
        mSession = session;
    }

    /**
     * Removes the three stored keys, drops mCredentials and the upload pool, then rebuilds the
     * request factory and clears mSession. The last two steps sit outside the try, so the object
     * ends logged out even when the removal fails.
     */
    private void deleteSessionInfo(Context context) {
        try {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove("user_login");
            editor.remove("user_pass");
            editor.remove("param_user");
            editor.commit();
            mCredentials = null;
            // The cached client's provider holds the old login too; the interceptor reads it there.
            getHttpClient().getCredentialsProvider().clear();
            BikeAndGoApplication.removeUploadPool(context);

        } catch (Exception e) {
            Log.e("DEBUG", "exception deleting credentials", e);
        }
        // getHttpClient returns the already cached client, so this wraps the same connection pool.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(getHttpClient()));
        mSession = null;
    }

    /**
     * Same as deleteSessionInfo; the context is passed on so the upload pool can be removed.
     */
    public void logout(Context context) {
        deleteSessionInfo(context);
    }

    /**
     * Replays the current session's login and password against the server; returns null when there
     * is no session.
     */
    public BGSession login(Context context) {
        if (mSession != null) {
            return login(context, mSession.getLogin(), mSession.getPassword());
        } else
            return null;
    }

    /**
     * When offline it returns the current session unchanged and never uses the given credentials.
     * Online, the credentials are installed first so the profile request is authenticated. A
     * profile with a username stores the new session; a profile without one gives null. Any other
     * failure returns the current session and puts its credentials back.
     */
    public BGSession login(Context context, String username, String password) {
        BGSession bgses = mSession;

        if (Utils.isOnline(context)) {
            try {
                bgses = new BGSession(username, password);
                setupBasicAuth(bgses);
                BGUser bgUser = restTemplate.getForObject(profileUri, BGUser.class);
                if (bgUser.getUsername() == null) {
                    bgses = null;
                } else {
                    bgses.setUsuario(bgUser);
                    storeSessionInfo(bgses);
                }

            } catch (WServerException ex) {
                Log.e("webservice", (ex.getErrors() != null) ? ex.getMessage() : "unknown server error");
                deleteSessionInfo(context);
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
                bgses = mSession;
                // The client goes back to the kept session's login, or to none.
                mCredentials = null;
                getHttpClient().getCredentialsProvider().clear();
                if (bgses != null) setupBasicAuth(bgses);
            }
        }

        return bgses;
    }

    /**
     * Passes the token and the two location ids positionally into the fbtk, pais_id and
     * provincia_id placeholders. It returns an empty BGUserFBResult when offline or on an
     * unexpected error, null after a JSON server error, and a result carrying only a message when
     * the rejected body text matches.
     */
    public BGUserFBResult Facebooklogin(Context context, String username, Integer id_pais, Integer id_provincia) {

        // Lifts StrictMode restrictions on the calling thread so the request below can run there.
        // The relaxed policy stays on that thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        BGUserFBResult result = new BGUserFBResult();

        if (Utils.isOnline(context)) {
            try {

                result = restTemplate.getForObject(facebookLogin, BGUserFBResult.class, username, id_pais, id_provincia);
            } catch (WServerException ex) {
                Log.e("webservice", (ex.getErrors() != null) ? ex.getMessage() : "unknown server error");
                // Same handling as login: a JSON error wipes any stored session.
                deleteSessionInfo(context);
                return null;
            } catch (Exception ex) {
                // Only non-JSON 4xx responses arrive here as HttpClientErrorException, because
                // JSON bodies were already turned into WServerException by the error handler.
                if (ex instanceof HttpClientErrorException) {
                    HttpClientErrorException exhtml = (HttpClientErrorException) ex;
                    // The server rejects the login when the email already belongs to an account
                    if (exhtml.getResponseBodyAsString().contains("The change you wanted was rejected.")) {
                        BGUserFBResult refused = new BGUserFBResult();
                        BGUserFB refusal = new BGUserFB();
                        refusal.setMessage("Este email ya está registrado en Bike & Go. Inicie sesión con los credenciales de Bike & Go.");
                        refused.setresult(refusal);
                        return refused;
                    } else {
                        ex.printStackTrace();
                    }
                } else {
                    ex.printStackTrace();
                }


            }
        }
        return result;
    }

    /**
     * Posts {"user": session} with the email as login and no password. The result's errors are set
     * only for JSON server errors; other failures leave a result with neither data nor errors.
     */
    public WServerResult<BGSession> resetAccount(String email) {
        WServerResult<BGSession> rv = new WServerResult<BGSession>();
        try {
            BGSession rsession = new BGSession(email, null);

            UserWrapper<BGSession> user = new UserWrapper<BGSession>(rsession);
            BGSession res = restTemplate.postForObject(passwordUri, user, BGSession.class);
            rv.setResponseData(res);
        } catch (WServerException ex) {
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    public boolean isLoggedIn() {
        return mSession != null;
    }

    /**
     * Replaces mCredentials, then getHttpClient copies them into the cached client's provider. The
     * new factory wraps that same client, so every later call sends the new login.
     */
    private void setupBasicAuth(BGSession session) {
        mCredentials = new UsernamePasswordCredentials(session.getLogin(), session.getPassword());
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(getHttpClient());

        restTemplate.setRequestFactory(requestFactory);
    }

    @SuppressWarnings("deprecation")
    public static org.apache.http.impl.client.DefaultHttpClient generateHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), AUTH_PORT));
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sf, AUTH_PORT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The thread-safe manager lets background uploads and foreground calls use the one cached
        // client concurrently.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        org.apache.http.impl.client.DefaultHttpClient defaultHttpClient = new org.apache.http.impl.client.DefaultHttpClient(cm, params);
        defaultHttpClient.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
            // Returns 60 for every response; the interface reads this value as milliseconds.
            public long getKeepAliveDuration(HttpResponse arg0, HttpContext arg1) {
                return 60L;

            }
        });

        return defaultHttpClient;
    }

    @SuppressWarnings("deprecation")
    private DefaultHttpClient getHttpClient() {
        if (mDefaultHttpClient == null) {
            mDefaultHttpClient = generateHttpClient();
            if (mCredentials != null && mAuthScope != null) {
                mDefaultHttpClient.getCredentialsProvider().setCredentials(mAuthScope, mCredentials);
            }
            if (mRequestInterceptor != null) {
                mDefaultHttpClient.addRequestInterceptor(mRequestInterceptor, 0);
            }
        }

        if (mCredentials != null && mAuthScope != null) {
            mDefaultHttpClient.getCredentialsProvider()
                    .setCredentials(mAuthScope, mCredentials);
        }
        return mDefaultHttpClient;
    }

    /**
     * A null params falls back to a default ListingParams, so callers always get a map from
     * getParams that they can add their own placeholders to.
     */
    private static HashMap<String, String> getListingParams(ListingParams params) {
        if (params == null) params = new ListingParams();

        return params.getParams();
    }

    @SuppressWarnings("unused")
    public BGUser[] getFriends(ListingParams params, long userId) {
        BGUser[] items = null;
        try {
            HashMap<String, String> hashParams = getListingParams(params);
            hashParams.put("user_id", String.valueOf(userId));
            items = restTemplate.getForObject(userFriendsUri, BGUser[].class, hashParams);
        } catch (Exception ex) {
        }

        return items;
    }

    public WServerResult<BGRoute[]> getRoutes(long userId) {
        return getRoutes(userId, null, null);
    }

    public WServerResult<BGRoute[]> getRoutes(long userId, String keyword) {
        return getRoutes(userId, null, keyword);
    }

    public WServerResult<BGRoute[]> getRoutes(long userId, ListingParams params) {
        return getRoutes(userId, params, null);
    }

    /**
     * The keyword clause is appended only when a keyword is given, so the map key and its
     * placeholder always go together. Example: userId 7 with keyword x expands to
     * /users/7/rutas.json?per_page=..&page=..&sort=..&direction=..&keyword=x. rv is built before
     * the try, so the result is never null.
     */
    public WServerResult<BGRoute[]> getRoutes(long userId, ListingParams params, String keyword) {
        WServerResult<BGRoute[]> rv = null;

        rv = new WServerResult<BGRoute[]>();
        String finalUrl = userRoutesUri;
        HashMap<String, String> hashParams = getListingParams(params);
        if (keyword != null) {
            hashParams.put("keyword", keyword);
            finalUrl += "&keyword={keyword}";
        }
        hashParams.put("userId", String.valueOf(userId));
        try {
            BGRoute[] data = restTemplate.getForObject(finalUrl, BGRoute[].class, hashParams);
            rv.setResponseData(data);
        } catch (WServerException ex) {
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    public WServerResult<BGRoute[]> getRoutes(FilterRoute filter) {
        return getRoutes(filter, null, null);
    }

    public WServerResult<BGRoute[]> getRoutes(FilterRoute filter, String keyword) {
        return getRoutes(filter, null, keyword);
    }

    public WServerResult<BGRoute[]> getRoutes(FilterRoute filter, ListingParams params) {
        return getRoutes(filter, params, null);
    }

    /**
     * With a filter value, the request adds &filtro= carrying it after any keyword clause. With a
     * null filter or a null filter value, it falls back to the plain listing getRoutes(params,
     * keyword).
     */
    public WServerResult<BGRoute[]> getRoutes(FilterRoute filter, ListingParams params, String keyword) {
        WServerResult<BGRoute[]> rv = null;
        if (filter != null && filter.getFilter() != null) {
            try {
                rv = new WServerResult<BGRoute[]>();
                String finalUrl = routesUri;
                HashMap<String, String> hashParams = getListingParams(params);
                if(keyword != null){
                    hashParams.put("keyword", keyword);
                    finalUrl = routesUri + "&keyword={keyword}";
                }
                hashParams.put("filter", filter.getFilter());
                BGRoute[] data = restTemplate.getForObject(finalUrl + "&filtro={filter}", BGRoute[].class, hashParams);
                rv.setResponseData(data);
            } catch (WServerException ex) {
                rv.setErrors(ex.getErrors());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            rv = getRoutes(params, keyword);
        }
        return rv;

    }

    /**
     * Same location search without restricting it to one user.
     */
    public WServerResult<BGRoute[]> getRoutes(FilterRoute filter, ListingParams params, String keyword, double latitud, double longitud) {
        return getRoutes(null, filter, params, keyword, latitud, longitud);
    }

    /**
     * Appends keyword and filtro only when they are non-empty, always adds lat, long and a fixed
     * radio of 1000, and adds user_id only when userId is given. Example: filter f, no keyword, no
     * user, at 40.5 and -3.7 gives ...&filtro=f&lat=40.5&long=-3.7&radio=1000.
     */
    public WServerResult<BGRoute[]> getRoutes(Long userId, FilterRoute filter, ListingParams params, String keyword, double latitud, double longitud) {
        WServerResult<BGRoute[]> rv = null;
        try {
            rv = new WServerResult<BGRoute[]>();
            String finalUrl = routesUri;
            HashMap<String, String> hashParams = getListingParams(params);

            if (!TextUtils.isEmpty(keyword)) {
                hashParams.put("keyword", keyword);
                finalUrl += "&keyword={keyword}";
            }

            if (filter != null && !TextUtils.isEmpty(filter.getFilter())) {
                hashParams.put("filter", filter.getFilter());
                finalUrl += "&filtro={filter}";
            }

            finalUrl += "&lat={lat}&long={long}&radio={radio}";
            if (userId != null) {
                finalUrl += "&user_id={user_id}";
                hashParams.put("user_id", String.valueOf(userId));
            }
            // String.valueOf of a double is independent of locale, so the coordinates always use a
            // dot as the decimal separator.
            hashParams.put("lat", String.valueOf(latitud));
            hashParams.put("long", String.valueOf(longitud));
            hashParams.put("radio", String.valueOf(1000));

            BGRoute[] data = restTemplate.getForObject(finalUrl, BGRoute[].class, hashParams);
            rv.setResponseData(data);
        } catch (WServerException ex) {
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;

    }

    public WServerResult<BGRoute[]> getRoutesFav(Long userId) {
        return getRoutesFav(userId, null, null);
    }

    public WServerResult<BGRoute[]> getRoutesFav(Long userId, String keyword) {
        return getRoutesFav(userId, null, keyword);
    }

    public WServerResult<BGRoute[]> getRoutesFav(Long userId, ListingParams params) {
        return getRoutesFav(userId, params, null);
    }

    /**
     * Lists the favourites of userId. A null Long is sent as the text null, because String.valueOf
     * resolves to its Object overload here.
     */
    public WServerResult<BGRoute[]> getRoutesFav(Long userId, ListingParams params, String keyword) {
        WServerResult<BGRoute[]> rv = null;
        try {
            rv = new WServerResult<BGRoute[]>();
            String finalUrl = favRoutesUri;
            HashMap<String, String> hashParams = getListingParams(params);

            if (keyword != null) {
                hashParams.put("keyword", keyword);
                finalUrl += "&keyword={keyword}";
            }

            hashParams.put("userId", String.valueOf(userId));

            BGRoute[] data = restTemplate.getForObject(finalUrl, BGRoute[].class, hashParams);
            rv.setResponseData(data);
        } catch (WServerException ex) {
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Adds the same location clause with the fixed radio of 1000 as the route search. Unlike that
     * method, the keyword is added whenever it is non-null, even if empty.
     */
    public WServerResult<BGRoute[]> getRoutesFav(Long userId, ListingParams params, String keyword, double latitud, double longitud) {
        WServerResult<BGRoute[]> rv = null;
        try {
            rv = new WServerResult<BGRoute[]>();
            String finalUrl = favRoutesUri;
            HashMap<String, String> hashParams = getListingParams(params);

            if (keyword != null) {
                hashParams.put("keyword", keyword);
                finalUrl += "&keyword={keyword}";
            }

            finalUrl += "&lat={lat}&long={long}&radio={radio}";

            hashParams.put("lat", String.valueOf(latitud));
            hashParams.put("long", String.valueOf(longitud));
            hashParams.put("radio", String.valueOf(1000));

            hashParams.put("userId", String.valueOf(userId));

            BGRoute[] data = restTemplate.getForObject(finalUrl, BGRoute[].class, hashParams);
            rv.setResponseData(data);
        } catch (WServerException ex) {
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    public WServerResult<BGRoute[]> getRoutes() {
        return getRoutes((String) null);
    }

    public WServerResult<BGRoute[]> getRoutes(String keyword) {
        return getRoutes((ListingParams) null, keyword);
    }

    public WServerResult<BGRoute[]> getRoutes(ListingParams params) {
        return getRoutes(params, null);
    }

    /**
     * Every overload without a filter or user ends here. routesUri contains {pais_id}, so the
     * listing map must hold that key too, or expansion fails and the result comes back with
     * neither data nor errors.
     */
    public WServerResult<BGRoute[]> getRoutes(ListingParams params, String keyword) {
        WServerResult<BGRoute[]> rv = new WServerResult<BGRoute[]>();
        try {
            String finalUrl = routesUri;
            HashMap<String, String> hashParams = getListingParams(params);
            if (keyword != null) {
                hashParams.put("keyword", keyword);
                finalUrl += "&keyword={keyword}";
            }
            BGRoute[] data = restTemplate.getForObject(finalUrl, BGRoute[].class, hashParams);
            rv.setResponseData(data);
        } catch (WServerException ex) {
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Fills {route_id} positionally; returns null on any failure.
     */
    public BGHito[] getHitos(long routeId) {
        BGHito[] data = null;
        try {
            data = restTemplate.getForObject(routesHitosUri, BGHito[].class, routeId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Returns the profile held by the session, or null when logged out.
     */
    public final BGUser getCurrentUser() {
        return (mSession != null) ? mSession.getUsuario() : null;
    }

    /**
     * Gson target for the check_user reply; exists is read from the JSON key of the same name.
     */
    @SuppressWarnings("unused")
    public static class VerifyUser {

        private boolean exists;

        public boolean getExists() {
            return exists;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

    }

    ;

    /**
     * Returns true only when the server answers with exists false. An existing account, a missing
     * body or any failure all give false, so an outage reads as "unavailable".
     */
    public boolean checkAccountAvailable(String username, String email) {
        boolean rv = true;
        try {
            VerifyUser check = restTemplate.getForObject(verifyUserUri, VerifyUser.class, username, email);
            if (check.getExists()) {
                rv = false;
            }
        } catch (Exception e) {
            rv = false;
        }
        return rv;
    }

    /**
     * Sends only the non-null fields, as multipart string parts named user[...], plus the avatar
     * file when a temp path is set. An id of -1 marks a new account, which is POSTed to
     * accountsUri and whose parsed response is returned. Any other id is PUT to the user's URL,
     * the profile is read again into the session, and the object passed in is returned instead of
     * the fetched one.
     */
    public WServerResult<BGUser> updateUser(BGUser user) {
        WServerResult<BGUser> rv = new WServerResult<BGUser>();
        try {
            ArrayList<Part> parts = new ArrayList<Part>();

            if (user.getUsername() != null) {
                parts.add(new StringPart("user[username]", user.getUsername()));
            }
            if (user.getNombre() != null) {
                parts.add(new StringPart("user[nombre]", user.getNombre()));
            }
            if (user.getApellidos() != null) {
                parts.add(new StringPart("user[apellidos]", user.getApellidos()));
            }
            if (user.getPassword() != null) {
                parts.add(new StringPart("user[password]", user.getPassword()));
            }
            if (user.getPassword_confirmation() != null) {
                parts.add(new StringPart("user[password_confirmation]", user.getPassword_confirmation()));
            }
            if (user.getEmail() != null) {
                parts.add(new StringPart("user[email]", user.getEmail()));
            }
            if (user.getTipobici_id() != null) {
                parts.add(new StringPart("user[tipobici_id]", String.valueOf(user.getTipobici_id())));
            }
            if (user.getProvincia_id() != null) {
                parts.add(new StringPart("user[provincia_id]", String.valueOf(user.getProvincia_id())));
            }
            if (user.getPaisId() != null) {
                parts.add(new StringPart("user[pais_id]", String.valueOf(user.getPaisId())));
            }

            if (user.getPersonalComplete() != null) {
                parts.add(new StringPart("user[personal_information_completed]", String.valueOf(user.getPersonalComplete())));
            }

            if (user.getTwitter() != null) {
                parts.add(new StringPart("user[twitter]", String.valueOf(user.getTwitter())));
            }

            if (user.getEstatura() != null) {
                parts.add(new StringPart("user[estatura]", String.valueOf(user.getEstatura())));
            }

            if (user.getPeso() != null) {
                parts.add(new StringPart("user[peso]", String.valueOf(user.getPeso())));
            }

            if (user.getGender() != null) {
                parts.add(new StringPart("user[gender]", user.getGender()));
            }


            if (user.getFnacimiento() != null) {
                // The birth date is encoded with the shared Gson instance, so the part holds its
                // JSON form rather than a toString value.
                parts.add(new StringPart("user[fnacimiento]", gsonObject.toJson(user.getFnacimiento())));
            }

            if (user.getAvatarTemp() != null) {
                FilePartSource fps = new FilePartSource(new File(user.getAvatarTemp()));
                FilePart fp = new FilePart("user[avatar]", fps);

                parts.add(fp);
            }

            Part[] finalArray = new Part[parts.size()];
            parts.toArray(finalArray);

            MultipartEntity m = new MultipartEntity(finalArray);

            HttpResponse response = null;
            boolean isNewUser = false;
            HttpEntityEnclosingRequestBase request;
            if (user.getId() == -1L) {
                request = new HttpPost(accountsUri);
                isNewUser = true;
            } else {
                request = new HttpPut(_BASE_URL + "/users/" + user.getId() + ".json");
            }

            request.setEntity(m);

            DefaultHttpClient client = getHttpClient();
            // Runs on the raw client, so the RestTemplate error handler is not involved and no
            // status code is checked here.
            response = client.execute(request);
            BGUser u = null;
            if (isNewUser) {
                u = gsonObject.fromJson(new JsonReader(new InputStreamReader(response.getEntity().getContent())), BGUser.class);
                response.getEntity().consumeContent();
            } else {
                response.getEntity().consumeContent();
                u = restTemplate.getForObject(profileUri, BGUser.class);
                // Needs an active session; without one this call throws and the result is returned
                // without data.
                mSession.setUsuario(u);
                storeSessionInfo(mSession);
                u = user;
            }
            // Releases pooled connections that have been idle for more than 10 seconds after each
            // manual request.
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);

            rv.setResponseData(u);
        } catch (WServerException ex) {
            Log.e("goose", "error subiendo perfil:" + ex.getMessage());
            rv.setErrors(ex.getErrors());
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return rv;
    }

    /**
     * Reads the profile again into the session and returns it. Unlike most methods, it lets
     * exceptions reach the caller and requires mSession to be set.
     */
    public BGUser updateUser() {
        BGUser u = restTemplate.getForObject(profileUri, BGUser.class);
        mSession.setUsuario(u);
        return u;
    }

    /**
     * PUTs the hito as a single JSON part named json. A response body is parsed as the updated
     * hito. No body with status 200 or 204 gives a result without data, and no body with any other
     * status gives null, so callers must handle a null result.
     */
    public WServerResult<BGHito> updateHito(BGHito hito) {
        WServerResult<BGHito> rv = new WServerResult<BGHito>();
        try {
            JsonPart json = new JsonPart("json", gsonObject.toJson(hito), "utf-8");
            MultipartEntity m = new MultipartEntity(new Part[]{json});

            HttpPut request = new HttpPut(_BASE_URL + "/hitos/" + hito.getId() + ".json");
            request.setEntity(m);


            DefaultHttpClient client = getHttpClient();
            HttpResponse response = null;
            Log.d("http", "updating hito " + hito.getTitulo());
            response = client.execute(request);
            Log.d("http", "updating hito executed " + hito.getTitulo());
            if (response != null) {
                if (response.getEntity() != null) {
                    BGHito h = gsonObject.fromJson(new JsonReader(new InputStreamReader(response.getEntity().getContent())), BGHito.class);
                    rv.setResponseData(h);
                    response.getEntity().consumeContent();
                } else {
                    if (response.getStatusLine() != null && (response.getStatusLine().getStatusCode() == HttpStatus.NO_CONTENT.value() || response.getStatusLine().getStatusCode() == HttpStatus.OK.value())) {
                        //Ok
                    } else {
                        rv = null;
                    }
                }
            }

            Log.d("http", "finished updating hito " + hito.getTitulo());
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);

        } catch (WServerException ex) {
            Log.e("goose", "error updating hito:" + ex.getMessage());
            rv.setErrors(ex.getErrors());
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return rv;
    }

    /**
     * Same flow as updateHito for a route at /rutas/{id}.json, including the null return when
     * there is no body and the status is neither 200 nor 204.
     */
    public WServerResult<BGRoute> updateRoute(BGRoute route) {
        WServerResult<BGRoute> rv = null;
        try {
            rv = new WServerResult<BGRoute>();
            JsonPart json = new JsonPart("json", gsonObject.toJson(route), "utf-8");
            MultipartEntity m = new MultipartEntity(new Part[]{json});

            HttpPut request = new HttpPut(_BASE_URL + "/rutas/" + route.getId() + ".json");
            request.setEntity(m);


            DefaultHttpClient client = getHttpClient();
            HttpResponse response = null;
            Log.d("http", "updating route " + route.getNombre());
            response = client.execute(request);
            Log.d("http", "updating route executed " + route.getNombre());
            if (response != null) {
                if (response.getEntity() != null) {
                    BGRoute h = gsonObject.fromJson(new JsonReader(new InputStreamReader(response.getEntity().getContent())), BGRoute.class);
                    rv.setResponseData(h);
                    response.getEntity().consumeContent();
                } else {
                    if (response.getStatusLine() != null && (response.getStatusLine().getStatusCode() == HttpStatus.NO_CONTENT.value() || response.getStatusLine().getStatusCode() == HttpStatus.OK.value())) {
                        //Ok
                    } else {
                        rv = null;
                    }
                }
            }

            Log.d("http", "finished updating route " + route.getNombre());
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);

        } catch (WServerException ex) {
            Log.e("goose", "error updating route:" + ex.getMessage());
            rv.setErrors(ex.getErrors());
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return rv;
    }

    /**
     * Liking posts a route that carries only its id, and the result is true only when that post
     * returns no body. Unliking deletes by id and is true unless the call throws.
     */
    public boolean likeRoute(long routeId, boolean like) {
        boolean rv = true;
        if (like) {
            BGRoute ruta = new BGRoute();
            ruta.setId(routeId);
            try {

                JsonElement element = restTemplate.postForObject(likeRouteUri, ruta, JsonElement.class);
                Log.d("goose", "element " + element);
                if (element != null) rv = false;
            } catch (Exception e) {
                e.printStackTrace();
                rv = false;
            }
        } else {
            try {
                restTemplate.delete(unlikeRouteUri, routeId);
            } catch (Exception e) {
                e.printStackTrace();
                rv = false;
            }
        }

        return rv;
    }

    /**
     * With a GPX temp file, the route JSON and the file go out together as a multipart POST, with
     * the file read through CountingFilePartSource using the job. Without one, the route is posted
     * as plain JSON through RestTemplate, and any failure there becomes null data with no errors.
     * job.getType() must be a BGRoute, or the cast throws before the try.
     */
    public WServerResult<BGRoute> uploadRoute(UploadRouteJob job) {
        BGRoute route = (BGRoute) job.getType();
        BGRoute response = null;
        WServerResult<BGRoute> rv = new WServerResult<BGRoute>();
        try {
            if (route.getGpx() != null && route.getGpx().getTempFilePath() != null) {

                String path = route.getGpx().getTempFilePath();

                JsonPart json = new JsonPart("json",
                        gsonObject.toJson(route),
                        "utf-8");

                CountingFilePartSource source = new CountingFilePartSource(
                        new File(path), job
                );

                FilePart fp = new FilePart(
                        "gpx", source);

                MultipartEntity m = new MultipartEntity(new Part[]{json, fp});

                HttpPost request = new HttpPost(postRoutesUri);
                request.setEntity(m);


                DefaultHttpClient client = getHttpClient();
                HttpResponse httpResponse = client.execute(request);
                // A 4xx/5xx reply's JSON errors go to the WServerException catch below, as the
                // RestTemplate error handler does; a reply that is not JSON ends in the generic
                // catch and the result has no data.
                JsonElement body = new JsonParser().parse(new JsonReader(new InputStreamReader(httpResponse.getEntity().getContent())));
                httpResponse.getEntity().consumeContent();
                if (httpResponse.getStatusLine().getStatusCode() >= 400) throw new WServerException(body);
                response = gsonObject.fromJson(body, BGRoute.class);

                client.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);

            } else {
                try {
                    response = restTemplate.postForObject(postRoutesUri, route, BGRoute.class);
                } catch (Exception e) {
                    response = null;
                }
            }
            rv.setResponseData(response);
        } catch (WServerException ex) {
            Log.e("goose", "error subiendo ruta:" + ex.getMessage());
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Sets the route id on the passed hito before serializing, so the JSON part carries it, then
     * POSTs to that route's hitos URL. An image part named imagen is added only when a temp path
     * exists.
     */
    public WServerResult<BGHito> uploadHito(BGHito hito, long routeId, UploadRouteJob job) {
        hito.setRuta_id(routeId);
        BGHito response = null;
        WServerResult<BGHito> rv = new WServerResult<BGHito>();
        try {
            JsonPart json = new JsonPart("json", gsonObject.toJson(hito), "utf-8");
            MultipartEntity m = null;
            if (hito.getTempFilePath() != null) {
                CountingFilePartSource source = new CountingFilePartSource(
                        new File(hito.getTempFilePath()), job
                );
                FilePart fp = new FilePart(
                        "imagen", source);
                m = new MultipartEntity(new Part[]{json, fp});
            } else {
                m = new MultipartEntity(new Part[]{json});
            }

            HttpPost request = new HttpPost(_BASE_URL + "/rutas/" + routeId + "/hitos.json");
            request.setEntity(m);


            DefaultHttpClient client = getHttpClient();
            Log.d("http", "uploading hito " + hito.getTitulo());
            HttpResponse httpResponse = client.execute(request);
            Log.d("http", "uploading hito executed " + hito.getTitulo());

            response = gsonObject.fromJson(new JsonReader(new InputStreamReader(httpResponse.getEntity().getContent())), BGHito.class);
            httpResponse.getEntity().consumeContent();

            Log.d("http", "finished uploading hito " + hito.getTitulo());
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);


            rv.setResponseData(response);
        } catch (WServerException ex) {
            Log.e("goose", "error subiendo ruta:" + ex.getMessage());
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Both branches catch every exception themselves, so failures come back as a result with null
     * data and no errors. The JSON part and the optional gpx part mirror uploadRoute, and the cast
     * of job.getType() happens before the try.
     */
    public WServerResult<BGRouteActivity> uploadRouteActivity(UploadRouteActivityJob job) {
        BGRouteActivity routeActivity = (BGRouteActivity) job.getType();
        BGRouteActivity response = null;
        WServerResult<BGRouteActivity> rv = new WServerResult<BGRouteActivity>();
        try {
            if (routeActivity.getGpx() != null && routeActivity.getGpx().getTempFilePath() != null) {

                try{
                String path = routeActivity.getGpx().getTempFilePath();
                JsonPart json = new JsonPart("json",gsonObject.toJson(routeActivity),"utf-8");

                CountingFilePartSource source = new CountingFilePartSource(
                        new File(path), job
                );

                FilePart fp = new FilePart(
                        "gpx", source);

                MultipartEntity m = new MultipartEntity(new Part[]{json, fp});

                HttpPost request = new HttpPost(actividadesPostUri);
                request.setEntity(m);


                        DefaultHttpClient client = getHttpClient();
                    HttpResponse httpResponse = client.execute(request);
                    response = gsonObject.fromJson(new JsonReader(new InputStreamReader(httpResponse.getEntity().getContent())), BGRouteActivity.class);
                    httpResponse.getEntity().consumeContent();
                    client.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);

                } catch (Exception e) {
                Log.e("DEBUG", "datamodel uploadRouteActivity: ", e);
                response = null;
                }

            } else {
                try {
                    response = restTemplate.postForObject(actividadesPostUri, routeActivity, BGRouteActivity.class);
                } catch (Exception e) {
                    response = null;
                }
            }
            rv.setResponseData(response);
        } catch (WServerException ex) {
            Log.e("goose", "error subiendo actividad:" + ex.getMessage());
            rv.setErrors(ex.getErrors());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Returns true unless the call throws, which through the error handler includes any 4xx or 5xx
     * response.
     */
    public boolean deleteFeed(long activityId) {
        boolean success = true;
        try {
            restTemplate.delete(feedsDeleteUri, activityId);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Same contract, for an activity id.
     */
    public boolean deleteActivity(long activityId) {
        boolean success = true;
        try {
            restTemplate.delete(activityDeleteUri, activityId);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Same contract, for a route id.
     */
    public boolean deleteRoute(long routeId) {
        boolean success = true;
        try {
            restTemplate.delete(routeDeleteUri, routeId);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Fills routeId, then hitoId, positionally; the boxed Boolean it returns is never null.
     */
    public Boolean deleteHito(long routeId, long hitoId) {
        Boolean success = true;
        try {
            restTemplate.delete(hitoDeleteUri, routeId, hitoId);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Shortcut for pending requests with the default listing.
     */
    public BGFriendShip[] getFriendshipRequests() {
        return getFriendshipRequests(null, true);
    }

    /**
     * pending adds filter=pending; otherwise the unfiltered friendships list is read. Any failure
     * returns null.
     */
    public BGFriendShip[] getFriendshipRequests(ListingParams params, boolean pending) {
        BGFriendShip[] friendships = null;
        try {
            HashMap<String, String> hashParams = getListingParams(params);
            if (pending) {
                hashParams.put("filter", "pending");
                String URIListing = friendshipsUri + "&filter={filter}";
                friendships = restTemplate.getForObject(URIListing, BGFriendShip[].class, hashParams);
            } else {
                friendships = restTemplate.getForObject(friendshipsUri, BGFriendShip[].class, hashParams);
            }
        } catch (Exception ex) {
        }

        return friendships;
    }

    /**
     * Fills {userId} positionally; returns null on any failure.
     */
    public BGUser getUser(long userId) {
        BGUser data = null;
        try {
            data = restTemplate.getForObject(userUri, BGUser.class, userId);
        } catch (Exception e) {
        }

        return data;
    }

    public BGUser[] getUsers(String keyword) {
        return getUsers(keyword, null);
    }

    /**
     * Keyword search over users with the listing keys; returns null on any failure.
     */
    public BGUser[] getUsers(String keyword, ListingParams params) {
        BGUser[] items = null;
        try {
            HashMap<String, String> hashParams = getListingParams(params);
            hashParams.put("keyword", keyword);
            items = restTemplate.getForObject(userSearchUri, BGUser[].class, hashParams);
        } catch (Exception ex) {
        }

        return items;
    }

    /**
     * Request body for the identity lookup, which Gson writes in the form {"idents": [...],
     * "type": "email"}.
     */
    public class Idents {
        private ArrayList<String> idents;
        private String type;

        public ArrayList<String> getIdents() {
            return idents;
        }

        public void setIdents(ArrayList<String> idents) {
            this.idents = idents;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    ;

    /**
     * POSTs the identities as a JSON body to findTFAUserUri, with only the listing keys filling
     * its placeholders. A null type throws inside the try and, like any other failure, gives null.
     */
    public BGUser[] getUsers(ArrayList<String> identities, ListingParams params, IdType type) {
        BGUser[] items = null;
        try {
            HashMap<String, String> hashParams = getListingParams(params);

            Idents id = new Idents();
            id.setIdents(identities);
            id.setType(type.name());

            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setContentType(new MediaType("application", "json"));

            HttpEntity<Idents> requestEntity = new HttpEntity<Idents>(id, requestHeaders);

            ResponseEntity<BGUser[]> resp = restTemplate.exchange(findTFAUserUri, HttpMethod.POST, requestEntity, BGUser[].class, hashParams);

            items = resp.getBody();

        } catch (Exception ex) {
        }

        return items;
    }

    /**
     * Accept and deny are both GET requests on their own URLs, and success means the server
     * returned no body. After a successful accept, addFriend is called on the current user; when
     * logged out that call throws and the result becomes false.
     */
    public final boolean manageFriendship(long friendshipId, boolean accept) {
        boolean success = true;
        try {
            if (accept) {
                JsonElement element = restTemplate.getForObject(friendshipsAcceptUri, JsonElement.class, friendshipId);
                if (element == null) {
                    success = true;
                } else {
                    success = false;
                }
                if (success) getCurrentUser().addFriend();
            } else {
                JsonElement element = restTemplate.getForObject(friendshipsDenyUri, JsonElement.class, friendshipId);
                if (element == null) {
                    success = true;
                } else {
                    success = false;
                }
            }
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * The id fills the {user_id} placeholder positionally. The result is true only when the GET
     * returns no body.
     */
    public final boolean removeFriendship(long userId) {
        boolean success = true;
        try {
            JsonElement element = restTemplate.getForObject(friendshipsRemoveUri, JsonElement.class, userId);
            if (element == null) {
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Posts a one-key map holding the url and returns the parsed JSON reply, or null on any
     * failure.
     */
    public final JsonElement checkPericoRoute(String rutaPerico) {
        JsonElement rv = null;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("url", rutaPerico);

            rv = restTemplate.postForObject(checkPericoRouteUrl, params, JsonElement.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Posts the route fields as a map of strings, with the numeric ids converted by
     * Integer.toString; returns null on failure.
     */
    public final JsonElement uploadPericoRoute(String url, String nombre, String descripcion, int tipobici, int dificultadtecnica, int dificultadfisica) {
        JsonElement rv = null;

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("url", url);
            params.put("nombre", nombre);
            params.put("descripcion", descripcion);
            params.put("tipobici_id", Integer.toString(tipobici));
            params.put("dificultadtecnica_id", Integer.toString(dificultadtecnica));
            params.put("dificultadfisica_id", Integer.toString(dificultadfisica));

            rv = restTemplate.postForObject(uploadPericoRouteUrl, params, JsonElement.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Posts friend_id as text. The result is true only when the server returns no body, and false
     * on any failure.
     */
    public final boolean sendFriendship(long userId) {
        boolean success = false;
        try {
            HashMap<String, String> hashParams = new HashMap<String, String>();
            hashParams.put("friend_id", "" + userId);

            JsonElement element = restTemplate.postForObject(friendshipsAddUri, hashParams, JsonElement.class);
            if (element == null) {
                success = true;
            } else {
                success = false;
            }
        } catch (Exception e) {
        }

        return success;
    }

    public BGActividad[] getFeeds(FilterActividad filter) {
        return getFeeds(filter, null);
    }

    public BGActividad[] getFeeds(ListingParams params) {
        return getFeeds(null, params);
    }

    /**
     * Appends the filter clause only when a FilterActividad is given, using its getFilter value;
     * returns null on failure.
     */
    public BGActividad[] getFeeds(FilterActividad filter, ListingParams params) {
        BGActividad[] activities = null;
        try {
            String URIListing = feedsListUri;
            HashMap<String, String> hashParams = getListingParams(params);
            if (filter != null) {
                URIListing += "&filter={filter}";
                hashParams.put("filter", filter.getFilter());
            }
            activities = restTemplate.getForObject(URIListing, BGActividad[].class, hashParams);
        } catch (Exception ex) {
        }

        return activities;
    }

    /**
     * The listing map is built outside the try, so an exception from getListingParams reaches the
     * caller; request failures give null.
     */
    public BGRouteActivity[] getActividades(long user_id, ListingParams params) {
        BGRouteActivity[] activities = null;

        HashMap<String, String> hashParams = getListingParams(params);
        hashParams.put("user_id", String.valueOf(user_id));
        String URIListing = actividadesListUri + "&user_id={user_id}";
        try {
            activities = restTemplate.getForObject(URIListing, BGRouteActivity[].class, hashParams);
        } catch (Exception ex) {
        }
        return activities;
    }

    /**
     * Overrides sort and direction after the listing keys are read; put replaces existing keys, so
     * results always come sorted by ascending duration. Example: params asking for any other sort
     * still end up with sort=duration&direction=asc.
     */
    public BGRouteActivity[] getActividadesCompeticiones(long route_id, ListingParams params) {
        BGRouteActivity[] activities = null;
        try {
            String URIListing = actividadesListUri + "&filter={filter}&ruta_id={ruta_id}&competicion={competicion}";
            HashMap<String, String> hashParams = getListingParams(params);
            hashParams.put("filter", "Actividad");
            hashParams.put("ruta_id", String.valueOf(route_id));
            hashParams.put("competicion", String.valueOf(true));
            hashParams.put("sort", "duration");
            hashParams.put("direction", "asc");


            activities = restTemplate.getForObject(URIListing, BGRouteActivity[].class, hashParams);
        } catch (Exception ex) {
        }
        return activities;
    }

    public BGRoute getRoute(long routeId) {
        BGRoute data = null;
        try {
            data = restTemplate.getForObject(routeSingleUri, BGRoute.class, routeId);
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Reads the feed entries of type Actividad for one route; returns null on failure.
     */
    public BGActividad[] getRouteHistoric(long routeId, ListingParams params) {
        BGActividad[] activities = null;
        try {
            String URIListing = feedsListUri + "&filter={filter}&ruta_id={ruta_id}";
            HashMap<String, String> hashParams = getListingParams(params);
            hashParams.put("filter", "Actividad");
            hashParams.put("ruta_id", String.valueOf(routeId));
            activities = restTemplate.getForObject(URIListing, BGActividad[].class, hashParams);
        } catch (Exception ex) {
        }

        return activities;
    }

    /**
     * filter must not be null, because its three values are read before the try and a null filter
     * throws to the caller. sort is forced to posicion, while direction and paging come from
     * params.
     */
    public BGRanking[] getRanking(FilterRanking filter, ListingParams params) {
        BGRanking[] ranking = null;

        HashMap<String, String> hashParams = getListingParams(params);
        hashParams.put("tipo", filter.getFiltro_tipos_servicio());
        hashParams.put("filtro_usuarios", filter.getFiltro_usuarios_servicio());
        hashParams.put("filtro_tiempo", filter.getFiltro_tiempo_servicio());
        hashParams.put("sort", "posicion");
        String URIListing = rankingListUri;

        try {
            ranking = restTemplate.getForObject(URIListing, BGRanking[].class, hashParams);
        } catch (Exception ex) {
        }

        return ranking;
    }

    /**
     * A null id is sent as the text null, because String.valueOf resolves to its Object overload
     * here.
     */
    public BGCheckPoints[] getChecksPoint(Long id, ListingParams params) {
        BGCheckPoints[] checkPoints = null;

        HashMap<String, String> hashParams = getListingParams(params);
        hashParams.put("id", String.valueOf(id));

        try {
            checkPoints = restTemplate.getForObject(checkPointListUri, BGCheckPoints[].class, hashParams);
        } catch (Exception ex) {
        }

        return checkPoints;
    }

    /**
     * Formats the query under Locale.US, so the coordinates always use a dot and six decimals. For
     * example, 40.4168 and -3.7038 give ?lat=40.416800&lon=-3.703800. Returns null on any failure.
     */
    public BGEvent getEvents(double latitude, double longitude) {
        String url = String.format(Locale.US, checkEventsUrl + "?lat=%f&lon=%f", latitude, longitude);

        BGEvent evento = null;
        try {
            evento = restTemplate.getForObject(url, BGEvent.class);
        } catch (Exception ex) {
        }

        return evento;
    }

    /**
     * Returns the same object that login and storeSessionInfo set, or null when logged out.
     */
    public BGSession getSession() {
        return mSession;
    }

    /**
     * A java.net.Authenticator that answers every challenge with the session's login and password.
     * The session and its password must be non-null when a challenge arrives.
     */
    public class BGAuthenticator extends java.net.Authenticator {
        BGSession mAuth = null;

        public BGAuthenticator(BGSession auth) {
            mAuth = auth;
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(mAuth.getLogin(), mAuth.getPassword().toCharArray());
        }
    }

}
