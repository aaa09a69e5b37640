/*
 * Supplies RoamingInspectorImpl instances, each built from an Android Context and a LoggerWrapper
 * taken from the two providers passed to create or to the constructor. get resolves both providers
 * on every call and delegates to newInstance, which callers holding ready-made dependencies may
 * call directly.
 */
package com.evsatro.cloudikecleaner.tool.roaming;

import android.content.Context;

import com.evsatro.cloudikecleaner.tool.logger.LoggerWrapper;

import javax.inject.Provider;

public final class RoamingInspectorImpl_Factory implements Provider {
    /**
     * Stored rather than resolved, so the Context is looked up only when an inspector is
     * requested.
     */
    private final Provider<Context> contextProvider;
    private final Provider<LoggerWrapper> loggerProvider;

    public RoamingInspectorImpl_Factory(Provider<Context> contextProvider, Provider<LoggerWrapper> loggerProvider) {
        this.contextProvider = contextProvider;
        this.loggerProvider = loggerProvider;
    }

    public static RoamingInspectorImpl_Factory create(Provider<Context> contextProvider, Provider<LoggerWrapper> loggerProvider) {
        return new RoamingInspectorImpl_Factory(contextProvider, loggerProvider);
    }

    public static RoamingInspectorImpl newInstance(Context context, LoggerWrapper loggerWrapper) {
        return new RoamingInspectorImpl(context, loggerWrapper);
    }

    @Override // javax.inject.Provider
    public RoamingInspectorImpl get() {
        return newInstance(this.contextProvider.get(), this.loggerProvider.get());
    }
}
