/*
 * Holds the process-wide connection state in static fields: the CloudApi client, the account
 * profile and the sign-in URLs. initConnectionSafely reads the stored token and runs
 * ConnectionLifecycle.openTry, reporting failures to the app instead of throwing. openTry reuses a
 * session for an unchanged token and tears the old one down through destroyConnection when the
 * token changed. Otherwise it binds the shared CloudApi to the token and refreshes the profile.
 * destroyConnection logs out the feature modules, clears stored preferences, asks the server to
 * end the session and resets the static state.
 */
package app.connection;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.AppLog;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.CommonUtils;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ResponseErrorException;
import com.evsatro.evsatro.ui.photos.utils.PhotosHelper;
import com.evsatro.evsatro.websocket.WebSocketManager;
import com.evsatro.evsatro.work.CloudApi;
import com.evsatro.evsatro.work.Prefs;
import com.evsatro.cloudikecontacts.core.ContactManager;
import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikelog.LogUnit;
import com.evsatro.cloudikephotos.PhotoManager;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.telkomsigma.mobilecloudbisnis.R;

import p8.GoogleAuthClient;


import notifications.DeviceIdStore;
import notifications.PushManager;

public final class ConnectionManager extends BroadcastReceiver {
    public static CloudApi cloudApi = null;
    public static volatile boolean connected = false;
    /**
     * Must be set before destroyConnection runs, because its finally block uses it to cancel a
     * notification.
     */
    public static Context appContext = null;
    public static AccountProfile profile = null;
    public static String lastToken = null;
    public static String token = null;
    /** The sign-in page of the current sign-in ticket, and the address it returns to with the token. */
    private static String oauthUrl = null;
    private static String callbackUrl = null;

    public static synchronized String getOAuthUrl() {
        return oauthUrl;
    }

    public static synchronized void setOAuthUrl(String url) {
        oauthUrl = url;
    }

    public static synchronized String getCallbackUrl() {
        return callbackUrl;
    }

    public static synchronized void setCallbackUrl(String url) {
        callbackUrl = url;
    }

    public static synchronized CloudApi getCloudApi() {
        return cloudApi;
    }

