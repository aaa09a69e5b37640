/*
 * Android Service that exposes an account authenticator to the system through onBind. A binder is
 * returned only for the AccountManager authenticator intent action. The authenticator is created
 * on the first such bind and kept in a static field, so later binds in the same process reuse it.
 * Every authenticator operation returns null and does no work.
 */
package com.evsatro.evsatro.work.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class AccountAuthenticatorService extends Service {
    /**
     * Shared by every instance of this service in the process. It keeps the Context of the service
     * instance that first created it.
     */
    public static AccountAuthenticator authenticator = null;

    @Override
    public final IBinder onBind(Intent intent) {
        IBinder result = null;
        // For any other action, result stays null and onBind hands out no binder.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            if (authenticator == null)
                authenticator = new AccountAuthenticator(this);
            // getIBinder comes from AbstractAccountAuthenticator and gives the system a binder
            // through which it calls the methods below.
            result = authenticator.getIBinder();
        }
        return result;
    }

    /**
     * Static nested, so it holds no implicit reference to a service instance; the only context it
     * has is the one passed to its constructor.
     */
    public static final class AccountAuthenticator extends AbstractAccountAuthenticator {
        public AccountAuthenticator(Context context) {
            super(context);
        }

        @Override
        public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                         Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public final String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                        String authTokenType, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                                  String[] features) throws NetworkErrorException {
            return null;
        }
    }
}
