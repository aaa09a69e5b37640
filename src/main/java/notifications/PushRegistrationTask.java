/*
 * Sends a push token to the backend for the signed-in user and, on success, records the
 * registration through PushManager. run is what the executor calls; it delegates to sendToken,
 * which builds a form-encoded PUT with the session token in the Mountbit-Auth header. Only an HTTP
 * 200 reply leads to saveRegistration.
 */
package notifications;

import android.content.Context;
import android.util.Log;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.ApiClient;
import com.evsatro.evsatro.tool.AppLog;
import com.evsatro.evsatro.tool.CommonUtils;
import com.evsatro.evsatro.tool.KUtilsKt;
import com.evsatro.evsatro.tool.ServiceType;
import com.evsatro.evsatro.work.CloudApi;
import com.evsatro.evsatro.work.Prefs;
import com.telkomsigma.mobilecloudbisnis.R;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class PushRegistrationTask implements Runnable {
    public final String token;

    public PushRegistrationTask(String token) {
        this.token = token;
    }

    /**
     * Returns true only for status 200; every other outcome, including network errors, returns
     * false, so nothing is saved and a later refresh tries again.
     */
    public static boolean sendToken(String token) {
        String error = null;
        Long userId = Prefs.getUserId();
        // Checks login before any network work; without a user id and session token there is
        // nothing to link the push token to.
        if (userId == null || Prefs.getToken() == null) {
            AppLog.logError("PushRegister", "send token error. User not logined.");
            return false;
        }
        AppLog.logInfo("PushRegister", "send token.");
        CloudApi.COMMAND command = CloudApi.COMMAND.PUSH_REGISTER;
        String[] args = new String[2];
        args[0] = String.valueOf(Prefs.getUserId());
        args[1] = Prefs.getToken();
        String path = command.path;
        // Fills any % placeholders in the command path with the user id and session token, in that
        // order; for example, a path a/%s/b/%s with user 42 gives a/42/b/ followed by the token.
        String url = CloudApi.ApiEndpoints.baseUrl + (path.contains("%") ? String.format(path, args) : path);
        HashMap params = new HashMap<>();
        params.put("localization", KUtilsKt.getFormattedString(R.string.l_common_preferredLanguage));
        Context context = KUtilsKt.getAppContext();
        boolean isGmsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        ServiceType type;
        Log.i("ServiceUtil", "isGmsAvailable: " + isGmsAvailable);
        if (isGmsAvailable) {
            type = ServiceType.GOOGLE_SERVICES;
        } else {
            KUtilsKt.logError("ServiceUtil", "mobile services are not installed", null);
            type = ServiceType.UNDEFINED_SERVICES;
        }
        // Chooses by enum position: the first constant sends android:fcm, the second sends
        // android:hpk, and any other leaves platform out of the body.
        switch (type.ordinal()) {
            case 0:
                params.put("platform", "android:fcm");
                break;
            case 1:
                params.put("platform", "android:hpk");
                break;
        }
        params.put("push_token", token);
        params.put("link_with", "auth_token");
        params.put("device_description", ApiClient.userAgent);
        String postBody = CommonUtils.buildQueryString(params);
        // A null body from buildQueryString stops the request before any connection opens.
        if (postBody == null) {
            AppLog.logError("PushRegister", "send token error. Body not created.");
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)(new URL(url)).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Mountbit-Auth", Prefs.getToken());
            conn.setRequestProperty("User-Agent", CommonUtils.getUserAgent());
            conn.setRequestProperty("Mountbit-Request-Id", CommonUtils.createRequestId());
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            try {
                writer.write(postBody);
                writer.flush();
            } finally {
                writer.close();
            }
            // A 401 means the session is no longer valid and logs the user out; codes outside 200
            // to 303 have their error body read, but only for the log line.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                App.Companion.getInstance().logOut();
            } else if (responseCode < 200 || responseCode > 303) {
                try {
                    error = CommonUtils.readStream(conn.getErrorStream());
                } catch (Exception e) {
                    AppLog.logException("PushRegister", "send token. Get body error.", e);
                }
            }
            AppLog.logInfo("PushRegister", "send token. StatusCode: " + responseCode + ((error != null) ? ("\nBody: " + error) : ""));
            // Success needs exactly 200, so a 201 or 204 returns false even though no error body
            // was read.
            return (responseCode == HttpURLConnection.HTTP_OK);
        } catch (MalformedURLException e) {
            AppLog.logException("PushRegister", "send token error.", e);
            return false;
        } catch (IOException e) {
            AppLog.logException("PushRegister", "send token error.", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public final void run() {
        // Exceptions are caught and logged here because PushManager drops the Future returned by
        // submit, so they would otherwise go unseen.
        try {
            if (sendToken(token)) {
                AppLog.logInfo("PushRegister", "register success.");
                PushManager.getInstance().saveRegistration(token);
            }
        } catch (Exception e) {
            AppLog.logException("PushRegister", "Failed to complete token refresh", e);
        }
    }
}
