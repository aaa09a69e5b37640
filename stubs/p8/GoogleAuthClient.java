// Stand-in for Google sign-in (the play-services GoogleSignInClient), which needs Google Play
// services and a Google account on the device. Signing in is Play services' SignInHubActivity in
// the app, started with ACTION_SIGN_IN as the real client does: it gets the app's server client id
// and the scopes, and answers RESULT_OK with the one-time server auth code (EXTRA_SERVER_AUTH_CODE)
// that the backend exchanges for access to the user's Drive. Under Robolectric a test answers that
// intent; the signed-in account is the answering activity's, so signing out here has no state of
// its own to drop.
package p8;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleAuthClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    private final Context context;
    private final GoogleSignInOptions options;

    public GoogleAuthClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    /** The intent that starts the sign-in, for startActivityForResult or an activity result launcher. */
    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopes()) scopes.add(scope.getScopeUri());
        return new Intent(ACTION_SIGN_IN)
                .setClassName(context, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity")
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.getServerClientId())
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    /** Signs the account out of this app; the next sign-in asks for the account again. */
    public void signOut() {
    }

    /** The server auth code of a finished sign-in, or null when it was cancelled or failed. */
    public static String getServerAuthCode(Intent result) {
        return result == null ? null : result.getStringExtra(EXTRA_SERVER_AUTH_CODE);
    }
}