    /**
     * On the main thread the work moves to a new thread, since openTry makes network requests, and
     * this call returns at once; on any other thread it blocks the caller. In both cases any
     * Throwable goes to App.Companion.onOperationFailed instead of propagating.
     */
    public static void initConnectionSafely() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public final void run() {
                    String token = Prefs.getToken();
                    synchronized (ConnectionLifecycle.class) {
                        try {
                            ConnectionLifecycle.openTry(token);
                        } catch (Throwable e) {
                            App.Companion.onOperationFailed(e, "initConnection", null, true);
                        }
                    }
                }
            }.start();
        } else {
            String token = Prefs.getToken();
            synchronized (ConnectionLifecycle.class) {
                try {
                    ConnectionLifecycle.openTry(token);
                } catch (Throwable e) {
                    App.Companion.onOperationFailed(e, "initConnection", null, true);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts need no handling here.
    }

    public static final class ConnectionLifecycle {
        /**
         * Returns false only when neither the argument nor Prefs holds a token; a null argument
         * falls back to the stored token.
         */
        public static synchronized boolean openTry(String token) throws
                HttpException,
                AnswerException,
                ResponseErrorException,
                ClientException,
                NetworkException {
            AppLog.logInfo("Connection", "initConnectionOrThrow(token). Silence: false");
            if (token == null) token = Prefs.getToken();
            if (token != null) {
                String oldToken = Prefs.getToken();
                profile = AccountProfile.getInstance(token);
                // A token that differs from the stored one tears down the old session first;
                // destroyConnection clears Prefs, so the new token is saved again below. Example:
                // stored A with argument B destroys the A session, then opens one with B.
                if (oldToken != null && !token.equals(oldToken)) {
                    AppLog.logInfo("Connection", "init> token changed -> destroyConnection");
                    destroyConnection();
                } else if (token.equals(oldToken) && cloudApi != null && cloudApi.authToken != null) {
                    AppLog.logInfo("Connection", "init> already initted");
                    return true;
                }
            }
            AppLog.logInfo("Connection", "init> clearModules");
            AppLog.logInfo("Connection", "clear modules");
            cloudApi = null;
            profile = null;
            if (token != null) {
                AppLog.logInfo("Connection", "init> prepare managers");
                CommonUtils.md5(token);
                profile = AccountProfile.getInstance(token);
                Prefs.setToken(token);
                LogUnit.addFilter(token);

                AppLog.logInfo("Connection", "init> prepare CloudApi");
                // Always true after the reset above; the CloudApi singleton is created once under
                // its class lock and reused across sessions.
                if (cloudApi == null) {
                    CloudApi api;
                    synchronized (CloudApi.class) {
                        if (CloudApi.instance == null) {
                            CloudApi.instance = new CloudApi();
                        }
                        api = CloudApi.instance;
                    }
                    cloudApi = api;
                }
                cloudApi.authToken = token;
                // If the refresh throws, the exception propagates with cloudApi already bound and
                // initialized still false; a later call with the same token then returns true at
                // the early check without refreshing.
                profile.refreshProfile();

                initialized = true;
                AppLog.logInfo("Connection", "init> success");
                return true;
            } else {
                AppLog.logInfo("Connection", "init> error");
            }

            return false;
        }

        /**
         * Proceeds even when not initialized, only logging a warning.
         */
        public static synchronized void destroyConnection() throws
                HttpException,
                AnswerException,
                ResponseErrorException,
                ClientException,
                NetworkException {
            if (!initialized) {
                KUtilsKt.logWarning("Connection", "DestroyConnection> called when connection not inited", null);
            }
            try {
                KUtilsKt.logInfo("WebSocketMgr", "Un-initializing web-socket manager", null);
                if (WebSocketManager.INSTANCE.getReconnectEnabled()) {
                    // The flag is cleared before the disconnect, so it is reached at most once per
                    // initialization.
                    WebSocketManager.INSTANCE.setReconnectEnabled(false);
                    WebSocketManager.INSTANCE.disconnect();
                }
                ContactManager.handleLogout();
                // The push settings are cleared while holding the store's lock, so writers
                // synchronized on the same store cannot interleave with the clear.
                DeviceIdStore settings = PushManager.getInstance().prefsStore;
                synchronized (settings) {
                    settings.prefs.edit().clear().apply();
                }
                String clientId = KUtilsKt.getString(R.string.google__auth__web__client__id, null);
                if (!clientId.trim().isEmpty()) {
                    // Sign out of Google with options built for the web client id
                    GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(clientId)
                            .build();
                    new GoogleAuthClient(App.Companion.getInstance(), signInOptions).signOut();
                }
                // These logouts are started with subscribe() and not awaited, so they may still be
                // running when this method returns.
                FileManager.getManager().handleLogout().subscribe();
                PhotoManager.handleLogout().subscribe();
                ContactManager.handleLogout().subscribe();
                PhotosHelper.INSTANCE.reset();
                // Local preferences are cleared before the server logout below; that request still
                // sends the token, because the token is held on the CloudApi object.
                Prefs.clear(true);
                SessionCache.instance.clear();
                KUtilsKt.setCache(null);
                AppLog.logInfo("Connection", "destroy> prefs clear.");
                // A failed logout request is logged and ignored, and the client is dropped either
                // way.
                CloudApi api = cloudApi;
                if (api != null && api.authToken != null) {
                    try {
                        api.requestJson(CloudApi.COMMAND.LOGOUT, null, true);
                        api.authToken = null;
                        AppLog.logInfo("Connection", "destroy> CloudApi logout.");
                    } catch (Exception e) {
                        AppLog.logException("Connection", "destroy> CloudApi logout error.", e);
                    }
                    cloudApi.authToken = null;
                    cloudApi = null;
                }
            } finally {
                // Runs even when a step above threw; such an exception skips the remaining steps,
                // including the server logout, and propagates after this block.
                initialized = false;
                AppLog.logInfo("Connection", "clear modules");
                cloudApi = null;
                profile = null;
                ((NotificationManager) appContext.getSystemService("notification")).cancel(101);
                AppLog.logInfo("Connection", "destroy> success.");
            }
        }

        /**
         * Set true after openTry refreshes the profile, and reset in destroyConnection's finally
         * block.
         */
        public static boolean initialized = false;
    }
}
