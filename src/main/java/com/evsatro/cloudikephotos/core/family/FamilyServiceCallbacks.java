package com.evsatro.cloudikephotos.core.family;

import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

import xd.f_2;

/**
 * Holds no state. One instance can serve as both the family list mapper and the HTTP logger.
 */
public final class FamilyServiceCallbacks implements HttpLoggingInterceptor.Logger, f_2 {
    @Override // xd.f_2
    public final Object apply(Object obj) {
        return FamilyManager.toOptionalFamilyItem((List) obj);
    }

    @Override // okhttp3.logging.HttpLoggingInterceptor.Logger
    public final void log(String str) {
        Operations$evsatroService$2.logVerbose(str);
    }
}
