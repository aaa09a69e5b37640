package com.evsatro.cloudikephotos.core.user;

import okhttp3.logging.HttpLoggingInterceptor;

import xd.f_2;

public final class UserNetworkCallbacks implements f_2, HttpLoggingInterceptor.Logger {
    @Override
    public final Object apply(Object obj) {
        // The argument must be a Throwable. Anything else throws ClassCastException before
        // UserManager sees it.
        return UserManager.resumeWithCachedUserInfo((Throwable) obj);
    }

    @Override
    public final void log(String it) {
        UserManager$evsatroService$2.logHttpMessage(it);
    }
}
