/*
 * Both callbacks delegate straight to static UserManager methods and hold no state, so one
 * instance can serve as the error-resume function and as the OkHttp logging sink at the same time.
 */
package com.evsatro.cloudikephotos.core.user;

import com.evsatro.cloudikephotos.core.rest.dto.UserDto;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * UserManager's user-info error fallback and its HTTP logger in one stateless class.
 */
public final class UserNetworkCallbacks implements Function<Throwable, Single<UserDto>>, HttpLoggingInterceptor.Logger {
    @Override
    public final Single<UserDto> apply(Throwable throwable) {
        // The throwable is passed on unchanged, and UserManager decides which Single stands in for
        // the failed request.
        return UserManager.resumeWithCachedUserInfo(throwable);
    }

    @Override
    public final void log(String message) {
        UserManager.logHttpMessage(message);
    }
}
