/*
 * Supplies DataBaseRepositoryImpl objects built from a Context provider: get() resolves the
 * Context and delegates to newInstance, so each call constructs a new repository.
 */
package com.evsatro.cloudikecontacts.core.repositories;

import android.content.Context;

import javax.inject.Provider;

public final class DataBaseRepositoryImpl_Factory implements Provider<DataBaseRepositoryImpl> {
    private final Provider<Context> contextProvider;

    public DataBaseRepositoryImpl_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static DataBaseRepositoryImpl_Factory create(Provider<Context> contextProvider) {
        return new DataBaseRepositoryImpl_Factory(contextProvider);
    }

    public static DataBaseRepositoryImpl newInstance(Context context) {
        return new DataBaseRepositoryImpl(context);
    }

    /**
     * There is no caching here, so one shared instance exists only when the caller wraps this
     * factory, as the contact component does with DoubleCheck.
     */
    public DataBaseRepositoryImpl get() {
        return newInstance(this.contextProvider.get());
    }
}
