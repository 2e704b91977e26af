/*
 * Talks to a REST web service over HTTPS-style POSTs. Each request method checks connectivity,
 * builds a JSON body that usually holds the phone number, a verification token from AppSession and
 * device fields, sends it through a single OkHttp client with a Basic authorization header, and
 * parses the reply with Gson. A top-level resultado flag picks between the listener's success call
 * and onError with the server's Error.numero. The account methods move their listener calls to the
 * UI thread through Entrix.theApp. ObtenerAccesosRemote and the event senders call the listener on
 * OkHttp's callback thread, and the event senders retry once against a backup URL.
 */
package com.branebex.entrix.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.branebex.entrix.Entrix;
import com.branebex.entrix.EntrixApplication;
import com.branebex.entrix.R;
import com.branebex.entrix.ui.popups.Popup;
import com.branebex.entrix.ui.popups.PopupListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.w3c.dom.Document;

/**
 * Each instance owns one OkHttpClient and one Gson. Request methods call checkInternet first, and
 * it creates a Handler bound to the calling thread. So they must be called on a thread with a
 * Looper, such as the main thread, or the Handler constructor throws.
 */
public class WSRESTDataManager {

    private static String TAG = "ENTRIXWS";

    /**
     * Of these codes, the request methods in this class only produce ERROR_NONETWORKAVAIABLE,
     * ERROR_SERVERNOTFOUND and WS_SUCCESS themselves. Any other value reaching a listener is the
     * server's Error.numero, passed through unchanged. It matches a constant here only if the
     * server uses the same number.
     */
    public static final int ERROR_WS_GENERAL = -1;
    public static final int ERROR_WS_DIFFERENTTOKENS = -2;
    public static final int ERROR_WS_SAVINGVERIFICATION = -3;
    public static final int ERROR_WS_INVALIDPHONE = -4;
    public static final int ERROR_WS_INVALIDDEVICE = -5;
    public static final int ERROR_WS_EVENT = -6;
    public static final int ERROR_WS_VERIFICATION = -7;
    public static final int ERROR_NONETWORKAVAIABLE = -1000;
    public static final int ERROR_SERVERNOTFOUND = -1001;
    public static final int ERROR_PARSE = -1002;
    public static final int ERROR_RESULT_FALSE = -1003;
    public static final int ERROR_OTHER = -1100;
    /**
     * The event-sending methods pass zero to onError to report success, so their listeners must
     * treat code 0 as success and not as an error.
     */
    public static final int WS_SUCCESS = 0;

    /**
     * Joined as user:password and Base64-encoded by getAuthHeader, which every request in this
     * class sends as its Authorization header.
     */
    private static String API_USERNAME = "UserWS";
    private static String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";

    HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
    /**
     * Built once in the constructor, so its timeouts are fixed for the life of this instance.
     * Every request here is enqueued on it, so its dispatcher threads run all the Callback code
     * below.
     */
    private final OkHttpClient client;
    /**
     * Shared by every callback to turn a response body into a JsonObject. The callbacks only read
     * from it.
     */
    private final Gson gson = new Gson();


    /**
     * Timeouts are in seconds: 10 to connect and 30 to read normally, raised to 20 and 60 when
     * Entrix.WEBTEST_MODE is set. The flag is read here only for the timeouts; getServiceURL
     * checks it again on each request to pick the URL.
     */
    public WSRESTDataManager() {
        int connectTimeout = 10;
        int readTimeout = 30;
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        if (Entrix.WEBTEST_MODE) {
            connectTimeout = 20;
            readTimeout = 60;
        }

        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Builds an HTTP Basic credential from the user and password joined by a colon. Base64.DEFAULT
     * wraps its output and ends it with a newline, so every newline is removed to keep the header
     * value on one line. getBytes uses the platform's default charset.
     */
    public String getAuthHeader() {
        String auth = API_USERNAME + ":" + API_PASSWORD;
        return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.DEFAULT).replace("\n", "");
    }

