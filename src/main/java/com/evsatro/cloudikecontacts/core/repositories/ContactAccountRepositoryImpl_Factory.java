/*
 * Builds ContactAccountRepositoryImpl objects from a Context provider and a LoggerWrapper
 * provider. get() pulls one value from each provider and hands both to newInstance, so each call
 * yields a new repository built from whatever the providers return at that moment.
 */
package com.evsatro.cloudikecontacts.core.repositories;

import android.content.Context;

import com.evsatro.cloudikephotos.core.utils.logger.LoggerWrapper;

import javax.inject.Provider;

public final class ContactAccountRepositoryImpl_Factory implements Provider<ContactAccountRepositoryImpl> {
    private final Provider<Context> contextProvider;

    private final Provider<LoggerWrapper> loggerProvider;

    public ContactAccountRepositoryImpl_Factory(Provider<Context> contextProvider, Provider<LoggerWrapper> loggerProvider) {
        this.contextProvider = contextProvider;
        this.loggerProvider = loggerProvider;
    }

    public static ContactAccountRepositoryImpl_Factory create(Provider<Context> contextProvider, Provider<LoggerWrapper> loggerProvider) {
        return new ContactAccountRepositoryImpl_Factory(contextProvider, loggerProvider);
    }

    /**
     * Builds the repository straight from already resolved values. get() relies on it, and callers
     * that hold a Context and logger can use it without providers.
     */
    public static ContactAccountRepositoryImpl newInstance(Context context, LoggerWrapper logger) {
        return new ContactAccountRepositoryImpl(context, logger);
    }

    public ContactAccountRepositoryImpl get() {
        return newInstance(this.contextProvider.get(), this.loggerProvider.get());
    }
}
