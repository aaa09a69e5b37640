/*
 * Supplies ChecksumCalculatorImpl instances through the javax.inject Provider contract, holding
 * providers for the Android Context and for the UriHelperImpl the calculator needs. Each get call
 * asks both providers again and passes their results to newInstance, so every call builds a new
 * calculator; any sharing of the dependencies depends on the supplied providers.
 */
package com.evsatro.cloudikecleaner.tool.checksum;

import android.content.Context;

import com.evsatro.cloudikecleaner.tool.uri.UriHelperImpl;

import javax.inject.Provider;

public final class ChecksumCalculatorImpl_Factory implements Provider {
    private final Provider<Context> contextProvider;
    private final Provider<UriHelperImpl> uriHelperProvider;

    public ChecksumCalculatorImpl_Factory(Provider<Context> contextProvider, Provider<UriHelperImpl> uriHelperProvider) {
        this.contextProvider = contextProvider;
        this.uriHelperProvider = uriHelperProvider;
    }

    public static ChecksumCalculatorImpl_Factory create(Provider<Context> contextProvider, Provider<UriHelperImpl> uriHelperProvider) {
        return new ChecksumCalculatorImpl_Factory(contextProvider, uriHelperProvider);
    }

    public static ChecksumCalculatorImpl newInstance(Context context, UriHelperImpl uriHelperImpl) {
        return new ChecksumCalculatorImpl(context, uriHelperImpl);
    }

    @Override // javax.inject.Provider
    public ChecksumCalculatorImpl get() {
        // The Context is resolved before the URI helper, in the same order as the constructor's
        // parameters.
        return newInstance(this.contextProvider.get(), this.uriHelperProvider.get());
    }
}