    /**
     * Values returned by getNetworkStatus. isInternetConnected compares only against NONE, so any
     * other value counts as online.
     */
    public static int WS_NETWORKSTATUS_NONE = -1;
    public static int WS_NETWORKSTATUS_WIFI = 1;
    public static int WS_NETWORKSTATUS_MOBILE = 2;


    /**
     * Wi-Fi is tested before mobile, so a device with both connected reports WIFI. The method
     * reads EntrixApplication.context, so that context must be set before the first request. Any
     * exception, such as a missing context or service, is logged and reported as NONE, which makes
     * checkInternet fail the request with ERROR_NONETWORKAVAIABLE.
     */
    public int getNetworkStatus() {
        try {
            // Check to see if the network is connected.
            ConnectivityManager conMgr = (ConnectivityManager) EntrixApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifiInfo != null && wifiInfo.isConnected())
                return WS_NETWORKSTATUS_WIFI;
            if (mobileInfo != null && mobileInfo.isConnected())
                return WS_NETWORKSTATUS_MOBILE;


            return WS_NETWORKSTATUS_NONE;
        } catch (Exception e) {
            Log.e("connectivity", e.toString());
            return WS_NETWORKSTATUS_NONE;
        }
    }

    /**
     * Unlike getNetworkStatus, this asks only for the active network, of whatever type, and uses
     * the context it is given instead of the application one. It returns false when there is no
     * active network or the active one is not connected.
     */
    public static boolean isNetworkAvailable(Context contexto) {
        ConnectivityManager connMS = (ConnectivityManager) contexto
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMS.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only for NONE; both WIFI and MOBILE give true.
     */
    public boolean isInternetConnected() {
        int net = getNetworkStatus();

        if (net == WS_NETWORKSTATUS_NONE) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Posts the runnable to the main thread through the activity instance held in Entrix.theApp.
     * If theApp is null, the runnable is never run, so a listener that relies on this path gets no
     * callback at all.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Entrix.theApp != null)
            Entrix.theApp.runOnUiThread(runnable);
    }

    /**
     * On no connection, this returns false at once and posts
     * listener.onError(ERROR_NONETWORKAVAIABLE) 100 ms later on the calling thread's Handler. The
     * error therefore arrives after the request method has already returned, not during the call.
     * Callers must return without sending anything when this returns false.
     */
    public boolean checkInternet(WSRESTDataManagerListener listener) {
        // Check Internet
        if (!isInternetConnected()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NONETWORKAVAIABLE, null);
                }
            }, 100);
            return false;
        }

        return true;
    }

    /**
     * Test mode overrides the normal URL. This form serves requests that have no backup endpoint.
     */
    private static String getServiceURL() {
        if (Entrix.WEBTEST_MODE)
            return Entrix.API_REST_TEST_URL;

        return Entrix.API_REST_URL;
    }

    /**
     * In test mode the backup flag is ignored, so a retry with backupService true goes to the same
     * test URL again.
     */
    private static String getServiceURL(boolean backupService) {
        if (Entrix.WEBTEST_MODE)
            return Entrix.API_REST_TEST_URL;

        if (backupService)
            return Entrix.API_REST_URL_BACKUP;

        return Entrix.API_REST_URL;
    }


    // TelefonoEntrixExist

    public interface TelefonoEntrixExistListener extends WSRESTDataManagerListener{
        /**
         * The value passed is always true, because TelefonoEntrixExist calls onSuccess only when
         * resultado is true.
         */
        void onSuccess(boolean noVerificado);
    }


    /**
     * Posts the phone and its token to /TelefonoEntrixExist. A transport failure and a non-2xx
     * status both map to ERROR_SERVERNOTFOUND. A 2xx reply with resultado false yields the
     * server's Error.numero. Every listener call goes through runOnUiThread.
     */
    public void TelefonoEntrixExist(final String telefono, final TelefonoEntrixExistListener listener ) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonObject json = new JsonObject();
        json.addProperty("telefono", telefono);
        // AppSession derives the token from the same phone number sent above, so both fields must
        // use the same value.
        json.addProperty("token", AppSession.getVerificacionHash(telefono));

        // RequestBody is created with a null media type, so the body has no content type of its
        // own. The explicit Content-Type header is what marks it as JSON for the server.
        Request request = new Request.Builder()
                .url(getServiceURL() + "/TelefonoEntrixExist")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        // The call is asynchronous, so this method returns before either callback runs. The
        // callbacks run on an OkHttp dispatcher thread, not the caller's.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_SERVERNOTFOUND, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                // Any status outside 200 to 299 is reported as ERROR_SERVERNOTFOUND, whatever the
                // server returned.
                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ERROR_SERVERNOTFOUND, null);
                        }
                    });
                }
                else {

                  // The body is parsed and resultado is read on the network thread. Only the
                  // listener dispatch moves to the UI thread.
                  JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                  final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          if (success) {
                              listener.onSuccess(success);
                          } else {
                              // When resultado is false, the numero inside the nested Error object
                              // becomes the error code, for example Error.numero -4 reaches
                              // onError as -4.
                              JsonObject jerror = jcom.getAsJsonObject("Error");
                              final int error = JsonUtils.getInt(jerror, "numero");
                              listener.onError(error, null);
                          }
                      }
                  });
                }
            }
        });
    }

    // EnviarSMSVerificacion

    public interface EnviarSMSVerificacionListener extends WSRESTDataManagerListener{
        /**
         * The value passed is always true, because onSuccess is reached only when resultado is
         * true.
         */
        void onSuccess(boolean noVerificado);
    }


    /**
     * Same request shape and result handling as TelefonoEntrixExist: phone plus token, sent to
     * /EnviarSMSVerificacion, with UI-thread callbacks.
     */
    public void EnviarSMSVerificacion(final String telefono, final EnviarSMSVerificacionListener listener ) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonObject json = new JsonObject();
        json.addProperty("telefono", telefono);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));

        Request request = new Request.Builder()
                .url(getServiceURL() + "/EnviarSMSVerificacion")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_SERVERNOTFOUND, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ERROR_SERVERNOTFOUND, null);
                        }
                    });
                }
                else {

                    // The parse happens on the network thread. The branch on success runs later on
                    // the UI thread, using the captured jcom.
                    JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                listener.onSuccess(success);
                            } else {
                                JsonObject jerror = jcom.getAsJsonObject("Error");
                                final int error = JsonUtils.getInt(jerror, "numero");
                                listener.onError(error, null);
                            }
                        }
                    });
                }
            }
        });
    }

    // RegistrarTelefono

    public interface RegistrarTelefonoEntrixListener extends WSRESTDataManagerListener{
        /**
         * Called with true only, since the success branch is the only caller.
         */
        void onSuccess(boolean result);
    }

    /**
     * Registers the phone with the email, the code the user received (tokenSMS as
     * codigoVerificacion), tokenGCM as codigoTelefono, device details and the version argument.
     * Result handling matches TelefonoEntrixExist: UI-thread callbacks, onSuccess(true), or the
     * server's Error.numero.
     */
    public void RegistrarTelefonoEntrix(final String telefono, final String email, final String tokenSMS, final String tokenGCM, final String version, final RegistrarTelefonoEntrixListener listener ) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonObject json = new JsonObject();
        json.addProperty("telefono", telefono);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));
        json.addProperty("email", email);
        json.addProperty("codigoVerificacion", tokenSMS);
        json.addProperty("codigoTelefono", tokenGCM);
        // Fixed platform name. VersionSO, Modelo and VersionAPP are all read from
        // EntrixApplication on each call.
        json.addProperty("SO","Android");
        json.addProperty("VersionSO", EntrixApplication.getSOVersion());
        json.addProperty("Modelo", EntrixApplication.getDeviceName());
        json.addProperty("VersionAPP", EntrixApplication.getAppVersion());
        // The version parameter goes under Marketing. The app's own version is sent separately as
        // VersionAPP.
        json.addProperty("Marketing", version);


        Request request = new Request.Builder()
                .url(getServiceURL() + "/RegistrarTelefonoEntrix")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_SERVERNOTFOUND, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ERROR_SERVERNOTFOUND, null);
                        }
                    });
                }
                else {

                    JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                listener.onSuccess(success);
                            } else {
                                JsonObject jerror = jcom.getAsJsonObject("Error");
                                final int error = JsonUtils.getInt(jerror, "numero");
                                listener.onError(error, null);
                            }
                        }
                    });
                }
            }
        });

    }

    // ObtenerAccesos

    public interface ObtenerAccesosListener extends WSRESTDataManagerListener{
        /**
         * phoneInfo is built from the reply's Datos object, and it is already saved in AppSession
         * by the time this runs.
         */
        void onSuccess(boolean result, CPhoneInfo phoneInfo);
    }

    /**
     * Fetches the access data for this phone and device. On success it compares the server's
     * BuildVersionAPP with the installed versionCode, may show an update prompt, saves a
     * CPhoneInfo to AppSession, and then calls onSuccess. All of this runs on the UI thread
     * through runOnUiThread.
     */
    public void ObtenerAccesos(final String telefono, final String token_gcm,  final ObtenerAccesosListener listener ) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonObject json = new JsonObject();
        json.addProperty("telefono", telefono);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));
        json.addProperty("codigoTelefono", token_gcm);
        json.addProperty("SO","Android");
        json.addProperty("VersionSO", EntrixApplication.getSOVersion());
        json.addProperty("Modelo", EntrixApplication.getDeviceName());
        json.addProperty("VersionAPP", EntrixApplication.getAppVersion());


        Request request = new Request.Builder()
                .url(getServiceURL() + "/ObtenerAccesos")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_SERVERNOTFOUND, null);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ERROR_SERVERNOTFOUND, null);
                        }
                    });
                }
                else {

                    // Declared final so the UI-thread Runnable below can capture it.
                    final JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {

                                // Datos carries both BuildVersionAPP and the fields that
                                // CPhoneInfo reads.
                                JsonObject jdatos = jcom.getAsJsonObject("Datos");

                                // Get Build Version Number
                                int buildVersion = JsonUtils.getInt(jdatos,"BuildVersionAPP");

                                // Get App Installed Version
                                int currentVersion = -1;
                                // currentVersion stays -1 if the package lookup throws, and the
                                // check below then skips the update prompt.
                                try {
                                    PackageInfo pinfo = EntrixApplication.context.getPackageManager().getPackageInfo(EntrixApplication.context.getPackageName(), 0);
                                    currentVersion = pinfo.versionCode;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // The prompt shows only when the installed code is lower. For
                                // example, installed 41 against BuildVersionAPP 42 shows it, while
                                // 42 against 42 does not. Whatever the user picks, the code below
                                // still saves the phone info and calls onSuccess; the answer only
                                // decides whether the store opens.
                                if (currentVersion != -1 && currentVersion < buildVersion) {
                                    String msg = EntrixApplication.context.getString(R.string.version_newversion_msg);
                                    Entrix.theApp.QueryMessage(msg, EntrixApplication.context.getString(R.string.version_newversion_go), EntrixApplication.context.getString(R.string.version_newversion_cancel), new PopupListener() {
                                        @Override
                                        public void onCommand(Popup popup, int command, Object data) {
                                            // Only CMD_YES acts. The store app is tried through
                                            // the market scheme; if no activity handles it, the
                                            // store web page opens instead.
                                            if (command == PopupListener.CMD_YES) {
                                                try {
                                                    Entrix.theApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.branebex.entrix")));
                                                } catch (ActivityNotFoundException ex) {
                                                    Entrix.theApp.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.branebex.entrix")));
                                                }
                                            }
                                        }

                                        // Closing the prompt without choosing takes no action.
                                        @Override
                                        public void onClose(Popup popup) {

                                        }
                                    });
                                }

                                // Saved before the listener runs, so code in onSuccess already
                                // finds the new data in AppSession.
                                CPhoneInfo phoneinfo = new CPhoneInfo(telefono,jdatos);

                                AppSession.saveUserPhoneInfo(phoneinfo);

                                listener.onSuccess(success,phoneinfo);

                            } else {
                                JsonObject jerror = jcom.getAsJsonObject("Error");
                                final int error = JsonUtils.getInt(jerror, "numero");
                                listener.onError(error, null);
                            }
                        }
                    });
                }
            }
        });

    }


    // ObtenerAccesosRemote (callbacks run on the network thread)

    public void ObtenerAccesosRemote(final String telefono, final String token_gcm,  final ObtenerAccesosListener listener ) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        // Sends the same body to the same endpoint as ObtenerAccesos. Here every listener call
        // runs directly on OkHttp's callback thread, and there is no version check or prompt, so
        // nothing here touches Entrix.theApp.
        JsonObject json = new JsonObject();
        json.addProperty("telefono", telefono);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));
        json.addProperty("codigoTelefono", token_gcm);
        json.addProperty("SO","Android");
        json.addProperty("VersionSO", EntrixApplication.getSOVersion());
        json.addProperty("Modelo", EntrixApplication.getDeviceName());
        json.addProperty("VersionAPP", EntrixApplication.getAppVersion());


        Request request = new Request.Builder()
                .url(getServiceURL() + "/ObtenerAccesos")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                listener.onError(ERROR_SERVERNOTFOUND, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    listener.onError(ERROR_SERVERNOTFOUND, null);
                }
                else {

                    final JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    // Logs the whole parsed reply at debug level before acting on it.
                    Log.d("ENTRIX", jcom.toString());
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    if (success) {
                        JsonObject jdatos = jcom.getAsJsonObject("Datos");
                        CPhoneInfo phoneinfo = new CPhoneInfo(telefono,jdatos);
                        AppSession.saveUserPhoneInfo(phoneinfo);
                        listener.onSuccess(success,phoneinfo);
                    } else {
                        JsonObject jerror = jcom.getAsJsonObject("Error");
                        final int error = JsonUtils.getInt(jerror, "numero");
                        listener.onError(error, null);
                    }

                }
            }
        });

    }


    /**
     * Always starts on the primary service. The four-argument form may then retry once on the
     * backup.
     */
    public void EnviarEventos(final String eventos, final String telefono, final WSRESTDataManagerListener listener) {
        EnviarEventos(eventos, telefono, listener, false);
    }


    /**
     * eventos must be JSON text, because it is parsed and embedded as ListaEventos. A malformed
     * string throws on the caller's thread before any request is sent. Listener calls run on
     * OkHttp's thread, and success arrives as onError(WS_SUCCESS). Only a network failure triggers
     * the one retry on the backup URL; a bad HTTP status does not.
     */
    public void EnviarEventos(final String eventos, final String telefono, final WSRESTDataManagerListener listener, boolean backupService) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonElement je = JsonParser.parseString(eventos);

        JsonObject json = new JsonObject();
        json.add("ListaEventos", je);
        // This body carries no telefono field; the phone number is used only to derive the token.
        json.addProperty("token", AppSession.getVerificacionHash(telefono));
        json.addProperty("SO","Android");
        json.addProperty("VersionSO", EntrixApplication.getSOVersion());
        json.addProperty("Modelo", EntrixApplication.getDeviceName());
        json.addProperty("VersionAPP", EntrixApplication.getAppVersion());

        Log.d("ENTRIX", "ENVIAR EVENTOS REQUEST: " + je.toString());

        // backupService picks the host: false means API_REST_URL and true means
        // API_REST_URL_BACKUP, except in test mode.
        Request request = new Request.Builder()
                .url(getServiceURL(backupService) + "/EnviarEventos")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("ENTRIX", "ENVIAR EVENTOS NETWORK FAILURE");

                // There is at most one retry. The retried call passes true, so a second network
                // failure ends here with ERROR_SERVERNOTFOUND.
                if (backupService) {
                    listener.onError(ERROR_SERVERNOTFOUND, null);
                    return;
                }

                //  Retry
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry is posted 10 ms later on the main looper, so checkInternet's
                        // new Handler() has a Looper to bind to. It rebuilds and resends the whole
                        // request, connectivity check included.
                        EnviarEventos(eventos, telefono, listener, true);
                    }
                }, 10);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("ENTRIX", "ENVIAR EVENTOS NETWORK SUCCESS");

                // A non-2xx status is reported straight away without a retry. Reading
                // body().string() for the log consumes the body.
                if (!response.isSuccessful()) {

                    Log.d("ENTRIX", "ENVIAR EVENTOS RESPONSE NOT SUCCESSFUL: " + response.code() + " - " + response.toString() + "    " + response.body().string());
                    listener.onError(ERROR_SERVERNOTFOUND, null);
                }
                else {

                    final JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    Log.d("ENTRIX", jcom.toString());
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    if (success) {
                        // Success goes through onError with WS_SUCCESS, because
                        // WSRESTDataManagerListener only has onError.
                        listener.onError(WS_SUCCESS, null);
                    } else {
                        JsonObject jerror = jcom.getAsJsonObject("Error");
                        final int error = JsonUtils.getInt(jerror, "numero");
                        listener.onError(error, null);
                    }
                }
            }
        });
    }

    /**
     * Starts on the primary service. A network failure in the four-argument form retries once on
     * the backup.
     */
    public void EnviarEventosDispositivos(final String eventos, final String telefono, final WSRESTDataManagerListener listener) {
        EnviarEventosDispositivos(eventos, telefono, listener, false);
    }


    /**
     * Differs from EnviarEventos by also sending telefono in the body. Its retry rule is the same:
     * only a network failure retries on the backup, while a non-2xx status reports
     * ERROR_SERVERNOTFOUND at once. eventos must parse as JSON before anything is sent.
     */
    public void EnviarEventosDispositivos(final String eventos, final String telefono, final WSRESTDataManagerListener listener, boolean backupService) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonElement je = JsonParser.parseString(eventos);

        JsonObject json = new JsonObject();
        json.addProperty("telefono", telefono);
        json.add("ListaEventos", je);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));
        json.addProperty("SO","Android");
        json.addProperty("VersionSO", EntrixApplication.getSOVersion());
        json.addProperty("Modelo", EntrixApplication.getDeviceName());
        json.addProperty("VersionAPP", EntrixApplication.getAppVersion());

        Request request = new Request.Builder()
                .url(getServiceURL(backupService) + "/EnviarEventosDispositivos")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // With backupService already true, the failure ends here. Otherwise the request is
                // resent once on the backup from the main looper, 10 ms later.
                if (backupService)
                    listener.onError(ERROR_SERVERNOTFOUND, null);
                else {

                    //  Retry
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EnviarEventosDispositivos(eventos, telefono, listener, true);
                        }
                    }, 10);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    listener.onError(ERROR_SERVERNOTFOUND, null);
                }
                else {

                    final JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    Log.d("ENTRIX", jcom.toString());
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    if (success) {
                        // Success is signalled through onError with code WS_SUCCESS.
                        listener.onError(WS_SUCCESS, null);
                    } else {
                        JsonObject jerror = jcom.getAsJsonObject("Error");
                        final int error = JsonUtils.getInt(jerror, "numero");
                        listener.onError(error, null);
                    }
                }
            }
        });

    }






    /**
     * Starts on the primary service. The four-argument form decides whether to retry on the
     * backup.
     */
    public void EnviarEventosString(final String eventos, final String telefono, final WSRESTDataManagerListener listener) {
        EnviarEventosString(eventos, telefono, listener, false);
    }


    /**
     * Builds the same body as EnviarEventos, but sends the JSON wrapped in single quotes. Unlike
     * EnviarEventos, a non-2xx status also triggers the single backup retry, so both kinds of
     * failure share the one-retry limit.
     */
    public void EnviarEventosString(final String eventos, final String telefono, final WSRESTDataManagerListener listener, boolean backupService) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonElement je = JsonParser.parseString(eventos);

        JsonObject json = new JsonObject();
        json.add("ListaEventos", je);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));
        json.addProperty("SO","Android");
        json.addProperty("VersionSO", EntrixApplication.getSOVersion());
        json.addProperty("Modelo", EntrixApplication.getDeviceName());
        json.addProperty("VersionAPP", EntrixApplication.getAppVersion());

        // Logs only the events array, not the full body with token and device fields.
        Log.d("ENTRIX", "ENVIAR EVENTOS REQUEST: " + je.toString());

        // The body is sent as a single-quoted string
        Request request = new Request.Builder()
                .url(getServiceURL(backupService) + "/EnviarEventosString")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create("\'" + json.toString() +  "\'", null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("ENTRIX", "ENVIAR EVENTOS NETWORK FAILURE");

                if (backupService) {
                    listener.onError(ERROR_SERVERNOTFOUND, null);
                    return;
                }

                //  Retry
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EnviarEventosString(eventos, telefono, listener, true);
                    }
                }, 10);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("ENTRIX", "ENVIAR EVENTOS NETWORK SUCCESS");

                if (!response.isSuccessful()) {

                    // Reads and logs the error body before deciding whether to retry; the body
                    // cannot be read again after this.
                    Log.d("ENTRIX", "ENVIAR EVENTOS RESPONSE NOT SUCCESSFUL: " + response.code() + " - " + response.toString() + "    " + response.body().string());

                    // On the primary service, an HTTP error status is retried on the backup just
                    // like a network failure. On the backup it ends with ERROR_SERVERNOTFOUND.
                    if (backupService)
                        listener.onError(ERROR_SERVERNOTFOUND, null);
                    else {

                        //  Retry
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EnviarEventosString(eventos, telefono, listener, true);
                            }
                        }, 10);

                    }
                }
                else {

                    final JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    Log.d("ENTRIX", jcom.toString());
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    if (success) {
                        listener.onError(WS_SUCCESS, null);
                    } else {
                        JsonObject jerror = jcom.getAsJsonObject("Error");
                        final int error = JsonUtils.getInt(jerror, "numero");
                        listener.onError(error, null);
                    }
                }
            }
        });
    }

    /**
     * Starts on the primary service. Failures of either kind may be retried once on the backup by
     * the four-argument form.
     */
    public void EnviarEventosDispositivosString(final String eventos, final String telefono, final WSRESTDataManagerListener listener) {
        EnviarEventosDispositivosString(eventos, telefono, listener, false);
    }


    /**
     * Combines the telefono field of EnviarEventosDispositivos with the quoted body of
     * EnviarEventosString. Both a network failure and a non-2xx status retry once on the backup.
     * Listener calls run on OkHttp's thread, and success is onError(WS_SUCCESS).
     */
    public void EnviarEventosDispositivosString(final String eventos, final String telefono, final WSRESTDataManagerListener listener, boolean backupService) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonElement je = JsonParser.parseString(eventos);

        JsonObject json = new JsonObject();
        json.addProperty("telefono", telefono);
        json.add("ListaEventos", je);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));
        json.addProperty("SO","Android");
        json.addProperty("VersionSO", EntrixApplication.getSOVersion());
        json.addProperty("Modelo", EntrixApplication.getDeviceName());
        json.addProperty("VersionAPP", EntrixApplication.getAppVersion());

        // The body is sent as a single-quoted string
        Request request = new Request.Builder()
                .url(getServiceURL(backupService) + "/EnviarEventosDispositivosString")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create("\'" + json.toString() + "\'", null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (backupService)
                    listener.onError(ERROR_SERVERNOTFOUND, null);
                else {

                    //  Retry
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EnviarEventosDispositivosString(eventos, telefono, listener, true);
                        }
                    }, 10);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    // The retry passes true, so a second error status on the backup stops here and
                    // no further retry happens.
                    if (backupService)
                        listener.onError(ERROR_SERVERNOTFOUND, null);
                    else {

                        //  Retry
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EnviarEventosDispositivosString(eventos, telefono, listener, true);
                            }
                        }, 10);

                    }
                }
                else {

                    final JsonObject jcom = gson.fromJson(response.body().charStream(), JsonObject.class);
                    Log.d("ENTRIX", jcom.toString());
                    final boolean success = JsonUtils.getBoolean(jcom, "resultado");

                    if (success) {
                        listener.onError(WS_SUCCESS, null);
                    } else {
                        JsonObject jerror = jcom.getAsJsonObject("Error");
                        final int error = JsonUtils.getInt(jerror, "numero");
                        listener.onError(error, null);
                    }
                }
            }
        });

    }



    // FormContacto

    public interface FormContactoListener extends WSRESTDataManagerListener{
        /**
         * Redeclares the inherited onError with the same signature, so implementations are
         * unaffected.
         */
        @Override
        void onError(final int error, final String errorStr);
        void onSuccess(boolean result);
    }


    /**
     * Sends a contact form, and the token is derived from the form's phone field. Any 2xx status
     * counts as success: the body is only logged and resultado is never read, so onSuccess always
     * gets true. Failures map to ERROR_SERVERNOTFOUND, and every listener call goes through
     * runOnUiThread.
     */
    public void FormContacto(String nombre, String poblacion, String telefono, String cp, String email, String comentarios, String estadistica, final FormContactoListener listener) {

        // Check Internet
        if (!checkInternet(listener))
            return;

        JsonObject json = new JsonObject();
        json.addProperty("Nombre", nombre);
        json.addProperty("Poblacion", poblacion);
        json.addProperty("Email", email);
        json.addProperty("CodigoPostal", cp);
        json.addProperty("Telefono", telefono);
        json.addProperty("Comentarios", comentarios);
        json.addProperty("Marketing", estadistica);
        json.addProperty("token", AppSession.getVerificacionHash(telefono));

        Request request = new Request.Builder()
                .url(getServiceURL() + "/FormContacto")
                .header("Authorization", getAuthHeader())
                .header("Content-Type", "application/json")
                .post(RequestBody.create(json.toString(), null))
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(ERROR_SERVERNOTFOUND, null);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(ERROR_SERVERNOTFOUND, null);
                        }
                    });
                }
                else {

                    // string() reads the whole body and closes it, so it is read exactly once
                    // here.
                    Log.d("ENTRIX", "FormContacto RESPONSE: " + response.body().string());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(true);
                        }
                    });
                }
            }
        });

    }


    // Callback interfaces

    public static interface CompletionListener {
        /**
         * What result and data mean is decided by whoever calls this; nothing in this class does.
         */
        void onCompleted(int result, Object data);
    }



    private interface WSDataManagerInternalListener {
        void onSuccess(boolean result, Document doc);
        void onError(int error, String errorStr);
    }

    /**
     * Base of every listener here. The event-sending methods take it directly, so both success
     * (WS_SUCCESS) and failure come through this one method. Every call in this class passes null
     * as errortitle.
     */
    public interface WSRESTDataManagerListener {
        void onError(int errorcode, String errortitle);
    }




}
